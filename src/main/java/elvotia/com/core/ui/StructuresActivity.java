/*
 * Shows all stored structures in a list, and a button starts a structure update through the common
 * actions. When a background task stops, a structure import result is reported as an error or a
 * success message. The task is then invalidated in the application and the list is reloaded from
 * the DAO. Swipe-to-dismiss is turned off, so dismissItem has nothing to do.
 */
package elvotia.com.core.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.BgTasksService;
import elvotia.com.core.R;
import elvotia.com.core.action.CommonActions;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.model.Structure;

import java.io.Serializable;
import java.util.List;

public class StructuresActivity extends AbsListActivity<Structure> {

	private ArrayAdapter<Structure> structureAdapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.structures);

		final List<Structure> structures = StructureDAO.getInstance().findAll();
		structureAdapter = new ArrayAdapter<Structure>(this, R.layout.simple_list_item_1, structures);

		setListAdapter(structureAdapter);
		final Button updateStructure = (Button)findViewById(R.id.update_structures);

		updateStructure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.UPDATE_STRUCTURES.perform(StructuresActivity.this);
			}
		});
	}

	@Override
	protected void onBackgroundTaskStopped(BgTasksService.TaskEnum taskId, final BaseApplication.TaskStatus taskStatus,
			final Serializable taskResult, final String taskErrorCode, final String taskErrorMessage) {

		super.onBackgroundTaskStopped(taskId, taskStatus, taskResult, taskErrorCode, taskErrorMessage);

		if (taskId == BgTasksService.TaskEnum.IMPORT_STRUCTURES_TASK) {
			if (taskStatus == BaseApplication.TaskStatus.ERROR) {
				displayTaskError(taskErrorCode, taskErrorMessage);
			} else if (taskStatus == BaseApplication.TaskStatus.COMPLETED) {
				success(getString(R.string.structures_updated));
			}
		}

		// Runs for every task id, not only the import, so any stopped task is cleared and the list
		// is refreshed.
		getApp().invalidateTask(taskId);
		
		reloadStructures();
	}
	
	private void reloadStructures() {
		final List<Structure> structures = StructureDAO.getInstance().findAll();
		
		// The adapter is emptied and refilled in place, so the same adapter stays attached to the
		// list.
		structureAdapter.clear();
		for (Structure s : structures) {
			structureAdapter.add(s);
		}
		structureAdapter.notifyDataSetChanged();
	}


	@Override
	protected boolean isSwipeToDismissEnabled() {
		return false;
	}

	@Override
	protected void dismissItem(Structure structure) {
	}
}
