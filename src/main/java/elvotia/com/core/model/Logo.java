/*
 * Stored record tying a logo url and a local file name to a structure and one of its fields by id;
 * the create and update hooks do nothing.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

public class Logo extends AbstractModel {
    private Long structureFieldId;
    private String url;
    /**
     * fileName and url are independent; setting one does not change the other.
     */
    private String fileName;
    private Long structureId;

    public Long getStructureFieldId() {
        return structureFieldId;
    }

    public void setStructureFieldId(Long strctureFieldId) {
        this.structureFieldId = strctureFieldId;
    }

    @Override
    public void beforeCreate(DAO dao) {

    }

    @Override
    public void beforeUpdate(DAO dao) {

    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getStructureId() {
        return structureId;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }
}
