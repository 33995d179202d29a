/*
 * Lists VerticalMetier entries with their name and description in vm_row rows. The TextViews are
 * looked up once per inflated row and kept in a ViewHolder stored in the view's tag.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import elvotia.com.core.R;
import elvotia.com.core.ws.model.VerticalMetier;

import java.util.List;

public class VMAdapter extends ArrayAdapter<VerticalMetier> {
	
	private final LayoutInflater inflater;
    private final int rowLayoutId = R.layout.vm_row;

	public VMAdapter(Context context, List<VerticalMetier> data) {
		// The base class gets the same layout that getView inflates through rowLayoutId.
		super(context, R.layout.vm_row, data);
		this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	 @Override
	 public View getView(final int position, View reusableView, final ViewGroup parent){
		 ViewHolder holder = null; 
		 final VerticalMetier vm = getItem(position);
		 
		 // A new row is inflated and tagged with its holder; a reused row gets its holder back
		 // through getTag.
		 if (reusableView == null) {
            reusableView = inflater.inflate(rowLayoutId, parent, false);
            if (reusableView != null) {
            	holder = new ViewHolder();
            	holder.setName((TextView) reusableView.findViewById(R.id.name));
                holder.setDescription((TextView)reusableView.findViewById(R.id.description));
                reusableView.setTag(holder);
            }
	     } else {
	    	 holder = (ViewHolder) reusableView.getTag();
	     }
	     // The holder is null only when inflation returned no view; the fields are then left
	     // unset.
	     if (holder != null) {
		     holder.getName().setText(vm.getName());
	         holder.getDescription().setText(vm.getDescription());
	     }
        return reusableView;
	 }
	 
	 public static final class ViewHolder {
	    private TextView name;
	    private TextView description;
	    
	    
		public TextView getName() {
			return name;
		}
		public void setName(TextView name) {
			this.name = name;
		}
		public TextView getDescription() {
			return description;
		}
		public void setDescription(TextView description) {
			this.description = description;
		}
	 }
}
