/*
 * Wipes all locally stored document, line, support, task, structure, logo and list data inside one
 * database transaction, and also deletes the tiles directory on disk. Afterwards it resets the
 * stored synchronization timestamps. Any failure is wrapped in ServiceException. The finally block
 * always ends the transaction and broadcasts a drawer counter update, so counters refresh whether
 * or not the wipe succeeded.
 */
package elvotia.com.core.service;

import android.content.Context;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.ListAccessSetDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.LogoDAO;
import elvotia.com.core.dao.StructureConditionDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.dao.SupportDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.PictbaseDB;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class ClearAllDataTask extends BaseServiceTask {

  public ClearAllDataTask(Context context) {
    super(context);
  }
  
  @Override
  public boolean perform() throws ServiceException {
    PictbaseDB db = PictbaseDB.getInstance();
    db.beginTransaction();
    try {
      // Relation and line rows are deleted before the documents they link. Condition relations are
      // also deleted before conditions, and field relations before fields and structures.
      DocumentRelationDAO.getInstance().deleteAll();
      LineDAO.getInstance().deleteAll();
      DocumentDAO.getInstance().deleteAll();
      SupportDAO.getInstance().deleteAll();
      // This is a file-system deletion, so it is not undone by the transaction if a later step
      // throws.
      FileUtils.deleteDirectory(new File(IOUtils.getTilesFilesDir()));
      TaskDAO.getInstance().deleteAll();
      StructureConditionDAO.getInstance().deleteAllRelations();
      StructureConditionDAO.getInstance().deleteAll();
      StructureRelationDAO.getInstance().deleteAll();
      StructureFieldRelationsDAO.getInstance().deleteAll();
      StructureFieldDAO.getInstance().deleteAll();
      StructureDAO.getInstance().deleteAll();
      LogoDAO.getInstance().deleteAll();
      ListItemDAO.getInstance().deleteAll();
      ListAccessSetDAO.getInstance().deleteAll();
      db.transactionSuccessfull();
      // Timestamps are reset only after the transaction is marked successful. Any exception above
      // skips this line.
      Settings.getInstance().resetsetLastSynchronizationTimestamps();
    } catch (Exception e) {
      throw new ServiceException(e);
    } finally {
      db.endTransaction();
      BroadcastHelper.notifyDrawerCounterUpdate(PictBaseApplication.getInstance());
    }
    return true;
  }

}
