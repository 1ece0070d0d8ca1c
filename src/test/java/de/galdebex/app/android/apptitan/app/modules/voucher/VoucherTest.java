/*
 * Robolectric tests for the vouchers tab, served from the StandIn rule's server. Redeeming goes
 * through a confirmation dialog and is recorded in VoucherPrefs. The record outlives the activity,
 * so a newly built MainActivity still shows the voucher as redeemed. Other tests check that a
 * missing voucher image or header image source hides the image, and that stored redeemed ids are
 * pruned only against a voucher list that actually loaded.
 */
package de.galdebex.app.android.apptitan.app.modules.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.voucher.store.VoucherPrefs;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

    /** The vouchers of the stand-in's content/vouchers.json. */
    private static final String COFFEE = "5f0c2a4e-9b1d-4c37-8e21-6a3f0d7b9c10";
    private static final String POOL = "b8e4d1f2-3a6c-4f59-9d07-2c1e8a5b4f36";
    /**
     * An id that is not in the served list, used to test pruning.
     */
    private static final String WITHDRAWN = "a-voucher-no-longer-offered";

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aVoucherIsRedeemedAfterAskingAndStaysRedeemed() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Vouchers");
        RecyclerView list = activity.findViewById(R.id.voucher_module_list_view);
        // Each row shows a title and a validity line, in list order.
        assertEquals(List.of("Free coffee at the market cafe", "Valid: 01.05.24 – 31.12.30",
                "Half price at the open-air pool", "Valid: 01.06.24 – 15.09.30"), AppRun.visibleText(list));
        View coffee = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(Screen.imageUrl(coffee.findViewById(R.id.voucher_image_view))
                .startsWith(standIn.server.getBaseUrl() + "/fileproxy/voucher_coffee.png/"));
        // The redeemed overlay is hidden on a voucher that has not been redeemed.
        assertEquals(View.GONE, coffee.findViewById(R.id.voucher_devalued_screen).getVisibility());

        coffee.performClick();
        AppRun.settle();
        // The detail texts are read from the root container, which holds the opened detail.
        assertEquals(List.of("Free coffee at the market cafe", "Valid: 01.05.24 – 31.12.30",
                "One free cup of filter coffee with any cake. Show this voucher at the counter.", "Redeem voucher"),
                AppRun.visibleText(activity.findViewById(R.id.voucher_title).getRootView().findViewById(R.id.container)));
        activity.findViewById(R.id.voucher_void_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.voucher_devalue_dialog_message), shadowOf(ask).getMessage());
        // Nothing is recorded before the dialog is confirmed.
        assertFalse(VoucherPrefs.isVoided(COFFEE));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the confirm click before the toast and
        // views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The voucher was redeemed.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voucher_devalued_screen).getVisibility());
        // Once redeemed, the overlay shows and the redeem button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.voucher_void_button).getVisibility());

        // the app started again
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.open(again, "Vouchers");
        list = again.findViewById(R.id.voucher_module_list_view);
        // Only the redeemed voucher shows the overlay in the new activity; the other stays plain.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.voucher_devalued_screen).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.voucher_devalued_screen).getVisibility());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppRun.settle();
        // The detail opened again offers no redeem button.
        assertEquals(View.GONE, again.findViewById(R.id.voucher_void_button).getVisibility());
    }

    @Test
    public void aVoucherWithoutImageAndAHeaderImageWithoutSourceShowNoImage() throws Exception {
        // Removes the coffee voucher's image key from the server's file; restartWith serves the
        // edited copy.
        String vouchers = FileUtils.readFileToString(new File("stubs/server/data/content/vouchers.json"), "UTF-8")
                .replace("\"image\": \"voucher_coffee.png\",", "");
        MainActivity activity = AppRun.start(standIn.restartWith("content/vouchers.json", vouchers));
        JSONObject meta = AppRun.entry("Vouchers").getJson().getJSONObject("meta");
        View coffee = null;
        // A JSON null and an object without a source both count as no header image.
        for (Object headerImage : new Object[] {JSONObject.NULL, new JSONObject()}) {
            meta.put("header_image", headerImage);
            AppRun.open(activity, "Vouchers");
            RecyclerView list = activity.findViewById(R.id.voucher_module_list_view);
            assertEquals(2, list.getAdapter().getItemCount());
            coffee = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Free coffee at the market cafe", AppRun.visibleText(coffee).get(0));
            // A voucher without an image hides its image view in the list.
            assertEquals(View.GONE, coffee.findViewById(R.id.voucher_image_view).getVisibility());
        }

        coffee.performClick();
        AppRun.settle();
        // The detail view hides the image too.
        assertEquals(View.GONE, activity.findViewById(R.id.voucher_image_view).getVisibility());
    }

    @Test
    public void staleRedeemedIdsArePrunedOnlyAgainstAListThatLoaded() {
        // Marked before the first load so the pruning on load has ids to check.
        VoucherPrefs.markVoided(POOL);
        VoucherPrefs.markVoided(WITHDRAWN);
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Vouchers");
        assertTrue(VoucherPrefs.isVoided(POOL));
        // POOL is in the loaded list and is kept; WITHDRAWN is not and is removed.
        assertFalse(VoucherPrefs.isVoided(WITHDRAWN));

        // no list at all: the cached one was cleared and the server cannot be reached
        VoucherPrefs.markVoided(WITHDRAWN);
        TitanApp app = TitanApp.getInstance();
        // Deleting the cache entry and stopping the server means the tab gets no list this time.
        DiskCache.getInstance(app.getConfig(), app).getCacheFile("28fe3617-5ba7-4fa3-a162-1ec70a74976e", "json").delete();
        standIn.server.stop();
        AppRun.open(activity, "Vouchers");
        assertTrue(VoucherPrefs.isVoided(POOL));
        // With no list loaded nothing is pruned, so even the withdrawn id stays.
        assertTrue(VoucherPrefs.isVoided(WITHDRAWN));
    }
}
