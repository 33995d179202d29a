/*
 * Stored entry of a list or tree: value and caption, position, optional coordinates and image,
 * parent and root ids, and update and deletion markers. It can be built empty and filled through
 * setters, or copied from a RemoteListItem. Tree links are held twice: as parentId and rootId
 * numbers, and as parent and child object references plus a listItems collection, which are filled
 * only through their setters.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.ws.model.RemoteListItem;

import java.util.List;

public class ListItem extends AbstractModel {

    public static final String ID = "id";
    public static final String VALUE = "value";
    public static final String POSITION = "position";
    public static final String CAPTION = "caption";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    private String value;
    private String caption;
    private List<ListItem> listItems;
    private Integer position;
    private Double latitude;
    private Double longitude;
    private String imageFile;

    private Long parentId;
    private Long rootId;

    /**
     * Both markers default to -1 when built empty; the remote constructor overwrites them.
     */
    private long lastUpdate = -1;
    private long deletedAt = -1;
    private boolean hasImage = false;
    /**
     * dummy and checked are set only through their setters; the remote constructor leaves them
     * false.
     */
    private boolean dummy = false;
    private boolean checked = false;
    private String url;
    private String color;
    private String externalId;
    private int level;
    private ListItem parent;
    private List<ListItem> child;

    public ListItem() {

    }

    /**
     * Copies id, caption (from getName), position, parent and root ids, update and deletion times,
     * url, color, external id, level and the image flag. value, coordinates, imageFile, listItems
     * and the parent and child references stay unset.
     */
    public ListItem(final RemoteListItem itemV3) {
        // Writes the inherited id directly, so equality with another item follows the remote id.
        id = itemV3.getId();
        caption = itemV3.getName();
        position = itemV3.getPosition();
        parentId = itemV3.getParentId();
        rootId = itemV3.getRootId();
        lastUpdate = itemV3.getUpdatedAt();
        deletedAt = itemV3.getDeletedAt();
        url = itemV3.getUrl();
        color = itemV3.getColor();
        externalId = itemV3.getExternalId();
        level = itemV3.getLevel();
        hasImage = itemV3.isHasImage();
    }

    /**
     * No preparation is done before create or update; the item is stored as set.
     */
    @Override
    public void beforeCreate(final DAO dao) {
    }

    @Override
    public void beforeUpdate(final DAO dao) {
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(final String caption) {
        this.caption = caption;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(final Integer position) {
        this.position = position;
    }

    /**
     * listItems is a separate list from child; each has its own setter.
     */
    public List<ListItem> getListItems() {
        return listItems;
    }

    public void setListItems(final List<ListItem> listItems) {
        this.listItems = listItems;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(final Long parentId) {
        this.parentId = parentId;
    }

    public Long getRootId() {
        return rootId;
    }

    public void setRootId(final Long rootId) {
        this.rootId = rootId;
    }

    /**
     * Returns the caption, which can be null on an item built empty.
     */
    @Override
    public String toString() {
        return caption;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String file) {
        this.imageFile = file;
    }

    public ListItem getParent() {
        return parent;
    }

    /**
     * parent and child are not kept in step: setting one updates neither the other nor parentId.
     */
    public void setParent(ListItem parent) {
        this.parent = parent;
    }

    public List<ListItem> getChild() {
        return child;
    }

    public void setChild(List<ListItem> child) {
        this.child = child;
    }

}
