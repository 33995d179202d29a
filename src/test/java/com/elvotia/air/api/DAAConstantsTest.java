/*
 * Exercises the Moshi instance from DAAConstants on the JSON shapes the server sends, where an
 * object field may arrive as [] instead of {}. Most cases format one template twice, once with a
 * filled object and once with [], and expect the [] form to parse into empty defaults ("" strings,
 * empty maps) rather than fail. The other tests turn decoded submission items into a DAAUser, and
 * read permission resource ids given either as numbers or as strings, with an unknown resource
 * type rejected.
 */
package com.elvotia.air.api;

import com.elvotia.air.api.models.DAACustomAppMenu;
import com.elvotia.air.api.models.DAAPermissionArray;
import com.elvotia.air.api.models.DAAStructureSettings;
import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.air.api.models.DAAUser;
import com.elvotia.air.api.models.DAAVertical;
import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The API's Moshi adapters on the server's JSON shapes, where [] may stand for an empty object. */
@RunWith(RobolectricTestRunner.class)
public class DAAConstantsTest {
    private final Moshi moshi = DAAConstants.INSTANCE.getMoshi();

    /**
     * Lets JSON be written with single quotes inside Java strings; every single quote is replaced,
     * so test values cannot contain an apostrophe.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    @Test
    public void emptyArrayOrObject() throws Exception {
        // The %s slot is the settings object, filled by String.format with either a real object or
        // [].
        String vertical = "{'name':'Field Services','description':'','short':'field','android_map':true,'settings':%s}";
        assertEquals("Europe/Paris", moshi.adapter(DAAVertical.class).fromJson(json(String.format(vertical,
                "{'icon':'','logo':'','tzdata':'Europe/Paris','background':'#1E88E5'}"))).getSettings().getTzdata());
        // With [] as settings, getSettings still returns an object whose tzdata is "", so the
        // chained call does not hit null.
        assertEquals("", moshi.adapter(DAAVertical.class).fromJson(json(String.format(vertical, "[]"))).getSettings().getTzdata());

        String menu = "{'index':0,'target':'elvotia-air://app/home','label':{'en':'Home'},'icon':%s,'created_at':0,'updated_at':0}";
        assertEquals("fa-home", moshi.adapter(DAACustomAppMenu.class).fromJson(json(String.format(menu, "{'type':'fa','value':'fa-home'}"))).getIcon().getValue());
        assertEquals("", moshi.adapter(DAACustomAppMenu.class).fromJson(json(String.format(menu, "[]"))).getIcon().getType());

        // previous_items is [] in both variants, so the filled case also shows that an empty array
        // becomes an empty map.
        String submission = "{'id':'3f1c2a10','structure_id':10,'structure_version':3,'channels':['public'],'items':%s,'previous_items':[]}";
        DAASubmission filled = moshi.adapter(DAASubmission.class).fromJson(json(String.format(submission, "{'site_name':'Warehouse North','status':[102]}")));
        assertEquals("Warehouse North", filled.getItems().getMap().get("site_name"));
        assertTrue(filled.getPreviousItems().getMap().isEmpty());
        assertTrue(moshi.adapter(DAASubmission.class).fromJson(json(String.format(submission, "[]"))).getItems().getMap().isEmpty());

        // Everything but representation is filled in, so only the %s slot differs between the two
        // parses below.
        String settings = "{'color':'#1E88E5','description':'','firstLevel':true,'functionnalStatus':'status','icon':'','location':'site_location',"
                + "'cloneable_fields':[],'tags':[],'representation':%s,'task':{'dates':{'start':'start_time','end':'end_time'},'delay_late':0,'enable':true,'fields':[],'nfc':'none'},"
                + "'title':{'value':'{{site_name}}','fields':['site_name']}}";
        assertEquals(Arrays.asList("site_name", "score"), moshi.adapter(DAAStructureSettings.class).fromJson(json(String.format(settings,
                "{'image':'photos','value':'{{site_name}} ({{score}})','fields':['site_name','score']}"))).getRepresentation().getFields());
        // The [] representation yields an empty value string instead of a parse failure.
        assertEquals("", moshi.adapter(DAAStructureSettings.class).fromJson(json(String.format(settings, "[]"))).getRepresentation().getValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void userFromDecodedItems() throws Exception {
        // The inspector item holds a list of user objects, which the adapter decodes as plain
        // lists and maps, not as typed models.
        DAASubmission submission = moshi.adapter(DAASubmission.class).fromJson(json("{'id':'3f1c2a10','structure_id':10,'structure_version':3,"
                + "'items':{'inspector':[{'id':1,'first_name':'Alex','last_name':'Martin','settings':{'locale':'fr','pin':'','phone':''}}]}}"));
        // Unchecked cast: the items map's values are generic JSON, here a List of Maps, and the
        // first map feeds the DAAUser constructor.
        Map<String, Object> user = ((List<Map<String, Object>>) submission.getItems().getMap().get("inspector")).get(0);
        assertEquals("fr", new DAAUser(user).getSettings().getLocale());
    }

    @Test
    public void permissionResourceIds() throws Exception {
        // The first ressource_id is a number and the second a string; both must come through in
        // their own type.
        DAAPermissionArray permissions = moshi.adapter(DAAPermissionArray.class).fromJson(json("{'permissions':["
                + "{'ressource_id':10,'ressource_type':'structure','rights':{'read':true,'write':true}},"
                + "{'ressource_id':'public','ressource_type':'submission_channel','rights':{'read':true,'write':false}}],"
                + "'total_count':2,'total_pages':1,'server_time':1700000000}"));
        // A numeric id comes back equal to 10L and a string id as the string itself.
        assertEquals(10L, permissions.getPermissions().get(0).getResourceId());
        assertEquals("public", permissions.getPermissions().get(1).getResourceId());
        assertEquals(false, permissions.getPermissions().get(1).getRights().getWrite());
        try {
            // The 'folder' resource type is outside the accepted ones, so this parse is expected
            // to throw.
            moshi.adapter(DAAPermissionArray.class).fromJson(json("{'permissions':[{'ressource_id':1,'ressource_type':'folder','rights':{'read':true,'write':true}}]}"));
            // fail throws an AssertionError, an Error rather than a RuntimeException, so the catch
            // below does not swallow it.
            fail("an unknown resource type must fail the parse");
        } catch (RuntimeException expected) {
            // The adapter's failure arrives wrapped: the RuntimeException's cause must be the
            // IllegalArgumentException, and the cause is printed if it is not.
            assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof IllegalArgumentException);
        }
    }
}
