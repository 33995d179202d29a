/*
 * Converts documents to JSON for export and imports JSON arrays of documents into the local
 * database. On export, serialize matches each of the document's lines to its structure field by
 * id, and serializeField writes one value per field name into an "items" object. List values
 * become nested "parent" chains through listItemPathToJson, and relation fields recurse into
 * serialize for each detail document. On import, importJson reads the file with readJsonArrayFile
 * and calls importDocument for each element inside its own PictbaseDB transaction. importDocument
 * rebuilds the document, one line per structure field, and recurses for embedded relation
 * documents; joinListItemIds and findRootId reduce list paths back to ids.
 */
package elvotia.com.core.util;

import android.text.TextUtils;
import android.util.Log;

import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureFieldRelations;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.settings.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonImportExport {

    /**
     * Expects the connected user and the document's structure at its stored version to be found,
     * because getEmail and getName are called on the lookup results without a check. The four
     * timestamp keys written here are the same keys importDocument reads back into the same
     * setters.
     */
    public JSONObject serialize(Document document) throws  JSONException {

        JSONObject jsonDocument = new JSONObject();

        Long userId = Settings.getInstance().getConnectedUser();

        jsonDocument.put("user", LocalUserDAO.getInstance().findByPrimaryKey(userId).getEmail());

        // Looked up at the document's own version, so the exported name belongs to the structure
        // version the document was built on.
        Structure s = StructureDAO.getInstance().findByIdAndVersion(
                document.getStructureId(), document.getStructureVersion());

        jsonDocument.put("id", document.getId());
        jsonDocument.put("uuid", document.getUuid());
        jsonDocument.put("structure_id", document.getStructureId());
        jsonDocument.put("structure_version", document.getStructureVersion());
        jsonDocument.put("structure_name", s.getName());

        jsonDocument.put("latitude", document.getLatitude());
        jsonDocument.put("longitude", document.getLongitude());

        jsonDocument.put("created_at", document.getServerCreatedAt().toStringTZ());
        jsonDocument.put("updated_at", document.getServerUpdatedAt().toStringTZ());

        jsonDocument.put("data_created_at", document.getCreatedAt().toStringTZ());
        jsonDocument.put("data_updated_at", document.getUpdatedAt().toStringTZ());


        //Iterate through lines and insert them into JsonObject
        JSONObject jsonHashMap = new JSONObject();

        // Fields are loaded once per document and then matched to every line by id in the loop
        // below.
        List<StructureField> fields = StructureFieldDAO.getInstance().findAllByStructureId(
                document.getStructureId(), document.getStructureVersion());

        try {
            List<Line> lines = LineDAO.getInstance().findSendableByDocumentId(document.getId());
            for(Line line : lines) {
                for(StructureField f : fields){
                    // A line whose field id matches none of the structure's fields is skipped and
                    // adds no key to "items".
                    if(line.getStructureFieldId().equals(f.getId())){
                        serializeField(document, f, line, jsonHashMap);
                        // Stops at the first matching field, so each line is serialized at most
                        // once.
                        break;
                    }
                }
            }
        } catch (JSONException | DAOException e) {
            e.printStackTrace();
            // DAO failures are rethrown as JSONException carrying only the message, so callers
            // handle a single checked exception type.
            throw new JSONException(e.getMessage());
        }

        jsonDocument.put("items", jsonHashMap);

        return jsonDocument;
    }

    /**
     * Find the serializer given the StructureField Type.
     */
    public void serializeField(Document document, StructureField field, Line line, JSONObject json) throws JSONException, DAOException {
        // Writes one entry under the field's name into json. For most types an absent or empty
        // value is written as "" rather than leaving the key out, and importDocument treats "" as
        // "use the prefill value". Types not handled below add nothing.
        String name = field.getName();
        switch (field.getType()) {
            case STRING:
            case FORMULA:
            case PHONE_NUMBER:
            case EMAIL:
            case SIGNATURE:
                // These types copy the stored text as it is, with no empty check.
                json.put(name, line.getValue());
                break;
            case NUMBER:

                if(line == null || TextUtils.isEmpty(line.getValue())) {
                    json.put(name, "");
                } else if("percent".equals(field.getFormatMask())) {
                    // A percent field stores percentage points, so "25" is exported as 25.0 /
                    // 100.0 = 0.25. Dividing by 100 always terminates, so BigDecimal.divide
                    // without a MathContext cannot throw here.
                    json.put(name,
                            BigDecimal.valueOf(Double.parseDouble(line.getValue()))
                                    .divide(BigDecimal.valueOf(100.0)));
                } else {
                    json.put(name, Double.parseDouble(line.getValue()));
                }
                break;
            case IMAGE:
            case ATTACHED_FILE:
                if(line == null || TextUtils.isEmpty(line.getValue())) {
                    json.put(name, "");
                } else {
                    // The stored value is JSON array text. Parsing it embeds a real array rather
                    // than a quoted string. Import ignores these types, so they come back with the
                    // field's prefill value.
                    json.put(name, new JSONArray(line.getValue()));
                }
                break;
            case LOCATION:
                if(line == null || TextUtils.isEmpty(line.getValue())) {
                    json.put(name, "");
                } else {
                    json.put(name, new JSONObject(line.getValue()));
                }
                break;
            case DURATION:
                if(line == null || TextUtils.isEmpty(line.getValue())) {
                    json.put(name, "");
                } else {
                    //create calendar object with value of line (timestamp)
                    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    // Durations are stored as milliseconds and formatted as a UTC time of day, so
                    // 0 ms gives "00:00" and there is no time-zone offset. For example, 83500 ms
                    // with mask "min:sec.micro" gives "01:23.500". The mm patterns show only
                    // minute-of-hour, so 3,600,000 ms formats as "00:00" under "min:sec".
                    calendar.setTimeInMillis(Long.parseLong(line.getValue()));

                    //select format
                    String formatPattern;
                    String formatMask = field.getFormatMask();
                    // equalsIgnoreCase is called on the mask itself, so a DURATION field needs a
                    // non-null format mask here. Unknown masks fall back to "mm:ss", the same
                    // fallback importDocument uses when parsing.
                    if(formatMask.equalsIgnoreCase("min:sec.micro")) {
                        formatPattern = "mm:ss.SSS";
                    } else if(formatMask.equalsIgnoreCase("min:sec")) {
                        formatPattern = "mm:ss";
                    } else if(formatMask.equalsIgnoreCase("hh:min:sec")) {
                        formatPattern = "HH:mm:ss";
                    } else if(formatMask.equalsIgnoreCase("hh:min")) {
                        formatPattern = "HH:mm";
                    } else {
                        formatPattern = "mm:ss";
                    }

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatPattern);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    json.put(name, simpleDateFormat.format(calendar.getTime()));
                }
                break;
            case BOOLEAN:
                if(line == null || TextUtils.isEmpty(line.getValue())) {
                    json.put(name, "");
                } else {
                    // Only the stored text "1" becomes true; any other non-empty value becomes
                    // false. This mirrors the "1"/"0" encoding used on import.
                    json.put(name, line.getValue().equals("1"));
                }
                break;
            case DATE:
                if(line == null || TextUtils.isEmpty(line.getValue())) {
                    json.put(name, "");
                } else {
                    // The stored value is UTC milliseconds. It is written as UTCDate.toStringTZ
                    // text, which importDocument reads back with UTCDate.parseTZ.
                    Long utcTime = Long.parseLong(line.getValue());
                    json.put(name, new UTCDate(utcTime).toStringTZ());
                }
                break;
            case LIST:
                if(line == null || TextUtils.isEmpty(line.getValue())) {
                    json.put(name, "");
                } else {
                    //Save the entire path to the list item value!
                    String[] listItemValues = line.getValue().split(",");
                    JSONArray jsonArray = new JSONArray();

                    for (int i = 0; i < listItemValues.length; i++) {
                        ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(listItemValues[i]));

                        List<ListItem> values = ListItemDAO.getInstance().getRecursiveParentIds(listItem);

                        // After reversal, element 0 of values becomes the outermost JSON object
                        // and each later element nests under "parent". findRootId on import
                        // therefore reads back the id of the last element.
                        Collections.reverse(values);

                        jsonArray.put(
                                listItemPathToJson(0, values)
                        );
                    }

                    json.put(name, jsonArray);
                }
                break;
            case RELATION:
                // The line value is not used here. Detail documents are looked up by this
                // document's id and the field id, and each is embedded whole through serialize, so
                // nesting goes as deep as the relation chain. An empty array is written when there
                // are no details.
                JSONArray array = new JSONArray();

                List<Document> details = DocumentDAO.getInstance().findDetails(document.getId(), field.getId());
                for (Document d : details) {
                    array.put(serialize(d));
                }

                json.put(name, array);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a chain from values starting at index i, with each following element under "parent".
     * For [A, B, C] it returns {A…, parent: {B…, parent: {C…}}}. values must hold more than i
     * elements, since values.get(i) is read before any size check.
     */
    private JSONObject listItemPathToJson(int i, List<ListItem> values) throws JSONException {

        Log.d("json", "i = "+i);

        JSONObject jsonListItem = new JSONObject();
        jsonListItem.put("id", values.get(i).getId());
        jsonListItem.put("root_id", values.get(i).getRootId());
        jsonListItem.put("name", values.get(i).getCaption());
        jsonListItem.put("color", values.get(i).getColor());
        jsonListItem.put("level", values.get(i).getLevel());

        i++;
        // Recursion ends when the last element has been written, so the innermost object has no
        // "parent" key.
        if(i  < values.size())
            jsonListItem.put("parent", listItemPathToJson(i, values));

        return jsonListItem;
    }

    /**
     * Import JSON file to PictBase Database
     *
     * @param path Path to the file of Json data
     * @return true if all documents were imported
     */
    public static boolean importJson(String path) {

        // Returns false when the file is missing, unreadable or not a JSON array. It also returns
        // false when any element fails. An empty array returns true.
        boolean success = false;

        try {
            JSONArray array = readJsonArrayFile(path);

            // readJsonArrayFile returns null for a missing file or an IOException.
            if(array == null) {
                //do nothing except raise log
                Log.d("ImportExport", "The file selected doesn't seem correct");
            } else {
                boolean allImported = true;
                for (int i = 0; i < array.length(); i++) {

                    // Each document gets its own transaction. When importDocument throws
                    // DAOException, transactionSuccessfull is skipped, so endTransaction closes
                    // that transaction without marking it successful, and the loop moves on to the
                    // next element.
                    PictbaseDB.getInstance().beginTransaction();
                    try {
                        // A JSONException from one element is not caught inside the loop. It ends
                        // the whole import at the outer catch with false, and the finally block
                        // still ends that element's transaction.
                        importDocument(array.getJSONObject(i));
                        PictbaseDB.getInstance().transactionSuccessfull();
                    } catch (DAOException e) {
                        allImported = false;
                        e.printStackTrace();
                    } finally {
                        PictbaseDB.getInstance().endTransaction();
                    }

                }
                success = allImported;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("ImportExport", "The file selected doesn't seem correct");
        }

        return success;
    }

    /**
     * Returns null when the file does not exist or an IOException occurs. Text that is not a JSON
     * array makes the JSONArray constructor throw JSONException, which the caller handles. The
     * bytes are decoded as UTF-8.
     */
    private static JSONArray readJsonArrayFile(String path) throws JSONException {

        JSONArray array = null;
        InputStream stream = null;

        try {
            File yourFile = new File(path);
            if (!yourFile.exists())
                return null;
            stream = new FileInputStream(yourFile);
            String jsonStr = null;
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            jsonStr = new String(buffer, "UTF-8");
            array = new JSONArray(jsonStr);
        } catch (IOException e) {
            //do nothing except raise a log
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released on every path after it was
            // opened.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return array;
    }

    /**
     * Save the Document in SQLite Database
     *
     * @param jsonObject JSONObject which represent one document row
     * @return Document object after insertion, or null if no matching structure was found
     * @throws org.json.JSONException Exception
     * @throws elvotia.com.core.dao.DAOException Exception
     */
    private static Document importDocument(JSONObject jsonObject) throws JSONException, DAOException {

        // Returns null without writing anything when structure_id is missing or null, or when no
        // structure is found for it. Otherwise the document and its lines are written, and
        // embedded relation documents are imported recursively within the caller's transaction.
        Document document = null;

        if(jsonObject.isNull("structure_id")) {
            return document;
        }

        // The document is attached to the highest local version of the structure, not to the
        // exported structure_version.
        int version = StructureDAO.getInstance().getMaxVersion(jsonObject.getLong("structure_id"));


        Structure structure = StructureDAO.getInstance().findByIdAndVersion(
                jsonObject.getLong("structure_id"), version);

        if (structure != null) {
            document = new Document();

            if (!jsonObject.isNull("uuid")) {
                document.setUuid(jsonObject.getString("uuid"));
            }


            if (!jsonObject.isNull("structure_id")) {
                // The presence checks only decide whether a value is set. The id and version
                // always come from the structure found above, not from the JSON.
                document.setStructureId(structure.getId());
            }

            if (!jsonObject.isNull("structure_version")) {
                document.setStructureVersion(structure.getVersion());
            }

            if (!jsonObject.isNull("created_at")) {
                String createdAt = jsonObject.getString("created_at");
                try {
                    // A timestamp that fails to parse is only logged, and the document keeps that
                    // field unset. The same applies to the three timestamps below.
                    document.setServerCreatedAt(UTCDate.parseTZ(createdAt));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (!jsonObject.isNull("updated_at")) {
                String updatedAt = jsonObject.getString("updated_at");
                try {
                    document.setServerUpdatedAt(UTCDate.parseTZ(updatedAt));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            if (!jsonObject.isNull("data_created_at")) {
                String createdAt = jsonObject.getString("data_created_at");
                try {
                    document.setCreatedAt(UTCDate.parseTZ(createdAt));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (!jsonObject.isNull("data_updated_at")) {
                String updatedAt = jsonObject.getString("data_updated_at");
                try {
                    document.setUpdatedAt(UTCDate.parseTZ(updatedAt));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (!jsonObject.isNull("latitude")) {
                document.setLatitude(jsonObject.getDouble("latitude"));
            }

            if (!jsonObject.isNull("longitude")) {
                document.setLongitude(jsonObject.getDouble("longitude"));
            }

            // When a document with the same uuid already exists, its lines and the relation rows
            // returned by findDocumentMasterRelations are deleted and its id is reused.
            // createOrUpdate then overwrites that row instead of adding a duplicate. Detail
            // documents linked by those relation rows are not deleted here.
            if(!TextUtils.isEmpty(document.getUuid())) {
                Document doc = DocumentDAO.getInstance().findByUuid(document.getUuid());
                if(doc != null) {
                    List<Line> lines = LineDAO.getInstance().findByDocumentId(doc.getId());
                    for(Line line : lines) {
                        LineDAO.getInstance().delete(line);
                    }

                    List<DocumentRelation> documentRelations = DocumentRelationDAO.getInstance().findDocumentMasterRelations(doc.getId());
                    for(DocumentRelation documentRelation : documentRelations) {
                        DocumentRelationDAO.getInstance().delete(documentRelation.getId());
                    }

                    document.setId(doc.getId());
                }
            }

            // Every imported document is stored as DRAFT, whatever state it had when exported.
            document.setStatus(Document.DocumentStatusEnum.DRAFT);

            // The document is written before any line or relation because the code below reads
            // document.getId() for both.
            DocumentDAO.getInstance().createOrUpdate(document);


            if (!jsonObject.isNull("items")) {
                JSONObject items = jsonObject.getJSONObject("items");


                //Find all structure fields related to this structure
                List<StructureField> fields = StructureFieldDAO.getInstance().findAllByStructureId(
                        document.getStructureId(), document.getStructureVersion());

                // One line is created for every field of the structure, keyed by field name, with
                // the field's prefill value as the default. A field missing from items, null, or
                // written as "" by serializeField keeps that default.
                for(StructureField f : fields) {
                    Line line = new Line();
                    line.setStructureFieldId(f.getId());
                    line.setValue(f.getPrefillValue());
                    line.setDocumentId(document.getId());

                    if(items.isNull(f.getName())){
                        LineDAO.getInstance().create(line);
                        continue;
                    }
                    try {
                        // getString coerces non-string values to text, so only a real empty string
                        // counts as empty here.
                        if(TextUtils.isEmpty(items.getString(f.getName()))) {
                            LineDAO.getInstance().create(line);
                            continue;
                        }
                    } catch (JSONException e) {

                    }

                    switch (f.getType()) {
                        case STRING:
                        case EMAIL:
                        case PHONE_NUMBER:
                        case FORMULA:
                            line.setValue(items.getString(f.getName()));
                            break;
                        case NUMBER:
                            // The mask is compared with equals called on the mask, so NUMBER
                            // fields need a non-null mask. "0.00" keeps the double as text.
                            // "percent" multiplies by 100, so 0.25 becomes "25.000". Any other
                            // mask truncates toward zero, so 3.7 becomes "3" and -2.9 becomes
                            // "-2".
                            if(f.getFormatMask().equals("0.00")) {
                                line.setValue(String.valueOf(items.getDouble(f.getName())));
                            } else if(f.getFormatMask().equals("percent")) {

                                line.setValue(String.valueOf(
                                        BigDecimal.valueOf(
                                                items.getDouble(f.getName())
                                        ).multiply(
                                                BigDecimal.valueOf(100.0)
                                        ))
                                );

                            } else {
                                line.setValue(String.valueOf(Double.valueOf(items.getDouble(f.getName())).intValue()));
                            }
                            break;
                        case IMAGE:
                        case ATTACHED_FILE:
                            //ignore
                            break;
                        case LOCATION:
                            // The location object is stored as its JSON text, which serializeField
                            // parses back into an object.
                            line.setValue(items.getJSONObject(f.getName()).toString());
                            break;
                        case DURATION:
                            String formatPattern;
                            String formatMask = f.getFormatMask();
                            if("min:sec.micro".equalsIgnoreCase(formatMask)) {
                                formatPattern = "mm:ss.SSS";
                            } else if("min:sec".equalsIgnoreCase(formatMask)) {
                                formatPattern = "mm:ss";
                            } else if("hh:min:sec".equalsIgnoreCase(formatMask)) {
                                formatPattern = "HH:mm:ss";
                            } else if("hh:min".equalsIgnoreCase(formatMask)) {
                                formatPattern = "HH:mm";
                            } else {
                                formatPattern = "mm:ss";
                            }

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatPattern);
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                            // Parsed with the same UTC pattern used on export, so "01:23.500"
                            // under "min:sec.micro" becomes 83500 ms. A value that fails to parse
                            // keeps the prefill value.
                            String value = items.getString(f.getName());
                            if(!TextUtils.isEmpty(value)) {
                                try {
                                    Date duration = simpleDateFormat.parse(value);
                                    line.setValue(String.valueOf(duration.getTime()));
                                } catch(ParseException e) {
                                    e.printStackTrace();
                                }

                            }

                            break;
                        case BOOLEAN:
                            line.setValue(items.getBoolean(f.getName()) ? "1" : "0");
                            break;
                        // Signature values are not read, although serializeField writes them, so
                        // the line keeps the prefill value.
                        case SIGNATURE:
                            break;
                        case DATE:
                            String strDate = items.getString(f.getName());

                            try {
                                UTCDate date = UTCDate.parseTZ(strDate);
                                // A date that fails to parse is only logged, and the line keeps
                                // the prefill value.
                                line.setValue(String.valueOf(date.getUTCTimeInMillis()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        case LIST:
                            // Each array element is a nested path object written by
                            // listItemPathToJson. Only the innermost id of each is kept.
                            JSONArray jsonArray = items.getJSONArray(f.getName());

                            String ids = joinListItemIds(jsonArray);

                            line.setValue(ids);
                            break;
                        case RELATION:

                            // Each embedded document is imported recursively, and an exception
                            // there propagates and fails this whole document. A relation row is
                            // created only when one of the field's structure relations has a
                            // detail structure equal to the imported document's structure. The
                            // line itself keeps the prefill value.
                            JSONArray documentsToImport = items.getJSONArray(f.getName());

                            for(int i = 0; i < documentsToImport.length(); i++) {
                                JSONObject o = documentsToImport.getJSONObject(i);
                                Document newDoc = importDocument(o);

                                if(newDoc != null) {

                                    StructureRelation structureRelation = null;
                                    List<StructureFieldRelations> relations = StructureFieldRelationsDAO.getInstance().findAllByField(
                                            "structure_field_id", String.valueOf(f.getId()), null);

                                    for(StructureFieldRelations r : relations) {
                                        StructureRelation candidate = StructureRelationDAO.getInstance().findByPrimaryKey(r.getRelationId());

                                        if(candidate.getDetailStructureId().equals(newDoc.getStructureId())) {
                                            structureRelation = candidate;
                                            break;
                                        }
                                    }

                                    if(structureRelation != null) {
                                        DocumentRelation documentRelation = new DocumentRelation(
                                                document.getId(), newDoc.getId(), structureRelation.getId());

                                        DocumentRelationDAO.getInstance().create(documentRelation);
                                    }
                                }

                            }

                            break;
                        default:
                            break;
                    }

                    // Reached for every type after the switch, so each field gets exactly one line
                    // unless an exception propagates.
                    LineDAO.getInstance().create(line);
                }
            }
        }


        return document;
    }

    /**
     * Transform a list of JSONObjects into a comma separated string of their ids
     */
    private static String joinListItemIds(JSONArray jsonArray) {

        // Ids are joined with commas, so two paths whose innermost ids are 7 and 9 give "7,9". An
        // element that fails is logged and its id is left out.
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < jsonArray.length(); i++) {
            try {
                builder.append(findRootId(jsonArray.getJSONObject(i)));
                if(i + 1 < jsonArray.length())
                    builder.append(",");

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        return builder.toString();
    }

    /**
     * Returns the id of the innermost "parent" object of the chain.
     */
    private static long findRootId(JSONObject object) throws JSONException{
        // Follows "parent" until it is missing or null and returns that object's id. {id: 1,
        // parent: {id: 4}} gives 4.
        if(object.isNull("parent"))
            return object.getLong("id");

        return findRootId(object.getJSONObject("parent"));
    }
}
