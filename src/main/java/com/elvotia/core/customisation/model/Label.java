/*
 * Stores translated text as one Label row per locale, with all rows sharing one id, and picks
 * which of the three supported locales the device uses.
 */
package com.elvotia.core.customisation.model;

import com.elvotia.core.customisation.dao.LabelDAO;
import com.elvotia.core.data.dao.BaseDAO;
import com.elvotia.core.data.model.AbstractModel;

import java.util.Locale;

import org.json.JSONObject;

public class Label extends AbstractModel {
  private String local;
  private String value;

  public Label() {

  }

  /**
   * Builds the row for one locale under the shared id and saves it.
   */
  private static void saveLabel(JSONObject json, Long labelId, String locale) {
    final Label label = new Label();

    label.setId(labelId);
    label.setLocal(locale);
    label.setValue(json.optString(locale));

    BaseDAO.createOrUpdate(label, LabelDAO.getInstance());
  }

  static Long createLabels(JSONObject labelsJson) {
    if (labelsJson == null) {
      return null;
    }

    // Reserves a single id so the en, es and fr rows form one label that callers reference by that
    // id.
    final Long labelId = LabelDAO.getInstance().getNextId();
    saveLabel(labelsJson, labelId, "en");
    saveLabel(labelsJson, labelId, "es");
    saveLabel(labelsJson, labelId, "fr");

    return labelId;
  }

  public static String getCurrentLocale() {
    final String locale = Locale.getDefault().getLanguage();
    // Any other language falls back to English, so "de" yields "en".
    return "es".equals(locale) || "fr".equals(locale) ? locale : "en";
  }

  public String getLocal() {
    return local;
  }

  public String getValue() {
    return value;
  }

  public void setLocal(String local) {
    this.local = local;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public void beforeCreate() {

  }

  @Override
  public void beforeUpdate() {

  }
}
