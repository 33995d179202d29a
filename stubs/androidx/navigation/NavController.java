// Stand-in for pre-androidx Navigation (android.arch.navigation): swaps the host's fragments along a graph, with a back stack.
package androidx.navigation;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NavigationRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

import androidx.navigation.fragment.NavHostFragment;

public class NavController {
    private static final String KEY_BACK_STACK = "androidx.navigation.NavController.backStack";
    private static final String KEY_GRAPH = "androidx.navigation.NavController.graph";

    private final NavHostFragment host;
    private NavGraph graph;
    private int graphResId;
    /** Destination ids, the start destination first; one more than the child fragment back stack. */
    private final ArrayList<Integer> backStack = new ArrayList<>();

    public NavController(NavHostFragment host) {
        this.host = host;
        host.getChildFragmentManager().addOnBackStackChangedListener(() -> {
            int size = host.getChildFragmentManager().getBackStackEntryCount() + 1;
            while (backStack.size() > size) {
                backStack.remove(backStack.size() - 1);
            }
        });
    }

    public NavGraph getGraph() {
        return graph;
    }

    /** Reads the graph and shows its start destination. */
    public void setGraph(@NavigationRes int graphResId) {
        this.graphResId = graphResId;
        this.graph = NavGraph.inflate(host.requireContext(), graphResId);
        backStack.clear();
        NavDestination start = graph.findNode(graph.getStartDestination());
        Fragment fragment = Fragment.instantiate(host.requireContext(), start.getClassName(), null);
        host.getChildFragmentManager().beginTransaction()
                .replace(host.getContainerId(), fragment)
                .setPrimaryNavigationFragment(fragment)
                .commit();
        backStack.add(start.getId());
    }

    public NavDestination getCurrentDestination() {
        if (graph == null || backStack.isEmpty()) {
            return null;
        }
        return graph.findNode(backStack.get(backStack.size() - 1));
    }

    public void navigate(@IdRes int resId) {
        navigate(resId, null, null);
    }

    public void navigate(@IdRes int resId, Bundle args) {
        navigate(resId, args, null);
    }

    /** Shows the destination (or the action's destination) on top of the back stack. */
    public void navigate(@IdRes int resId, Bundle args, NavOptions navOptions) {
        if (graph == null) {
            throw new IllegalStateException("navigate() called before the graph is set");
        }
        NavDestination destination = graph.findNode(graph.resolve(resId));
        if (destination == null) {
            throw new IllegalArgumentException("navigation destination "
                    + host.getResources().getResourceName(resId) + " is unknown to this NavController");
        }
        Fragment fragment = Fragment.instantiate(host.requireContext(), destination.getClassName(), args);
        FragmentTransaction transaction = host.getChildFragmentManager().beginTransaction();
        // Only the four animations of navOptions are applied here. popUpTo and launchSingleTop are
        // ignored in this stub, unlike the Navigation library's NavController, which acts on them.
        if (navOptions != null) {
            transaction.setCustomAnimations(
                    animation(navOptions.getEnterAnim()), animation(navOptions.getExitAnim()),
                    animation(navOptions.getPopEnterAnim()), animation(navOptions.getPopExitAnim()));
        }
        transaction.replace(host.getContainerId(), fragment)
                .setPrimaryNavigationFragment(fragment)
                .addToBackStack(String.valueOf(destination.getId()))
                .setReorderingAllowed(true)
                .commit();
        backStack.add(destination.getId());
    }

    /** Goes back one destination; false when already on the start destination. */
    public boolean popBackStack() {
        if (backStack.size() <= 1) {
            return false;
        }
        backStack.remove(backStack.size() - 1);
        host.getChildFragmentManager().popBackStack();
        return true;
    }

    public boolean navigateUp() {
        return popBackStack();
    }

    private static int animation(int anim) {
        return anim == -1 ? 0 : anim;
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putInt(KEY_GRAPH, graphResId);
        state.putIntegerArrayList(KEY_BACK_STACK, new ArrayList<>(backStack));
        return state;
    }

    /** After re-creation the fragment manager restores the fragments; this restores the graph and stack. */
    public void restoreState(Bundle state) {
        graphResId = state.getInt(KEY_GRAPH);
        if (graphResId != 0) {
            graph = NavGraph.inflate(host.requireContext(), graphResId);
        }
        backStack.clear();
        ArrayList<Integer> saved = state.getIntegerArrayList(KEY_BACK_STACK);
        if (saved != null) {
            backStack.addAll(saved);
        }
    }

}
