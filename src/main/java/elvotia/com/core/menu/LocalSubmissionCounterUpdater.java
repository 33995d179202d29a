/*
 * Menu counter whose value is the count returned by DocumentDAO's countLocalDocuments, queried
 * afresh on each getValue call.
 */
package elvotia.com.core.menu;

import android.content.Context;

import elvotia.com.core.dao.DocumentDAO;

public class LocalSubmissionCounterUpdater extends AbstractCounterUpdater {

	public LocalSubmissionCounterUpdater(Context context) {
		super(context);

	}

	@Override
	public int getValue(Object... args) {

		return DocumentDAO.getInstance().countLocalDocuments();
	}

}
