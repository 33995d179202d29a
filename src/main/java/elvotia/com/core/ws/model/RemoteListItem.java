/*
 * Turns one list item JSON object into a model holding its id, place in the tree, image flag,
 * display data and deletion time. The update time is not read from the JSON; the caller passes it
 * to fromJson.
 */
package elvotia.com.core.ws.model;

import elvotia.com.core.ws.ElvotiaLogger;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteListItem {

//    "id": 1258,
//    "name": "...",
//    "parent_id": null,
//    "position": 0,
//    "root_id": 1258,
//    "deleted_at": null,
//    "has_image": true
//    "external_id": "00000009"
//    "url": "http://"
//    "functionnal_status_color": "#663300"

    private Long id;

    private String name;

    /**
     * Stays null when parent_id is absent or null.
     */
    private Long parentId = null;

    private int position;

    private Long rootId;

    private boolean hasImage = false;

    /**
     * Read from a "level" key, and stays 0 when that key is absent.
     */
    private int level;

    /**
     * fromJson always replaces this null, either with the JSON value times 1000 or with -1.
     */
    private Long deletedAt = null;

    private String url;

    private String color;

    private String externalId;

    /**
     * Set only from the updatedAt argument of fromJson.
     */
    private Long updatedAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Long getRootId() {
        return rootId;
    }

    public void setRootId(Long rootId) {
        this.rootId = rootId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * JSON key names that fromJson reads.
     */
    private static String idKey = "id";
    private static String nameKey = "name";
    private static String parentIdKey = "parent_id";
    private static String positionKey = "position";
    private static String rootIdKey = "root_id";
    private static String levelKey = "level";
    private static String deletedAtKey = "deleted_at";
    private static String urlKey = "url";
    private static String hasImageKey = "has_image";
    private static String colorKey = "functionnal_status_color";
    private static String externalIdKey = "external_id";

    /**
     * Absent or null keys keep their defaults. A present deleted_at is multiplied by 1000, e.g.
     * 1500 becomes 1500000, and a missing one becomes -1, so a negative value marks an item with
     * no deletion time. Any conversion error, such as a non-numeric id, is logged at SEVERE and
     * returns null instead of a partial item.
     */
    public static RemoteListItem fromJson(JSONObject jsonList, Long updatedAt) {
        RemoteListItem result = null;
        try {
            result = new RemoteListItem();
            result.setUpdatedAt(updatedAt);
            if(!jsonList.isNull(idKey)) {
                result.setId(jsonList.getLong(idKey));
            }
            if(!jsonList.isNull(levelKey)) {
                result.setLevel(jsonList.getInt(levelKey));
            }
            if(!jsonList.isNull(nameKey)) {
                result.setName(jsonList.getString(nameKey));
            }
            if(!jsonList.isNull(colorKey)) {
                result.setColor(jsonList.getString(colorKey));
            }
            if(!jsonList.isNull(urlKey)){
                result.setUrl(jsonList.getString(urlKey));
            }
            if(!jsonList.isNull(externalIdKey)) {
                result.setExternalId(jsonList.getString(externalIdKey));
            }
            if(!jsonList.isNull(parentIdKey)) {
                result.setParentId(jsonList.getLong(parentIdKey));
            }
            if(!jsonList.isNull(positionKey)) {
                result.setPosition(jsonList.getInt(positionKey));
            }
            if(!jsonList.isNull(rootIdKey)) {
                result.setRootId(jsonList.getLong(rootIdKey));
            }
            if(!jsonList.isNull(hasImageKey)) {
                result.setHasImage(jsonList.getBoolean(hasImageKey));
            }
            if(!jsonList.isNull(deletedAtKey)) {
                result.setDeletedAt(jsonList.getLong(deletedAtKey) * 1000);
            } else {
                result.setDeletedAt(-1L);
            }
        } catch (JSONException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            result = null;
        }
        return result;
    }

    /**
     * The "url" string, copied as given.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The functionnal_status_color text as given, e.g. "#663300"; it is not parsed.
     */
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

    /**
     * True only when has_image was present and true in the parsed JSON.
     */
    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

}
