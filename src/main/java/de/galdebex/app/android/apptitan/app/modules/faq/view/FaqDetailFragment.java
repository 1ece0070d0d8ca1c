/*
 * Shows one FAQ entry as a scrollable detail view. newInstance stores the entry's JSON and both
 * heading texts as string arguments, and onCreate parses them back into a NewsItem and fields.
 * onCreateView then inflates the layout and calls populateViews, which fills the question, the
 * answer and an optional link button, all in the theme highlight color. onResume puts the fragment
 * title in the action bar. onCreate must run before onCreateView, because populateViews reads the
 * item it builds.
 */
package de.galdebex.app.android.apptitan.app.modules.faq.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.news.item.NewsItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqDetailFragment extends Fragment {

    private TitanApp app;
    private NewsItem item;
    private String title;
    private String questionTitle;
    private String answerTitle;
    private ScrollView scrollView;

    /**
     * The NewsItem travels as its JSON string, so the arguments hold only strings, and onCreate
     * rebuilds the item from that text.
     */
    public static FaqDetailFragment newInstance(String fragTitle, NewsItem listItem, String qTitle, String aTitle) {
        FaqDetailFragment fragment = new FaqDetailFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);

        JSONObject itemJson = listItem.getJson();
        args.putString("faqListItem", itemJson.toString());

        args.putString("titleQuestion", qTitle);
        args.putString("titleAnswer", aTitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Depends on scrollView from onCreateView and on item and both headings from onCreate.
     */
    private void populateViews() {
        int textColor = app.getAppTheme().getHighlightColor();

        ApptitanTextView questionTitle = scrollView.findViewById(R.id.faq_question_title);
        // A null heading hides its view with GONE, so the layout leaves no empty gap for it.
        if (this.questionTitle != null) {
            questionTitle.setText(this.questionTitle);
            questionTitle.setTextColor(textColor);
        } else {
            questionTitle.setVisibility(View.GONE);
        }
        ((ApptitanTextView)scrollView.findViewById(R.id.faq_question_value)).setString(item.getTitle());

        ApptitanTextView answerTitle = scrollView.findViewById(R.id.faq_answer_title);
        if (this.answerTitle != null) {
            answerTitle.setText(this.answerTitle);
            answerTitle.setTextColor(textColor);
        } else {
            answerTitle.setVisibility(View.GONE);
        }
        ((ApptitanTextView)scrollView.findViewById(R.id.faq_answer_value)).setText(item.getDescription());

        ApptitanButtonFlat btnLink = scrollView.findViewById(R.id.weblink_button);
        // Only a valid link gets text, color and a click listener, so otherwise the button keeps
        // its layout defaults.
        if (app.isValidString(item.getLink())) {
            btnLink.setTextColor(textColor);
            btnLink.setText("LINK ÖFFNEN");
            btnLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExternalServices services = new ExternalServices();
                    // The link is read from item when the button is clicked and opened through the
                    // main activity.
                    services.openWebsite(app.getMainActivity(), item.getLink());
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = TitanApp.getInstance();
        // Passing false to attachToRoot means the view is returned, not attached here.
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_module_faq_detail, container, false);

        populateViews();

        return scrollView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, item and all titles stay null.
        if (getArguments() != null) {
            String itemJsonObject = getArguments().getString("faqListItem");
            try {
                JSONObject itemObj = new JSONObject(itemJsonObject);
                item = new NewsItem(itemObj, -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            title = getArguments().getString("fragTitle");
            questionTitle = getArguments().getString("titleQuestion");
            answerTitle = getArguments().getString("titleAnswer");
        }
    }

    @Override
    public void onResume() {
        // Runs on each resume, so the title comes back whenever this fragment returns to the
        // foreground. The cast requires the host activity to be a MainActivity.
        super.onResume();
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);
    }

}
