/*
 * Keeps an ordered list of pages and a current index. getNext and getPrevious move the index by
 * one and return the new page. clear resets the index to 0, but removeAll leaves it as it is.
 * setCurrentChildIndex does no bounds check, so callers must keep the index within the list before
 * calling getCurrentChild.
 */
package com.elvotia.core.edition.document;

import java.util.ArrayList;
import java.util.List;

public class Flipper<T> {

    protected List<T> pages;
    private int currentIndex;

    public Flipper() {
        pages = new ArrayList<>();
        currentIndex = 0;
    }

    public void add(T page) {
        pages.add(page);
    }

    public void clear() {
        pages.clear();
        currentIndex = 0;
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public T getChildAt(int index) {
        if (index >= 0 && index < pages.size())
            return pages.get(index);
        return null;
    }

    public int getChildCount() {
        return pages.size();
    }

    public T getCurrentChild() {
        if (!pages.isEmpty())
            return pages.get(currentIndex);
        return null;
    }

    public int getCurrentChildIndex() {
        return currentIndex;
    }

    /**
     * The index moves before the page is read: with three pages at index 1, this returns page 2
     * and the next call returns null, leaving the index at 2.
     */
    public T getNext() {
        if (isLast() || pages.isEmpty())
            return null;
        else {
            currentIndex++;
            return pages.get(currentIndex);
        }
    }

    public T getPrevious() {
        if (isFirst() || pages.isEmpty())
            return null;
        else {
            currentIndex--;
            return pages.get(currentIndex);
        }
    }

    public boolean isFirst() {
        return !pages.isEmpty() && currentIndex == 0;
    }

    public boolean isLast() {
        // With no pages, size minus one is -1, so this is false; the isEmpty checks in getNext and
        // getPrevious stop a read from the empty list.
        return currentIndex == pages.size() - 1;
    }

    public void removeAll() {
        // Unlike clear, the index is kept, so it must be reset before pages are read again after a
        // refill.
        pages.clear();
    }

    public void setCurrentChildIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

}
