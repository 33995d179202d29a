/*
 * Holds one widget of a page built from JSON: its type, order index, localized label id, color,
 * target, icon type and value, and background. The page id is set afterwards through setPageId.
 * Building a widget writes its label rows through Label.createLabels, so construction writes to
 * storage before the widget itself is saved. The create and update hooks do nothing.
 */
package elvotia.com.core.model.appcustomization;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends AbstractModel {
    /**
     * The background, color, type and target key constants equal the literal keys the constructor
     * reads, but the constructor does not use them, so changing a constant does not change
     * parsing; page_id is not read here at all.
     */
    public static final String WIDGET_ICON_TYPE_IMAGE = "image";
    public static final String WIDGET_MODEL_KEY_BACKGROUND = "background";
    public static final String WIDGET_MODEL_KEY_COLOR = "color";
    public static final String WIDGET_MODEL_KEY_TYPE = "type";
    public static final String WIDGET_MODEL_KEY_TARGET = "target";
    public static final String WIDGET_MODEL_KEY_PAGE_ID = "page_id";
    private Long pageId;
    private String type;
    private int index;
    private Long labelId;
    private String iconType;
    private String iconValue;
    private String color;
    private String target;
    private String background;

    public Widget() {
    }

    public Widget(final JSONObject jsonWidget) throws DAOException, JSONException {
        // All reads use the opt methods: a missing string key gives an empty string and a missing
        // index gives 0, so type, color, target and background are never null after construction.
        type = jsonWidget.optString("type");
        index = jsonWidget.optInt("index");
        // A missing label object gives a null labelId and writes no rows.
        labelId = Label.createLabels(jsonWidget.optJSONObject("label"));
        color = jsonWidget.optString("color");
        target = jsonWidget.optString("target");
        final JSONObject jsonIcon = jsonWidget.optJSONObject("icon");
        // Without an icon object, iconType and iconValue stay null; with one, a missing key
        // becomes an empty string.
        if (jsonIcon != null) {
            iconType = jsonIcon.optString("type");
            iconValue = jsonIcon.optString("value");
        }
        background = jsonWidget.optString("background");
    }

    @Override
    public void beforeCreate(final DAO dao) {
        // nothing to do
    }

    @Override
    public void beforeUpdate(final DAO dao) {
        // nothing to do
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
