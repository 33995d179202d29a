/*
 * Holds a titled page of VisualActions in insertion order; an optional parent link lets pages form
 * a tree that can be walked upward with getParent.
 */
package elvotia.com.core.ui.homepage;

import java.util.ArrayList;
import java.util.List;

public class ActionsPage {

    private final String title;
    private final List<VisualAction> actions = new ArrayList<VisualAction>();
    /**
     * Null for a top-level page until setParent is called.
     */
    private ActionsPage parent;

    public ActionsPage(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void addAction(final VisualAction action) {
        actions.add(action);
    }

    /**
     * Returns the live list, so changes made by callers change this page.
     */
    public List<VisualAction> getActions() {
        return actions;
    }

    public ActionsPage getParent() {
        return parent;
    }

    public void setParent(final ActionsPage parent) {
        this.parent = parent;
    }

}
