package elvotia.com.core.ui.wrapper;

import android.view.View;
import android.widget.TextView;

/**
 * List view item wrapper holding the tag view
 */
public class TagsListItemWrapper {

    private final View     item;
    private TextView tagView;

    public TagsListItemWrapper(View item) {
        this.item = item;
    }

    /**
     * Populate view row with the given tag
     *
     * @param tagValue : tagLabel to show
     */
    public void populateWith(String tagValue) {
        getTag().setText(tagValue);
    }

    /**
     * Get the tag view
     *
     * @return the tag view of the item
     */
    public TextView getTag() {
        if (tagView == null) {
            // The row view itself is the tag view. An item that is not a TextView throws
            // ClassCastException here.
            tagView = (TextView) item;
        }
        return tagView;
    }
}
