/*
 * Drives the contacts tab through the whole app under Robolectric on a 360x1000 dp screen, with
 * the StandIn rule's server supplying content and files. Each test starts MainActivity against
 * that server and opens the tab, optionally with another template. It then checks visible texts,
 * image URLs, dialogs and the intents handed to other apps through the AppRun and Screen helpers.
 * Every private helper that acts on the screen calls AppRun.settle afterwards, so the next
 * assertion sees the finished result. The expected rows depend on the order and contents of the
 * server's contacts data.
 */
package de.galdebex.app.android.apptitan.app.modules.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

/** The contacts module (tab "Contacts") against the server stand-in's content/contacts.json. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ContactModuleTest {

    /**
     * Expected rows of the default list, in display order: each category row is followed by its
     * contacts, and Town hall comes before Library here although the category template sorts them
     * the other way. The leading spaces are part of those rows' visible text and must stay for the
     * list comparisons to match.
     */
    private static final List<String> ALL = Arrays.asList("Town hall", "Dr. Anna Berg", " Lena Vogt", "Library", " Paul Krause");

    /**
     * A new rule instance, and so a new server, is made for each test; AppRun.start connects the
     * app to its server field.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity activity;

    /** Opens the Contacts tab, with its meta "template" replaced when template is not null. */
    private void open(String template) throws Exception {
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Contacts", template);
    }

    /**
     * Only texts are collected, so the header image row adds nothing here; it shows up only in the
     * adapter's item count.
     */
    private List<String> rows() {
        return AppRun.visibleText(activity.findViewById(R.id.contact_module_list_view));
    }

    private List<String> screen() {
        return AppRun.visibleText(activity.findViewById(R.id.container));
    }

    /**
     * Settling after the click lets rebuilt lists, dialogs and handed-off intents appear before
     * the caller asserts on them.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        AppRun.settle();
    }

    /**
     * Setting the text alone filters the list; no button is pressed.
     */
    private void search(String text) {
        ((EditText) activity.findViewById(R.id.contact_module_search_edittext)).setText(text);
        AppRun.settle();
    }

    private void pullToRefresh() {
        Screen.pull(activity.findViewById(R.id.ptr_layout));
        AppRun.settle();
    }

    @Test
    public void listIsSortedByCategoryWeightWithSectionsHeaderImageAndAvatars() throws Exception {
        open(null);
        assertEquals(ALL, rows());
        // Only URL prefixes are compared, because the app appends its own query or thumbnail part.
        // The header image has a query after the file name, while avatars have a thumbnail path
        // segment.
        String files = standIn.server.getBaseUrl() + "/fileproxy/";
        RecyclerView list = activity.findViewById(R.id.contact_module_list_view);
        assertTrue(Screen.imageUrl(list.getChildAt(0).findViewById(R.id.recycler_header_image)).startsWith(files + "contacts_header.png?"));
        // Child 2 is the first contact: child 0 is the header image row and child 1 is the first
        // category row.
        View anna = list.getChildAt(2);
        assertTrue(Screen.imageUrl(anna.findViewById(R.id.contact_list_icon_image_view)).startsWith(files + "contact_berg.png/thumbnail_"));
    }

    @Test
    public void aHeaderImageWithoutSourceOrThatIsNoObjectAddsNoHeaderRow() throws Exception {
        activity = AppRun.start(standIn.server);
        // Two malformed header_image values are tried in turn: an object without a source and a
        // plain string. The tab is reopened after each one so the changed meta is read.
        for (Object headerImage : new Object[] {new JSONObject(), "contacts_header.png"}) {
            AppRun.entry("Contacts").getJson().getJSONObject("meta").put("header_image", headerImage);
            AppRun.open(activity, "Contacts");
            assertEquals(ALL, rows());
            // Five adapter items, the same as the five rows, means no header row was added; with a
            // valid header the search test below counts six.
            assertEquals(5, ((RecyclerView) activity.findViewById(R.id.contact_module_list_view)).getAdapter().getItemCount());
        }
    }

    @Test
    public void categoryTemplateListsCategoriesAndTapOpensOne() throws Exception {
        open("category");
        // The category template lists the category names alone, sorted by name rather than by
        // weight.
        assertEquals(Arrays.asList("Library", "Town hall"), rows());
        Screen.tap(activity.findViewById(R.id.contact_module_list_view), "Town hall");
        // The tapped category's name becomes the action bar title, and only that category's
        // contacts are listed.
        assertEquals("Town hall", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Dr. Anna Berg", " Lena Vogt"), rows());
    }

    @Test
    public void searchByNameIsKeptAcrossRebuildsAndCleared() throws Exception {
        open(null);
        // A lowercase query still finds the capitalised surname, so matching ignores case. A query
        // matching nothing leaves the empty view title as the single row.
        search("vogt");
        assertEquals(Arrays.asList(" Lena Vogt"), rows());
        search("vogtx");
        assertEquals(Arrays.asList(activity.getString(R.string.apptitan_empty_view_title)), rows());
        search("vogt");
        assertEquals(Arrays.asList(" Lena Vogt"), rows());
        // The active query survives the list being rebuilt by a refresh.
        pullToRefresh();
        assertEquals(Arrays.asList(" Lena Vogt"), rows());
        // The search button clears the query, so all rows come back with the header row ahead of
        // them.
        click(R.id.contact_module_search_button);
        assertEquals(ALL, rows());
        // the header image row, then the five rows
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.contact_module_list_view)).getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshReplacesCachedContactsWithTheServers() throws Exception {
        open(null);
        // A stale one-entry list is written into the disk cache file for this id. After the pull
        // the rows equal ALL again, so the refreshed list comes from the server and not from the
        // cache.
        String uuid = "e3a7acaa-eb61-48f3-872c-b3c89f22178c";
        TitanApp app = TitanApp.getInstance();
        FileUtils.writeStringToFile(DiskCache.getInstance(app.getConfig(), app).getCacheFile(uuid, "json"),
                "[{\"first_name\": \"Old\", \"last_name\": \"Entry\"}]", "UTF-8");
        pullToRefresh();
        assertEquals(ALL, rows());
    }

    @Test
    public void detailShowsTheContact() throws Exception {
        open(null);
        Screen.tap(activity.findViewById(R.id.contact_module_list_view), "Dr. Anna Berg");
        // Unlike the row, the title leaves out the prefix.
        assertEquals("Anna Berg", activity.getSupportActionBar().getTitle());
        // The first four texts must appear in this order, and multi-line values keep their CRLF
        // separators. Phone numbers, mail and website are only checked for presence, not for
        // position.
        assertEquals(Arrays.asList("Dr. Anna Berg", "Town of Musterstadt\r\nCitizens' office",
                "Marktplatz 1\r\n12345 Musterstadt\r\nGermany", "Consultation by appointment."), screen().subList(0, 4));
        assertTrue(screen().containsAll(Arrays.asList("+49 123 4567-10", "+49 170 1234567", "+49 123 4567-99",
                "anna.berg@example.org", "www.example.org/town-hall")));
        String photo = Screen.imageUrl(activity.findViewById(R.id.contact_detail_person_image_view));
        assertTrue(photo.startsWith(standIn.server.getBaseUrl() + "/fileproxy/contact_berg.png/thumbnail_"));
    }

    @Test
    public void callAsksWhichNumberWhenThereAreTwo() throws Exception {
        open(null);
        // A dialer is installed before the call action is tapped, so the call has an app to go to.
        Screen.installDialer(activity);
        Screen.tap(activity.findViewById(R.id.contact_module_list_view), "Dr. Anna Berg");
        click(R.id.action_call_container);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // With two numbers, a dialog lists each number behind its label. Picking item 1 leads to
        // ACTION_DIAL with a tel: URI for that number.
        assertArrayEquals(new CharSequence[] {"Telephone +49 123 4567-10", "Mobile +49 170 1234567"}, shadowOf(choice).getItems());
        shadowOf(choice).clickOnItem(1);
        Intent dial = Screen.handedOff(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49 170 1234567", dial.getDataString());

        // Back returns to the list. A contact with only one number is dialled at once, without a
        // choice dialog.
        activity.onBackPressed();
        AppRun.settle();
        Screen.tap(activity.findViewById(R.id.contact_module_list_view), " Paul Krause");
        click(R.id.action_call_container);
        assertEquals("tel:+49 123 4567-30", Screen.handedOff(activity).getDataString());
    }

    @Test
    public void mailWebsiteAndAddToContactsGoToOtherApps() throws Exception {
        open(null);
        Screen.tap(activity.findViewById(R.id.contact_module_list_view), "Dr. Anna Berg");
        click(R.id.action_mail_container);
        Intent mail = Screen.handedOff(activity);
        // The mail intent has type message/rfc822 and puts the address into EXTRA_EMAIL as a
        // one-element array.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"anna.berg@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(R.id.contact_detail_website);
        assertEquals("http://www.example.org/town-hall", Screen.handedOff(activity).getDataString());
        click(R.id.contacts_add_to_contacts_button);
        Intent add = Screen.handedOff(activity);
        // The insert-or-edit intent passes each field as a string extra: the first number goes
        // under phone and the second under secondary_phone. The name keeps the prefix that the
        // detail title drops.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("Dr. Anna Berg", add.getStringExtra("name"));
        assertEquals("Marktplatz 1\r\n12345 Musterstadt\r\nGermany", add.getStringExtra("postal"));
        assertEquals("+49 123 4567-10", add.getStringExtra("phone"));
        assertEquals("+49 170 1234567", add.getStringExtra("secondary_phone"));
        assertEquals("anna.berg@example.org", add.getStringExtra("email"));
    }
}
