/*
 * Lists Support items in a RecyclerView. Each row shows an image loaded by Picasso from a local
 * file path, a "level : name" label and the number of document relations found through
 * DocumentRelationDAO. Edit and delete buttons call back into the hosting ManageSupportActivity,
 * which must be the context passed in. add and remove change the list held by reference and notify
 * a single-row insert or removal.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.model.Support;
import elvotia.com.core.ui.ManageSupportActivity;

import java.io.File;
import java.util.List;

public class SupportAdapter extends RecyclerView.Adapter<SupportAdapter.ViewHolder> {
    private List<Support> items;

    /**
     * position must lie in 0..size, as List.add requires.
     */
    public void add(int position, Support item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Support item) {
        // The item must be in the list: indexOf returns -1 otherwise and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = items.indexOf(item);
        items.remove(position);
        notifyItemRemoved(position);
    }

    private final Context context;

    /**
     * ctx must be a ManageSupportActivity, because the button handlers cast it to that type.
     */
    public SupportAdapter(List<Support> myDataset, Context ctx) {
        this.items = myDataset;
        context = ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Support support = items.get(position);

        // fit() and centerCrop() scale the file's image to the view size and crop the overflow.
        if (!TextUtils.isEmpty(support.getImgSource())) {
            Picasso.with(context)
                    .load(new File(support.getImgSource()))
                    .fit()
                    .centerCrop()
                    .into(holder.img);
        } else {
            // Cancels any load still pending on a reused holder so an earlier support's image does
            // not land after the view is cleared.
            Picasso.with(context).cancelRequest(holder.img);
            holder.img.setImageDrawable(null);
        }

        // A support of level 2 named "Wall" shows "2 : Wall".
        holder.label.setText(support.getLevel() + " : " + support.getName());

        // The support is stored as the button's tag, and the click reads it back, so a reused
        // button acts on the support bound to it now.
        holder.delete.setTag(support);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support support = (Support) view.getTag();

                ((ManageSupportActivity) context).displayDialogDeleteSupport(support);
            }
        });

        holder.edit.setTag(support);
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support support = (Support) view.getTag();

                ((ManageSupportActivity) context).displayDialogEditSupport(support);
            }
        });

        // Only the size of the relation list is used; the query runs on every bind.
        int nbDocsRelation = DocumentRelationDAO.getInstance().getBySupport(support.getId()).size();

        if (nbDocsRelation == 0) {
            holder.nbPos.setText(context.getResources().getString(R.string.no_sub_placed));
        } else {
            // getQuantityString picks the plural form for the count, and format inserts the number
            // into it.
            holder.nbPos.setText(String.format(context.getResources().getQuantityString(R.plurals.nb_submission_by_support, nbDocsRelation), nbDocsRelation));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public TextView label;
        public TextView nbPos;
        public Button delete;
        public Button edit;

        public ViewHolder(View view) {
            super(view);
            img = (ImageView) view.findViewById(R.id.img);
            label = (TextView) view.findViewById(R.id.name);
            nbPos = (TextView) view.findViewById(R.id.nbFiche);
            delete = (Button) view.findViewById(R.id.delete);
            edit = (Button) view.findViewById(R.id.edit);
        }
    }
}
