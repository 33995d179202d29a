/*
 * Maps a task's status and its document's state to an icon token and a color for display. Both
 * methods need a non-null task with a document, otherwise the icon is empty and the color grey. A
 * completed task's color also reads the document's end date through the structure and line DAOs.
 */
package com.elvotia.core.submissions.tasks;

import android.content.Context;

import com.elvotia.core.R;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.Task;

import java.util.Calendar;

public class TaskStatusUtils {

    public static String getStatusIcon(Task task) {
        String icon = "";

        if (task != null && task.getDocument() != null) {
            // Status is compared as text, so a task with a document must have a non-null status;
            // any other value leaves the icon empty.
            if (task.getStatus().equals("active")) {
                icon = "{fa-question-circle}";
            } else if (task.getStatus().equals("in_progress")) {
                if (task.getDocument().getStatus() == Document.DocumentStatusEnum.UPLOADING)
                    icon = "{fa-paper-plane}";
                else
                    icon = "{fa-tasks}";
            } else if (task.getStatus().equals("completed")) {
                icon = "{fa-check-circle}";
            }
        }

        return icon;
    }

    public static int getStatusColor(Context context, Task task) {
        int color = R.color.grey;

        if (task != null && task.getDocument() != null) {
            if (task.getStatus().equals("completed")) {
                Document document = task.getDocument();
                Structure structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
                // The end date is the document's line for the structure's end-task field; with no
                // structure, line or value the color stays light green.
                Line line = structure != null ? LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), structure.getEndTaskFieldId()) : null;

                color = R.color.light_green;
                // The value is parsed as epoch milliseconds. The due-date test runs last and wins:
                // start 400, due 200 and end 300 meets both tests and ends light red.
                if (line != null && line.getValue() != null) {
                    //Si la date de démarrage de la tâche est supérieure à la date de fin
                    if (task.getStartDate().getUTCTimeInMillis() > Long.parseLong(line.getValue())) {
                        color = R.color.bright_blue;
                    }

                    //Si la date d'échéance de la tâche est inférieure à la date de fin
                    if (task.getDueDate().getUTCTimeInMillis() < Long.parseLong(line.getValue())) {
                        color = R.color.light_red;
                    }
                }
            } else {
                // An unfinished task that is uploading gets the outbox color; otherwise it turns
                // light red once its due date is earlier than the device clock, else stays grey.
                if (task.getDocument()!= null && task.getDocument().getStatus() == Document.DocumentStatusEnum.UPLOADING) {
                    color = R.color.status_outbox;
                } else {
                    //Si la date d'échéance de la tâche est dépassée
                    if (task.getDueDate().getUTCTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                        color = R.color.light_red;
                    }
                }
            }
        }

        return context.getResources().getColor(color);
    }

}
