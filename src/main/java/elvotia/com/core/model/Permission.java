/*
 * Builds access rights from a JSON "permissions" array. Each entry gives a resource type, a
 * resource id, and read and write flags. The beforeCreate and beforeUpdate hooks required by
 * AbstractModel do nothing here.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Permission extends AbstractModel {

    private String type;
    private boolean read;
    private boolean write;
    /**
     * Holds the resource id when the type is not "structure"; resourceId holds it when the type is
     * "structure".
     */
    private String resourceChannel;
    private Long resourceId;

    /**
     * Adds one Permission per array element, even for an element with none of the keys, which
     * yields a null type and both flags false. When "permissions" is absent or null, the result is
     * an empty list. The keys are spelled "ressource_..." because that is how the JSON spells
     * them.
     */
    public static List<Permission> fromJson(JSONObject jsonObject) throws JSONException {
        List<Permission> permissions = new ArrayList<>();
        if (!jsonObject.isNull("permissions")) {
            JSONArray array = jsonObject.getJSONArray("permissions");
            for (int i = 0; i < array.length(); ++i) {
                Permission permission = new Permission();
                JSONObject permJson = array.getJSONObject(i);
                if (!permJson.isNull("ressource_type")) {
                    String type = permJson.getString("ressource_type");
                    permission.setType(type);
                    // The id is read only when a type is present. Example:
                    // {"ressource_type":"channel","ressource_id":"news"} gives resourceChannel
                    // "news" and a null resourceId.
                    if (!permJson.isNull("ressource_id")) {
                        if ("structure".equals(type)) {
                            long resId = permJson.getLong("ressource_id");
                            permission.setResourceId(resId);
                        } else {
                            String ressourceId = permJson.getString("ressource_id");
                            permission.setResourceChannel(ressourceId);
                        }

                    }
                }
                if (!permJson.isNull("rights")) {
                    JSONObject rightsJson = permJson.getJSONObject("rights");
                    // A missing or null flag counts as false; a missing "rights" object leaves
                    // both flags false.
                    permission.setRead((!rightsJson.isNull("read")) && rightsJson.getBoolean("read"));
                    permission.setWrite(!rightsJson.isNull("write") && rightsJson.getBoolean("write"));
                }
                permissions.add(permission);
            }
        }
        return permissions;
    }

    /**
     * Nothing needs to be prepared before the DAO creates or updates a Permission.
     */
    @Override
    public void beforeCreate(DAO dao) {

    }

    @Override
    public void beforeUpdate(DAO dao) {

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    public String getResourceChannel() {
        return resourceChannel;
    }

    public void setResourceChannel(String resourceChannel) {
        this.resourceChannel = resourceChannel;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }
}
