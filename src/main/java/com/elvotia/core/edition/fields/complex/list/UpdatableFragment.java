/*
 * One-method contract for fragments that can refresh what they show.
 */
package com.elvotia.core.edition.fields.complex.list;

public interface UpdatableFragment {
    void updateDisplay();
}
