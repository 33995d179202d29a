/*
 * Opens the document tied to a task for editing. If the task is active, it is first marked as
 * started, and a document is created or linked when none exists yet. perform reads a request code,
 * the task and an NFC scan count from the parameter array. It then finds the task's structure,
 * resolves or builds the task document through DocumentDAO, stamps the start-task line and starts
 * DocumentActivity for a result. Exceptions inside the try are logged with their class name and
 * swallowed, so the caller sees no error and no activity.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.submissions.UTCDate;

import java.util.Calendar;

import timber.log.Timber;

public final class EditItemForTaskAction implements IAction {
    public static final EditItemForTaskAction instance = new EditItemForTaskAction();

    private EditItemForTaskAction() {
    }

    /**
     * Opens a document
     */
    @Override
    public void perform(Context context, Object[] parameters) {
        // Parameters are positional: index 0 the request code, 1 the Task, 2 the count of
        // validated NFC scans. These reads sit before the try, so a short array or a wrong type
        // throws to the caller.
        int requestCode = (int) parameters[0];
        Task task = (Task) parameters[1];
        int nfcScansValidated = (int) parameters[2];

        try {
            Document document;
            com.elvotia.core.data.model.Structure structure;

            // retrieve task structure
            if (task.getDocument() == null
                    || (structure = StructureDAO.getInstance().findByIdAndVersion(
                    task.getDocument().getStructureId(), task.getDocument().getStructureVersion())) == null) {
                // Without a template document or a stored structure for its id and version,
                // nothing happens: no status change and no activity.
                return;
            }

            // Only the first open moves a task from active to in_progress and records the start
            // time. Later opens leave both alone.
            if (task.getStatus().equals("active")) {
                task.setStatus("in_progress");
                task.setUserStartedAt(new UTCDate(System.currentTimeMillis()));
                TaskDAO.getInstance().update(task);
            }

            // retrieve corresponding task document
            document = DocumentDAO.getInstance().findByStructureAndTask(structure.getId(),
                    structure.getVersion(),
                    task.getId());
            // When no document exists yet for this structure version and task, a type 0 template
            // document is reused as is and any other type is copied first. Either way, the result
            // is bound to the task, given the scan count and saved.
            if (document == null) {

                if (task.getDocument().getType() == 0) {
                    document = task.getDocument();
                } else {
                    document = DocumentDAO.getInstance().createFromDocument(task.getDocument());
                }
                document.setTaskId(task.getId());
                document.setNbNfcScansValidated(nfcScansValidated);

                DocumentDAO.getInstance().update(document);
            }

            // The start date is written only once, when the line exists and is still empty, as
            // epoch milliseconds in text, e.g. "1700000000000".
            if (structure.getStartTaskFieldId() != null) {
                Line startTaskLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), structure.getStartTaskFieldId());
                // write start date if line void
                if (startTaskLine != null && TextUtils.isEmpty(startTaskLine.getValue())) {
                    startTaskLine.setValue(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                    LineDAO.getInstance().update(startTaskLine);
                }
            }

            // The activity is started for a result with the caller's request code, so context must
            // be an Activity. Otherwise the cast fails and the failure is only logged.
            Intent intent = new Intent(context, DocumentActivity.class);
            intent.putExtra("doc_id", document.getId());
            ((Activity) context).startActivityForResult(intent, requestCode);

        } catch (Exception e) {
            Timber.e(e, "%s while IAction EDIT_ITEM_FOR_TASK", e.getClass().getName());
        }
    }
}
