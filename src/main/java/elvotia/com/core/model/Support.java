/*
 * Holds a support entry: a name, image and tile source strings, a server id for the image source,
 * an int level, a uuid, and two Long links, sfId and masterId. Everything is set and read through
 * plain accessors, and the persistence hooks are empty.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

public class Support extends AbstractModel {
    private String name;
    private String imgSource;
    private String tilesSource;
    private String imgSourceServerId;
    /**
     * Primitive int, so an unset level reads 0, while sfId and masterId read null until set.
     */
    private int level;
    private String uuid;
    private Long sfId;
    private Long masterId;


    public String getImgSource() {
        return imgSource;
    }

    public void setImgSource(String imgSource) {
        this.imgSource = imgSource;
    }

    public String getTilesSource() {
        return tilesSource;
    }

    public void setTilesSource(String tilesSource) {
        this.tilesSource = tilesSource;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getSfId() {
        return sfId;
    }

    public void setSfId(Long sfId) {
        this.sfId = sfId;
    }

    /**
     * Empty override of the AbstractModel hook, so nothing is prepared before a create or an
     * update.
     */
    @Override
    public void beforeCreate(DAO access) {
        return;
    }

    @Override
    public void beforeUpdate(DAO access) {
        return;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getImgSourceServerId() {
        return imgSourceServerId;
    }

    public void setImgSourceServerId(String imgSourceServerId) {
        this.imgSourceServerId = imgSourceServerId;
    }
}
