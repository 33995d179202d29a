/*
 * Inflates the first-launch screen and restyles it from optional fragment arguments. Each argument
 * is an int resource id read by key, and an absent key reads as 0, so the layout's own styling
 * stays for anything the caller did not pass. Colors are resolved through the hosting activity, so
 * the fragment must be attached when the view is built.
 */
package elvotia.com.core.startup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import elvotia.com.core.R;

public class FirstLaunchFragment extends Fragment {
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceBundle) {
		// The view is not attached to the parent here, because the fragment manager adds the
		// returned view itself.
		View view = inflater.inflate(R.layout.fragment_first_launch, parent, false);
		
		Bundle arguments = getArguments();
		if (arguments != null && !arguments.isEmpty()) {
			// This is a color resource id, not a packed color value, and getColor turns it into
			// the actual color.
			if (arguments.getInt("backgroundColor") != 0) {
				LinearLayout linearLayouteFirstLaunch = (LinearLayout) view.findViewById(R.id.first_launch_linear_layout);
				linearLayouteFirstLaunch.setBackgroundColor(ContextCompat.getColor(getActivity(), arguments.getInt("backgroundColor")));
			}
			
			if (arguments.getInt("launchLogo") != 0) {
				ImageView logoFirstLaunch = (ImageView) view.findViewById(R.id.first_launch_logo_image_view);
				logoFirstLaunch.setImageResource(arguments.getInt("launchLogo"));
			}
			
			if (arguments.getInt("demoButtonTextColor") != 0) {
				Button demoButtonFirstLaunch = (Button) view.findViewById(R.id.first_launch_demo_btn);
				demoButtonFirstLaunch.setTextColor(ContextCompat.getColor(getActivity(), arguments.getInt("demoButtonTextColor")));
			}
			
			if (arguments.getInt("loginButtonTextColor") != 0) {
				Button loginButtonFirstLaunch = (Button) view.findViewById(R.id.first_launch_login_btn);
				loginButtonFirstLaunch.setTextColor(ContextCompat.getColor(getActivity(), arguments.getInt("loginButtonTextColor")));
			}
		}
		
		return view;
	}
}
