/*
 * Parses app URIs into their CustomActions entry, action path and query parameters. One test maps
 * a route with a query, and then each of 11 bare routes, to its action. The other checks that a
 * null URI, a foreign scheme or host, a trailing slash, an unknown route and a single-slash form
 * all give NOT_IMPLEMENTED with an empty path and no parameters.
 */
package com.elvotia.core.customisation.model;

import com.elvotia.core.customisation.CustomActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** How a widget/menu target URI is parsed into an action and its parameters. */
@RunWith(RobolectricTestRunner.class)
public class ElvotiaURITest {

    @Test
    public void routesMapToTheirActionsWithParameters() {
        // A route with three query parameters: the route picks the action and the query fills the
        // parameter map.
        ElvotiaURI uri = new ElvotiaURI("elvotia-air://app/my_submission?id_structure=10&filter=assignedToUser&view=map");
        assertSame(CustomActions.MY_ITEMS, uri.getAction());
        // The action path is the URI path with its leading slash and without the query.
        assertEquals("/my_submission", uri.getActionPath());
        assertEquals("10", uri.getParameters().get("id_structure"));
        assertEquals("assignedToUser", uri.getParameters().get("filter"));
        assertEquals("map", uri.getParameters().get("view"));

        // Each route is paired by index with the action at the same index below, so both arrays
        // must keep the same order and length of 11.
        String[][] routes = {{"home"}, {"new_submission"}, {"sync"}, {"logout"}, {"settings"},
                {"autofill"}, {"my_tasks"}, {"search"}, {"nfc_admin"}, {"webview"}, {"external_app"}};
        Object[] actions = {CustomActions.SWITCH_TO_HOME, CustomActions.NEW_ITEM, CustomActions.SYNCHRONIZATION, CustomActions.LOGOUT,
                CustomActions.SETTINGS, CustomActions.AUTOFILL, CustomActions.MY_TASKS, CustomActions.SEARCH, CustomActions.NFC_ADMIN,
                CustomActions.WEBVIEW, CustomActions.EXTERNAL_APP};
        for (int i = 0; i < routes.length; i++) {
            // The route is the assertion message, so a failure names the route that mapped
            // wrongly.
            assertSame(routes[i][0], actions[i], new ElvotiaURI("elvotia-air://app/" + routes[i][0]).getAction());
        }
    }

    @Test
    public void foreignOrUnknownUrisAreNotImplemented() {
        // Null, another scheme, another host, a trailing slash, an unknown route with a query, and
        // a single slash after the scheme: none of them is a known route.
        for (String target : new String[] {null, "https://app/home", "elvotia-air://other/home", "elvotia-air://app/sync/",
                "elvotia-air://app/unknown?x=1", "elvotia-air:/home"}) {
            ElvotiaURI uri = new ElvotiaURI(target);
            // String.valueOf turns the null target into "null" for the message.
            assertSame(String.valueOf(target), CustomActions.NOT_IMPLEMENTED, uri.getAction());
            assertEquals("", uri.getActionPath());
            // No parameters are kept even when the URI had a query.
            assertEquals(Collections.emptyMap(), uri.getParameters());
        }
    }
}
