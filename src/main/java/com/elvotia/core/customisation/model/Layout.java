/*
 * Names a page layout and records whether it is active, filled from JSON in which null or missing
 * keys leave the defaults.
 */
package com.elvotia.core.customisation.model;

import com.elvotia.core.data.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Layout extends AbstractModel {
  private Long pageId;
  private String name;
  private boolean active;

  public Layout() {
  }

  public String getName() {
    return name;
  }

  public Long getPageId() {
    return pageId;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPageId(Long pageId) {
    this.pageId = pageId;
  }

  @Override
  public void beforeCreate() {

  }

  @Override
  public void beforeUpdate() {

  }

  /**
   * The page id is not part of the JSON and stays null until setPageId is called. A value the
   * getters cannot convert throws JSONException.
   */
  public Layout(JSONObject layoutJson) throws JSONException {
    if (!layoutJson.isNull("name")) {
      this.setName(layoutJson.getString("name"));
    }
    if (!layoutJson.isNull("active")) {
      this.setActive(layoutJson.getBoolean("active"));
    }
  }
}
