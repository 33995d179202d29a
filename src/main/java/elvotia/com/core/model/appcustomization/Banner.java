/*
 * Holds an app banner's display settings read from a JSON object: whether it is active, an image,
 * a color, a position, a height and an aspect. The create and update hooks do nothing, so values
 * are stored exactly as set.
 */
package elvotia.com.core.model.appcustomization;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends AbstractModel {

    /**
     * Never read from JSON; only setAppId fills it, so a banner built from JSON has a null appId
     * until the caller sets it.
     */
    private Long appId;
    private boolean active;
    private String image;
    private String color;
    private String position;
    /**
     * An Integer rather than an int, so a missing height stays null instead of becoming 0.
     */
    private Integer height;
    private String aspect;

    public Banner() {
    }

    /**
     * Each key is read only when present and not JSON null; otherwise active stays false and the
     * other fields stay null. A value of the wrong type makes the getter throw JSONException.
     */
    public Banner(final JSONObject jsonBanner) throws JSONException {
        if (!jsonBanner.isNull("active")) {
            active = jsonBanner.getBoolean("active");
        }
        if (!jsonBanner.isNull("color")) {
            color = jsonBanner.getString("color");
        }
        if (!jsonBanner.isNull("image")) {
            image = jsonBanner.getString("image");
        }
        if (!jsonBanner.isNull("position")) {
            position = jsonBanner.getString("position");
        }
        if (!jsonBanner.isNull("height")) {
            height = jsonBanner.getInt("height");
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

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getAspect() {
        return aspect;
    }

    public void setAspect(String aspect) {
        this.aspect = aspect;
    }
}
