/*
 * Holds a list id and two update timestamps and writes them as a JSON object.
 */
package elvotia.com.core.ws.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ListToUpdate {

    private Long rootId;
    private Long listUpdatedSince;
    private Long accessSetUpdatedSince;

    /**
     * Constructor
     *
     * @param rid                    : id d'une liste
     * @param lus                    : updated_since de la liste
     * @param rus                    : access_set_updated_since
     */
    public ListToUpdate(Long rid, Long lus, Long rus) {
        // Each argument is stored as given, and any of them may be null.
        this.rootId = rid;
        this.listUpdatedSince = lus;
        this.accessSetUpdatedSince = rus;
    }

    /**
     * getRootid and setRootid read and write rootId, which getJson writes as list_id.
     */
    public Long getRootid() {
        return rootId;
    }

    public void setRootid(Long rootid) {
        this.rootId = rootid;
    }

    public Long getListUpdatedSince() {
        return listUpdatedSince;
    }

    public void setListUpdatedSince(Long listUpdatedSince) {
        this.listUpdatedSince = listUpdatedSince;
    }

    public Long getAccessSetUpdatedSince() {
        return accessSetUpdatedSince;
    }

    public void setAccessSetUpdatedSince(Long accessSetUpdatedSince) {
        this.accessSetUpdatedSince = accessSetUpdatedSince;
    }

    /**
     * Writes the three values under list_id, list_updated_since and access_set_updated_since.
     * JSONObject.put removes a key when its value is null, so a null value leaves its key out.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("list_id", this.rootId);
        result.put("list_updated_since", this.listUpdatedSince);
        result.put("access_set_updated_since", this.accessSetUpdatedSince);

        return result;
    }
}
