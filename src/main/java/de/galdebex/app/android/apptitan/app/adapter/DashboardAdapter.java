/*
 * Fills each dashboard grid cell with its entry's icon glyph and title, reusing recycled cells.
 */
package de.galdebex.app.android.apptitan.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.model.AppEntry;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanIconView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

import java.util.List;

/**
 * The dashboard's grid cells: each module's icon glyph and title.
 */
public class DashboardAdapter extends ArrayAdapter<AppEntry> {

    /**
     * getView inflates this layout itself, so the resource is kept here.
     */
    private int layoutRes;

    public DashboardAdapter(Context context, int layoutRes, List<AppEntry> entries) {
        super(context, layoutRes, entries);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is, so both views are set again for each position.
        View cell = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        // The icon int is cast to char, which keeps its low 16 bits, and shown as a one-character
        // string in the icon view.
        AppEntry entry = getItem(position);
        ((ApptitanIconView) cell.findViewById(R.id.dashboard_item_icon)).setText(Character.toString((char) entry.getIcon()));
        ((ApptitanTextView) cell.findViewById(R.id.dashboard_item_title)).setString(entry.getTitle());
        return cell;
    }
}
