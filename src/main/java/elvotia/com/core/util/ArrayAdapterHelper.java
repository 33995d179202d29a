package elvotia.com.core.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.List;

public class ArrayAdapterHelper {
    /**
     * Add all objects into an array adapter. Automatically handle SDK version
     *
     * @param arrayAdapter
     * @param objects
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void addAll(ArrayAdapter<T> arrayAdapter, List<T> objects) {
        if (arrayAdapter != null && objects != null) {

            // ArrayAdapter.addAll exists only from API 11, so older versions add items one by one.
            // A null adapter or list does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                arrayAdapter.addAll(objects);
            } else {
                for (T object : objects) {
                    arrayAdapter.add(object);
                }
            }
        }
    }
}
