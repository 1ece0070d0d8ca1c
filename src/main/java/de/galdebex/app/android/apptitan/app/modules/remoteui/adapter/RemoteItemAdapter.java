/*
 * Renders each RouteInfo as a list row with a title and an optional description. Row views are
 * recycled through a ViewHolder kept in the view's tag, so the text views are looked up only when
 * a row is first inflated. A description that TitanApp accepts as valid is turned from HTML into
 * one line of plain text; otherwise the description view is hidden.
 */
package de.galdebex.app.android.apptitan.app.modules.remoteui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.routeinfo.RouteInfo;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

import java.util.List;

/**
 * Adapter to supply the ListView of a remote UI list with its rows
 */
public class RemoteItemAdapter extends ArrayAdapter<RouteInfo> {

    /**
     * Rows are read from this list by position in getView.
     */
    private List<RouteInfo> items;
    private int layoutResId;

    public RemoteItemAdapter(Context context, int layoutResId, List <RouteInfo> items) {
        super(context, layoutResId , items);
        this.items = items;
        this.layoutResId = layoutResId;
    }

    /**
     * Holds the row's two text views so a recycled row skips findViewById.
     */
    private class ViewHolder {
        ApptitanTextView titleView;
        ApptitanTextView descriptionView;
    }

    @Override
   public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder = null;

        RouteInfo item = items.get(position);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (v == null) {



            v = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();

            holder.titleView = v.findViewById(de.apptitan.mobileapi.z67p60.R.id.news_item_title);
            holder.descriptionView = v.findViewById(de.apptitan.mobileapi.z67p60.R.id.news_item_description);

            // The else branch reads this tag back when Android hands the view in again as
            // convertView.
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        //set title
        holder.titleView.setString(item.getTitle());

        //set description
        if(TitanApp.getInstance().isValidString(item.getDescription()))
        {
            // fromHtml drops the markup and puts the object replacement character where an image
            // was; that character becomes a space.
            String reallySimplifiedHtml = Html.fromHtml(item.getDescription()).toString().replace('\uFFFC', ' ');
            // Example: "A  b\nc" first becomes "A b\nc" and then "A b c".
            holder.descriptionView.setString(reallySimplifiedHtml.replace("  ", " ").replace("\n", " ").trim());
            // Set explicitly because a recycled row may have been hidden for an earlier item that
            // had no description.
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else{
            // Hiding is required: the stale text of a recycled row is not cleared, and GONE also
            // frees its space.
            holder.descriptionView.setVisibility(View.GONE);
        }

        return v;
    }
}
