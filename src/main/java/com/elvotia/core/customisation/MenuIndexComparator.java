/*
 * Orders custom app menus by ascending index, for sorting lists whose elements are all
 * DAACustomAppMenu; any other element type fails the cast.
 */
package com.elvotia.core.customisation;

import com.elvotia.air.api.models.DAACustomAppMenu;

import java.util.Comparator;

public final class MenuIndexComparator implements Comparator {
    public static final MenuIndexComparator instance = new MenuIndexComparator();

    private MenuIndexComparator() {
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        DAACustomAppMenu menu1 = (DAACustomAppMenu) lhs;
        DAACustomAppMenu menu2 = (DAACustomAppMenu) rhs;
        // The sign of the difference decides the order: indexes 2 and 5 yield -3, so 2 comes
        // first.
        return menu1.getIndex() - menu2.getIndex();
    }
}
