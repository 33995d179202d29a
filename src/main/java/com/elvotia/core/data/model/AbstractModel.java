/*
 * Base class for stored models that keeps the Long row id. Equality and hashing use only that id,
 * so two objects of the same concrete class with equal ids are equal, and so are two objects that
 * both have a null id.
 */
package com.elvotia.core.data.model;

public abstract class AbstractModel implements Model {

    protected Long id;

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (object.getClass() != getClass()) {
            return false;
        }

        AbstractModel model = (AbstractModel) object;
        return id == null ? model.getId() == null : id.equals(model.getId());
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return 31 + (id != null ? id.hashCode() : 0);
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

}
