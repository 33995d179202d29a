/*
 * Attaches a suggestion adapter to an AutoCompleteTextView, fed either from a given list of
 * strings or from the captions of a list item's direct children. The second form reads the
 * children through ListItemDAO and hands their captions to the first. Invalid arguments make
 * either method return without touching the view.
 */
package elvotia.com.core.util;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.ListItem;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteTextViewHelper {

    /**
     * Initialize AutoCompleteTextView adapter with the given strings
     *
     * @param context
     * @param autoCompleteTextView
     * @param strings
     */
    public static void initializeAdapter(Context context, final AutoCompleteTextView autoCompleteTextView, List<String> strings) {

        // Check parameters validity
        if (context != null && autoCompleteTextView != null && strings != null) {

            // Create adapter
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_dropdown_item_1line, strings);
            // The adapter wraps the list passed in and uses the platform one-line dropdown layout.
            autoCompleteTextView.setAdapter(adapter);

            // Simple configuration
            autoCompleteTextView.setThreshold(1);
            // With threshold 1, suggestions start after one typed character. The click handler
            // opens the dropdown at once, so the list can be used without typing.
            autoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    autoCompleteTextView.showDropDown();
                }
            });
        }
    }

    /**
     * Initialize AutoCompleteTextView adapter with values of children list item
     *
     * @param context
     * @param autoCompleteTextView
     * @param parentListItemId
     */
    public static void initializeAdapter(Context context, AutoCompleteTextView autoCompleteTextView, long parentListItemId) {
        // -1 means there is no parent list item. That value, or a null context or view, leaves the
        // view unchanged.
        if (context != null && autoCompleteTextView != null && parentListItemId != -1) {

            // Prepare strings for adapter
            List<ListItem> children = ListItemDAO.getInstance().getDirectChildren(parentListItemId);
            // Captions keep the order returned by getDirectChildren. An empty result still
            // installs an empty adapter.
            List<String> strings = new ArrayList<>(children.size());
            for (ListItem listItem : children) {
                strings.add(listItem.getCaption());
            }

            initializeAdapter(context, autoCompleteTextView, strings);
        }
    }
}
