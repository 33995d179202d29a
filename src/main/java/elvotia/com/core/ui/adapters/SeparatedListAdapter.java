/*
 * List adapter mixing section headers and action rows from a list of Action. The row count and
 * content come from the actions field; the constructor passes no items to ArrayAdapter. Section
 * entries show their title in list_item_section. Other entries inflate the given layout with an
 * icon (loaded by Picasso from the action's resource id), a title, a description and an arrow,
 * which is hidden when synch is true.
 */
package elvotia.com.core.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.model.Action;
import elvotia.com.core.model.BaseAction;
import elvotia.com.core.model.SectionAction;

import java.util.List;

public class SeparatedListAdapter extends ArrayAdapter<Action> {

    Activity activity;
    List<Action> actions;
    LayoutInflater inflater;
    int resource;
    boolean synch;
    public SeparatedListAdapter(final Activity context, final int resource, final List<Action> lstItem,
                                boolean synch) {
        super(context, resource);
        this.activity = context;
        this.resource = resource;
        this.actions = lstItem;
        this.synch=synch;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return actions.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Every call inflates a fresh row and ignores the recycled view, because headers and
        // action rows use different layouts.
        final Action action = actions.get(position);

        // A null entry returns convertView unchanged.
        if (action != null) {
            if (action.isSection()) {
                // The cast relies on isSection() being true only for SectionAction instances.
                final SectionAction sectionAction = (SectionAction) action;
                convertView = inflater.inflate(R.layout.list_item_section, null);
                convertView.setOnClickListener(null);
                ((TextView) convertView.findViewById(R.id.list_item_section_text)).setText(sectionAction.getTitle());

            } else {
                // Any action that is not a section is cast to BaseAction.
                final BaseAction baseAction=(BaseAction)action;
                convertView = inflater.inflate(resource, null);
                //create the views
                final ImageView img = (ImageView) convertView.findViewById(R.id.galaryRowImg);
                final TextView taskName = (TextView) convertView.findViewById(R.id.appTitle);
                final TextView taskDesc = (TextView) convertView.findViewById(R.id.appDesc);
                final ImageView arrow  = (ImageView) convertView.findViewById(R.id.arrow);
                //set the values
                Picasso.with(convertView.getContext())
                        .load(baseAction.getResourceId())
                        .noFade()
                        .into(img);
                taskName.setText(baseAction.getTitle());
                taskDesc.setText(baseAction.getDescription());
                // INVISIBLE hides the arrow but keeps its space, so the text stays in the same
                // place in both modes.
                arrow.setVisibility(synch ? View.INVISIBLE : View.VISIBLE);
            }
        }
        return convertView;
    }


}
