/*
 * Checks external storage at launch and creates the app images directory. Each failure becomes a
 * StartupException carrying a localized message. A Context must be supplied first, since it
 * provides the message strings.
 */
package elvotia.com.core.startup;

import android.content.Context;

import elvotia.com.core.R;
import elvotia.com.core.util.ExceptionMessageConverter;
import elvotia.com.core.util.IOUtils;

public class Startup {
	
	private final Context context;
	
	public Startup(Context context) {
		this.context = context;
	}
	
	/**
	 * Launch startup processes
	 * 
	 * @throws StartupException if there is an error
	 */
	public void perform() throws StartupException {
		StringBuilder errorMsg = new StringBuilder();
		
		// check the storage
		if (IOUtils.isSDCardReadOnly()) {
			errorMsg.append(context.getString(R.string.sdcard_readonly));
			throw new StartupException(errorMsg.toString());
		} else if (!IOUtils.isSDCardWritable()) {
			errorMsg.append(context.getString(R.string.sdcard_not_found));
			throw new StartupException(errorMsg.toString());
		} else {
			// create the app images directory on external storage
			try {
				// This step is only reached once storage is known to be writable.
				IOUtils.createAppImagesDir();
			} catch (Exception e) {
				errorMsg.append(String.format(context.getString(R.string.create_img_dir_error),
						ExceptionMessageConverter.getHumanReadableMessage(context, e)));
				throw new StartupException(errorMsg.toString());
			}
		}
	}
}
