/*
 * Declares one no-argument callback, beforeCreate, that returns nothing.
 */
package com.elvotia.core.data.dao.interfaces;

public interface BeforeCreateListener {
    void beforeCreate();
}
