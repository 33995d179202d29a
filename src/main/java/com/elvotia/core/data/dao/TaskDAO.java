/*
 * Stores Task rows in the "tasks" SQLite table through a single shared TaskDAO built on BaseDAO.
 * values turns a Task into ContentValues, and fromCursor builds a Task back from a row. While
 * reading a row, fromCursor finds the linked Document through DocumentDAO and writes that link
 * back to the row. The list and match queries build raw SQL that joins tasks to documents and,
 * when filtering, to the lines table once per structure field. Deleting through delete(Long,
 * boolean) can also delete the linked document, and it broadcasts a drawer counter update
 * afterwards.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.api.remotemodel.Submission;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.submissions.UTCDate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class TaskDAO extends BaseDAO<Task> {

    public static final String ELVOTIA_ID = "elvotia_id";
    public static final String STATUS = "status";
    public static final String DURATION = "duration";

    /**
     * Every date column holds the value of getUTCTimeInMillis as an INTEGER. status is free TEXT,
     * and the queries below compare it with 'completed', 'in_progress' and 'active'.
     * user_started_at defaults to 0, and fromCursor reads 0 as "not started".
     */
    public static final String CREATE_SQL =
            "CREATE TABLE " +
                    "tasks (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "submission_id INTEGER, " +
                    "elvotia_id TEXT, " +
                    "created_at INTEGER, " +
                    "updated_at INTEGER, " +
                    "user_started_at INTEGER DEFAULT 0, " +
                    "start_date INTEGER, " +
                    "due_date INTEGER, " +
                    "delay_after INTEGER, " +
                    "delay_before INTEGER, " +
                    "duration INTEGER, " +
                    "status TEXT);";
    /**
     * status and start_date are used in the WHERE and ORDER BY clauses of the queries below, and
     * submission_id links a task to its document.
     */
    public static final String CREATE_INDEX_ON_STATUS = createIndexSql("tasks", STATUS);
    public static final String CREATE_INDEX_ON_SUBMISSION_ID = createIndexSql("tasks", "submission_id");
    public static final String CREATE_INDEX_ON_START_DATE = createIndexSql("tasks", "start_date");
    public static final String CREATE_INDEX_ON_ELVOTIA_ID = createIndexSql("tasks", ELVOTIA_ID);
    /**
     * Adds user_started_at with the same default as CREATE_SQL, so an existing table also gets the
     * column that values and fromCursor use.
     */
    public static final String ALTER_USER_MODIFIED_AT = createAlter("tasks", "user_started_at INTEGER DEFAULT 0");

    /**
     * Created eagerly. The private constructor makes this the only instance.
     */
    private static final TaskDAO instance = new TaskDAO();

    private TaskDAO() {
    }

    public static TaskDAO getInstance() {
        return instance;
    }

    @Override
    public String getTableName() {
        return "tasks";
    }

    @Override
    public ContentValues values(Task task) {
        // A null date is left out instead of being written as null. The column then keeps its
        // stored value on an update, or takes its default on an insert (0 for user_started_at).
        ContentValues values = new ContentValues();
        values.put("_id", task.getId());
        if (task.getDocument() != null) {
            values.put("submission_id", task.getDocument().getId());
        }
        if (task.getCreatedAt() != null) {
            values.put("created_at", task.getCreatedAt().getUTCTimeInMillis());
        }
        if (task.getUpdatedAt() != null) {
            values.put("updated_at", task.getUpdatedAt().getUTCTimeInMillis());
        }
        if (task.getUserStartedAt() != null) {
            values.put("user_started_at", task.getUserStartedAt().getUTCTimeInMillis());
        }
        if (task.getStartDate() != null) {
            values.put("start_date", task.getStartDate().getUTCTimeInMillis());
        }
        if (task.getDueDate() != null) {
            values.put("due_date", task.getDueDate().getUTCTimeInMillis());
        }

        // These columns are put with no null check, so a null value is written as SQL NULL.
        values.put(DURATION, task.getDuration());
        values.put("delay_after", task.getDelayAfter());
        values.put("delay_before", task.getDelayBefore());
        values.put(ELVOTIA_ID, task.getElvotiaId());
        values.put(STATUS, task.getStatus());

        return values;
    }


    @Override
    public Task fromCursor(Cursor cursor) {
        Task task = new Task();

        task.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        // Unlike user_started_at, these dates are always wrapped in a UTCDate, with no check for
        // an empty column.
        task.setCreatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("created_at"))));
        task.setUpdatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("updated_at"))));
        // The default 0 maps to null. For example, 0 gives a null start, while 1500 gives new
        // UTCDate(1500).
        task.setUserStartedAt(cursor.getLong(cursor.getColumnIndex("user_started_at")) != 0 ? new UTCDate(cursor.getLong(cursor.getColumnIndex("user_started_at"))) : null);
        task.setStartDate(new UTCDate(cursor.getLong(cursor.getColumnIndex("start_date"))));
        task.setDuration(cursor.getInt(cursor.getColumnIndex(DURATION)));
        task.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
        task.setDueDate(new UTCDate(cursor.getLong(cursor.getColumnIndex("due_date"))));
        task.setDelayAfter(CursorUtils.extractLongOrNull(cursor, "delay_after"));
        task.setDelayBefore(CursorUtils.extractLongOrNull(cursor, "delay_before"));
        task.setElvotiaId(cursor.getString(cursor.getColumnIndex(ELVOTIA_ID)));

        // submission_id holds the _id of the linked document, as written by values.
        Long documentId = cursor.getLong(cursor.getColumnIndex("submission_id"));

        // get document by id
        Document document = DocumentDAO.getInstance().findByPrimaryKey(documentId);

        // The fallback looks for a document whose task_id points at this task. This is the same
        // link used by the joins on d.task_id below.
        if (document == null) {
            // if not found, get document by task id
            document = DocumentDAO.getInstance().findByTaskId(task.getId());
        }

        task.setDocument(document);

        // Each read that finds a document also writes the task back. A row whose document was
        // found only through task_id therefore has its submission_id rewritten to that document's
        // id.
        if (document != null) {
            task.setDocumentId(document.getId());
            update(task);
        }
        return task;
    }

    @Override
    public int delete(Long taskId) {
        return delete(taskId, true);
    }

    /**
     * The document is looked up by its task_id, not by submission_id, and it is deleted before the
     * task row. The broadcast goes out after the row delete whatever count it returns, including
     * 0.
     */
    public int delete(Long taskId, boolean deleteDocument) {

        if (deleteDocument) {
            Document document = DocumentDAO.getInstance().findByTaskId(taskId);
            if (document != null) {
                DocumentDAO.getInstance().delete(document.getId());
            }
        }

        int result = super.delete(taskId);

        BroadcastHelper.notifyDrawerCounterUpdate(BaseApplication.getInstance());

        return result;
    }

    public List<Task> getAllTasks() {

        // With no open database this returns an empty list instead of querying.
        if (getDb() == null) return new ArrayList<>();

        Cursor cursor = getDb().rawQuery("SELECT * FROM tasks ORDER BY start_date", null);
        List<Task> tasks = allFromCursor(cursor);
        cursor.close();
        return tasks;
    }

    /**
     * Only tasks with a document linked through documents.task_id are counted. A NULL status also
     * fails the <> test, so such tasks are left out as well.
     */
    public int countNonCompletedTasks() {
        int count = 0;

        if (getDb() != null) {
            String query = "SELECT COUNT (*) FROM tasks as t, documents as d WHERE t._id = d.task_id AND t.status <> 'completed'";
            Cursor cursor = getDb().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            cursor.close();
        }

        return count;
    }

    /**
     * Builds one query of the form "FROM tasks t, documents d [, lines lX...] WHERE join [period]
     * [search] AND status IN (...) [field filters]". startDate and endDate are unboxed, so they
     * must not be null.
     */
    public List<Task> getAllTasks(Long startDate, Long endDate, NFCModel filterModel, Map<String, Boolean> selectedStatus, String searchText) {

        if (getDb() == null) return new ArrayList<>();

        String join = "";
        String where = "";
        String filteringJoinAndsql = "";
        List<String> filterArgs = new ArrayList<>();

        // Only entries set to true are kept. For example, {active=true, completed=false,
        // in_progress=true} gives ('active','in_progress'). With nothing selected the list stays
        // "()", which SQLite accepts and which matches no task.
        StringBuilder statusIN_SQL = new StringBuilder("(");
        for (Map.Entry<String, Boolean> entry : selectedStatus.entrySet()) {
            statusIN_SQL.append(entry.getValue() ? "'" + entry.getKey() + "'," : "");
        }

        if (statusIN_SQL.charAt(statusIN_SQL.length() - 1) == ',')
            statusIN_SQL.deleteCharAt(statusIN_SQL.length() - 1);

        statusIN_SQL.append(")");

        String periodSQL = "";
        // Either bound at 0 or 1 turns the period filter off. Otherwise a task matches if its
        // start or its due date falls inside the inclusive range.
        if (startDate > 1 && endDate > 1) {
            periodSQL = " AND ( (t.start_date BETWEEN " + startDate + " AND " + endDate + ") OR (t.due_date BETWEEN " + startDate + " AND " + endDate + ") )";
        }

        // Without a filter model, only the join between a task and its document through task_id is
        // kept.
        if (filterModel == null) {

            filteringJoinAndsql = " WHERE t._id = d.task_id";

        } else {

            Submission filterSubmission = filterModel.getSubmission();
            // The field's type is taken from the latest structure version. Its lines can still
            // belong to the same-named field of any version, through linesIds.
            int maxVersion = StructureDAO.getInstance().getMaxVersion(filterSubmission.getStructureId());

            Map<String, Object> submissionItems = filterSubmission.getItems();
            ArrayList<StructureField> filterFields = new ArrayList<>();
            SimpleArrayMap<StructureField, StringBuilder> fieldLinesIdsMap = new SimpleArrayMap<>();

            for (Map.Entry<String, Object> entry : submissionItems.entrySet()) {

                List<StructureField> allVersionFields = StructureFieldDAO.getInstance().findByStructureIdAndName(filterSubmission.getStructureId(), entry.getKey());
                // Collects the id of every version of the field with this name. For example, ids
                // 11, 27 and 40 give "(11,27,40)".
                StringBuilder linesIds = new StringBuilder("(");
                StructureField structureField = null;
                for (StructureField allVersionField : allVersionFields) {
                    if (allVersionField.getStructureVersion() == maxVersion) {
                        structureField = allVersionField;
                    }
                    linesIds.append(allVersionField.getId()).append(",");
                }
                // Turns the trailing comma into the closing parenthesis. If no field was found,
                // the "(" itself is replaced, but structureField is then null and the string is
                // never used.
                linesIds.replace(linesIds.length() - 1, linesIds.length(), ")");

                // Fields missing from the latest version, or of any other type, are ignored and
                // add no join.
                if (structureField != null && (structureField.getType() == FieldType.BOOLEAN
                        || structureField.getType() == FieldType.DATE
                        || structureField.getType() == FieldType.EMAIL
                        || structureField.getType() == FieldType.STRING
                        || structureField.getType() == FieldType.LIST
                        || structureField.getType() == FieldType.NUMBER
                        || structureField.getType() == FieldType.DURATION)) {
                    filterFields.add(structureField);
                    fieldLinesIdsMap.put(structureField, linesIds);
                    // Each filter field gets its own alias of the lines table. A matching document
                    // therefore needs a separate line for every filter field.
                    join += ", lines as l" + entry.getKey();
                }
            }

            StringBuilder filteringAnds = new StringBuilder();
            for (StructureField structureField : filterFields) {

                // Ties the aliased line to the document and to any version of the field. The value
                // condition follows below.
                filteringAnds
                        .append(" AND ")
                        .append("l").append(structureField.getName())
                        .append(".document_id = d._id")
                        .append(" AND ")
                        .append("l").append(structureField.getName())
                        .append(".structure_field_id in ")
                        .append(fieldLinesIdsMap.get(structureField));

                // If value is still empty at the end, no value condition is added, and the field
                // only needs a matching line to exist.
                String value = null;
                String operator = " = ";

                if (FieldType.BOOLEAN.equals(structureField.getType())) {
                    boolean checked = (boolean) submissionItems.get(structureField.getName());
                    // A boolean is compared with the stored text 1 or 0.
                    value = checked ? "1" : "0";
                } else if (FieldType.DATE.equals(structureField.getType())) {
                    Long date = (Long) submissionItems.get(structureField.getName());
                    // The filter date is multiplied by 1000 before comparing. For example, 1500
                    // becomes 1500000.
                    value = String.valueOf(date * 1000);
                } else if (FieldType.DURATION.equals(structureField.getType())) {
                    Long duration = (Long) submissionItems.get(structureField.getName());
                    value = String.valueOf(duration);
                } else if (FieldType.EMAIL.equals(structureField.getType())
                        || FieldType.NUMBER.equals(structureField.getType())
                        || FieldType.STRING.equals(structureField.getType())) {

                    // Text is bound as a parameter. A null or empty value adds no condition.
                    String textValue = submissionItems.get(structureField.getName()) != null ? String.valueOf(submissionItems.get(structureField.getName())) : null;
                    if (!TextUtils.isEmpty(textValue)) {
                        filterArgs.add(textValue);
                        value = "?";
                    }
                } else if (FieldType.LIST.equals(structureField.getType())) {

                    List<Long> valuesKeys = (List<Long>) submissionItems.get(structureField.getName());

                    // A multiple-choice value holds its keys comma-separated, e.g. "201,203", so any
                    // one selected key among them is enough, as in isTaskInFilter.
                    if (structureField.isListMultipleType()) {
                        // Starting from "(0" lets every key add its own OR term. An empty key list
                        // leaves "(0)", which matches nothing. The commas added on both sides
                        // prevent partial matches: a stored "12,203" with key 20 gives ",12,203,",
                        // which is not LIKE "%,20,%".
                        filteringAnds.append(" AND (0");
                        for (Long key : valuesKeys) {
                            filteringAnds.append(" OR ',' || l").append(structureField.getName()).append(".value || ',' LIKE ?");
                            filterArgs.add("%," + key + ",%");
                        }
                        filteringAnds.append(")");
                        // Skips the generic value condition below, since the keys were already
                        // added and bound.
                        continue;
                    }

                    // A single-choice list uses IN with quoted keys. For example, [4, 9] gives
                    // ('4','9'), and an empty list gives "()".
                    StringBuilder listSQL = new StringBuilder("(");

                    for (Long key : valuesKeys) {
                        listSQL.append("'").append(key).append("',");
                    }

                    if (listSQL.charAt(listSQL.length() - 1) == ',')
                        listSQL.deleteCharAt(listSQL.length() - 1);

                    listSQL.append(")");

                    value = listSQL.toString();
                    operator = " in ";
                }

                if (!TextUtils.isEmpty(value)) {
                    filteringAnds.append(" AND ").append("l").append(structureField.getName()).append(".value").append(operator).append(value);
                }
            }

            // The join aliases extend the FROM list, so they come before WHERE. Documents are also
            // limited to the filter's structure.
            filteringJoinAndsql = join + " WHERE" + " d.structure_id = " + filterModel.getSubmission().getStructureId() + " AND " + " t._id = d.task_id";
            where = filteringAnds.toString();
        }

        String findByTitleText = "";
        String[] searchArgs = null;
        if (!TextUtils.isEmpty(searchText)) {
            // Matches documents where any line's value or label contains the search text.
            findByTitleText = " AND d._id IN (SELECT document_id FROM lines WHERE value LIKE ? or label LIKE ?)";
            searchArgs = new String[]{"%" + searchText + "%", "%" + searchText + "%"};
        }

        // Select the tasks matching the period, the search text, the selected statuses and every filtering field
        String query = "SELECT t.* FROM tasks as t, documents as d" + filteringJoinAndsql + periodSQL + findByTitleText + " AND t.status in " + statusIN_SQL.toString() + where + " ORDER BY start_date";
        // The search arguments must come before the filter arguments. This is because
        // findByTitleText comes before the field filters in the query, and ? placeholders bind in
        // order of position.
        List<String> queryArgs = new ArrayList<>();
        if (searchArgs != null) {
            for (String searchArg : searchArgs) {
                queryArgs.add(searchArg);
            }
        }
        queryArgs.addAll(filterArgs);
        // With no placeholders, null is passed instead of an empty array.
        Cursor cursor = getDb().rawQuery(query, queryArgs.isEmpty() ? null : queryArgs.toArray(new String[queryArgs.size()]));
        List<Task> tasks = allFromCursor(cursor);
        cursor.close();

        // Only the SQL text is logged, not the bound arguments.
        Timber.i("getAllTasks::sqlRequest = " + query);

        Timber.i("getAllTasks::nbTasks = " + tasks.size());

        return tasks;
    }

    /**
     * Checks whether a single task matches the filter. The subquery counts the task's distinct
     * lines that meet any one of the field conditions, and that count must equal the number of
     * conditions, i. An in_progress task reaches its lines through documents.task_id, and an
     * active task reaches them through submission_id. Tasks with any other status never match.
     */
    public boolean isTaskInFilter(NFCModel filterModel, Task task) {

        boolean isIn = false;

        if (getDb() == null) return false;

        String query = "SELECT distinct t.* FROM tasks as t, lines as l, documents as d WHERE ((d.task_id = t._id AND d._id = l.document_id AND t.status = 'in_progress') OR (t.submission_id = l.document_id AND d.task_id is null AND t.status = 'active'))" +
                " AND t._id = ?" +
                " AND (SELECT COUNT(distinct ln._id) " +
                "  FROM lines as ln, tasks as ta, documents as do " +
                "   WHERE ((do.task_id = ta._id AND do._id = ln.document_id AND ta.status = 'in_progress') OR (ta.submission_id = ln.document_id AND do.task_id is null AND ta.status = 'active'))" +
                "   AND t._id = ta._id " +
                "   AND ";

        Submission filterSubmission = filterModel.getSubmission();

        Map<String, Object> submissionItems = filterSubmission.getItems();
        ArrayList<String> filteringStructureFields = new ArrayList<>();

        // The first pass collects the usable field names, so the loop below knows the total and
        // can place OR only between conditions. Unlike getAllTasks, only the latest version's
        // field id is matched.
        for (String itemName : submissionItems.keySet()) {

            StructureField structureField = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(filterSubmission.getStructureId(), StructureDAO.getInstance().getMaxVersion(filterSubmission.getStructureId()), itemName);

            if (structureField != null && submissionItems.get(itemName) != null) {
                if (structureField.getType() == FieldType.BOOLEAN
                        || structureField.getType() == FieldType.DATE
                        || structureField.getType() == FieldType.EMAIL
                        || structureField.getType() == FieldType.STRING
                        || structureField.getType() == FieldType.LIST
                        || structureField.getType() == FieldType.NUMBER
                        || structureField.getType() == FieldType.DURATION) {

                    filteringStructureFields.add(itemName);
                }
            }
        }

        StringBuilder filteringAnds = new StringBuilder("(");
        int i = 0;
        for (String key : filteringStructureFields) {

            // Applies the same lookup and checks as the first pass, so the count of written
            // conditions matches filteringStructureFields.
            StructureField structureField = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(filterSubmission.getStructureId(), StructureDAO.getInstance().getMaxVersion(filterSubmission.getStructureId()), key);

            if (structureField == null || submissionItems.get(key) == null) continue;

            if (!(structureField.getType() == FieldType.BOOLEAN
                    || structureField.getType() == FieldType.DATE
                    || structureField.getType() == FieldType.EMAIL
                    || structureField.getType() == FieldType.STRING
                    || structureField.getType() == FieldType.LIST
                    || structureField.getType() == FieldType.NUMBER
                    || structureField.getType() == FieldType.DURATION))
                continue;

            filteringAnds
                    .append(" ( ")
                    .append("ln.structure_field_id = ")
                    .append(structureField.getId());

            switch (structureField.getType()) {
                case DURATION:
                    // The duration is compared as the quoted text of the number.
                    filteringAnds.append(" AND ln.value = '").append(((Long) submissionItems.get(key))).append("'");
                    break;
                case LIST:
                    List<Long> valuesKeys = (List<Long>) submissionItems.get(key);

                    // For a multiple-choice list, any one selected key found among the stored
                    // comma-separated keys is enough. A single-choice list compares against the first key only.
                    if (structureField.isListMultipleType() && valuesKeys != null) {

                        // The keys are written directly into the SQL text instead of being bound,
                        // since task.getId is the only bound argument.
                        filteringAnds.append(" AND (");

                        for (int k = 0; k < valuesKeys.size(); k++) {
                            filteringAnds.append("',' || ln.value || ',' LIKE '%,").append(valuesKeys.get(k)).append(",%' ");
                            if (k + 1 < valuesKeys.size()) filteringAnds.append(" OR ");
                        }

                        filteringAnds.append(") ");
                    } else {
                        if (valuesKeys != null && !valuesKeys.isEmpty())
                            filteringAnds.append(" AND ln.value = '").append(valuesKeys.get(0)).append("'");
                    }
                    break;
                // Only the structure_field_id condition is written, so any line for this field
                // counts, whatever its value.
                case BOOLEAN:
                    //TODO manage filter boolean field
                    break;
                case DATE:
                    // As in getAllTasks, the filter date is multiplied by 1000, so 1500 is
                    // compared with '1500000'.
                    filteringAnds.append(" AND ln.value = '").append(((Long) submissionItems.get(key)) * 1000).append("'");
                    break;
                // EMAIL, STRING and NUMBER fields match on field id only, and their values are not
                // compared.
                default:
                    break;
            }

            filteringAnds.append(" ) ");
            i++;
            // i counts the conditions written. With two fields the text looks like "( (
            // ln.structure_field_id = 11 AND ... ) OR ( ln.structure_field_id = 12 ... ) )".
            if (i < filteringStructureFields.size()) filteringAnds.append(" OR ");
        }

        // With no conditions, "(0)" makes the subquery count 0, which equals i = 0. Any task with
        // at least one line in the allowed status then matches.
        if (i == 0) filteringAnds.append("0");
        // The first ")" closes the OR group, the second closes the COUNT subquery, and "= i"
        // requires one matching line per condition.
        query += filteringAnds.toString() + ")" + ") = " + i;

        query += " ORDER BY " + "start_date";
        // The task id is the only bound argument, for "t._id = ?".
        Cursor cursor = getDb().rawQuery(query, new String[]{task.getId().toString()});
        isIn = cursor.getCount() > 0;
        cursor.close();

        return isIn;
    }

    /**
     * today is multiplied by 1000 before comparing with due_date. For example, 1700 becomes
     * 1700000. Tasks with status in_progress are kept.
     */
    public void deleteTasksBefore(Long today) {

        if (getDb() == null) return;

        String query = "SELECT * FROM tasks WHERE due_date < ? AND status <> 'in_progress'";
        Cursor cursor = getDb().rawQuery(query, new String[]{String.valueOf(today * 1000)});

        for (Task task : allFromCursor(cursor)) {
            // Each delete also removes the task's linked document and sends its own drawer counter
            // broadcast.
            delete(task.getId(), true);
        }

        cursor.close();
    }
}
