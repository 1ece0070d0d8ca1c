/*
 * Shows a chat's message history in a pull-to-refresh list, first from a local JSON cache and then
 * from a network request. The floating button opens ChatDetailFragment to write a new message.
 * newInstance packs the title and item JSON into arguments, which onCreate parses. onCreateView
 * takes the "parameter" object and builds the views. setupChat runs on every resume and every
 * swipe refresh: it reads the chat uuid, shows any cached messages, then sends ChatHistoryLoader.
 * On success the returned messages are written to DiskCache under that uuid and displayed.
 * showMessages rebuilds the adapter list each time and scrolls to its last row.
 */
package de.galdebex.app.android.apptitan.app.modules.chat.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melnykov.fab.FloatingActionButton;

import de.apptitan.mobileapi.app.R;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.chat.adapter.ChatListAdapter;
import de.galdebex.app.android.apptitan.app.modules.chat.model.ChatMessage;
import de.galdebex.app.android.apptitan.app.modules.chat.request.ChatHistoryLoader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistoryFragment extends Fragment {
    private LinearLayout rootLayout;
    private TitanApp app;
    private RecyclerView messageList;
    private FloatingActionButton newMessageButton;
    private String title;
    private String chatUuid;
    /**
     * Must be non-null before onCreateView, which reads "parameter" from it without a check.
     */
    private JSONObject itemJson;
    /**
     * Source of the chat uuid and the optional header text; when null, no click listener is set
     * and no header row is added.
     */
    private JSONObject parameter;
    private Handler handler;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Becomes true after the first successful network load; loadFromCache uses it to choose
     * between showing the empty row and waiting.
     */
    private boolean loaded;

    public static ChatHistoryFragment newInstance(String title, JSONObject json) {
        ChatHistoryFragment f = new ChatHistoryFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        // A Bundle cannot hold a JSONObject, so the JSON travels as a string and onCreate parses
        // it back; a null json throws here.
        args.putString("itemJsonObject", json.toString());
        f.setArguments(args);
        return f;
    }

    private void showMessages(JSONArray messagesArray) {
        List<ChatMessage> messages = new ArrayList<>();

        // Entries that are not JSON objects are skipped, so an array of only such entries gives
        // the same result as a null array.
        if (messagesArray != null) {
            for (int i = 0; i < messagesArray.length(); i++) {
                JSONObject messageJson = messagesArray.optJSONObject(i);
                if (messageJson != null) {
                    ChatMessage chatMessage = new ChatMessage(messageJson);
                    messages.add(chatMessage);
                }
            }
        }

        // An empty result becomes a single ChatMessage without JSON, which the adapter renders as
        // its empty-state row.
        if (messages.size() == 0) {
            ChatMessage emptyMessage = new ChatMessage(null);
            messages.add(emptyMessage);
        }

        // Reversal happens before the header is inserted, so the header stays first. For example,
        // [A,B,C] with header text gives the rows Header,C,B,A, and the scroll targets index 3.
        Collections.reverse(messages);

        String headerText = parameter != null ? parameter.optString("header_text") : null;
        if (app.isValidString(headerText)) {
            // The header row is built from parameter itself, so the adapter finds "header_text" in
            // that message's JSON.
            ChatMessage headerMessage = new ChatMessage(parameter);
            messages.add(0, headerMessage);
        }

        ChatListAdapter messageAdapter = new ChatListAdapter(app, messages);
        messageList.setAdapter(messageAdapter);

        // Posting defers the scroll until the list has processed the new adapter; the last index
        // is item count minus one.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (messageList.getAdapter() == null) {
                    return;
                }
                int latestMessage = messageList.getAdapter().getItemCount()-1;
                layoutManager.scrollToPosition(latestMessage);
                newMessageButton.show();
            }
        });

        // The progress dialog and refresh indicator are cleared on every display, error paths
        // included.
        ProgressHelper.dismiss();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void setupChat() {

        // The button only works when parameter exists; it opens the detail screen for the same
        // title and item JSON and keeps this fragment on the back stack.
        if (parameter != null) {
            newMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = (MainActivity)getActivity();
                    activity.showFragment(ChatDetailFragment.newInstance(title, itemJson), FragmentAction.REPLACE_WITH_BACKSTACK);
                }
            });

            // optString gives an empty string when "uuid" is missing; without parameter, chatUuid
            // keeps its previous value.
            chatUuid = parameter.optString("uuid");
        }

        // Cached content is shown before the request is sent, so the list fills without waiting
        // for the network.
        loadFromCache();

        ChatHistoryLoader loader = new ChatHistoryLoader(getActivity(), chatUuid) {
            @Override
            public void onError(Responses.NetworkFailure failure) {
                // Network and server failures both end in showMessages(null), which replaces any
                // cached list with the empty row.
                showMessages(null);
            }

            @Override
            public void onFail(Responses.FailureResponse failure) {
                showMessages(null);
            }

            @Override
            public void onSuccess(Responses.SuccessResponse response) {

                JSONObject output = response.getJson();
                if (output == null) {
                    return;
                }

                JSONArray messages = output.optJSONObject("data").optJSONArray("messages");
                // A response without a messages array is treated as an empty history, so "[]" is
                // cached and the empty row is shown.
                if (messages == null) {
                    messages = new JSONArray();
                }

                // Cache
                DiskCache cache = DiskCache.getInstance(app.getConfig(), getActivity());
                // The cache key is the chat uuid, so each chat keeps its own stored history.
                cache.put(chatUuid, "json", messages.toString().getBytes());

                // Show
                showMessages(messages);
                loaded = true;
            }
        };
        app.getConfig().getClient().send(loader);
    }

    private void loadFromCache() {

        // The indicator is turned on first; showMessages is what turns it off again.
        refreshLayout.setRefreshing(true);
        // Cache

        JsonFileCache cache = new JsonFileCache();
        JSONArray cachedMessages = cache.readJsonArray(chatUuid);

        if (cachedMessages != null) {
            showMessages(cachedMessages);
        } else if (loaded) {
            showMessages(null);
        } else {
            return;
        }
    }

    private void initViews() {

        // Messages List
        messageList = rootLayout.findViewById(R.id.chat_module_list_view);

        // layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        messageList.setLayoutManager(layoutManager);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        messageList.setHasFixedSize(true);

        // New Message Button
        newMessageButton = rootLayout.findViewById(R.id.chat_module_new_message_button);
        int color = app.getAppTheme().getHighlightColor();
        newMessageButton.setColorNormal(color);
        // Attaching lets the button react to list scrolling, which is why showMessages calls show
        // again after scrolling.
        newMessageButton.attachToRecyclerView(messageList);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_module_chat_history, container, false);
        app = TitanApp.getInstance();
        // Relies on onCreate having parsed itemJson from the arguments, so the fragment must be
        // created through newInstance.
        parameter = itemJson.optJSONObject("parameter");


        handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                // On message code 1, the list scrolls to the position equal to the adapter's item
                // count, once layout has run.
                if (inputMessage.what == 1) {
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            if (layoutManager != null) {
                                int messagesCount = messageList.getAdapter().getItemCount();
                                layoutManager.scrollToPosition(messagesCount);
                            }
                        }
                    });

                }

            }
        };



        ProgressHelper.show(getActivity());
        // initViews needs app, set above, for the theme colour.
        initViews();


        // refreshLayout must be found here, before onResume calls setupChat, because loadFromCache
        // uses it without a null check.
        refreshLayout = rootLayout.findViewById(R.id.ptr_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setupChat();
            }
        });
        return rootLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String json = getArguments().getString("itemJsonObject");
            try {
                itemJson = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            title = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume also refreshes the history when the user comes back from the
        // detail screen.
        setupChat();

        // Set Action bar title
        MainActivity activity = (MainActivity)getActivity();
        activity.getSupportActionBar().setTitle(title);
    }
}
