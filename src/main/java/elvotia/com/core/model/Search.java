/*
 * Collects search values keyed by structure field name and turns them into a JSON query. Each
 * field maps to an object holding an "operator" and a "value", chosen by the field's type. Values
 * come from addValues or from a list of field views. serialize walks the field list it is given,
 * so a value whose key matches no field is ignored. A null value, or one whose text is empty, is
 * left out.
 */
package elvotia.com.core.model;

import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;

import elvotia.com.core.ui.fieldview.PhoneNumberFieldView;
import elvotia.com.core.ui.fieldview.StructureFieldWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search {
    /**
     * Operator codes written into the "operator" key of each query entry.
     */
    private String equalOperator = "EQ";
    private final String trueOperator = "TRUE";
    private final String falseOperator = "FALSE";
    private String isNullOperator = "ISNULL";
    private String isNotNullOperator = "ISNOTNULL";
    private String differentOperator = "DIF";
    private String lessThanOperator = "INF";
    private String greaterThanOperator = "SUP";
    private String lessOrEqualOperator = "INFEG";
    private String greaterOrEqualOperator = "SUPEG";
    private final String containsOperator = "CONTAINS";
    private String notContainsOperator = "NOTCONTAINS";
    private String startWithOperator = "STARTWITH";
    private String endWithOperator = "ENDWITH";
    private String addressOperator = "ADDRESS";
    private final String rangeOperator = "RANGE";
    private final String inOperator = "IN";

    /**
     * Field name mapped to a raw value; putting the same key again replaces the earlier value.
     */
    private final SimpleArrayMap<String, Object> values;

    public Search() {
        values = new SimpleArrayMap<>();
    }

    /**
     * A phone number view gives its raw value instead of getValue; the map is sized to the number
     * of views.
     */
    public Search(List<StructureFieldWrapper> fieldViews) {
        values = new SimpleArrayMap<>(fieldViews.size());
        for (StructureFieldWrapper view : fieldViews) {
            Object object = view.getValue();
            if (view instanceof PhoneNumberFieldView) {
                object = ((PhoneNumberFieldView) view).getRawValue();
            }
            addValues(view.getStructureField().getName(), object);
        }
    }

    public void addValues(String key, Object value) {
        values.put(key, value);
    }

    public JSONObject serialize(List<StructureField> fields) throws JSONException {
        JSONObject json = new JSONObject();
        for (StructureField field : fields) {
            if (values.containsKey(field.getName())) {
                Object value = values.get(field.getName());
                Log.d("Search", field.getName() + " : " + value);
                if (value != null && !TextUtils.isEmpty(value.toString())) {
                    String key = field.getName();
                    JSONObject jsonValue = new JSONObject();
                    switch (field.getType()) {
                        case BOOLEAN:
                            // The value must parse as an integer: "1" gives TRUE with "true", and
                            // any other integer gives FALSE with "false". A non-numeric value
                            // throws NumberFormatException out of serialize.
                            boolean isTrue = Integer.parseInt(value.toString()) == 1;
                            jsonValue.put("operator", isTrue ? trueOperator : falseOperator);
                            jsonValue.put("value", String.valueOf(isTrue));
                            json.put(key, jsonValue);
                            break;

                        // Text-like types are searched by substring with CONTAINS.
                        case EMAIL:
                        case PHONE_NUMBER:
                        case STRING:
                            jsonValue.put("operator", containsOperator);
                            jsonValue.put("value", value.toString());
                            json.put(key, jsonValue);
                            break;

                        // Numbers and durations are matched exactly, with the value sent as a
                        // string.
                        case DURATION:
                        case NUMBER:
                            jsonValue.put("operator", equalOperator);
                            jsonValue.put("value", value.toString());
                            json.put(key, jsonValue);
                            break;

                        case DATE:
                            // Only the range form "start##end", in epoch milliseconds, produces an
                            // entry; a value without "##" or with an empty side is left out.
                            // Example: "1000##2000" gives start and end one and two seconds after
                            // the epoch. Both are formatted in the device's default time zone with
                            // a numeric offset.
                            if (value.toString().contains("##")) {
                                jsonValue.put("operator", rangeOperator);
                                String[] dates = value.toString().split("##");
                                if (dates.length > 1 && !TextUtils.isEmpty(dates[0]) && !TextUtils.isEmpty(dates[1])) {
                                    JSONObject jsonDateRange = new JSONObject();
                                    SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                                    jsonDateRange.put("start", sdfUTC.format(new Date(Long.parseLong(dates[0]))));
                                    jsonDateRange.put("end", sdfUTC.format(new Date(Long.parseLong(dates[1]))));
                                    jsonValue.put("value", jsonDateRange);
                                    json.put(key, jsonValue);
                                }
                            }
                            break;
                        // A comma-separated list of ids becomes an IN array: "3,7" gives [3,7]. A
                        // token with spaces or non-digits throws NumberFormatException. Inside
                        // this case the local list hides the values field.
                        case LIST:
                            jsonValue.put("operator", inOperator);
                            String[] tmpValue = value.toString().split(",");
                            List<Long> values = new ArrayList<>(tmpValue.length);
                            for (String val : tmpValue) {
                                values.add(Long.parseLong(val));
                            }
                            jsonValue.put("value", new JSONArray(values));
                            json.put(key, jsonValue);
                            break;

                        // Fields of any other type add nothing to the query.
                        default:
                            break;

                    }
                }
            }
        }
        return json;
    }
}
