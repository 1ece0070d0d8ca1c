/*
 * Wraps a LinearLayout as a ViewHolder without adding fields, binding or click handling.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.reminders.view;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

public class LayoutViewHolder extends RecyclerView.ViewHolder {

    public LayoutViewHolder(LinearLayout layout) {
        super(layout);
    }
}
