/*
 * Stores Task rows in the SQLite "tasks" table and reads them back, linking each task to a
 * Document through DocumentDAO. One shared instance maps rows to Task objects in fromCursor and
 * Task objects to column values in values. The list and count queries build raw SQL strings and
 * hand their cursors to the inherited allFromCursor. Deleting a task can first remove its
 * document, then removes the row and sends a drawer counter broadcast. Two filter paths match
 * tasks against the items of a scanned NFC submission: buildFilterJoins feeds getAllTasks, and
 * buildFieldConditions closes the counting subquery in isTaskInFilter.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.Task;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.CursorUtils;
import elvotia.com.core.util.UTCDate;
import elvotia.com.core.ws.model.FieldType;
import elvotia.com.core.ws.model.Submission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class TaskDAO extends BaseDAO<Task> {

    public static final String STATUS = "status";
    /**
     * values never puts android_calendar_entry_id and fromCursor never reads it, so rows inserted
     * through this class keep the default of -1.
     */
    public static final String CREATE_SQL = "CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
            ", created_at INTEGER" +
            ", updated_at INTEGER" +
            ", submission_id INTEGER" +
            ", delay_after INTEGER" +
            ", delay_before INTEGER" +
            ", start_date INTEGER" +
            ", duration INTEGER" +
            ", status TEXT" +
            ", elvotia_id TEXT" +
            ", due_date INTEGER" +
            ", android_calendar_entry_id INTEGER DEFAULT -1" +
            ");";
    public static final String DURATION = "duration";
    /**
     * The status, submission_id and start_date indexes match columns that the queries below filter
     * on or sort by.
     */
    public static final String CREATE_INDEX_ON_STATUS = createIndexSql("tasks", new String[]{STATUS});
    public static final String CREATE_INDEX_ON_SUBMISSION_ID = createIndexSql("tasks", new String[]{"submission_id"});
    public static final String CREATE_INDEX_ON_START_DATE = createIndexSql("tasks", new String[]{"start_date"});
    public static final String ELVOTIA_ID = "elvotia_id";
    public static final String CREATE_INDEX_ON_ELVOTIA_ID = createIndexSql("tasks", new String[]{ELVOTIA_ID});


    /**
     * Eager singleton: the constructor is private, so getInstance is the only way to reach the
     * DAO.
     */
    private final static TaskDAO instance = new TaskDAO();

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
    public Task fromCursor(Cursor cursor) {
        Task task = new Task();

        task.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        // Timestamps are stored as UTC milliseconds, the same unit values writes through
        // getUTCTimeInMillis.
        task.setCreatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("created_at"))));
        task.setUpdatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("updated_at"))));
        task.setStartDate(new UTCDate(cursor.getLong(cursor.getColumnIndex("start_date"))));
        task.setDuration(cursor.getInt(cursor.getColumnIndex(DURATION)));
        task.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
        task.setDueDate(new UTCDate(cursor.getLong(cursor.getColumnIndex("due_date"))));
        task.setDelayAfter(CursorUtils.extractLongOrNull(cursor, "delay_after"));
        task.setDelayBefore(CursorUtils.extractLongOrNull(cursor, "delay_before"));
        task.setElvotiaId(cursor.getString(cursor.getColumnIndex(ELVOTIA_ID)));

        // The document is first looked up by its primary key, taken from submission_id, and only
        // then by a document whose task_id points back at this task.
        Long submissionId = cursor.getLong(cursor.getColumnIndex("submission_id"));
        Document document = DocumentDAO.getInstance().findByPrimaryKey(submissionId);
        if (document == null) {
            document = DocumentDAO.getInstance().findByTaskId(task.getId());
        }
        task.setDocument(document);

        if (document != null) {
            // When neither lookup finds a document, documentId stays unset and submission_id is
            // left untouched.
            task.setDocumentId(document.getId());
            // Every read writes submission_id back, set to the id of the
            // document that was actually found, including one found only through its task_id.
            ContentValues submissionValues = new ContentValues();
            submissionValues.put("submission_id", document.getId());
            getDb().update(getTableName(), submissionValues, "_id = ?", new String[]{String.valueOf(task.getId())});
        }

        return task;
    }

    @Override
    public ContentValues values(Task instance) {
        ContentValues values = new ContentValues();
        // _id is always put, even when it is null. The four date columns are left out of the map
        // when absent, while duration, delays, elvotia_id and status are always put, possibly as
        // null.
        values.put("_id", instance.getId());
        if (instance.getDocument() != null) {
            values.put("submission_id", instance.getDocument().getId());
        }
        if (instance.getCreatedAt() != null) {
            values.put("created_at", instance.getCreatedAt().getUTCTimeInMillis());
        }
        if (instance.getUpdatedAt() != null) {
            values.put("updated_at", instance.getUpdatedAt().getUTCTimeInMillis());
        }
        if (instance.getStartDate() != null) {
            values.put("start_date", instance.getStartDate().getUTCTimeInMillis());
        }
        if (instance.getDueDate() != null) {
            values.put("due_date", instance.getDueDate().getUTCTimeInMillis());
        }
        values.put(DURATION, instance.getDuration());
        values.put("delay_after", instance.getDelayAfter());
        values.put("delay_before", instance.getDelayBefore());
        values.put(ELVOTIA_ID, instance.getElvotiaId());
        values.put(STATUS, instance.getStatus());
        return values;
    }

    @Override
    public int delete(Long id) {
        // The single-argument delete always takes the document along with the task.
        return delete(id, true);
    }

    public int delete(Long id, boolean deleteTask) {
        // With deleteTask true, the document whose task_id equals this id is deleted before the
        // task row. With false, only the task row goes. The drawer counter broadcast follows in
        // both cases.
        if (deleteTask) {
            Document document = DocumentDAO.getInstance().findByTaskId(id);
            if (document != null) {
                DocumentDAO.getInstance().delete(document.getId());
            }
        }
        int result = super.delete(id);
        BroadcastHelper.notifyDrawerCounterUpdate(PictBaseApplication.getInstance());
        return result;
    }

    /**
     * Reads the first column of the first row as an int, and gives 0 when there is no database or
     * the query returns no row. The cursor is closed before returning.
     */
    private int queryForCount(String sql) {
        int result = 0;
        if (getDb() != null) {
            Cursor cursor = getDb().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }

        return result;
    }

    public int countNonCompletedTasks() {
        // Rows whose status is NULL are not counted either, because "<>" against NULL is not true
        // in SQL.
        String sql = "select count (*) from tasks where status <> 'completed'";
        return queryForCount(sql);
    }

    /**
     * The timestamp is scaled by 1000 before it is compared with due_date, which holds
     * milliseconds. A timestamp of 60 becomes 60000. Tasks still in_progress are kept.
     */
    public void deleteTasksBefore(Long timestamp) {
        if (getDb() != null) {
            Cursor cursor = getDb().rawQuery("SELECT * FROM " + getTableName() + " WHERE " +
                    "due_date < ? AND status <> 'in_progress'", new String[]{String.valueOf(timestamp * 1000)});
            List<Task> tasks = allFromCursor(cursor);

            for (Task task : tasks) {
                // Each expired task is deleted with its document, so one broadcast is sent per
                // deleted task.
                delete(task.getId(), true);
            }
            cursor.close();
        }
    }

    /**
     * True when the given task reaches at least one line, either as an in_progress task through a
     * document whose task_id is the task, or as an active task whose submission_id is the lines'
     * document. The correlated subquery then counts that task's distinct lines that meet any field
     * condition. buildFieldConditions closes the subquery and requires this count to equal the
     * number of usable filter fields.
     */
    public boolean isTaskInFilter(NFCModel filter, Task task) {
        boolean result = false;
        if (getDb() != null) {
            String sql = "SELECT distinct t.* FROM tasks as t, lines as l, documents as d WHERE ((d.task_id = t._id AND d._id = l.document_id AND t.status = 'in_progress') OR (t.submission_id = l.document_id AND d.task_id is null AND t.status = 'active')) AND t._id = ? " +
                    "AND (SELECT COUNT(distinct ln._id) " +
                    "  FROM lines as ln, tasks as ta, documents as do" +
                    "    WHERE ((do.task_id = ta._id AND do._id = ln.document_id AND ta.status = 'in_progress')" +
                    "      OR (ta.submission_id = ln.document_id AND do.task_id is null AND ta.status = 'active'))" +
                    "    AND t._id = ta._id" +
                    "   AND " + buildFieldConditions(filter) +
                    " ORDER BY start_date";

            // Only the task id is bound as a parameter; the field conditions are already spliced
            // into the SQL text.
            Cursor cursor = getDb().rawQuery(sql, new String[]{task.getId().toString()});
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * Without a database an empty list is returned instead of null.
     */
    public List<Task> getAllTasks() {
        List<Task> result = new ArrayList<Task>();
        if (getDb() != null) {

            String sql = "select * from tasks order by start_date";
            Cursor cursor = getDb().rawQuery(sql, null);
            result = allFromCursor(cursor);
            cursor.close();
        }
        return result;
    }

    public List<Task> getAllTasks(Long timestampMin, Long timestampMax, NFCModel nfcModelFilter, Map<String, Boolean> statusFilterMap) {
        List<Task> tasks = new ArrayList<Task>();

        if (getDb() != null) {
            // Only statuses mapped to true are kept, each quoted. For {active:true,
            // completed:false, in_progress:true} this yields ('active','in_progress'), in the
            // map's iteration order.
            StringBuilder statusFilter = new StringBuilder("(");
            for (Map.Entry<String, Boolean> entry : statusFilterMap.entrySet()) {
                statusFilter.append(entry.getValue() ? "'" + entry.getKey() + "'," : "");
            }
            // The trailing comma is dropped only when something was appended. If no status is true
            // the list is "()", which SQLite accepts as an empty set, so no task matches.
            if (statusFilter.charAt(statusFilter.length() - 1) == ',') {
                statusFilter.deleteCharAt(statusFilter.length() - 1);
            }
            statusFilter.append(")");


            String dateFilter = "";
            // The date range applies only when both bounds are given. The bounds are inclusive and
            // are inserted unscaled, so they must already be in the milliseconds stored in
            // start_date and due_date.
            if (timestampMin != null && timestampMax != null) {
                dateFilter = " AND ( (t.start_date BETWEEN " + timestampMin + " AND " + timestampMax + ")" +
                        " OR (t.due_date BETWEEN " + timestampMin + " AND " + timestampMax + ") )";
            }


            String nfcDataFilterJoins = "";
            String nfcDataFilterConditions = "";
            String structureost = "";
            // Without an NFC filter no extra tables or conditions are added, and structureost
            // stays empty.
            if (nfcModelFilter == null) {
                nfcDataFilterJoins = "";
                nfcDataFilterConditions = "";

            } else {
                String[] filterAll = buildFilterJoins(nfcModelFilter);
                nfcDataFilterJoins = filterAll[0];
                nfcDataFilterConditions = filterAll[1];


                // The structure restriction carries a leading space and a trailing AND so that it
                // fits between WHERE and the join on d.task_id.
                structureost = " d.structure_id = " + nfcModelFilter.getSubmission().getStructureId() + " AND ";
            }

            // Joining documents on d.task_id means a task is returned only when some document
            // points back at it. Each filter field adds one lines alias, and its conditions narrow
            // that alias to the same document.
            String sql = "SELECT t.* FROM tasks as t, documents as d" + nfcDataFilterJoins + " WHERE" + structureost + " t._id = d.task_id" + dateFilter + " AND t.status in " + statusFilter.toString() + nfcDataFilterConditions + " ORDER BY start_date";

            Cursor cursor = getDb().rawQuery(sql, null);
            tasks = allFromCursor(cursor);
            cursor.close();

            // The SQL is logged after the query has run, together with the number of tasks it
            // returned.
            Timber.i("getAllTasks::sqlRequest %s", sql);
            Timber.i("getAllTasks::nbTasks %d", tasks.size());
        }

        return tasks;
    }

    @NonNull
    private String[] buildFilterJoins(NFCModel nfcModelFilter) {
        String nfcDataFilterJoins;
        String nfcDataFilterConditions;

        Submission submission = nfcModelFilter.getSubmission();

        int maxVersion = StructureDAO.getInstance().getMaxVersion(submission.getStructureId());
        Map<String, Object> items = submission.getItems();
        List<StructureField> logicalFields = new ArrayList<>();
        SimpleArrayMap<StructureField, StringBuilder> structureFieldIds = new SimpleArrayMap<>();
        StringBuilder joinsTemp = new StringBuilder();


        for (Map.Entry<String, Object> entry : items.entrySet()) {
            StructureField field = null;
            // Every stored version of a field with this name is fetched. Only the max-version one
            // decides the type, but the ids of all versions go into the IN list, so lines saved
            // under older versions still match.
            List<StructureField> fieldTab = StructureFieldDAO.getInstance().findByStructureIdAndName(submission.getStructureId(), entry.getKey());

            StringBuilder allFields = new StringBuilder("(");
            for (StructureField f : fieldTab) {
                if (f.getStructureVersion() == maxVersion) {
                    field = f;
                }
                allFields.append(f.getId()).append(",");
            }

            // Swaps the trailing comma for the closing parenthesis: ids 4 and 9 give "(4,9," and
            // then "(4,9)".
            allFields.replace(allFields.length() - 1, allFields.length(), ")");

            // Items with no max-version field, or of another type, get no alias and no condition.
            if (field != null && (field.getType() == FieldType.BOOLEAN
                    || field.getType() == FieldType.DATE
                    || field.getType() == FieldType.EMAIL
                    || field.getType() == FieldType.STRING
                    || field.getType() == FieldType.LIST
                    || field.getType() == FieldType.NUMBER
                    || field.getType() == FieldType.DURATION)) {
                logicalFields.add(field);
                structureFieldIds.put(field, allFields);
                // The alias is built from the item key, and the conditions use field.getName(),
                // which is the name that field was looked up by.
                joinsTemp.append(", lines as l").append(entry.getKey());
            }
        }

        nfcDataFilterJoins = joinsTemp.toString();
        StringBuilder conditionsTemp = new StringBuilder();

        for (StructureField field : logicalFields) {
            conditionsTemp.append(" AND l").append(field.getName()).append(".document_id = d._id");
            conditionsTemp.append(" AND l").append(field.getName()).append(".structure_field_id in ").append(structureFieldIds.get(field));
            String signCondition = " = ";
            String valueCondition = null;

            if (FieldType.BOOLEAN.equals(field.getType())) {
                // Booleans compare as 1 or 0, dates as seconds times 1000, and durations as the
                // raw long.
                valueCondition = items.get(field.getName()) == null ? null : ((Boolean) items.get(field.getName()) ? "1" : "0");
            } else if (FieldType.DATE.equals(field.getType())) {
                valueCondition = items.get(field.getName()) == null ? null : String.valueOf(((Long) items.get(field.getName()) * 1000));
            } else if (FieldType.DURATION.equals(field.getType())) {
                valueCondition = items.get(field.getName()) == null ? null : String.valueOf(((Long) items.get(field.getName())).longValue());
            } else if (FieldType.EMAIL.equals(field.getType())
                    || FieldType.NUMBER.equals(field.getType())
                    || FieldType.STRING.equals(field.getType())) {
                // Quoted and escaped, as the value comes from the scanned tag
                valueCondition = DatabaseUtils.sqlEscapeString(String.valueOf(items.get(field.getName())));
            } else if (FieldType.LIST.equals(field.getType())) {
                // List item ids are quoted and matched with IN. An empty list gives "()" and
                // matches nothing.
                signCondition = " in ";
                List<Long> valueList = (List<Long>) items.get(field.getName());
                StringBuilder values = new StringBuilder("(");
                for (Long itemId : valueList) {
                    values.append("'").append(itemId).append("',");
                }
                if (values.charAt(values.length() - 1) == ',') values.deleteCharAt(values.length() - 1);
                values.append(")");
                valueCondition = values.toString();
            }

            // valueCondition stays null only for a null boolean, date or duration value, or for a
            // type not handled above. The line is then
            // constrained by document and field id alone.
            if (!TextUtils.isEmpty(valueCondition)) {
                // The value test is skipped when valueCondition is null or empty.
                conditionsTemp.append(" AND l").append(field.getName()).append(".value").append(signCondition).append(valueCondition);
            }
        }
        nfcDataFilterConditions = conditionsTemp.toString();
        String[] result = new String[2];
        result[0] = nfcDataFilterJoins;
        result[1] = nfcDataFilterConditions;
        return result;
    }

    /**
     * Builds the line conditions of the count subquery, closes that subquery and
     * requires its count to equal the number of filter fields taken into account.
     */
    @NonNull
    private String buildFieldConditions(NFCModel filter) {
        // The first pass keeps only keys whose max-version field exists, whose value is not null
        // and whose type is supported. Their count bounds where the OR separators go in the second
        // pass.
        Submission submission = filter.getSubmission();
        Map<String, Object> items = submission.getItems();
        List<String> allItemKeys = new ArrayList<String>();
        for (String item : items.keySet()) {
            StructureField field = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(submission.getStructureId(), StructureDAO.getInstance().getMaxVersion(submission.getStructureId()), item);
            if (field != null && items.get(item) != null && (field.getType() == FieldType.BOOLEAN
                    || field.getType() == FieldType.DATE
                    || field.getType() == FieldType.EMAIL
                    || field.getType() == FieldType.STRING
                    || field.getType() == FieldType.LIST
                    || field.getType() == FieldType.NUMBER
                    || field.getType() == FieldType.DURATION)) allItemKeys.add(item);
        }

        StringBuilder nfcDataFilterConditions = new StringBuilder();
        nfcDataFilterConditions.append("(");
        int counter = 0;
        for (String item : allItemKeys) {
            StructureField field = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(submission.getStructureId(), StructureDAO.getInstance().getMaxVersion(submission.getStructureId()), item);
            if (field != null && items.get(item) != null && (field.getType() == FieldType.BOOLEAN
                    || field.getType() == FieldType.DATE
                    || field.getType() == FieldType.EMAIL
                    || field.getType() == FieldType.STRING
                    || field.getType() == FieldType.LIST
                    || field.getType() == FieldType.NUMBER
                    || field.getType() == FieldType.DURATION)) {
                // Each kept key adds one parenthesised term that pins the line to its field id.
                // EMAIL, STRING, NUMBER and BOOLEAN take the default branch, so their term checks
                // the field id alone.
                nfcDataFilterConditions
                        .append(" ( ln.structure_field_id = ").append(field.getId());
                switch (field.getType()) {
                    case LIST:
                        List<String> valueList = (List<String>) items.get(item);
                        // A multiple-choice list matches if any one of the values is among the
                        // stored comma-separated keys. A single-choice list compares exactly against
                        // the first value only. Quotes are doubled to keep each value inside its
                        // SQL literal.
                        if (field.isListMultipleType() && valueList != null) {
                            // For the values a and b the test is ',' || ln.value || ',' LIKE
                            // '%,a,%' OR ... '%,b,%'. A stored value of "x,a" then matches through
                            // its ",a," part.
                            nfcDataFilterConditions.append(" AND (");
                            for (int i = 0; i < valueList.size(); i++) {
                                nfcDataFilterConditions
                                        .append("',' || ln.value || ',' LIKE '%,")
                                        .append(String.valueOf(valueList.get(i)).replace("'", "''"))
                                        .append(",%' ");
                                if (i + 1 < valueList.size())
                                    nfcDataFilterConditions.append(" OR ");
                            }
                            nfcDataFilterConditions.append(") ");
                        } else {
                            if (valueList != null && !valueList.isEmpty()) {
                                nfcDataFilterConditions
                                        .append(" AND ln.value = '")
                                        .append(String.valueOf(valueList.get(0)).replace("'", "''"))
                                        .append("'");

                            }
                        }
                        break;
                    case DATE:
                        // A date is compared as seconds times 1000, quoted as text.
                        nfcDataFilterConditions
                                .append(" AND ln.value = '")
                                .append(((Long) items.get(item)) * 1000)
                                .append("'");
                        break;
                    case DURATION:
                        nfcDataFilterConditions
                                .append(" AND ln.value = '")
                                .append((Long) items.get(item))
                                .append("'");
                        break;
                    default:
                        break;
                }
                nfcDataFilterConditions
                        .append(" ) ");
                // OR goes only between terms. With two usable keys the result is "( term1 OR term2
                // )", and the count must be 2.
                if (counter + 1 < allItemKeys.size())
                    nfcDataFilterConditions.append(" OR ");
                counter++;
            }
        }
        // With no usable keys the condition becomes "(0)) = 0". No line can match, so the count is
        // 0 and every task that reaches a line passes the filter.
        if (counter == 0) nfcDataFilterConditions.append("0");
        nfcDataFilterConditions.append(")")
                .append(")")
                .append(" = ")
                .append(counter);
        return nfcDataFilterConditions.toString();
    }

}
