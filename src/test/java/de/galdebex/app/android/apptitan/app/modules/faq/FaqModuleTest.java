/*
 * Drives the FAQ tab through the whole app under Robolectric, with the StandIn rule's server
 * supplying the questions. Tests open the tab with an optional template and compare the list's
 * visible texts. They cover searching, including text typed before the data arrives, the header
 * image row, the category template, refresh over a stale cache, and the detail page with its link.
 */
package de.galdebex.app.android.apptitan.app.modules.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

/** The FAQ module (tab "FAQ") against the server stand-in's content/faq.json. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FaqModuleTest {

    /** The questions under a header for each change of category, in the server's order. */
    private static final List<String> ALL = Arrays.asList("Visiting", "where can I park?",
            "Are dogs allowed in the park?", "Documents", "How do I renew my passport?");

    /**
     * A new rule instance, and so a new server, is made for each test.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity activity;

    /** Opens the FAQ tab, with its meta "template" set when template is not null. */
    private void open(String template) throws Exception {
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "FAQ", template);
    }

    private List<String> rows() {
        // Only texts are collected; the header image row adds no entry.
        return AppRun.visibleText(activity.findViewById(R.id.faq_module_list_view));
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.faq_module_search_edittext)).setText(text);
        AppRun.settle();
    }

    @Test
    public void questionsAreListedUnderTheirCategoriesBelowTheHeaderImage() throws Exception {
        open(null);
        assertEquals(ALL, rows());
        String header = Screen.imageUrl(activity.findViewById(R.id.recycler_header_image));
        // Only the prefix is compared, since the app appends a query after the file name.
        assertTrue(header.startsWith(standIn.server.getBaseUrl() + "/fileproxy/faq_header.png?"));
    }

    @Test
    public void searchMatchesTitleOrAnswerAndIsCleared() throws Exception {
        open(null);
        // The word is found only in an answer, leaving the single question ALL.subList(2, 3). A
        // longer word matching nothing leaves the empty view title.
        search("leash");
        assertEquals(ALL.subList(2, 3), rows());
        search("leashes");
        assertEquals(Arrays.asList(activity.getString(R.string.apptitan_empty_view_title)), rows());
        // Uppercase input still matches. The result ALL.subList(3, 5) is the Documents header with
        // its question.
        search("PASSPORT");
        assertEquals(ALL.subList(3, 5), rows());
        // The search button clears the query and restores the full list.
        activity.findViewById(R.id.faq_module_search_button).performClick();
        AppRun.settle();
        assertEquals(ALL, rows());
    }

    @Test
    public void aSearchTypedBeforeTheQuestionsArriveIsAppliedToThem() throws Exception {
        activity = AppRun.start(standIn.server);
        // The fragment is shown directly and only pending transactions run, without AppRun.settle,
        // so the questions are still loading while the query is typed.
        activity.showFragment(TitanApp.getInstance().getModuleFactory().createFragment(AppRun.entry("FAQ")), FragmentAction.REPLACE_WITH_BACKSTACK);
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.faq_module_search_button).performClick();
        search("PASSPORT");
        // The query typed earlier is applied once the questions arrive.
        assertEquals(ALL.subList(3, 5), rows());
    }

    @Test
    public void aHeaderImageWithoutSourceAddsNoHeaderRow() throws Exception {
        activity = AppRun.start(standIn.server);
        AppRun.entry("FAQ").getJson().getJSONObject("meta").put("header_image", new JSONObject());
        AppRun.open(activity, "FAQ");
        // An item count equal to ALL's size means no header row was added.
        assertEquals(ALL.size(), ((RecyclerView) activity.findViewById(R.id.faq_module_list_view)).getAdapter().getItemCount());
    }

    @Test
    public void categoryTemplateListsCategoriesAndTapOpensOne() throws Exception {
        open("category");
        // The category template lists the category names sorted by name.
        assertEquals(Arrays.asList("Documents", "Visiting"), rows());
        Screen.tap(activity.findViewById(R.id.faq_module_list_view), "Visiting");
        assertEquals("Visiting", activity.getSupportActionBar().getTitle());
        // Inside a category the questions appear in a different order from the default list.
        assertEquals(Arrays.asList("Are dogs allowed in the park?", "where can I park?"), rows());
    }

    @Test
    public void pullToRefreshReplacesCachedQuestionsWithTheServers() throws Exception {
        open(null);
        TitanApp app = TitanApp.getInstance();
        // A stale cached list is written for this id; after the pull the rows are the server's
        // again.
        FileUtils.writeStringToFile(DiskCache.getInstance(app.getConfig(), app).getCacheFile("28734e9e-08f4-473f-89b8-fea62d40db9b", "json"),
                "[{\"title\": \"Old question\"}]", "UTF-8");
        Screen.pull(activity.findViewById(R.id.ptr_layout));
        AppRun.settle();
        assertEquals(ALL, rows());
    }

    @Test
    public void detailShowsLabelledQuestionAndAnswerAndOpensTheLink() throws Exception {
        open(null);
        Screen.tap(activity.findViewById(R.id.faq_module_list_view), "How do I renew my passport?");
        assertEquals("How do I renew my passport?", activity.getSupportActionBar().getTitle());
        // The detail labels the question and the answer; the last text is the link button's
        // uppercase German caption.
        assertEquals(Arrays.asList("Question", "How do I renew my passport?", "Answer",
                "Book an appointment at the citizens' office and bring a photo.", "LINK \u00d6FFNEN"),
                AppRun.visibleText(activity.findViewById(R.id.container)));
        activity.findViewById(R.id.weblink_button).performClick();
        Intent view = Screen.chosen(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(standIn.server.getBaseUrl() + "/content/page.html", view.getDataString());
    }
}
