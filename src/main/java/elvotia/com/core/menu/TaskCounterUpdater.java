/*
 * Menu counter whose value is TaskDAO's count of non-completed tasks, read anew on each getValue
 * call.
 */
package elvotia.com.core.menu;

import android.content.Context;

import elvotia.com.core.dao.TaskDAO;

public class TaskCounterUpdater extends AbstractCounterUpdater {

	public TaskCounterUpdater(Context context) {
		super(context);

	}

	@Override
	public int getValue(Object... args) {

		return TaskDAO.getInstance().countNonCompletedTasks();
	}

}
