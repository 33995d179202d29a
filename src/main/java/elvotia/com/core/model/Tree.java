/*
 * A generic tree whose root is made from the given data; nodes hold their data, a parent link and
 * a list of children, and are attached under one another through addChild.
 */
package elvotia.com.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Tree<T> {
    private final Node<T> root;

    public Tree(T rootData) {
        root = new Node<T>(rootData);
    }

    public Node<T> getRoot() {
        return root;
    }

    /**
     * Node is Serializable, so serializing one works only when its data and the nodes it links to
     * are serializable too.
     */
    public static class Node<T> implements Serializable {
        private static final long serialVersionUID = 7762180751394206204L;
        private final T data;
        private Node<T> parent;
        private final List<Node<T>> children = new ArrayList<Node<T>>();

        public Node(T data) {
            this.data = data;
        }

        public T getData() {
            return this.data;
        }

        public Node<T> getParent() {
            return parent;
        }

        public void setParent(Node<T> parent) {
            this.parent = parent;
        }

        public List<Node<T>> getChildren() {
            return children;
        }

        /**
         * Sets the child's parent before adding it; it neither detaches the child from an earlier
         * parent nor checks for duplicates.
         */
        public void addChild(Node<T> childNode) {
            childNode.setParent(this);
            children.add(childNode);
        }
    }

    public int getDepth() {
        return 0;
    }
}
