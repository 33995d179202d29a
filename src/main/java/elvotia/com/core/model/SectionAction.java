/*
 * A menu entry that only marks a section heading: it carries a title, reports itself as a section
 * and does nothing when performed.
 */
package elvotia.com.core.model;

import android.content.Context;

public class SectionAction implements Action {

    private final String title;

    public SectionAction(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public void perform(final Context c, Object... objects) {

    }
}
