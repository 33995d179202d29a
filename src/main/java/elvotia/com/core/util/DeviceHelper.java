/*
 * Detects a device by its manufacturer name, compared case-insensitively, and holds a fixed
 * password constant.
 */
package elvotia.com.core.util;

import android.os.Build;

public class DeviceHelper {

	// Famoco constants
	public static final String DEFAULT_FAMOCO_PWD = "329486";

	public static boolean isFamoco() {
		return Build.MANUFACTURER.toLowerCase().equals("famoco")|| Build.MANUFACTURER.toLowerCase().equals("alps");
	}
}
