/*
 * Links a master document to a detail document under a structure relation. It also carries an
 * optional support position (supportId, x, y, supportIndex), a deletion time, an uploaded flag and
 * a counter. incrementCount and decrementCount save the whole object through the shared
 * DocumentRelationDAO on every call, while setCount saves only when asked. beforeCreate clears
 * uploaded, so whenever it runs on creation, the new relation starts as not uploaded.
 */
package com.elvotia.core.data.model;

import com.elvotia.core.data.dao.DocumentRelationDAO;

public class DocumentRelation extends AbstractModel {

    public DocumentRelation() {

    }

    public DocumentRelation(Long masterDocumentId, Long detailDocumentId, Long structureRelationId) {
        setMasterDocumentId(masterDocumentId);
        setDetailDocumentId(detailDocumentId);
        setStructureRelationId(structureRelationId);
    }

    @Override
    public void beforeCreate() {
        setUploaded(false);
    }

    @Override
    public void beforeUpdate() {
    }

    private Long supportId;
    private Double x;
    private Double y;

    private Long masterDocumentId;
    private Long detailDocumentId;
    private Long structureRelationId;

    private Long deletedAt = null;

    private boolean uploaded;

    /**
     * Starts at 0, and decrementCount keeps it from going below 0.
     */
    private Long count = 0l;

    private int supportIndex = 0;

    /**
     * Example: a count of 0 becomes -1 and is clamped back to 0. The object is still saved and 0
     * is returned, so an unchanged count still costs an update.
     */
    public Long decrementCount() {
        count--;
        if (count < 0) {
            count = 0l;
        }
        DocumentRelationDAO.getInstance().update(this);
        return count;
    }

    public Long getCount() {
        return count;
    }

    public Long getDeletedAt() {
        return deletedAt;
    }

    public Long getDetailDocumentId() {
        return detailDocumentId;
    }

    public Long getMasterDocumentId() {
        return masterDocumentId;
    }

    public Long getStructureRelationId() {
        return structureRelationId;
    }

    public Long getSupportId() {
        return supportId;
    }

    public int getSupportIndex() {
        return supportIndex;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    /**
     * Saves after every step, so counting up n times issues n updates.
     */
    public Long incrementCount() {
        count++;
        DocumentRelationDAO.getInstance().update(this);
        return count;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * Clears all four support fields together but saves nothing. It returns this so calls can be
     * chained.
     */
    public DocumentRelation removeSupport() {
        supportId = null;
        x = null;
        y = null;
        supportIndex = 0;
        return this;
    }

    /**
     * Sets the count without saving.
     */
    public Long setCount(Long count) {
        return setCount(count, false);
    }

    public void setDeletedAt(Long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setDetailDocumentId(Long detailDocumentId) {
        this.detailDocumentId = detailDocumentId;
    }

    public void setMasterDocumentId(Long masterDocumentId) {
        this.masterDocumentId = masterDocumentId;
    }

    public void setStructureRelationId(Long structureRelationId) {
        this.structureRelationId = structureRelationId;
    }

    public void setSupportId(Long supportId) {
        this.supportId = supportId;
    }

    public void setSupportIndex(int supportIndex) {
        this.supportIndex = supportIndex;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public void setY(Double y) {
        this.y = y;
    }

    /**
     * Writes through the DAO only when save is true, and returns the count it was given.
     */
    public Long setCount(Long count, boolean save) {
        this.count = count;
        if (save) {
            DocumentRelationDAO.getInstance().update(this);
        }
        return count;
    }

}
