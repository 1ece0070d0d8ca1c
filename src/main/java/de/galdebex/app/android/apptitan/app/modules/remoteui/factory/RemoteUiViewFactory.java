/*
 * Turns the JSON description of one page element into an Android view: a row button, a label, an
 * image, a raised button or a list. Each method reads its fields with opt getters, so missing keys
 * fall back to defaults, and applies an optional "style" object. The listeners hand an element's
 * "detail" object to the owning RemoteUiFragment's openDetail; lists do this per row through their
 * adapter's positions. Views are built with the TitanApp application context, not the fragment's
 * activity.
 */
package de.galdebex.app.android.apptitan.app.modules.remoteui.factory;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.remoteui.adapter.RemoteItemAdapter;
import de.galdebex.app.android.apptitan.app.modules.remoteui.fragment.RemoteUiFragment;
import de.galdebex.app.android.apptitan.app.modules.routeinfo.RouteInfo;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonRaised;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonRow;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanListView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteUiViewFactory {

    /**
     * Application context taken from TitanApp, used for every view this factory builds.
     */
    private Context context;
    /**
     * Receives the openDetail calls made by click listeners.
     */
    private RemoteUiFragment fragment;

    public RemoteUiViewFactory(RemoteUiFragment frag) {
        fragment = frag;
        context = TitanApp.getInstance();
    }

    public ApptitanButtonRow createButton(final JSONObject json) {
        ApptitanButtonRow separatorButton = new ApptitanButtonRow(context);
        final String title = json.optString("title", "");

        // A numeric "icon" is a character code. For example 65 gives the text "A    Title".
        int iconCode = json.optInt("icon", -1);

        String iconStringToUse;

        // -1 means "icon" is missing or not a number, and then any text in it is used unchanged as
        // the prefix.
        if (iconCode != -1) {

            iconStringToUse = Character.toString((char) iconCode);
            separatorButton.setText(iconStringToUse + "    " + title);
        } else {
            iconStringToUse = json.optString("icon", null);
            if (iconStringToUse != null) {
                separatorButton.setText(iconStringToUse + "    " + title);
            } else {

                separatorButton.setText(title);
            }
        }

        JSONObject style = json.optJSONObject("style");

        if (style != null) {
            separatorButton.applyStyle(style);
        }

        separatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "detail" is read when the click happens. A click on an element without it does
                // nothing.
                JSONObject detail = json.optJSONObject("detail");
                if (detail != null) {
                    fragment.openDetail(detail);
                }
            }
        });

        return separatorButton;
    }

    public ApptitanTextView createLabel(final JSONObject json) {
        ApptitanTextView label = new ApptitanTextView(context);
        label.setText(json.optString("text", ""));

        JSONObject style = json.optJSONObject("style");

        if (style != null) {
            label.applyStyle(style);
        }

        // Labels open details the same way buttons do.
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject detail = json.optJSONObject("detail");
                if (detail != null) {
                    fragment.openDetail(detail);
                }
            }
        });

        return label;
    }

    public TitanImageView createImage(final JSONObject json) {
        // null when "src" is missing.
        String imagePath = json.optString("src", null);

        TitanImageView titanImageView = new TitanImageView(context);
        // Only the URL is set here. showPage starts the load after the view is added to the page.
        titanImageView.setUrl(imagePath).setScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        JSONObject style = json.optJSONObject("style");
        if (style != null) {
            // From style, only margins are applied to images.
            titanImageView.applyMargins(style);
        }


        titanImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject detail = json.optJSONObject("detail");
                if (detail != null) {
                    fragment.openDetail(detail);
                }
            }
        });

        return titanImageView;
    }

    public ApptitanButtonRaised createRaisedButton(final JSONObject json) {
        ApptitanButtonRaised button = new ApptitanButtonRaised(context);
        button.setTitleText(json.optString("title", ""));

        // The "style" value is passed whether or not it is present.
        button.applyMargins( json.optJSONObject("style"));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject detail = json.optJSONObject("detail");
                if (detail != null) {
                    fragment.openDetail(detail);
                }
            }
        });

        return button;
    }

    public ApptitanListView createList(JSONObject json) {
        ApptitanListView listView = new ApptitanListView(context);

        ArrayList<RouteInfo> routes = new ArrayList<>();

        String template = json.optString("template", "default");

        boolean simpleTemplate = template.equals("default");

        JSONArray itemArr = json.optJSONArray("items");

        int resourceId;

        // Every list uses this row layout, whatever its "template" says.
        resourceId = R.layout.item_module_remoteui_list_default;

        if (itemArr != null) {
            for (int i = 0; i < itemArr.length(); i++) {
                routes.add(new RouteInfo(itemArr.optJSONObject(i)));

            }
        }

        // With no items, the list is returned without an adapter or listener, and showPage still
        // adds it.
        if (!routes.isEmpty()) {
            ListAdapter remoteItemAdapter = new RemoteItemAdapter(context, resourceId, routes);
            listView.setAdapter(remoteItemAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes routes, the same list the adapter shows, so row i opens the
                    // detail of items[i].
                    JSONObject detail = routes.get(position).getDetail();
                    if (detail != null) {
                        fragment.openDetail(detail);
                    }
                }
            });
        }




        return listView;
    }
}
