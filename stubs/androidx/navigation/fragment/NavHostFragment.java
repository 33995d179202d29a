// Stand-in for pre-androidx Navigation (android.arch.navigation navigation-fragment): a support Fragment hosting a
// NavController; reads its graph from app:navGraph (and app:defaultNavHost) of the layout's <fragment> tag.
package androidx.navigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NavigationRes;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.navigation.NavController;

public class NavHostFragment extends Fragment {
    private static final String KEY_GRAPH_ID = "android-support-nav:fragment:graphId";
    private static final String KEY_NAV_CONTROLLER_STATE = "android-support-nav:fragment:navControllerState";
    private static final String KEY_DEFAULT_NAV_HOST = "android-support-nav:fragment:defaultHost";

    private NavController navController;
    private int graphId;
    private boolean defaultNavHost;
    private int containerId;

    /** A host showing the given graph. */
    public static NavHostFragment create(@NavigationRes int graphResId) {
        NavHostFragment fragment = new NavHostFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_GRAPH_ID, graphResId);
        fragment.setArguments(args);
        return fragment;
    }

    /** The NavController of the nearest host: the fragment itself or one of its parents. */
    public static NavController findNavController(Fragment fragment) {
        Fragment current = fragment;
        while (current != null) {
            if (current instanceof NavHostFragment) {
                return ((NavHostFragment) current).getNavController();
            }
            Fragment primary = current.requireFragmentManager().getPrimaryNavigationFragment();
            if (primary instanceof NavHostFragment) {
                return ((NavHostFragment) primary).getNavController();
            }
            current = current.getParentFragment();
        }
        // The library's version falls back to the controller set on the fragment's view before
        // throwing; this one throws as soon as no host is found among the fragment and its
        // parents.
        throw new IllegalStateException("Fragment " + fragment + " does not have a NavController set");
    }

    public NavController getNavController() {
        if (navController == null) {
            throw new IllegalStateException("NavController is not available before onCreate()");
        }
        return navController;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("navGraph".equals(name)) {
                graphId = attrs.getAttributeResourceValue(i, 0);
            } else if ("defaultNavHost".equals(name)) {
                defaultNavHost = attrs.getAttributeBooleanValue(i, false);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (defaultNavHost) {
            // The primary navigation fragment receives the back presses (FragmentManager pops its child stack).
            requireFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navController = new NavController(this);
        if (savedInstanceState != null) {
            defaultNavHost = savedInstanceState.getBoolean(KEY_DEFAULT_NAV_HOST, defaultNavHost);
            Bundle state = savedInstanceState.getBundle(KEY_NAV_CONTROLLER_STATE);
            if (state != null) {
                navController.restoreState(state);
                return;
            }
        }
        if (graphId == 0 && getArguments() != null) {
            graphId = getArguments().getInt(KEY_GRAPH_ID);
        }
        if (graphId != 0) {
            navController.setGraph(graphId);
        }
    }

    /** The id of the view the destinations are placed in: the host's own view. */
    public int getContainerId() {
        // With no fragment id, a generated view id is taken and cached, whereas the library falls
        // back to its own fixed container id.
        if (containerId == 0) {
            containerId = getId() != 0 ? getId() : View.generateViewId();
        }
        return containerId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No NavController is set on the returned view, unlike the library, which attaches its
        // controller to the host's view once the view is created.
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        frameLayout.setId(getContainerId());
        return frameLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_NAV_CONTROLLER_STATE, navController.saveState());
        outState.putBoolean(KEY_DEFAULT_NAV_HOST, defaultNavHost);
    }
}
