/*
 * Fills a title row from a TitleLine, setting its text and using bold for first-level titles and
 * normal weight otherwise. The title TextView is looked up on first use and cached for later
 * calls.
 */
package elvotia.com.core.ui.adapters;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import elvotia.com.core.R;
import elvotia.com.core.model.TitleLine;

public class TitleWrapper {
    private final View row;
    private TextView title;

    public TitleWrapper(View row) {
        this.row = row;
    }

    public void populate(TitleLine titleLine) {
        getTitleView().setText(titleLine.getTitle());
        // Both weights are set explicitly so a reused row does not keep the bold style from an
        // earlier title.
        getTitleView().setTypeface(null, titleLine.isFirstLevel() ? Typeface.BOLD : Typeface.NORMAL);
    }

    private TextView getTitleView() {
        // The lookup runs once per wrapper; later populate calls reuse the cached view.
        if (title == null) {
            title = (TextView) row.findViewById(R.id.title);
        }
        return title;
    }

}
