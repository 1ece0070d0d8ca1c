/*
 * Shows a submenu as a RecyclerView list, built from the "children" array of the menu item JSON
 * passed to newInstance, or from the app's menu items when the fragment is the more tab. onCreate
 * restores the JSON, the more-tab flag and the title from the argument bundle. onCreateView sets
 * up the list and adapter, then calls updateHeader and then setupList. updateHeader must run first
 * because setupList reads the hasHeaderImage flag it sets. A progress indicator is shown when the
 * view is created and dismissed once the adapter is attached.
 */
package de.galdebex.app.android.apptitan.app.modules.submenu.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.model.AppEntry;
import de.galdebex.app.android.apptitan.app.modules.submenu.viewholder.SubmenuViewholder;
import de.galdebex.app.android.apptitan.app.uielements.ListDividerDecoration;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanListAdapter;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanListItem;
import de.galdebex.app.android.apptitan.app.uielements.titanList.ViewHolderType;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmenuFragment extends Fragment {

	//Views
	private RecyclerView list;
	private RecyclerView.LayoutManager layoutManager;
  private TitanListAdapter adapter;

	//Submenu item
	private JSONObject itemJson;
	/**
	 * Rows handed to the adapter; buildItems rebuilds them on each view creation, and setupList
	 * adds a null first entry when there is a header image.
	 */
	private List<TitanListItem> items;

	//Flags
	private boolean moreTab;
	/**
	 * Reset to false at the start of each updateHeader call, so a value from an earlier view is
	 * never carried over.
	 */
	private boolean hasHeaderImage = false;

	private String fragmentTitle;
  private TitanApp app;

  public static SubmenuFragment newInstance(String fragTitle, JSONObject itemJsonObject, boolean moreTab) {
		SubmenuFragment fragment = new SubmenuFragment();
		Bundle args = new Bundle();
		args.putString("fragTitle", fragTitle);
		args.putString("itemJsonObject", itemJsonObject.toString());
		args.putBoolean("isMoreTab", moreTab);

		fragment.setArguments(args);

		return fragment;
	}


  /**
   * Collects AppEntry objects from one of two sources and wraps each one in a TitanListItem. If no
   * entries are found, a single TitanListItem(true) is added, so the list is never empty; for
   * example, item JSON without a "children" key gives exactly one such row.
   */
  private void buildItems() {
    List<AppEntry> appEntries = new ArrayList<>();

    if (!moreTab) {
      // optJSONArray returns null when the key is missing or is not an array, hence the check
      // below.
      JSONArray children = itemJson.optJSONArray("children");

      if(children != null){
        for(int i = 0; i < children.length(); i++){
          JSONObject child = children.optJSONObject(i);

          // The child's "type" field selects its module from the module factory.
          appEntries.add(new AppEntry(child,
              app.getModuleFactory().parseType(child.optString("type")),
              false));

        }
      }
    } else {
      appEntries = app.getMenuItems();
    }


    items = new ArrayList<>();

    for(AppEntry entry : appEntries) {
      // Type 1 matches the only ViewHolderType registered in onCreateView, so every entry is drawn
      // by SubmenuViewholder.
      items.add(new TitanListItem(entry, 1));
    }

    if(items.size() == 0) {
      items.add(new TitanListItem(true));
    }
  }


  private void setupList() {
    buildItems();

    //Add empty item if header image.
    if (hasHeaderImage) {
      // Inserting at index 0 moves every entry down by one position; the header URL itself reaches
      // the adapter through setHeader in updateHeader.
      items.add(0, null);
    }

    adapter.setItems(items);

    list.setAdapter(adapter);

    ProgressHelper.dismiss();
  }



  /**
   * Reads meta.header_image.src from the item JSON and passes it to the adapter. The value is null
   * when "meta" or "header_image" is absent, and hasHeaderImage is set only when a URL string was
   * obtained.
   */
  private void updateHeader() {
    hasHeaderImage = false;

    JSONObject metaObject = itemJson.optJSONObject("meta");

    String imageUrl = null;

    if(metaObject != null && metaObject.opt("header_image") != null) {
      imageUrl = metaObject.optJSONObject("header_image").optString("src");

      if(imageUrl != null) {
        hasHeaderImage = true;
      }
    }

    adapter.setHeader(imageUrl);
  }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_submenu, container, false);

    app = TitanApp.getInstance();

		// Show the progress view
    ProgressHelper.show(app.getMainActivity());

		//Initialize the list view
		list = rootView.findViewById(R.id.sub_module_list_view);
		layoutManager = new LinearLayoutManager(getActivity());
		list.setLayoutManager(layoutManager);
		list.setHasFixedSize(true);

    ListDividerDecoration dividerDecoration = new ListDividerDecoration(getActivity());

    list.addItemDecoration(dividerDecoration);

		//Initialize the adapter and add items.
    adapter = new TitanListAdapter();

    adapter.setViewTypes(new ViewHolderType[]{
        new ViewHolderType(SubmenuViewholder.class, R.layout.viewholder_submenu_list, 1)
    });

    updateHeader();
    setupList();


		return rootView;
	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		if(getArguments() != null){
			String itemJsonObjectString = getArguments().getString("itemJsonObject");
			try {
				itemJson = new JSONObject(itemJsonObjectString);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			moreTab = getArguments().getBoolean("isMoreTab");
			fragmentTitle = getArguments().getString("fragTitle");

			if(moreTab) {
			    fragmentTitle = getActivity().getResources().getString(R.string.tab_more_title);

            }
		}


        items = new ArrayList<>();





		// Keeps this instance and its parsed fields across activity recreation such as rotation;
		// onCreate is then skipped, while onCreateView still builds a new view.
		setRetainInstance(true);
	}

	/**
	 * The title is set on every resume, not once, so returning to this fragment brings its title
	 * back.
	 */
	@Override
	public void onResume() {
		super.onResume();

		((MainActivity)getActivity()).getSupportActionBar().setTitle(fragmentTitle);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
