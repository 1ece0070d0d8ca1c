/*
 * Shows a pull-to-refresh list of audio tracks received as a JSON array and drives the shared
 * AudioPlayer singleton from it. onCreate builds the adapter and makes this fragment both the
 * result listener and the player's listener. onCreateView wires the RecyclerView, and onResult
 * turns each result into rows through buildItems and hands them to the adapter. Row taps arrive as
 * AudioPlayEvent through Otto and either stop the current track or start the tapped one, while
 * player callbacks reset the playing flags, dismiss the progress indicator or step to a
 * neighbouring track. The items list is shared by all these paths, and playback is stopped in
 * onStop.
 */
package de.galdebex.app.android.apptitan.app.modules.audio.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.android.toolbox.media.audio.AudioNotification;
import de.galdebex.android.toolbox.media.audio.AudioPlayer;
import de.galdebex.app.android.apptitan.app.modules.audio.model.AudioItem;
import de.galdebex.app.android.apptitan.app.modules.audio.event.AudioPlayEvent;
import de.galdebex.app.android.apptitan.app.modules.audio.viewholder.AudioViewholder;
import de.galdebex.app.android.apptitan.app.uielements.ListDividerDecoration;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanItemFragment;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanListAdapter;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanListItem;
import de.galdebex.app.android.apptitan.app.uielements.titanList.ViewHolderType;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioListFragment extends TitanItemFragment implements AudioPlayer.PlayerListener, TitanItemFragment.ResultListener {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TitanListAdapter adapter;
    private List<TitanListItem> items;
    private SwipeRefreshLayout refreshLayout;
    private boolean initial = true;

    public AudioListFragment() {

    }

    /**
     * The URL and JSON body are only stored here, through TitanItemFragment.putArguments.
     */
    public static AudioListFragment newInstance(String url, JSONObject body) {
        AudioListFragment fragment = new AudioListFragment();
        fragment.putArguments(url, body);
        return fragment;
    }

    /**
     * Replaces this.items only for a non-null array, so a null array keeps the previous list; each
     * entry becomes a row of view type 1.
     */
    private void buildItems(JSONArray items) {
        if (items != null) {
            this.items = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.optJSONObject(i);
                AudioItem item = new AudioItem(obj);

                if (item.getUrl() != null) {
                    // A track is flagged as playing only when the player is active on the very
                    // same URL, so a reload during playback keeps that row highlighted.
                    if (AudioPlayer.getInstance().isActive() && item.getUrl().equals(AudioPlayer.getInstance().getDataSource()))
                        item.setPlaying(true);
                    else
                        item.setPlaying(false);
                }
                this.items.add(new TitanListItem(item, 1));
            }
        }

        // Example: an empty array leaves size 0, so one TitanListItem(true) row is added, and
        // onResult then skips the header slot because that row has header set.
        if (this.items.size() == 0)
            this.items.add(new TitanListItem(true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_module_audio, container, false);

        recyclerView = view.findViewById(R.id.audio_module_list_view);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        ListDividerDecoration itemDecoration = new ListDividerDecoration(this.getContext());
        recyclerView.addItemDecoration(itemDecoration);

        loadFromCache();

        refreshLayout = view.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads through the base class, and onResult stops the spinner
                // again.
                fetchData(true);
            }
        });

        // The progress indicator shown here is dismissed at the end of onResult.
        ProgressHelper.show(app.getMainActivity());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Results loaded by the base class come back through the two onResult methods below.
        this.listener = this;
        // ADAPTER SETUP: made before this screen becomes the player's listener, whose callbacks
        // refresh it (the old screen's onStop stops the player after this runs).
        adapter = new TitanListAdapter();
        // The type 1 here matches the type given to each row in buildItems, which binds those rows
        // to AudioViewholder.
        adapter.setViewTypes(new ViewHolderType[]{new ViewHolderType(AudioViewholder.class, R.layout.item_module_audio_list, 1)});
        AudioNotification notification = AudioNotification.getInstance()
                .setActivity(app.getMainActivity())
                .setIcon(R.drawable.ic_play_arrow_white)
                .setTitle(app.getString(R.string.app_name_apptitan))
                .setContent("")
                .setPersistent(true);

        // From here on the player's callbacks, such as onPrepared, onNext and onStopped, are
        // delivered to this fragment.
        AudioPlayer.getInstance().setListener(this).initAudioFocus(app).setNotification(notification);
        // An empty list lets the player callbacks and the tap handler loop without failing before
        // the first result arrives.
        items = new ArrayList<>();
    }

    @Override
    public void onResult(JSONArray items) {
        buildItems(items);

        if (this.items == null)
            this.items = new ArrayList<>();

        // HEADER SETUP
        if (!this.items.isEmpty() && !this.items.get(0).header) {
            // Example: three tracks give rows 0 to 2; the header text is taken from row 0, then a
            // null is inserted, giving four entries with the null slot at index 0 where the
            // adapter shows the header. For this reason every loop over items skips null entries.
            AudioItem firstItem = (AudioItem) this.items.get(0).data;
            adapter.setHeader(firstItem.getHeader());
            this.items.add(0, null);
        }

        adapter.setItems(this.items);
        recyclerView.setAdapter(adapter);

        // refreshLayout is assigned in onCreateView only after loadFromCache, so a result
        // delivered earlier finds it still null.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);

        ProgressHelper.dismiss();
    }

    @Override
    public void onResult(JSONObject object) {

    }

    @Override
    public void onPrepared() {
        ProgressHelper.dismiss();
    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onPrevious() {
        playNeighbour(-1);
    }

    @Override
    public void onPreparing() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onNext() {
        playNeighbour(1);
    }

    /**
     * Plays the track the given steps away from the playing one, as a tap on its row does.
     */
    private void playNeighbour(int step) {
        // Finds the row whose URL equals the player's data source and plays the row step places
        // away through the same path as a tap. Example: with index 2 playing, onNext plays index
        // 3; with index 1 playing, onPrevious reaches the null header slot at index 0 and nothing
        // plays, as at the end of the list.
        for (int i = 0; i < items.size(); i++) {
            TitanListItem item = items.get(i);
            if (item != null && item.data != null && AudioPlayer.getInstance().getDataSource().equals(((AudioItem) item.data).getUrl())) {
                int neighbour = i + step;
                TitanListItem next = neighbour >= 0 && neighbour < items.size() ? items.get(neighbour) : null;
                if (next != null && next.data != null)
                    onAudioItemClickEvent(new AudioPlayEvent((AudioItem) next.data));
                // The search ends at the first matching row, whether or not a neighbour was
                // played.
                return;
            }
        }
    }

    @Override
    public void onError() {
        // A failed playback clears every playing flag and redraws, then dismisses the progress
        // shown when the tap started preparing.
        if (items != null) {
            for (TitanListItem item : items) {
                if (item != null && item.data != null)
                    ((AudioItem) item.data).setPlaying(false);
            }
        }
        adapter.notifyDataSetChanged();
        ProgressHelper.dismiss();
    }

    @Override
    public void onStopped() {
        if (items != null) {
            for (TitanListItem item : items) {
                if (item != null && item.data != null)
                    ((AudioItem) item.data).setPlaying(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onAudioItemClickEvent(AudioPlayEvent event) {
        AudioItem item = event.item;
        // The header always switches to the tapped track's header, even when this tap stops
        // playback.
        adapter.setHeader(item.getHeader());

        // RESET TO DEFAULT
        for (TitanListItem audioItem : items) {
            // All flags are cleared first so that at most the tapped row ends up marked as
            // playing.
            if (audioItem != null)
                ((AudioItem) audioItem.data).setPlaying(false);
        }

        adapter.notifyDataSetChanged();

        // A tap on the track that is already active stops it instead of restarting it.
        if (item.getUrl().equals(AudioPlayer.getInstance().getDataSource()) && AudioPlayer.getInstance().isActive()) {
            AudioPlayer.getInstance().stop();
        } else {
            item.setPlaying(true);
            adapter.notifyDataSetChanged();

            // The progress shown here is dismissed in onPrepared or onError.
            if (NetworkUtils.isNetworkAvailable(app)) {
                ProgressHelper.show(app.getMainActivity());
                // The notification text is the prefix "Spiele: " followed by the track title.
                AudioPlayer.getInstance().attachNotification(AudioNotification.getInstance().setContent("Spiele: " + item.getTitle()));
                // The new URL is set before prepareAndPlay; playNeighbour and the next tap compare
                // rows against this data source.
                AudioPlayer.getInstance().setDataSource(item.getUrl()).prepareAndPlay();
            } else
                Toast.makeText(app, R.string.network_unavailable_short, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is refetched on resume only while nothing is playing and no load is running, so
        // rows are not rebuilt under an active track.
        if (!AudioPlayer.getInstance().isActive() && !loading)
            fetchData(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback ends whenever this fragment stops; the comment in onCreate relies on this when
        // one list screen replaces another.
        AudioPlayer.getInstance().stop();
    }
}
