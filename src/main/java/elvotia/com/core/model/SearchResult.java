/*
 * Parses one page of search results from a JSON response into lightweight documents and turns each
 * document into display text through a Mustache template. The constructor reads the submissions
 * array, the total count and the next page number, and each LightDocument keeps its raw items
 * object plus its ids and dates. getPopulatedRepresentation picks the structure's own template or
 * builds a default one, then fills it with the two-level map from getDocForRepresentation, which
 * formats each field of the document's structure as a string. The rendered text is cached in the
 * document, so only the first call that produces non-empty text does the work.
 */
package elvotia.com.core.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

import elvotia.com.core.R;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.util.DateUtils;
import elvotia.com.core.ws.model.LocationModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult {

    /**
     * Starts empty and stays empty when the response has no submissions; setResults swaps in the
     * given list reference.
     */
    private List<LightDocument> results = new ArrayList<>();
    /**
     * totalCount and nextPage stay 0 when their keys are absent or null.
     */
    private int totalCount;
    private int nextPage;

    public SearchResult(JSONObject o) {
        // Each key is read only when present and non-null. A JSONException ends parsing and keeps
        // whatever was already set: a broken third submission leaves the first two in results, and
        // since the array is read first, totalCount and nextPage then stay 0.
        try {
            if (!o.isNull("submissions")) {
                JSONArray arr = o.getJSONArray("submissions");
                for (int i = 0; i < arr.length(); ++i) {
                    results.add(new LightDocument(arr.getJSONObject(i)));
                }
            }

            if (!o.isNull("total_count")) {
                totalCount = o.getInt("total_count");
            }

            if (!o.isNull("next_page")) {
                nextPage = o.getInt("next_page");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<LightDocument> getResults() {
        return results;
    }

    public void setResults(List<LightDocument> results) {
        this.results = results;
    }


    public int getTotalCount() {
        return totalCount;
    }

    public int getNextPage() {
        return nextPage;
    }

    /**
     * Non-static inner class, so each instance is tied to the SearchResult whose constructor
     * created it.
     */
    public class LightDocument {
        private String id;
        private JSONObject items;
        private Date createdAt;
        private Date updatedAt;
        private Long structureId;
        private int structureVersion;
        private boolean loading = false;
        /**
         * Cache for getPopulatedRepresentation; it stays null until a render succeeds.
         */
        private String populatedRepresentation;

        public LightDocument(JSONObject doc) {
            // As in the outer constructor, the first failing key stops parsing, so later values
            // keep their defaults of null or 0.
            try {

                if (!doc.isNull("id")) {
                    id = doc.getString("id");
                }

                if (!doc.isNull("created_at")) {
                    // Timestamps arrive in seconds and Date takes milliseconds, so 90 becomes
                    // 90,000 ms.
                    createdAt = new Date(doc.getLong("created_at") * 1000);
                }

                if (!doc.isNull("updated_at")) {
                    updatedAt = new Date(doc.getLong("updated_at") * 1000);
                }

                if (!doc.isNull("structure_id")) {
                    structureId = doc.getLong("structure_id");
                }

                if (!doc.isNull("structure_version")) {
                    structureVersion = doc.getInt("structure_version");
                }

                if (!doc.isNull("items")) {
                    items = doc.getJSONObject("items");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The structure argument is used only on a call that has to render. Once text is cached,
         * later calls return it without looking at the argument. An empty render does not count as
         * cached and is redone on the next call.
         */
        public String getPopulatedRepresentation(Structure structure, Context context) {

            if (TextUtils.isEmpty(populatedRepresentation)) {

                Template tpl;

                // Without a structure template, a default one is built: the update date, then the
                // first five fields that have a value here and are of a displayable kind.
                if(TextUtils.isEmpty(structure.getRepresentation())){
                    int nb = 0;
                    // default template: update date followed by up to 5 displayable fields
                    String representation = "{{ submission.updated_at }} \n";

                    // Field names for the default template come from the passed structure's id and
                    // version. The values come from getDocForRepresentation, which uses the
                    // document's own structureId and structureVersion.
                    List<StructureField> fields = StructureFieldDAO.getInstance().findAllByStructureId(structure.getId(), structure.getVersion());

                    for (StructureField field : fields) {

                        if(items != null && !items.isNull(field.getName())) {

                            // Files, relationships, images, labels, logos, separators, signatures
                            // and durations are left out of the default template.
                            if(!field.isAttachedFile() &&
                                    !field.isRelationship() &&
                                    !field.isImageType() &&
                                    !field.isLabelType() &&
                                    !field.isLogoType() &&
                                    !field.isSeparatorType() &&
                                    !field.isSignatureType() &&
                                    !field.isDurationType()
                                    ){
                                nb++;
                                representation += "{{ items." + field.getName() + " }}\n";
                            }

                            // The count check sits inside the has-value branch. With seven
                            // eligible fields, appending the fifth makes nb 5 and the loop stops,
                            // so fields six and seven are never added.
                            if(nb == 5){
                                break;
                            }
                        }
                    }
                    // HTML escaping is off so the span and img markup built for list values
                    // reaches the output unchanged.
                    tpl = Mustache.compiler().escapeHTML(false).compile(representation);

                } else {
                    tpl = Mustache.compiler().escapeHTML(false).compile(structure.getRepresentation());
                }
                try {

                    populatedRepresentation = tpl.execute(getDocForRepresentation(context));

                } catch (MustacheException e) {

                    e.printStackTrace();

                    // When the chosen template fails to render, a template holding only the update
                    // date is tried instead.
                    tpl = Mustache.compiler()
                            .escapeHTML(false)
                            .compile("{{ submission.updated_at }}");

                    try {

                        populatedRepresentation = tpl.execute(getDocForRepresentation(context));

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return populatedRepresentation;
        }

        /**
         * Builds the template data. Key "submission" maps id, updated_at and created_at, and key
         * "items" maps each field name of the document's structure to a display string. Each field
         * gets an entry, which is an empty string when the value is absent or null or when reading
         * or formatting it throws. Templates can therefore name any field of the structure.
         */
        public HashMap<String, HashMap<String, String>> getDocForRepresentation(Context context) throws JSONException {

            HashMap<String, HashMap<String, String>> subs = new HashMap<>();

            HashMap<String,String> submission = new HashMap<>();
            submission.put("id", getId());
            // A missing date becomes an empty string rather than null.
            submission.put("updated_at", getUpdatedAt() == null ? "" : DateUtils.TASK_LIST_TASK_DATE_FORMAT_LOCAL_TZ.format(getUpdatedAt()));
            submission.put("created_at", getCreatedAt() == null ? "" : DateUtils.TASK_LIST_TASK_DATE_FORMAT_LOCAL_TZ.format(getCreatedAt()));

            subs.put("submission", submission);

            HashMap<String, String> its = new HashMap<>();

            List<StructureField> fields = StructureFieldDAO.getInstance().findAllByStructureId(getStructureId(), getStructureVersion());

            for (StructureField field : fields) {

                if (items != null && !items.isNull(field.getName())) {
                    try {
                        switch (field.getType()) {
                            case BOOLEAN:
                                Boolean bool = items.getBoolean(field.getName());
                                // True and false are shown as the localized yes and no strings.
                                its.put(field.getName(), bool == null ? context.getString(R.string.not_defined) : bool ? context.getString(R.string.yes) : context.getString(R.string.no));
                                break;
                            case STRING:
                                String str = items.getString(field.getName());
                                its.put(field.getName(), str == null ? "" : str);
                                break;
                            case NUMBER:

                                Double d = items.getDouble(field.getName());
                                // With the percent format mask the number gets a % suffix, so 12.5
                                // gives "12.5%". Otherwise Double.toString is used, so 3 gives
                                // "3.0".
                                if("percent".equals(field.getFormatMask())){
                                    its.put(field.getName(), d+"%");
                                }else {
                                    its.put(field.getName(), d == null ? "" : d.toString());
                                }
                                break;
                            case DATE:
                                // Date values are seconds. The field's date-time flag selects the
                                // format that includes the time; otherwise the date-only format is
                                // used.
                                Long date = items.getLong(field.getName());
                                String text = field.isDateTimeType() ? DateUtils.TASK_LIST_TASK_DATE_FORMAT_LOCAL_TZ.format(date * 1000L) : DateUtils.SIMPLE_DATE_FORMAT_LOCAL_TZ.format(date * 1000L);

                                its.put(field.getName(), text);
                                break;
                            case DURATION:
                                Long temps = items.getLong(field.getName());

                                // SimpleDateFormat treats the long as milliseconds, so 95,000
                                // shows as 01:35. UTC is set so that a local zone offset cannot
                                // shift the minutes.
                                SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
                                durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                String tmp = durationFormat.format(temps);

                                its.put(field.getName(), tmp);
                                break;
                            case EMAIL:
                            case PHONE_NUMBER:
                                its.put(field.getName(), items.getString(field.getName()));
                                break;
                            case LOCATION:
                                // Only the address is shown. A null location or a null address
                                // gives an empty string.
                                LocationModel location = LocationModel.fromJson(items.getJSONObject(field.getName()));
                                its.put(field.getName(), location == null ? "" : location.getAddress() == null?"":location.getAddress());
                                String msg = field.getName()+" : "+(location == null ? "" : location.getAddress() == null?"":location.getAddress());
                                Log.d("repa", msg);

                                break;
                            case LIST:
                                // The array holds list item ids, and each id is looked up in the
                                // local store. An id with no stored item adds nothing.
                                JSONArray jsonArrayIds = items.getJSONArray(field.getName());
                                String str_list = "";
                                try{

                                    for (int i = 0; i < jsonArrayIds.length(); i++) {

                                        ListItem item = ListItemDAO.getInstance().findByPrimaryKey(jsonArrayIds.getLong(i));

                                        if (item != null) {

                                            if(!TextUtils.isEmpty(item.getColor())) {
                                                // An item with a color gets a span holding a
                                                // {fa-square color} token before its caption. An
                                                // item with an image file gets an img tag after it.
                                                str_list += "<span>{fa-square "+ item.getColor()+"} </span> "+ item.getCaption();
                                            }else{
                                                str_list += item.getCaption();
                                            }

                                            if (item.isHasImage()) {
                                                if(!TextUtils.isEmpty(item.getImageFile())) {
                                                    str_list += "<img src=\"" + item.getImageFile() + "\">";
                                                }
                                            }

                                            if (i + 1 < jsonArrayIds.length()) str_list += ", ";
                                        }
                                    }

                                    its.put(field.getName(), str_list);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    its.put(field.getName(), "");
                                }
                                break;

                            default:
                                its.put(field.getName(), "");
                                break;
                        }

                    }catch (Exception e){
                        // Other read or conversion errors also leave an empty string, for instance
                        // getDouble on text that is not a number.
                        its.put(field.getName(), "");
                    }

                } else {
                    its.put(field.getName(), "");
                }
            }

            subs.put("items", its);

            return subs;
        }


        public Date getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
        }

        public int getStructureVersion() {
            return structureVersion;
        }

        public void setStructureVersion(int structureVersion) {
            this.structureVersion = structureVersion;
        }

        public Long getStructureId() {
            return structureId;
        }

        public void setStructureId(Long structureId) {
            this.structureId = structureId;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public JSONObject getItems() {
            return items;
        }

        public void setItems(JSONObject items) {
            this.items = items;
        }

        public boolean isLoading() {
            return loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

    }
}
