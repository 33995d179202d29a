package elvotia.com.core.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Interface for handling activity result
 */
public interface ActivityResultHandler {
	/**
	 * Get the context
	 * @return Context The context
	 */
	Context getContext();

	/**
	 * Requests an activity result
	 * @param requester The requester 
	 * @param requestCode The request code, typically used to determine the requester activity type
	 * @param data The intent that has been setted by the requester
	 */
	void requestActivityResult(ActivityResultRequester requester, int requestCode, Intent data);
}
