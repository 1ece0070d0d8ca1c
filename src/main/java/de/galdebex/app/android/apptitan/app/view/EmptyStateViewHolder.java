/*
 * Holds an empty-state row: the constructor finds the text view and tints it with the app theme's
 * font colour once, and setMessage sets the text on each bind.
 */
package de.galdebex.app.android.apptitan.app.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.apptitan.mobileapi.app.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

public class EmptyStateViewHolder extends RecyclerView.ViewHolder {

    ApptitanTextView emptyView;

    public EmptyStateViewHolder(View itemView) {
        super(itemView);

        emptyView = itemView.findViewById(R.id.apptitan_empty_view);
        emptyView.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());
    }

    public void setMessage(String text) {
        emptyView.setString(text);
    }
}
