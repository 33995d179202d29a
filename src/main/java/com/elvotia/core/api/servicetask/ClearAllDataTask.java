package com.elvotia.core.api.servicetask;

import android.content.Context;

import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.extensions.FileKt;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.LogoDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.SupportDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.settings.Settings;

import java.io.File;

/**
 * Task which
 * <ul>
 * <li>Removes submissions from sqlite database</li>
 * <li>Removes all files relative to tiles data</li>
 * </ul>
 */
public class ClearAllDataTask extends BaseServiceTask {

    /**
     * Default constructor.
     * @param context Context of application.
     */
    public ClearAllDataTask(Context context) {
        super(context);
    }

    /**
     * Execute Service Task
     *
     * @return always true as all data should be cleared
     * @throws ServiceException in case of issue during SQL delete
     */
    @Override
    public boolean perform() throws ServiceException {

        // All deletes share one transaction, which is marked successful only after every table has
        // been emptied.
        PictbaseDB.getInstance().beginTransaction();

        try {
            // Child rows (relations, lines, structure fields) are deleted before the rows they
            // belong to.
            DocumentRelationDAO.getInstance().deleteAll();
            LineDAO.getInstance().deleteAll();
            DocumentDAO.getInstance().deleteAll();
            SupportDAO.getInstance().deleteAll();
            // Tile files are removed inside the try, so a file error also keeps the transaction
            // from being marked successful. Files already deleted stay deleted.
            FileKt.deleteRecursive(new File(IOUtils.getTilesFilesDir()));
            TaskDAO.getInstance().deleteAll();
            StructureRelationDAO.getInstance().deleteAll();
            StructureFieldRelationsDAO.getInstance().deleteAll();
            StructureFieldDAO.getInstance().deleteAll();
            StructureDAO.getInstance().deleteAll();
            LogoDAO.getInstance().deleteAll();
            ListItemDAO.getInstance().deleteAll();

            // Marked before the settings reset, so the sync timestamps are cleared only after
            // every delete succeeded.
            PictbaseDB.getInstance().transactionSuccessfull();

            // If all the database has been deleted, metadata can be deleted to
            Settings.getInstance().resetsetLastSynchronizationTimestamps();
        } catch (Exception e) {
            // Any failure, from a table or the file system, is rethrown as a ServiceException.
            throw new ServiceException(e);
        } finally {
            // The transaction is always ended and the drawer counters refreshed, even when a step
            // failed.
            PictbaseDB.getInstance().endTransaction();

            // notify changes and refresh drawer counters
            BroadcastHelper.notifyDrawerCounterUpdate(BaseApplication.getInstance());
        }

        return true;
    }

}
