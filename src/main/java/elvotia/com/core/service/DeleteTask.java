/*
 * Deletes one task row by id through TaskDAO. A null id does nothing, and perform returns true
 * either way.
 */
package elvotia.com.core.service;

import android.content.Context;
import android.util.Log;

import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.service.exception.ServiceException;

public class DeleteTask extends BaseServiceTask {

  private final Long taskId;

  public DeleteTask(Context context, Long taskId) {
    super(context);
    this.taskId = taskId;
  }

  @Override
  public boolean perform() throws ServiceException {
    if (taskId != null) {
      Log.d("DeleteTasks", String.format("Going to delete task ID=%1$s", taskId));
      TaskDAO.getInstance().delete(taskId);
      Log.d("DeleteTasks", "Task deleted successfully!");
    }
    return true;
  }

}
