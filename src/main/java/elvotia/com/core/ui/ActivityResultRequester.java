package elvotia.com.core.ui;

import android.content.Intent;

/**
 * Interface for determining who requests an activity result.
 * This interface would be implemented by the activities that 
 * start any system activities from this fragment (TAKE_PICTURE_REQUEST ...)
 */
public interface ActivityResultRequester {
	/**
	 * processActivityResult tells results apart by these codes, so each one must stay distinct.
	 */
	public static final int SINGLE_LIST_PICKER_REQUEST = 1002;
	public static final int MULTIPLE_LIST_PICKER_REQUEST = 1003;		
	public static final int TAKE_PICTURE_REQUEST = 1004;
	public static final int TAKE_SIGNATURE_REQUEST = 1005;	
	public static final int GEO_LOCATION_REQUEST = 1006;
	public static final int BROWSE_PICTURE_REQUEST = 1007;
	public static final int DRAW_IMAGE_REQUEST = 1008;
	public static final int SELECT_FILE_REQUEST = 1009;
	public static final int RELATION = 1010;
	public static final int RELATION_COUNTABLE = 1011;
	/**
	 * This value must not collide with any of the other request codes.
	 */
	public static final int SCAN_CODE = 49374;

	/**
	 * Process the result of the activity result
	 * @param requestCode The request code, typically used to determine the requester activity type
	 * @param resultCode The request result
	 * @param data The intent that has been set by the requester
	 */
	void processActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * Gets the requester identifier
	 * @return long The requester identifier
	 */
	long getRequesterId();
}
