/*
 * Holds splash-screen settings read from JSON: whether it is active, an image, a color and an
 * aspect. The app id is set afterwards through setAppId, and the create and update hooks do
 * nothing.
 */
package elvotia.com.core.model.appcustomization;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AbstractModel {
    public static final String IMAGE_TYPE = "splash";

    private Long appId;
    private boolean active;
    private String image;
    private String color;
    private String aspect;

    public Splash() {
    }

    /**
     * Keys are read only when present and not null, so otherwise active stays false and the
     * strings stay null; a value of the wrong type makes the getter throw JSONException.
     */
    public Splash(final JSONObject jsonBanner) throws JSONException {
        if (!jsonBanner.isNull("active")) {
            active = jsonBanner.getBoolean("active");
        }
        if (!jsonBanner.isNull("color")) {
            color = jsonBanner.getString("color");
        }
        if (!jsonBanner.isNull("image")) {
            image = jsonBanner.getString("image");
        }
        if (!jsonBanner.isNull("aspect")) {
            aspect = jsonBanner.getString("aspect");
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

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getAspect() {
        return aspect;
    }

    public void setAspect(String aspect) {
        this.aspect = aspect;
    }
}
