/*
 * Stores a localized text as rows that share one id, one row per locale among en, es and fr, and
 * picks which locale to show. createLabels allocates the id, writes the three rows and returns the
 * id, which other models keep as their labelId.
 */
package elvotia.com.core.model.appcustomization;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.dao.DAO;
import elvotia.com.core.dao.appcustomization.LabelDAO;
import elvotia.com.core.model.AbstractModel;

import java.util.Locale;

import org.json.JSONObject;

public class Label extends AbstractModel {
    private String local;
    private String value;

    /**
     * A null JSON object yields a null id and writes nothing. A locale key missing from the object
     * is saved as an empty string, since optString returns one.
     */
    static Long createLabels(final JSONObject jsonLabel) {
        final Long appLabelId;
        if (jsonLabel == null) {
            appLabelId = null;
        } else {
            appLabelId = LabelDAO.getInstance().getNextId();
            saveLocalValue(jsonLabel, appLabelId, "en");
            saveLocalValue(jsonLabel, appLabelId, "es");
            saveLocalValue(jsonLabel, appLabelId, "fr");
        }
        return appLabelId;
    }

    private static void saveLocalValue(final JSONObject jsonLabel, final Long labelId, final String local) {
        final Label label = new Label();
        label.setId(labelId);
        label.setLocal(local);
        label.setValue(jsonLabel.optString(local));
        BaseDAO.createOrUpdate(label, LabelDAO.getInstance());
    }

    /**
     * Maps the device's default language to es or fr when it is one of them and to en otherwise;
     * for example, de gives en.
     */
    public static String getCurrentLocal() {
        final String language = Locale.getDefault().getLanguage();
        return "es".equals(language) || "fr".equals(language) ? language : "en";
    }

    @Override
    public void beforeCreate(final DAO dao) {
        // Nothing to do
    }

    @Override
    public void beforeUpdate(final DAO dao) {
        // Nothing to do
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
