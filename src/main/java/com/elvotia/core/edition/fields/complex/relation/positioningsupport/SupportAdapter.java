/*
 * Lists supports for management. Each row shows the support's image, a "level : name" label, how
 * many document relations point at it, and edit and delete buttons. The buttons pass the support
 * to ManageSupportActivity dialogs, so the context given must be that activity. The list is the
 * caller's own and remove changes it in place.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Support;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class SupportAdapter extends RecyclerView.Adapter<SupportAdapter.ViewHolder> {

    /**
     * Held by reference, so remove changes the caller's list too.
     */
    private List<Support> supports;

    private final Context context;

    public SupportAdapter(List<Support> supports, Context context) {

        this.supports = supports;
        this.context = context;

    }

    @Override
    public int getItemCount() {
        return this.supports.size();
    }

    /**
     * The lookup uses Support.equals. A support that is not in the list gives index -1, and
     * List.remove(-1) throws IndexOutOfBoundsException.
     */
    public void remove(Support support) {
        int pos = supports.indexOf(support);
        this.supports.remove(pos);
        notifyItemRemoved(pos);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Support support = this.supports.get(position);
        if (!TextUtils.isEmpty(support.getImgSource())) {
            Picasso.with(context)
                    .load(new File(support.getImgSource()))
                    .fit()
                    .centerCrop()
                    .into(holder.img);
        } else {
            // Cancelling and clearing keep an image from an earlier binding of this reused row
            // from showing.
            Picasso.with(context).cancelRequest(holder.img);
            holder.img.setImageDrawable(null);
        }
        holder.label.setText(support.getLevel() + " : " + support.getName());

        // The tag carries the bound support, so the handler reads the current one after the holder
        // is rebound; listeners are replaced on every bind.
        holder.delete.setTag(support);
        holder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ManageSupportActivity) context).displayDialogDeleteSupport((Support) v.getTag());
            }
        });

        holder.edit.setTag(support);
        holder.edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ManageSupportActivity) context).displayDialogEditSupport((Support) v.getTag());
            }

        });

        // Queries the relations on every bind. Zero gets its own string, and any other count a
        // plural form with the count filled in.
        List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findBySupport(support.getId());
        int nbDocs = relations.size();

        if (nbDocs == 0) {
            holder.nbPos.setText(context.getResources().getString(R.string.no_sub_placed));
        } else {
            holder.nbPos.setText(String.format(context.getResources().getQuantityString(
                    R.plurals.nb_submission_by_support, nbDocs), nbDocs));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_list_item, parent, false);
        return new ViewHolder(v);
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
