/*
 * Describes how a banner looks (active flag, color, image, position, height and aspect) and is
 * built from a JSON object whose null or missing keys are skipped.
 */
package com.elvotia.core.customisation.model;

import com.elvotia.core.data.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends AbstractModel {
  private Long appId;
  /**
   * Boxed, so a banner without a height stays null rather than 0.
   */
  private Integer height;
  private boolean active;
  private String color;
  private String image;
  private String position;
  private String aspect;

  public Banner() {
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

  public Integer getHeight() {
    return height;
  }

  public String getImage() {
    return image;
  }

  public String getPosition() {
    return position;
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

  public void setHeight(Integer height) {
    this.height = height;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  @Override
  public void beforeCreate() {

  }

  @Override
  public void beforeUpdate() {

  }

  /**
   * Each key is read only when it is present and non-null, so absent keys keep the defaults: false
   * for active and null for the rest. A present value the getters cannot convert throws
   * JSONException to the caller. appId is not in the JSON and is set separately through setAppId.
   */
  public Banner(JSONObject bannerJson) throws JSONException {
    if (!bannerJson.isNull("active")) {
      this.setActive(bannerJson.getBoolean("active"));
    }
    if (!bannerJson.isNull("color")) {
      this.setColor(bannerJson.getString("color"));
    }
    if (!bannerJson.isNull("image")) {
      this.setImage(bannerJson.getString("image"));
    }
    if (!bannerJson.isNull("position")) {
      this.setPosition(bannerJson.getString("position"));
    }
    if (!bannerJson.isNull("height")) {
      // getInt truncates a fractional number, so 120.5 is stored as 120.
      this.setHeight(bannerJson.getInt("height"));
    }
    if (!bannerJson.isNull("aspect")) {
      this.setAspect(bannerJson.getString("aspect"));
    }
  }
}
