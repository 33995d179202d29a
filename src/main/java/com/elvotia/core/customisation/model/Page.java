/*
 * Represents a page by its system name, side-menu flag and title label, built from JSON.
 */
package com.elvotia.core.customisation.model;

import com.elvotia.core.data.model.AbstractModel;

import org.json.JSONObject;

public class Page extends AbstractModel {
  private Long screenId;
  private String name;
  private Long labelId;
  private boolean sideMenu;

  public Page() {
  }

  public Long getLabelId() {
    return labelId;
  }

  public String getName() {
    return name;
  }

  public Long getScreenId() {
    return screenId;
  }

  public boolean isSideMenu() {
    return sideMenu;
  }

  public void setLabelId(Long labelId) {
    this.labelId = labelId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setScreenId(Long screenId) {
    this.screenId = screenId;
  }

  public void setSideMenu(boolean sideMenu) {
    this.sideMenu = sideMenu;
  }

  @Override
  public void beforeCreate() {

  }

  @Override
  public void beforeUpdate() {

  }

  public Page(JSONObject pageJson) {
    this.setName(pageJson.optString("system_name"));
    // The side menu is on unless the JSON sets side_menu to false.
    this.setSideMenu(pageJson.optBoolean("side_menu", true));
    // Building a page saves its title translations as a side effect and stores the new label id
    // here, or null when there is no title object. The screen id is left for setScreenId.
    this.setLabelId(Label.createLabels(pageJson.optJSONObject("title")));
  }
}
