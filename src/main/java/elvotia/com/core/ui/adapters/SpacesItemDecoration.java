/*
 * Sets the gaps between RecyclerView items. Section header rows after the first get
 * activity_vertical_margin above them. All other items get document_spacing on the left and right
 * and no vertical gap.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import elvotia.com.core.R;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final Context context;

    public SpacesItemDecoration(Context context) {
        this.context = context;

    }
    @Override
    public void getItemOffsets(Rect outRect, View view,RecyclerView parent, RecyclerView.State state) {

        RecyclerView.ViewHolder vh=parent.getChildViewHolder(view);
        if(vh instanceof SupportSectionAdapter.SectionViewHolder)
        {
            int position=parent.getChildAdapterPosition(view);
            // The header at position 0 gets no offset, so the list starts flush. A view being
            // removed reports NO_POSITION (-1) and is skipped too.
            if(position>0) {
                outRect.top = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
                outRect.bottom = 0;
            }
        }
        else {

            outRect.top = 0;
            outRect.bottom = 0;
            // The dimension is in pixels as a float, and the cast drops the fraction.
            outRect.right = (int) context.getResources().getDimension(R.dimen.document_spacing);
            outRect.left = (int) context.getResources().getDimension(R.dimen.document_spacing);

        }

    }
}
