/*
 * Deletes each requested local document together with its detail documents, relations and supports
 * inside one database transaction, first resetting the linked task to active. A detail document
 * that another relation still points to is kept. When unsubscribe is set, each deleted document's
 * context is unsubscribed on the server while online, or recorded locally while offline. Any
 * exception is wrapped in ServiceException, and the transaction is always ended.
 */
package elvotia.com.core.service;

import android.content.Context;
import android.util.Log;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.dao.ContextDAO;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.SupportDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Support;
import elvotia.com.core.model.Task;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DeleteDocumentTask extends BaseServiceTask {

  private final long[] documentIds;

  private boolean unsubscribe = false;

  public DeleteDocumentTask(Context context, long[] documentIds, boolean unsubscribe) {
    super(context);
    this.documentIds = documentIds;
    this.unsubscribe = unsubscribe;
  }

  @Override
  public boolean perform() throws ServiceException {
    PictbaseDB db = PictbaseDB.getInstance();
    db.beginTransaction();
    try {
      for (long documentId : documentIds) {

        Document doc = DocumentDAO.getInstance().findByPrimaryKey(documentId);
        // An unknown id is logged and skipped, and the rest of the batch continues.
        if (doc == null) {
          Log.i(DeleteDocumentTask.class.getSimpleName(), "No document with id " + documentId + ", nothing to do");
        } else {
          // reset associated task status
          Task t = TaskDAO.getInstance().findByPrimaryKey(doc.getTaskId());
          if (t != null) {
            t.setStatus("active");
            TaskDAO.getInstance().update(t);
          }

          // collect all children and relationship to delete
          ArrayList<Document> documentsToDelete = new ArrayList<>();
          ArrayList<DocumentRelation> relationsToDelete = new ArrayList<>();
          // The requested document is deleted only if collectDetails places it in
          // documentsToDelete; nothing else below removes it.
          DocumentDAO.getInstance().collectDetails(doc, documentsToDelete, relationsToDelete);

          // delete all relationship and related support/files
          for (DocumentRelation relation : relationsToDelete) {
            // A relation's support is removed in two steps: its tiles folder on disk first, then
            // its row. If the support row is missing, both steps are skipped.
            if (relation.getSupportId() != null) {
              Support support = SupportDAO.getInstance().findByPrimaryKey(relation.getSupportId());
              if (support != null) {
                FileUtils.deleteDirectory(new File(support.getTilesSource()));
                SupportDAO.getInstance().delete(support.getId());
              }
            }

            // Every relation of this tree is deleted before the document loop. As a result, the
            // detail_document_id lookup below finds only relations from outside this tree.
            DocumentRelationDAO.getInstance().delete(relation.getId());
          }

          // delete all documents
          for (Document documentToDelete : documentsToDelete) {

            // A sent document linked to a task also removes that task, even though the task was
            // just set back to active above.
            if (documentToDelete.isSent() && documentToDelete.isRelatedToTask()) {
              TaskDAO.getInstance().delete(documentToDelete.getTaskId());
            }

            List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findAllByField("detail_document_id", String.valueOf(documentToDelete.getId()), null);

            // delete a detail document only if no relation still points to it;
            // the requested document itself is always deleted
            if (relations.isEmpty() || (!relations.isEmpty() && doc.getId().equals(documentToDelete.getId()))) {
              DocumentDAO.getInstance().delete(documentToDelete.getId());
              // Unsubscribing is attempted only for documents that were actually deleted in this
              // pass.
              if (unsubscribe) {
                if (NetworkHelper.isConnected(context)) {
                  ElvotiaV3WS ws = new ElvotiaV3WS();
                  try {
                    elvotia.com.core.model.Context context = ContextDAO.getInstance().findFirstByField("document_id", documentToDelete.getId().toString());
                    // The local context row is removed only when one exists and the server
                    // confirms the unsubscribe. Token and IO errors are reported, and the loop
                    // continues.
                    if (null != context && ws.unsubscribeContext(Settings.getInstance().getVerticalMetier().getShortName(), documentToDelete.getUuid())) {
                      ContextDAO.getInstance().delete(context.getId());
                    }
                  } catch (TokenException | IOException e) {
                    DCExceptionManager.exception(e);
                  }
                } else {
                  // offline: keep the context so it can be unsubscribed later
                  elvotia.com.core.model.Context c = new elvotia.com.core.model.Context();
                  // The offline record stores the document's uuid as its document id.
                  c.setDocumentId(documentToDelete.getUuid());
                  ContextDAO.getInstance().createOrUpdate(c);
                }
              }
            }
          }
        }
      }
      // Success is marked only after every id has been processed; an exception anywhere skips this
      // line.
      db.transactionSuccessfull();
    } catch (Exception e) {
      throw new ServiceException(e);
    } finally {
      db.endTransaction();
    }
    return true;
  }

}
