/*
 * Extends Flipper to show pageSpan pages at once: each step moves the index by pageSpan, and every
 * index that is set is clamped into the list. getCurrentChildren always returns pageSpan entries
 * from the index, with null where the window runs past the end.
 */
package com.elvotia.core.edition.document;

import java.util.ArrayList;
import java.util.List;

public class MultipleFlipper<T> extends Flipper<T> {

    private int pageSpan = 1;

    @Override
    public boolean isFirst() {
        // With a span of 2 at index 1, 1 - 2 < 0, so this counts as first even though page 0 comes
        // before it; a previous step from there clamps to 0.
        return getCurrentChildIndex() - pageSpan < 0;
    }

    @Override
    public boolean isLast() {
        // With 5 pages and a span of 2 at index 2, 4 > 4 is false, so this is not last; the next
        // step goes to index 4 and returns [page 4, null].
        return getCurrentChildIndex() + pageSpan > pages.size() - 1;
    }

    List<T> getCurrentChildren() {

        ArrayList<T> children = new ArrayList<>();

        for (int i = 0; i < pageSpan; i++)
            children.add(getChildAt(getCurrentChildIndex() + i));

        return children;

    }

    List<T> getNextChildren() {

        int currentChildIndex = getCurrentChildIndex();
        // The overridden setter clamps the index: with 5 pages and a span of 2 at index 4, the
        // target 6 becomes 4.
        setCurrentChildIndex(currentChildIndex + pageSpan);

        return getCurrentChildren();

    }

    List<T> getPreviousChildren() {

        int currentChildIndex = getCurrentChildIndex();
        setCurrentChildIndex(currentChildIndex - pageSpan);

        return getCurrentChildren();

    }

    /**
     * Stepping and the first and last checks assume a span of at least 1; with 0, steps do not
     * move and getCurrentChildren is empty.
     */
    void setPageSpan(int pageSpan) {
        this.pageSpan = pageSpan;
    }

    @Override
    public void setCurrentChildIndex(int currentIndex) {

        if (currentIndex < 0)
            super.setCurrentChildIndex(0);

        else {

            // A list that is empty or too short for the requested index ends at the last valid
            // index, or at 0 when there are no pages.
            if (currentIndex > pages.size() - 1) {

                if (pages.isEmpty()) {
                    super.setCurrentChildIndex(0);
                } else {
                    super.setCurrentChildIndex(pages.size() - 1);
                }

            } else
                super.setCurrentChildIndex(currentIndex);

        }

    }

}
