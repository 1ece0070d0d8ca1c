/*
 * Renders each stored preview scan as a list row showing its app name, formatted scan date and a
 * favourite star, and reports star taps back to the owning PreviewScanFragment through
 * toggleFavorite. Rows are recycled through a ViewHolder kept in the view tag. An entry with id -1
 * is drawn with a separate empty-state layout instead. The list passed to the constructor is also
 * the ArrayAdapter's backing list, so the fragment's clear and add calls change what scans.get
 * returns here.
 */
package de.galdebex.app.android.apptitan.app.modules.previewscanlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.database.PreviewScan;
import de.galdebex.app.android.apptitan.app.modules.previewscanner.PreviewScanFragment;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PreviewScanAdapter extends ArrayAdapter<PreviewScan> {

    private List<PreviewScan> scans;
    private int layoutResId;
    private PreviewScanFragment fragment;

    public PreviewScanAdapter(Context context, PreviewScanFragment fragment, int layoutResourceId, List<PreviewScan> scans) {
        super(context, layoutResourceId, scans);
        this.fragment = fragment;
        this.scans = scans;
        this.layoutResId = layoutResourceId;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        final PreviewScan scan = scans.get(position);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The placeholder row gets no tag, so when it is later recycled as convertView the
        // null-holder branch below has to rebuild it.
        if(scan.getId() == -1) {
            return inflater.inflate(R.layout.viewholder_titan_empty_view, null);
        } else {

            if(row == null) {
                row = inflater.inflate(layoutResId, null);
                holder = new ViewHolder();
                holder.titleView = row.findViewById(R.id.scan_app_name);
                holder.dateView = row.findViewById(R.id.scan_date);
                holder.favoriteContainer = row.findViewById(R.id.scan_is_favorite_container);
                holder.favoriteIcon = row.findViewById(R.id.scan_is_favorite_icon);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // A recycled row without a holder may be the empty placeholder view
            if(holder == null) {
                View emptyView = inflater.inflate(R.layout.viewholder_titan_empty_view, null);
                // Comparing root ids tells the empty-state layout apart from a normal row; only
                // the empty-state layout is replaced with a freshly inflated item layout.
                if(row.getId() == emptyView.getId()) {
                    row = inflater.inflate(R.layout.item_module_previewscanner_scanlist, null);
                }
                holder = new ViewHolder();
                holder.titleView = row.findViewById(R.id.scan_app_name);
                holder.dateView = row.findViewById(R.id.scan_date);
                holder.favoriteContainer = row.findViewById(R.id.scan_is_favorite_container);
                holder.favoriteIcon = row.findViewById(R.id.scan_is_favorite_icon);
                row.setTag(holder);
            }

            holder.titleView.setString(scan.getAppName());
            // new Date reads getScanDate as epoch milliseconds; the pattern gives
            // day.month.four-digit year and 24-hour time, and "Uhr" is appended with no space
            // before it.
            DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Date date = new Date(scan.getScanDate());
            String prefix = getContext().getString(R.string.previewitem_date_prefix);
            holder.dateView.setString(prefix +" "+format.format(date)+ "Uhr");


            // Both branches set the icon because a recycled row still shows the star of the item
            // it held before.
            if(scan.getIsFavorite()) {
                holder.favoriteIcon.setImageResource(R.drawable.ic_star);
            } else {
                holder.favoriteIcon.setImageResource(R.drawable.ic_star_outline);
            }

            // The listener is replaced on every bind so that a recycled row reports its current
            // position; this is the adapter position, which does not count the list header, so
            // toggleFavorite indexes with it directly.
            holder.favoriteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.toggleFavorite(position);
                }
            });

        }
        return row;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is created or rebuilt.
     */
    private class ViewHolder {
        ApptitanTextView titleView;
        ApptitanTextView dateView;
        LinearLayout favoriteContainer;
        ImageView favoriteIcon;
    }
}
