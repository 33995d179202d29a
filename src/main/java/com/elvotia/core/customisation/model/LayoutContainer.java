/*
 * Gives the position and size of one container inside a layout as integer x, y, width and height,
 * read from JSON.
 */
package com.elvotia.core.customisation.model;

import com.elvotia.core.data.model.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutContainer extends AbstractModel {
  /**
   * All four dimensions are primitives, so any key missing from the JSON leaves the value at 0.
   */
  private int height;
  private Long layoutId;
  private int width;
  private int x;
  private int y;

  public LayoutContainer() {
  }

  public int getHeight() {
    return height;
  }

  public Long getLayoutId() {
    return layoutId;
  }

  public int getWidth() {
    return width;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void setLayoutId(Long layoutId) {
    this.layoutId = layoutId;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setX(int x) {
    this.x = x;
  }

  public void setY(int y) {
    this.y = y;
  }

  @Override
  public void beforeCreate() {

  }

  @Override
  public void beforeUpdate() {

  }

  /**
   * Reads each dimension only when its key is present and non-null, and getInt throws
   * JSONException for a value that is not a number. The owning layout id is not in the JSON and
   * must be set with setLayoutId.
   */
  public LayoutContainer(JSONObject containerJson) throws JSONException {
    if (!containerJson.isNull("x")) {
      this.setX(containerJson.getInt("x"));
    }
    if (!containerJson.isNull("y")) {
      this.setY(containerJson.getInt("y"));
    }
    if (!containerJson.isNull("width")) {
      this.setWidth(containerJson.getInt("width"));
    }
    if (!containerJson.isNull("height")) {
      this.setHeight(containerJson.getInt("height"));
    }
  }
}
