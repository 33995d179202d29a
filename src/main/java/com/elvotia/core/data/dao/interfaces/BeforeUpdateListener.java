/*
 * Declares one no-argument callback, beforeUpdate, that returns nothing.
 */
package com.elvotia.core.data.dao.interfaces;

public interface BeforeUpdateListener {
    void beforeUpdate();
}
