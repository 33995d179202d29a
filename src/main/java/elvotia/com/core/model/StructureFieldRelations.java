/*
 * Pairs a structure field id with a relation id. Both ids are primitive longs, so an unset id
 * reads as 0, and the persistence hooks are empty.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

/**
 * Data model linking a structure field to a relation.
 *
 */
public class StructureFieldRelations extends AbstractModel {


    private long sfId;
    private long relationId;


    @Override
    public void beforeCreate(DAO access) {
        return ;
    }

    @Override
    public void beforeUpdate(DAO access) {
        return ;
    }

    public long getRelationId() {
        return relationId;
    }

    public void setRelationId(long relationId) {
        this.relationId = relationId;
    }

    public long getSfId() {
        return sfId;
    }

    public void setSfId(long sfId) {
        this.sfId = sfId;
    }
}
