/*
 * Holds splash settings (active flag, color, image and aspect) built from a JSON object whose null
 * or missing keys are skipped.
 */
package com.elvotia.core.customisation.model;

import com.elvotia.core.data.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AbstractModel {
  private Long appId;
  /**
   * Defaults to false, so JSON with no active key gives an inactive splash.
   */
  private boolean active;
  private String color;
  private String image;
  private String aspect;

  public Splash() {
  }

  public Long getAppId() {
    return appId;
  }

  public String getAspect() {
    return aspect;
  }

  public String getColor() {
    return color;
  }

  public String getImage() {
    return image;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setAppId(Long appId) {
    this.appId = appId;
  }

  public void setAspect(String aspect) {
    this.aspect = aspect;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public void setImage(String image) {
    this.image = image;
  }

  @Override
  public void beforeCreate() {

  }

  @Override
  public void beforeUpdate() {

  }

  /**
   * Each key is read only when it is present and non-null, so missing strings stay null. A value
   * the getters cannot convert throws JSONException to the caller. appId is not read from JSON and
   * is set separately.
   */
  public Splash(JSONObject splashJson) throws JSONException {
    if (!splashJson.isNull("active")) {
      this.setActive(splashJson.getBoolean("active"));
    }
    if (!splashJson.isNull("color")) {
      this.setColor(splashJson.getString("color"));
    }
    if (!splashJson.isNull("image")) {
      this.setImage(splashJson.getString("image"));
    }
    if (!splashJson.isNull("aspect")) {
      this.setAspect(splashJson.getString("aspect"));
    }
  }
}
