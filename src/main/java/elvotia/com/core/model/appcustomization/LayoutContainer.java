/*
 * Holds the integer position and size of one container within a layout, read from JSON; the owning
 * layout's id is set afterwards through setLayoutId. The create and update hooks do nothing.
 */
package elvotia.com.core.model.appcustomization;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutContainer extends AbstractModel {

    private Long layoutId;
    private int x;
    private int y;
    private int width;
    private int height;

    public LayoutContainer() {
    }

    /**
     * Each value is read only when present and not null, so a missing one stays 0; a non-numeric
     * value makes getInt throw JSONException. For an object holding only x 10 and width 200, y and
     * height remain 0.
     */
    public LayoutContainer(final JSONObject jsonLayoutContainer) throws JSONException {
        if (!jsonLayoutContainer.isNull("x")) {
            x = jsonLayoutContainer.getInt("x");
        }
        if (!jsonLayoutContainer.isNull("y")) {
            y = jsonLayoutContainer.getInt("y");
        }
        if (!jsonLayoutContainer.isNull("width")) {
            width = jsonLayoutContainer.getInt("width");
        }
        if (!jsonLayoutContainer.isNull("height")) {
            height = jsonLayoutContainer.getInt("height");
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

    public Long getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(Long layoutId) {
        this.layoutId = layoutId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
