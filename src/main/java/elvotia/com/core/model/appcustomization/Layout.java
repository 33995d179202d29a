/*
 * Holds a named layout and whether it is active, both read from JSON; the page it belongs to is
 * set separately through setPageId. The create and update hooks do nothing.
 */
package elvotia.com.core.model.appcustomization;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Layout extends AbstractModel {

    private String name;
    private Long pageId;
    private boolean active;

    public Layout() {
    }

    /**
     * A missing or null key leaves name null and active false.
     */
    public Layout(final JSONObject jsonLayout) throws JSONException {
        if (!jsonLayout.isNull("name")) {
            name = jsonLayout.getString("name");
        }
        if (!jsonLayout.isNull("active")) {
            active = jsonLayout.getBoolean("active");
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

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
