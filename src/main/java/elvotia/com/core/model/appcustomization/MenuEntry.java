/*
 * Holds one menu entry built from JSON: its order index, a target, an icon type and value, and the
 * id of its localized label. The app id is not in the JSON and is set afterwards through setAppId.
 */
package elvotia.com.core.model.appcustomization;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuEntry extends AbstractModel {
    private Long appId;
    private int index;
    private String target;
    private String iconType;
    private String iconValue;
    private Long labelId;

    public MenuEntry() {
    }

    public MenuEntry(final JSONObject jsonMenuEntry) throws JSONException {
        // Uses the opt readers, so a missing index gives 0 and a missing target gives an empty
        // string.
        index = jsonMenuEntry.optInt("index");
        target = jsonMenuEntry.optString("target");
        JSONObject jsonIcon = jsonMenuEntry.optJSONObject("icon");
        // Without an icon object both icon fields stay null; with one, a missing type or value
        // becomes an empty string.
        if (jsonIcon != null) {
            iconValue = jsonIcon.optString("value");
            iconType = jsonIcon.optString("type");
        }
        // Writes the label rows during construction, before the entry itself is stored; a missing
        // label object gives a null labelId.
        labelId = Label.createLabels(jsonMenuEntry.optJSONObject("label"));
    }

    @Override
    public void beforeCreate(final DAO dao) {
        // nothing to do
    }

    @Override
    public void beforeUpdate(final DAO dao) {
        // nothing to do
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public String getIconValue() {
        return iconValue;
    }

    public void setIconValue(String iconValue) {
        this.iconValue = iconValue;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

}
