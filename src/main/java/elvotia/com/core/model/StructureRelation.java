/*
 * Describes a link from a master structure, at a given version, to a detail structure. It carries
 * a name, a color and option flags for create, edit, multi, grid view, counting and positioning
 * support. StructureField reads flags of the same kinds for RELATION fields. Here everything is
 * set and read only through plain accessors, and the persistence hooks are empty.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

/**
 * Data model for daxform relationship between structures.
 *
 */
public class StructureRelation extends AbstractModel{

    private String name;
    private Long masterStructureId;
    /**
     * Primitive int, so it reads 0 until set, while the two Long structure ids read null.
     */
    private int masterStructureVersion;
    private Long detailStructureId;
    private boolean isCreate;
    private boolean isEdit;
    private boolean isMulti;
    private boolean isGridview;
    /**
     * countable and supportPos default to false explicitly; the other flags rely on the boolean
     * default, which is also false.
     */
    private boolean countable=false;
    private boolean supportPos=false;
    private String color;

    public StructureRelation() {
    }


    /**
     * Empty override of the AbstractModel hook, so nothing is prepared before a create.
     */
    @Override
    public void beforeCreate(DAO access) {
        return;
    }

    @Override
    public void beforeUpdate(DAO access) {
        return;
    }

    public boolean isCountable() {
        return countable;
    }

    public void setCountable(boolean countable) {
        this.countable = countable;
    }

    public boolean isSupportPos() {
        return supportPos;
    }

    public void setSupportPos(boolean supportPos) {
        this.supportPos = supportPos;
    }

    /**
     * Bean properties
     */
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Long getMasterStructureId() {
        return masterStructureId;
    }

    public void setMasterStructureId(Long masterId) {
        this.masterStructureId = masterId;
    }

    public int getMasterStructureVersion() {
        return masterStructureVersion;
    }

    public void setMasterStructureVersion(int masterVersion) {
        this.masterStructureVersion = masterVersion;
    }

    public Long getDetailStructureId() {
        return detailStructureId;
    }

    public void setDetailStructureId(Long detailId) {
        this.detailStructureId = detailId;
    }

    public boolean isCreate() {
        return isCreate;
    }

    /**
     * The setters use setIsX names while the getters use isX, so code that pairs accessors by name
     * needs both forms.
     */
    public void setIsCreate(boolean create) {
        this.isCreate = create;
    }

    public boolean isMulti() {
        return isMulti;
    }

    public void setIsMulti(boolean multi) {
        this.isMulti = multi;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setIsEdit(boolean canEdit) {
        this.isEdit = canEdit;
    }

    public boolean isGridview() {
        return isGridview;
    }

    public void setIsGridview(boolean gridview) {
        this.isGridview = gridview;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

}
