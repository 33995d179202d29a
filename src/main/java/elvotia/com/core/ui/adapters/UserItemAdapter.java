/*
 * Lists LocalUser entries, each showing first name, last name and email. The second line shows the
 * name of the user's App, found through AppDAO by appId, or company title and vertical field when
 * no App is found. The avatar is the App logo loaded by Picasso from a local file, or a round
 * TextDrawable of the user's initials. Row views are kept in a ViewHolder stored in the row's tag
 * so reused rows skip the lookups.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.dao.appcustomization.AppDAO;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.model.appcustomization.App;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class UserItemAdapter extends ArrayAdapter<LocalUser> {

    private final LayoutInflater inflater;
    /**
     * Static so the constructor can pass it to super before any instance field is set.
     */
    private static final int itemLayoutId = R.layout.users_list_item;

    public UserItemAdapter(Context context, List<LocalUser> users) {
        super(context, itemLayoutId, users);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View reusableView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        final LocalUser itemData = getItem(position);

        // Runs on every getView call, before the reuse check, so each bind issues one DAO lookup.
        App app = AppDAO.getInstance().findByPrimaryKey(itemData.getAppId());

        if (reusableView == null) {
            reusableView = inflater.inflate(itemLayoutId, viewGroup, false);
            // The holder is created and tagged only when inflation returns a view; with no holder,
            // the binding below is skipped.
            if (reusableView != null) {
                holder = new ViewHolder();
                holder.setLastName((TextView) reusableView.findViewById(R.id.last_name));
                holder.setFirstName((TextView) reusableView.findViewById(R.id.first_name));
                holder.setEmail((TextView) reusableView.findViewById(R.id.email));
                holder.setPhone((TextView) reusableView.findViewById(R.id.phone));
                holder.setImg((CircleImageView) reusableView.findViewById(R.id.img_user));
                holder.setProgress((ProgressBar) reusableView.findViewById(R.id.progress));
                reusableView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) reusableView.getTag();
        }
        if (holder != null) {
            // Stores the bound user on the holder so code holding the row can read which user it
            // shows.
            holder.setUser(itemData);
            holder.getFirstName().setText(itemData.getFirstName());
            holder.getLastName().setText(itemData.getLastName());
            holder.getEmail().setText(itemData.getEmail());

            // With no App, a title "X" and a field "Y" give "X - Y".
            if (app != null)
                holder.getPhone().setText(app.getName());
            else
                holder.getPhone().setText(itemData.getCompanyTitle() + " - " + itemData.getVeticalMetier());

            if (app != null && !TextUtils.isEmpty(app.getLogo())) {
                // Loaded without resizing, into a CircleImageView.
                Picasso.with(getContext())
                        .load(new File(app.getLogo()))
                        .into(holder.getImg());
            } else {
                String initialPrenom = "";
                String initialNom = "";
                // Initials are used only when both names are non-empty; otherwise the circle has
                // no text. First name "ab" and last name "cd" give "AC".
                if (!TextUtils.isEmpty(itemData.getFirstName()) && !TextUtils.isEmpty(itemData.getLastName())) {
                    initialPrenom = itemData.getFirstName().substring(0, 1).toUpperCase();
                    initialNom = itemData.getLastName().substring(0, 1).toUpperCase();
                }

                // Builds a 48 by 48 round drawable in the my_primary color.
                final TextDrawable drawable = TextDrawable.builder().beginConfig()
                        .height(48)
                        .width(48)
                        .endConfig()
                        .buildRound(initialPrenom + initialNom, getContext().getResources().getColor(R.color.my_primary));

                // Cancels any logo load still pending on a reused row so it does not replace the
                // initials later.
                Picasso.with(getContext()).cancelRequest(holder.getImg());
                holder.getImg().setImageDrawable(drawable);
            }
        }

        return reusableView;
    }

    /**
     * Holds the row's views and the bound user.
     */
    public static final class ViewHolder {
        private TextView firstName;
        private TextView lastName;
        private TextView email;
        private TextView phone;
        private CircleImageView img;
        private ProgressBar progress;

        private LocalUser user;

        public CircleImageView getImg() {
            return img;
        }

        public void setImg(CircleImageView img) {
            this.img = img;
        }

        public TextView getFirstName() {
            return firstName;
        }

        public void setFirstName(TextView firstName) {
            this.firstName = firstName;
        }

        public TextView getLastName() {
            return lastName;
        }

        public void setLastName(TextView lastName) {
            this.lastName = lastName;
        }

        public TextView getEmail() {
            return email;
        }

        public void setEmail(TextView email) {
            this.email = email;
        }

        public TextView getPhone() {
            return phone;
        }

        public void setPhone(TextView phone) {
            this.phone = phone;
        }

        public LocalUser getUser() {
            return user;
        }

        public void setUser(LocalUser user) {
            this.user = user;
        }

        public ProgressBar getProgress() {
            return progress;
        }

        public void setProgress(ProgressBar progress) {
            this.progress = progress;
        }
    }

}
