package com.elvotia.core.edition.conditions;

import com.elvotia.core.data.model.User;
import com.elvotia.core.edition.document.DocumentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules behind conditional fields and triggers: a structure condition evaluated by Rhino against the form. */
@RunWith(RobolectricTestRunner.class)
public class ConditionEvaluatorTest {
    private static final DocumentInfo INFO = new DocumentInfo(7L, "uuid-1", 3L, 1000L, 2000L);
    private static final User USER = new User(5L, "user@example.com", Arrays.asList(2, 9), true, "Ann", "Lee", new Date(), new Date(), null);

    private static boolean eval(String condition, String items, User user, String state) {
        return new ConditionEvaluator(condition, items, INFO, user, state).eval();
    }

    @Test
    public void itemsAndMetadataDecide() {
        assertTrue(eval("items.compliant === false", "{\"compliant\":false}", null, null));
        assertFalse(eval("items.compliant === false", "{\"compliant\":true}", null, null));
        // An empty field is absent from the items.
        assertFalse(eval("items.compliant === false", "{}", null, null));
        assertTrue(eval("items.score * 2 > 40 && metadata.uuid === 'uuid-1'", "{\"score\":21}", null, null));
    }

    @Test
    public void currentUserAndWorkflowState() {
        assertTrue(eval("currentUser.email === 'user@example.com' && currentUser.groups.indexOf(9) >= 0", "{}", USER, null));
        assertFalse(eval("currentUser.groups.indexOf(4) >= 0", "{}", USER, null));
        // "currentState.id" reads the state, given as a plain string.
        assertTrue(eval("currentState.id === 'draft'", "{}", null, "draft"));
        assertFalse(eval("currentState.id === 'draft'", "{}", null, "submitted"));
    }

    @Test
    public void faultyConditionsAreFalse() {
        // Without a user or state the names are undefined: the error is caught.
        assertFalse(eval("currentUser.email === 'user@example.com'", "{}", null, null));
        // A result that is not a boolean.
        assertFalse(eval("items.score", "{\"score\":21}", null, null));
        assertFalse(eval("items.score ===", "{\"score\":21}", null, null));
    }
}
