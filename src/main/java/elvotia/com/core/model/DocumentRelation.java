/*
 * Links a master document to a detail document under a structure relation, with an upload flag, a
 * deletion time, a running count and a position on a support given by id, x, y and index.
 * beforeCreate resets the upload flag, so every new relation starts not uploaded. Count changes
 * through incrementCount and decrementCount are saved at once through DocumentRelationDAO, while
 * setCount saves only when asked.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.dao.DocumentRelationDAO;

public class DocumentRelation extends AbstractModel {

    private Long structureRelationId;
    private Long masterDocumentId;
    private Long detailDocumentId;
    private Long deletedAt;
    private boolean uploaded;
    /**
     * Starts at 0 so increment and decrement work on a new relation; a null passed to setCount
     * makes them throw when unboxing.
     */
    private Long count = 0L;
    private Long supportId;
    private Double x, y;
    private int supportIndex;

    public DocumentRelation() {
    	this.supportIndex = 0;
    }

    public DocumentRelation(Long masterDocumentId, Long detailDocumentId, Long structureRelationId) {
        this();
        this.setMasterDocumentId(masterDocumentId);
        this.setDetailDocumentId(detailDocumentId);
        this.setStructureRelationId(structureRelationId);

        this.deletedAt = null;
    }

    @Override
    public void beforeCreate(DAO dao) {
        // Every new relation is saved as not uploaded, whatever value was set before.
        this.setUploaded(false);
    }

    @Override
    public void beforeUpdate(DAO dao) {

    }

    public Long getMasterDocumentId() {
        return masterDocumentId;
    }

    public void setMasterDocumentId(Long masterDocumentId) {
        this.masterDocumentId = masterDocumentId;
    }

    public Long getDetailDocumentId() {
        return detailDocumentId;
    }

    public void setDetailDocumentId(Long detailDocumentId) {
        this.detailDocumentId = detailDocumentId;
    }

    public Long getStructureRelationId() {
        return structureRelationId;
    }

    public void setStructureRelationId(Long structureId) {
        this.structureRelationId = structureId;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Long getCount() {
        return count;
    }

    public Long setCount(Long count) {
        return setCount(count, false);
    }

    /**
     * Writes through DocumentRelationDAO only when updateDB is true; the one-argument form changes
     * memory only.
     */
    public Long setCount(Long count, boolean updateDB) {
        this.count = count;

        if (updateDB) {
            DocumentRelationDAO.getInstance().update(this);
        }

        return this.count;
    }

    public Long incrementCount() {
        this.count++;
        // Each call triggers one DAO update, so every increment is saved at once.
        DocumentRelationDAO.getInstance().update(this);
        return this.count;
    }

    public Long decrementCount() {
        this.count--;

        // Clamps at zero: decrementing from 0 leaves 0, and that 0 is still saved.
        if (this.count < 0) {
            this.count = 0L;
        }

        DocumentRelationDAO.getInstance().update(this);
        return this.count;
    }

    public Long getSupportId() {
        return supportId;
    }

    public void setSupportId(Long supportId) {
        this.supportId = supportId;
    }

    public Double getY() {
        return y;
    }

    public void setY(Double y) {
        this.y = y;
    }

    public Double getX() {
        return x;
    }

    public void setX(Double x) {
        this.x = x;
    }

	public int getSupportIndex() {
		return supportIndex;
	}

	public void setSupportIndex(int supportIndex) {
		this.supportIndex = supportIndex;
	}

}
