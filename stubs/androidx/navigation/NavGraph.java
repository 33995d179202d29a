// Stand-in for pre-androidx Navigation (android.arch.navigation): a navigation graph read from a res/navigation resource.
package androidx.navigation;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.annotation.NavigationRes;
import android.util.SparseArray;
import android.util.SparseIntArray;

import org.xmlpull.v1.XmlPullParser;

public class NavGraph {
    private int startDestination;
    private final SparseArray<NavDestination> destinations = new SparseArray<>();
    /** action id -> destination id */
    private final SparseIntArray actions = new SparseIntArray();

    public int getStartDestination() {
        return startDestination;
    }

    public NavDestination findNode(int id) {
        return destinations.get(id);
    }

    /** Resolves an action id to its destination id; a destination id is returned as it is. */
    int resolve(int id) {
        return actions.get(id, id);
    }

    /**
     * Reads a graph: a &lt;navigation app:startDestination&gt; holding &lt;fragment android:id android:name
     * android:label&gt; destinations, each with optional &lt;action android:id app:destination&gt;.
     */
    public static NavGraph inflate(Context context, @NavigationRes int graphResId) {
        NavGraph graph = new NavGraph();
        XmlResourceParser parser = context.getResources().getXml(graphResId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                // Only navigation, action and fragment elements are read here; argument, deepLink,
                // activity and include elements, which the library's inflater handles, are
                // skipped.
                String tag = parser.getName();
                if ("navigation".equals(tag)) {
                    // A nested navigation element does not become a graph of its own here: its
                    // fragments join the same flat map, and only the first start destination read
                    // is kept.
                    if (graph.startDestination == 0) {
                        graph.startDestination = resourceAttribute(parser, "startDestination");
                    }
                } else if ("action".equals(tag)) {
                    // Actions go into one graph-wide map, so an action id used under two fragments
                    // keeps the last destination read, whereas the library scopes each action to
                    // its own destination.
                    graph.actions.put(resourceAttribute(parser, "id"), resourceAttribute(parser, "destination"));
                } else if ("fragment".equals(tag)) {
                    String name = stringAttribute(parser, "name");
                    if (name != null && name.startsWith(".")) {
                        name = context.getPackageName() + name;
                    }
                    int id = resourceAttribute(parser, "id");
                    int labelRes = resourceAttribute(parser, "label");
                    CharSequence label = labelRes != 0 ? context.getText(labelRes) : stringAttribute(parser, "label");
                    graph.destinations.put(id, new NavDestination(id, name, label));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read navigation graph " + graphResId, e);
        } finally {
            parser.close();
        }
        if (graph.findNode(graph.startDestination) == null) {
            throw new IllegalArgumentException("Navigation graph " + graphResId + " has no start destination");
        }
        return graph;
    }

    private static int resourceAttribute(XmlResourceParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    private static String stringAttribute(XmlResourceParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }
}
