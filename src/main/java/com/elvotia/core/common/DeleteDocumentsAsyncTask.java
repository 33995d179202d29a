package com.elvotia.core.common;

import android.os.AsyncTask;

import com.elvotia.core.R;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.servicetask.DeleteDocumentTask;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.AbstractModel;

/**
 * # DeleteDocumentsAsyncTask
 *
 * AsyncTask used to remove several documents, given by their uuids.
 */
class DeleteDocumentsAsyncTask extends AsyncTask<String[], Void, Boolean>
{
    final BaseActivity activity;

    /**
     * Class constructor
     *
     * @param a
     *            The callback activity
     */
    DeleteDocumentsAsyncTask(BaseActivity a)
    {
        activity = a;
    }

    /**
     * Execute the AsyncTask.
     * Remove the documents; an unknown uuid is given the id -1.
     */
    @Override
    protected Boolean doInBackground(String[]... params)
    {
        boolean result = true;
        try
        {
            // One id is kept per uuid, in the same order as the input. Only the first array passed
            // to execute is read; any further arrays are ignored.
            long id[] = new long[params[0].length];
            for (int i = 0; i < params[0].length; i++)
            {
                AbstractModel item = DocumentDAO.getInstance().findByUuid(params[0][i]);
                if (null != item)
                {
                    id[i] = item.getId();
                }
                else
                {
                    // A uuid with no stored document still fills its slot, as -1, so the id array
                    // keeps the input length and order.
                    id[i] = -1;
                }
            }
            new DeleteDocumentTask(activity, id).perform();
        }
        catch (ServiceException e)
        {
            // Only a ServiceException gives false. Every uuid is looked up before the single
            // delete request is made.
            result = false;
        }
        return result;
    }

    /**
     * Inform the user that the items have been deleted
     */
    @Override
    protected void onPostExecute(Boolean success)
    {
        if (success)
        {
            activity.inform(activity.getString(R.string.delete_items_success_msg));
        }
    }
}
