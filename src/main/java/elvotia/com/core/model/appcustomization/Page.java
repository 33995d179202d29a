/*
 * Holds a page read from JSON: its system name, whether the side menu shows, and the id of its
 * localized title. The screen id is set afterwards through setScreenId.
 */
package elvotia.com.core.model.appcustomization;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.model.AbstractModel;

import org.json.JSONObject;

public class Page extends AbstractModel {
    private String name;
    private Long screenId;
    private Long labelId;
    private boolean sideMenu;

    public Page() {
    }

    public Page(final JSONObject jsonPage) {
        // A missing system_name gives an empty string, and a missing side_menu defaults to true
        // rather than false.
        name = jsonPage.optString("system_name");
        sideMenu = jsonPage.optBoolean("side_menu", true);
        // Creates the title's label rows as a side effect; with no title object, labelId is null.
        labelId = Label.createLabels(jsonPage.optJSONObject("title"));
    }

    @Override
    public void beforeCreate(final DAO dao) {
        // nothing to do
    }

    @Override
    public void beforeUpdate(final DAO dao) {
        // nothing to do
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getScreenId() {
        return screenId;
    }

    public void setScreenId(Long screenId) {
        this.screenId = screenId;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public boolean isSideMenu() {
        return sideMenu;
    }

    public void setSideMenu(boolean sideMenu) {
        this.sideMenu = sideMenu;
    }
}
