/*
 * Holds an ordered list of pages and a current position that moves one step at a time. getNext and
 * getPrevious move the index and return the page there. They return null at either end or when the
 * list is empty.
 */
package elvotia.com.core.ui.document;

import java.util.ArrayList;
import java.util.List;

public class Flipper<T> {
    protected List<T> pages = new ArrayList<>();

    private int currentChildIndex = 0;

    public void clear() {
        pages.clear();
        currentChildIndex = 0;
    }

    /**
     * Unlike clear, this leaves currentChildIndex as it was.
     */
    public void removeAll() {
        pages.clear();
    }

    public void add(T page) {
        pages.add(page);
    }

    public int getChildCount() {
        return pages.size();
    }

    public int getCurrentChildIndex() {
        return currentChildIndex;
    }

    public void setCurrentChildIndex(int indx) {
        currentChildIndex = indx;
    }

    /**
     * When the list is non-empty this expects the index to be within range. Out-of-range access is
     * checked only by getChildAt.
     */
    public T getCurrentChild() {
        return !pages.isEmpty() ? pages.get(currentChildIndex) : null;
    }

    public T getChildAt(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public boolean isFirst() {
        return !pages.isEmpty() && currentChildIndex == 0;
    }

    public boolean isLast() {
        return currentChildIndex == pages.size() - 1;
    }

    public T getNext() {
        // Pre-increment moves the index before reading, so the returned page is the new current
        // one.
        return pages.isEmpty() || isLast() ? null : pages.get(++currentChildIndex);
    }

    public T getPrevious() {
        return pages.isEmpty() || isFirst() ? null : pages.get(--currentChildIndex);
    }

}
