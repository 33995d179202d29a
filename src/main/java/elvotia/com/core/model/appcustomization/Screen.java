/*
 * Holds a screen's name, read from JSON, and the id of the app it belongs to, which only setAppId
 * fills. The create and update hooks do nothing.
 */
package elvotia.com.core.model.appcustomization;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Screen extends AbstractModel {

    private String name;
    private Long appId;

    public Screen() {
    }

    /**
     * A missing or null name leaves the field null.
     */
    public Screen(final JSONObject jsonScreen) throws JSONException {
        if (!jsonScreen.isNull("name")) {
            name = jsonScreen.getString("name");
        }
    }

    @Override
    public void beforeCreate(final DAO dao) {
        // Nothing to do
    }

    @Override
    public void beforeUpdate(final DAO dao) {
        // Nothing to do
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
