/*
 * Model that refers to a document by a string id and holds an optional deletion time. documentId
 * has no setter, so it is fixed when the object is constructed, and both lifecycle hooks do
 * nothing.
 */
package com.elvotia.core.data.model;

public class ContextItem extends AbstractModel {


    private String documentId;
    private Long deletedAt;

    public ContextItem(String documentId) {
        this.documentId = documentId;
    }

    public Long getDeletedAt() {
        return deletedAt;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDeletedAt(Long deletedAt) {
        this.deletedAt = deletedAt;
    }

    @Override
    public void beforeCreate() {

    }

    @Override
    public void beforeUpdate() {

    }

}
