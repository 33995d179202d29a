/*
 * Holds a screen's name and the id of its app, and only the name comes from JSON.
 */
package com.elvotia.core.customisation.model;

import com.elvotia.core.data.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Screen extends AbstractModel {
  private Long appId;
  private String name;

  public Screen() {
  }
  public Long getAppId() {
    return appId;
  }

  public String getName() {
    return name;
  }

  public void setAppId(Long appId) {
    this.appId = appId;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void beforeCreate() {

  }

  @Override
  public void beforeUpdate() {

  }

  /**
   * A missing or null name leaves the field null, and appId must be set afterwards with setAppId.
   */
  public Screen(JSONObject screenJson) throws JSONException {
    if (!screenJson.isNull("name")) {
      this.setName(screenJson.getString("name"));
    }
  }
}
