// Stand-in for pre-androidx Navigation (android.arch.navigation): one destination of a graph (a fragment class).
package androidx.navigation;

public class NavDestination {
    private final int id;
    private final String className;
    private final CharSequence label;

    public NavDestination(int id, String className, CharSequence label) {
        this.id = id;
        this.className = className;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    /** The fully qualified class name of the destination's fragment. */
    public String getClassName() {
        return className;
    }

    public CharSequence getLabel() {
        return label;
    }
}
