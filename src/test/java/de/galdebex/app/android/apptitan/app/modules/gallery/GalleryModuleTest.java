/*
 * Robolectric tests that start MainActivity against the server held by the StandIn rule, open the
 * "Gallery" entry and check the fragment on screen: the list of galleries, one gallery's grid and
 * the full-screen pager. Each test taps through the Screen helpers. It calls AppRun.settle after
 * each action that posts work, so that fragment transactions and loads finish before the asserts.
 * The private helpers look up views from the fragment shown at that moment, so they keep working
 * after a fragment is replaced. Several tests first edit the entry's JSON or the gallery.json that
 * is served. This covers header images, missing image lists, a single gallery and the sharing
 * flag.
 */
package de.galdebex.app.android.apptitan.app.modules.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.gallery.fragment.GalleryDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.gallery.fragment.GalleryGridFragment;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanHeaderGridView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

import server.StandInServer;

/** The gallery tab: its list, a gallery's grid, the full-screen pager, the bars and sharing. */
@RunWith(RobolectricTestRunner.class)
public class GalleryModuleTest {

    /**
     * JUnit builds a new test instance for each method, so each test gets a new StandIn whose
     * server the app is started against or which restartWith replaces.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void listShowsEachGalleryWithItsLastImage() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Gallery");

        // visibleText collects the texts of the whole list screen, so a gallery's description
        // counts as shown only if its row displays it.
        List<String> texts = AppRun.visibleText(screen(activity));
        assertTrue(texts.containsAll(List.of("Harbour", "Boats, the pier and the old lighthouse.", "Old town")));
        View harbour = Screen.row(screen(activity).findViewById(R.id.gallery_module_list_view), "Harbour");
        // The row image's request goes through the file proxy's thumbnail path for the pier
        // picture, which the test name takes as Harbour's last image.
        assertTrue(url(harbour.findViewById(R.id.gallery_item_image)).contains("/fileproxy/harbour-pier.png/thumbnail"));
    }

    @Test
    public void aGalleryOpensItsGridUnderItsDescription() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Gallery");

        Screen.tap(screen(activity).findViewById(R.id.gallery_module_list_view), "Old town");
        assertTrue(Screen.shown(activity) instanceof GalleryGridFragment);
        // "Old town" has no description, so its grid gets no header view, while Harbour's
        // description below becomes its single header.
        assertEquals(0, ((ApptitanHeaderGridView) grid(activity)).getHeaderViewCount());
        activity.onBackPressed();
        // Settling lets the back-stack pop finish, so the next tap hits the list again rather than
        // the old grid.
        AppRun.settle();

        Screen.tap(screen(activity).findViewById(R.id.gallery_module_list_view), "Harbour");
        ApptitanHeaderGridView grid = (ApptitanHeaderGridView) grid(activity);
        assertEquals(1, grid.getHeaderViewCount());
        assertTrue(AppRun.visibleText(grid).contains("Boats, the pier and the old lighthouse."));
        // The header occupies a full row of getNumColumns positions in the grid's count, so
        // subtracting them leaves the image cells; for example, a count of 6 with 3 columns gives
        // Harbour's 3 images.
        assertEquals(3, grid.getCount() - grid.getNumColumns());
        // Position getNumColumns() + 1 is the second cell after the header row, so it must show
        // the boats thumbnail.
        assertTrue(url(grid.getAdapter().getView(grid.getNumColumns() + 1, null, grid)
                .findViewById(R.id.module_gallery_detail_item_imageview)).contains("/fileproxy/harbour-boats.png/thumbnail"));
    }

    @Test
    public void aHeaderImageWithoutSourceOrThatIsNoObjectAddsNoHeaderCard() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        // One value is an object without a source, the other is a plain string instead of an
        // object; each is put into the entry's meta before the module is reopened.
        for (Object headerImage : new Object[] {new JSONObject(), "gallery-banner.png"}) {
            AppRun.entry("Gallery").getJson().getJSONObject("meta").put("header_image", headerImage);
            AppRun.open(activity, "Gallery");
            // Two items means only the two gallery rows, with no card added for the header image.
            assertEquals(2, ((RecyclerView) screen(activity).findViewById(R.id.gallery_module_list_view)).getAdapter().getItemCount());
        }
    }

    @Test
    public void aGridShowsTheImagesTheServerHasAgainAfterAPull() throws Exception {
        // The served data is read from the same file the server uses, edited, and handed to
        // restartWith so the app sees the changed content from its first load.
        JSONArray galleries = new JSONArray(FileUtils.readFileToString(new File("stubs/server/data/content/gallery.json"), "UTF-8"));
        // Index 1 is "Old town", which loses its "images" key entirely.
        galleries.getJSONObject(1).remove("images");
        StandInServer server = standIn.restartWith("content/gallery.json", galleries.toString());
        MainActivity activity = AppRun.start(server);
        AppRun.open(activity, "Gallery");
        // a gallery without an image list opens an empty grid
        Screen.tap(screen(activity).findViewById(R.id.gallery_module_list_view), "Old town");
        // With no images and no description the grid has no cells at all.
        assertEquals(0, grid(activity).getCount());
        activity.onBackPressed();
        AppRun.settle();

        // the lighthouse left the server's list: after a pull the first image is the boats
        Screen.tap(screen(activity).findViewById(R.id.gallery_module_list_view), "Harbour");
        // The same in-memory array is edited again and written into the running server's data
        // folder, so only the next fetch, triggered by the pull, sees the shorter list.
        galleries.getJSONObject(0).getJSONArray("images").remove(0);
        FileUtils.writeStringToFile(new File(server.getDataFolder(), "content/gallery.json"), galleries.toString(), "UTF-8");
        Screen.pull(screen(activity).findViewById(R.id.ptr_layout));
        AppRun.settle();
        // Position getNumColumns() is the first image after Harbour's header row; after the pull
        // that is the boats, since the first image was removed.
        grid(activity).performItemClick(null, grid(activity).getNumColumns(), 0);
        AppRun.settle();
        // Three images minus the removed one leaves two pages.
        assertEquals(2, pager(activity).getAdapter().getCount());
        assertTrue(AppRun.visibleText(page(pager(activity)).getView()).contains("Fishing boats in the morning"));
    }

    @Test
    public void aSingleGalleryOpensStraightIntoItsGrid() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        // Pointing the entry's parameter at a single gallery's JSON makes opening the module show
        // that gallery's grid directly instead of the list.
        AppRun.entry("Gallery").getJson().put("parameter", standIn.server.getBaseUrl() + "/content/harbour-gallery.json");
        AppRun.open(activity, "Gallery");

        GridView grid = (GridView) screen(activity).findViewById(R.id.module_gallery_gridview);
        // The grid's parent must be visible, not only the grid, for the grid to appear on screen.
        assertEquals(View.VISIBLE, ((View) grid.getParent()).getVisibility());
        // No header row here, so the count is exactly the two images.
        assertEquals(2, grid.getCount());
        // Clicking position 1 must open the pager at page 1, not at the first page.
        grid.performItemClick(null, 1, 1);
        AppRun.settle();
        assertEquals(1, pager(activity).getCurrentItem());
    }

    @Test
    public void theTappedImageOpensThePagerAtItself() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Gallery");
        Screen.tap(screen(activity).findViewById(R.id.gallery_module_list_view), "Harbour");

        GridView grid = grid(activity);
        // The second image after the header row, so the pager is expected at index 1.
        grid.performItemClick(null, grid.getNumColumns() + 1, 1);
        AppRun.settle();
        assertTrue(Screen.shown(activity) instanceof GalleryDetailFragment);
        ViewPager pager = pager(activity);
        assertEquals(1, pager.getCurrentItem());
        View page = page(pager).getView();
        assertTrue(AppRun.visibleText(page).contains("Fishing boats in the morning"));
        // The page loads the full-size request through the proxy's "/w" path, unlike the thumbnail
        // path used by the grid and list.
        assertTrue(url(page.findViewById(R.id.module_gallery_detail_page_imageview)).contains("/fileproxy/harbour-boats.png/w"));
    }

    @Test
    public void thePagerShowsItsPagesAgainWhenTheUserComesBack() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Gallery");
        Screen.tap(screen(activity).findViewById(R.id.gallery_module_list_view), "Harbour");
        grid(activity).performItemClick(null, grid(activity).getNumColumns() + 1, 1);
        AppRun.settle();
        // Replacing the gallery with the FAQ module on the back stack takes its views down; going
        // back then rebuilds the pager, whose pages must show their content again.
        activity.showFragment(TitanApp.getInstance().getModuleFactory().createFragment(AppRun.entry("FAQ")), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        activity.onBackPressed();
        AppRun.settle();
        assertTrue(AppRun.visibleText(pager(activity)).contains("Fishing boats in the morning"));
    }

    @Test
    public void aTapOnTheImageHidesAndShowsTheBarsAndCaptions() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Gallery");
        Screen.tap(screen(activity).findViewById(R.id.gallery_module_list_view), "Harbour");
        grid(activity).performItemClick(null, grid(activity).getNumColumns() + 1, 1);
        AppRun.settle();
        View page = page(pager(activity)).getView();
        View caption = page.findViewById(R.id.module_gallery_detail_page_description_scrollview);
        View bottomBar = activity.findViewById(R.id.bottomBar);

        // The first click on the image hides the action bar, removes the bottom bar with GONE and
        // makes the caption INVISIBLE; the second click restores all three.
        page.findViewById(R.id.module_gallery_detail_page_imageview).performClick();
        AppRun.settle();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, bottomBar.getVisibility());
        assertEquals(View.INVISIBLE, caption.getVisibility());

        page.findViewById(R.id.module_gallery_detail_page_imageview).performClick();
        AppRun.settle();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertEquals(View.VISIBLE, caption.getVisibility());
    }

    @Test
    public void theCurrentImageIsSharedOnlyWhenSharingIsTrue() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Gallery");
        Screen.tap(screen(activity).findViewById(R.id.gallery_module_list_view), "Harbour");
        // Opens the pager at the first image, whose page is the one shared below.
        grid(activity).performItemClick(null, grid(activity).getNumColumns(), 0);
        AppRun.settle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // With the entry's default meta the share action is visible.
        assertTrue(toolbar.getMenu().findItem(R.id.action_module_gallery_share).isVisible());

        // the host cannot decode images (Fresco's native part): the page gets the bitmap it would decode
        Field bitmap = TitanImageView.class.getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        bitmap.set(page(pager(activity)).getView().findViewById(R.id.module_gallery_detail_page_imageview),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Sharing goes through a chooser, whose target intent Screen.chosen returns: an
        // ACTION_SEND with the image as EXTRA_STREAM.
        shadowOf(activity).clickMenuItem(R.id.action_module_gallery_share);
        Intent send = Screen.chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri of the app's own provider, and it must be openable through
        // the activity's content resolver.
        assertEquals("de.apptitan.mobileapi.z67p60.provider", image.getAuthority());
        assertNotNull(activity.getContentResolver().openInputStream(image));

        // With "sharing" false in meta, the module is reopened on the same flow; the toolbar
        // instance found earlier is checked again and its share item must now be hidden.
        AppRun.entry("Gallery").getJson().getJSONObject("meta").put("sharing", false);
        AppRun.open(activity, "Gallery");
        Screen.tap(screen(activity).findViewById(R.id.gallery_module_list_view), "Harbour");
        grid(activity).performItemClick(null, grid(activity).getNumColumns(), 0);
        AppRun.settle();
        assertFalse(toolbar.getMenu().findItem(R.id.action_module_gallery_share).isVisible());
    }

    /**
     * Resolved on each call from the fragment currently shown, so the helpers follow replacements
     * and back navigation.
     */
    private static View screen(MainActivity activity) {
        return Screen.shown(activity).getView();
    }

    private static GridView grid(MainActivity activity) {
        return (GridView) screen(activity).findViewById(R.id.module_gallery_gridview);
    }

    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) screen(activity).findViewById(R.id.gallery_module_detail_view_pager);
    }

    private static Fragment page(ViewPager pager) {
        // Asks the pager's adapter for the fragment at the current index; the tests only read that
        // fragment's view.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** What the image view was given to load (Fresco's controller names its request's URI). */
    private static String url(View imageView) {
        // String.valueOf turns a missing controller into "null", so the contains checks fail
        // instead of throwing.
        return String.valueOf(((TitanImageView) imageView).getImageView().getController());
    }
}
