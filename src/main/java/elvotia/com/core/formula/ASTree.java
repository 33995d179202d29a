/*
 * Turns a flat array of tokens into an operator-precedence tree and keeps the last result.
 * buildTree walks the tokens left to right, replaces each parenthesized group with a subtree built
 * by recursion, and attaches every new node to the previously added one through attach. After the
 * loop, root climbs parent links from the first node to find the top. Unmatched, stray or empty
 * parentheses raise WrongSyntaxException with a localized message.
 */
package elvotia.com.core.formula;

import android.content.Context;

import elvotia.com.core.R;

import java.util.Vector;

public class ASTree {

    private Vector nodes;
    private TokenNode rootNode;

    private final Context context;

    public ASTree(Context context) {
        this.context = context;
        nodes = new Vector();
    }

    public Vector getNodes() {
        return nodes;
    }

    public TokenNode getRoot() {
        return rootNode;
    }

    /**
     * Returns the root of the built tree, or null when the token array is empty; the recursive
     * call for a group overwrites nodes and rootNode, and the outer call replaces them once its
     * own loop ends.
     */
    public TokenNode buildTree(Token[] tokens) throws WrongSyntaxException {
        TokenNode currentNode = null;
        if (tokens.length != 0) {
            Vector tNodes = new Vector();
            int i = 0;
            while (i < tokens.length) {

                TokenNode tNode;
                Token token = tokens[i];
                // Matched closing braces are skipped by jumping i to endPos, so a closing brace
                // reached here has no opening partner.
                if (token.isCloseBrace()) {
                    throw new WrongSyntaxException(context.getString(R.string.validation_wrong_parenthesis_syntax));
                } else if (token.isOpenBrace()) {
                    int endPos = findClosingBrace(tokens, i);
                    if (endPos == -1) {
                        throw new WrongSyntaxException(context.getString(R.string.validation_no_closing_parenthesis));
                    } else {
                        Token[] subTokens = subTokens(tokens, i, endPos);
                        if (subTokens.length == 0) {
                            throw new WrongSyntaxException(context.getString(R.string.validation_empty_parentheses));
                        } else {
                            // For "(1+2)*3" the tokens 1+2 become a subtree rooted at '+', marked
                            // as braced so it outranks plain nodes; i then moves to the ')' index
                            // and the i++ below continues after it.
                            tNode = buildTree(subTokens);
                            tNode.setInBracesExpression(true);
                            i = endPos;
                        }
                    }
                } else {
                    tNode = new TokenNode(context, token);
                }

                attach(tNode, currentNode);
                tNodes.addElement(tNode);
                currentNode = tNode;
                i++;

            }

            this.nodes = tNodes;
            rootNode = root(tNodes);
            currentNode = rootNode;
        }
        return currentNode;
    }

    /**
     * Tracks nesting depth; for "( ( 1 ) )" starting at 0, the open at 1 raises the count to 1,
     * the close at 3 lowers it to 0, and the close at 4 is returned. Gives -1 when no partner
     * exists.
     */
    private int findClosingBrace(Token[] tokens, int startBracePos) {

        int bracesCount = 0;
        for (int i = startBracePos + 1; i < tokens.length; i++) {
            Token token = tokens[i];
            if (token.isOpenBrace()) {
                bracesCount++;
            } else if (token.isCloseBrace()) {
                if (bracesCount == 0) {
                    return i;
                } else {
                    bracesCount--;
                }
            }
        }

        return -1;
    }

    private Token[] subTokens(Token[] tokens, int startPos, int endPos) {
        // Copies only the tokens strictly between the two braces, so "()" yields a zero-length
        // array.
        Token[] subTokens = new Token[endPos - startPos - 1];
        for (int i = 0; i < subTokens.length; i++) {
            subTokens[i] = tokens[startPos + i + 1];
        }
        return subTokens;
    }

    /**
     * For "1+2*3": '+' ranks below 1, so 1 becomes its left operand; 2 ranks above '+' and becomes
     * its right; '*' ranks below 2, climbs to '+', outranks it and takes its right slot, pushing 2
     * down as its left; 3 becomes the right of '*'.
     */
    private void attach(TokenNode thisNode, TokenNode treeNode) {
        if (treeNode != null) {
            if (thisNode.compareTo(treeNode) > 0) {
                treeNode.setRightOperand(thisNode);
            } else {
                if (treeNode.hasParent()) {
                    attach(thisNode, treeNode.getParent());
                } else {
                    thisNode.setLeftOperand(treeNode);
                }
            }
        }
    }

    /**
     * Any node would lead to the same top, since every attached node ends up linked by parents to
     * one root.
     */
    public TokenNode root(Vector tNodes) {
        if (tNodes.isEmpty()) {
            return null;
        } else {
            TokenNode tNode = (TokenNode) tNodes.elementAt(0);
            while (tNode.hasParent()) {
                tNode = tNode.getParent();
            }
            return tNode;
        }
    }

}
