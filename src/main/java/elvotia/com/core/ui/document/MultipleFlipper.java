/*
 * Extends Flipper so that it moves by units of pagesPerUnit pages instead of one page. The current
 * index is always clamped into the list. A unit is read as pagesPerUnit consecutive slots,
 * starting at that index. It also gathers error text from every page, on the assumption that each
 * page is a DocumentPage.
 */
package elvotia.com.core.ui.document;

import java.util.ArrayList;
import java.util.List;

public class MultipleFlipper<T> extends Flipper<T> {

    private int pagesPerUnit = 1;

    public int getPagesPerUnit() {
        return pagesPerUnit;
    }

    public void setPagesPerUnit(int pagesPerUnit) {
        this.pagesPerUnit = pagesPerUnit;
    }

    @Override
    public void setCurrentChildIndex(int indx) {
        if (indx < 0) super.setCurrentChildIndex(0);
        else if (indx > pages.size() - 1) {
            if (pages.isEmpty()) super.setCurrentChildIndex(0);
            else super.setCurrentChildIndex(pages.size() - 1);
        } else super.setCurrentChildIndex(indx);
    }

    /**
     * Slots past the end come back as null, so the list always has pagesPerUnit entries. With 5
     * pages, 2 per unit and index 4, it gives [page4, null].
     */
    public List<T> getCurrentUnit() {
        List<T> lPages = new ArrayList<>();
        for (int i = 0; i < pagesPerUnit; i++) {
            lPages.add(getChildAt(getCurrentChildIndex() + i));
        }
        return lPages;
    }

    public List<T> getNextUnit() {
        // The step is clamped, so with 5 pages and 2 per unit, going from 4 stays at 4.
        int n = getCurrentChildIndex() + pagesPerUnit;
        setCurrentChildIndex(n);
        return getCurrentUnit();
    }

    public List<T> getPreviousUnit() {
        int n = getCurrentChildIndex() - pagesPerUnit;
        setCurrentChildIndex(n);
        return getCurrentUnit();
    }

    @Override
    public boolean isFirst() {
        return getCurrentChildIndex() - pagesPerUnit < 0;
    }

    @Override
    public boolean isLast() {
        // With 5 pages and 2 per unit, index 2 gives 4 > 4, which is false. Index 4 gives 6 > 4,
        // which is true.
        return getCurrentChildIndex() + pagesPerUnit > pages.size() - 1;
    }

    public String getAllErrorMessage() {
        StringBuilder allErrorMessage = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            // The cast throws ClassCastException unless T is DocumentPage. The texts of different
            // pages are joined with no separator.
            DocumentPage page = (DocumentPage) getChildAt(i);
            allErrorMessage.append(page.getErrorMessage());
        }
        return allErrorMessage.toString();
    }
}
