/*
 * Holds app-wide settings (id, update time, name, logo, widget spacing and label overlay) that
 * fromJson fills from the "app" object of a JSON payload. Widget spacing and label overlay are
 * stored as ints, and fromJson only ever writes 0 or 1 for label overlay.
 */
package com.elvotia.core.customisation.model;

import com.elvotia.core.data.model.AbstractModel;

import org.json.JSONObject;

public class App extends AbstractModel {
  public static final String APP_MODEL_KEY_APP = "app";
  public static final String APP_MODEL_KEY_LABEL_OVERLAY = "label_overlay";
  public static final String APP_MODEL_KEY_LOGO = "logo";
  public static final String APP_MODEL_KEY_LOGO_PATH = "logo_path";
  public static final String APP_MODEL_KEY_NAME = "name";
  public static final String APP_MODEL_KEY_WIDGET_SPACING = "widget_spacing";

  private Long appId;
  private Long updatedAt;
  private String name;
  private String logo;
  /**
   * fromJson never sets logoPath or platformUrl, so they are filled only through their setters.
   */
  private String logoPath;
  private int widgetSpacing;
  private int labelOverlay;
  private String platformUrl;

  public App() {
  }

  public App(Long appId, Long updatedAt) {
    setAppId(appId);
    setUpdatedAt(updatedAt);
  }

  public Long getAppId() {
    return appId;
  }

  public int getLabelOverlay() { return labelOverlay; }

  public String getLogo() {
    return logo;
  }

  public String getLogoPath() {
    return logoPath;
  }

  public String getName() {
    return name;
  }

  public String getPlatformUrl() {
    return platformUrl;
  }

  public Long getUpdatedAt() {
    return updatedAt;
  }

  public int getWidgetSpacing() {
    return widgetSpacing;
  }

  public void setAppId(Long appId) {
    this.appId = appId;
  }

  public void setLabelOverlay(int labelOverlay) { this.labelOverlay = labelOverlay; }

  public void setLogo(String logo) {
    this.logo = logo;
  }

  public void setLogoPath(String logoPath) {
    this.logoPath = logoPath;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPlatformUrl(String platformUrl) {
    this.platformUrl = platformUrl;
  }

  public void setUpdatedAt(Long updatedAt) {
    this.updatedAt = updatedAt;
  }

  public void setWidgetSpacing(int widgetSpacing) {
    this.widgetSpacing = widgetSpacing;
  }

  @Override
  public void beforeCreate() {

  }

  @Override
  public void beforeUpdate() {

  }

  /**
   * Every field stays unchanged when the payload has no "app" object. The opt getters return
   * defaults instead of throwing, so a missing id or updated_at becomes 0.
   */
  public void fromJson(JSONObject jsonObject) {
    final JSONObject appJson = jsonObject.optJSONObject(App.APP_MODEL_KEY_APP);
    if (appJson == null) {
      return;
    }
    this.setUpdatedAt(appJson.optLong("updated_at"));
    this.setAppId(appJson.optLong("id"));
    this.setName(appJson.optString(App.APP_MODEL_KEY_NAME));
    this.setLogo(appJson.optString(App.APP_MODEL_KEY_LOGO));
    // Spacing defaults to 1 when the key is absent or not a number.
    this.setWidgetSpacing(appJson.optInt(App.APP_MODEL_KEY_WIDGET_SPACING, 1));
    // An absent or JSON-null label_overlay counts as on and stores 1. Otherwise true gives 1 and
    // false gives 0, so {"label_overlay": false} stores 0.
    if (appJson.isNull(App.APP_MODEL_KEY_LABEL_OVERLAY)) {
      this.setLabelOverlay(1);
    } else {
      this.setLabelOverlay(appJson.optBoolean(App.APP_MODEL_KEY_LABEL_OVERLAY) ? 1 : 0);
    }
  }
}
