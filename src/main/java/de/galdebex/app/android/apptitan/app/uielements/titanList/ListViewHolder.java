package de.galdebex.app.android.apptitan.app.uielements.titanList;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of a TitanListAdapter list: it keeps the bound item, and a tap on the row opens or plays
 * it through the hooks that subclasses override.
 */
public class ListViewHolder extends RecyclerView.ViewHolder {

    public Object item;

    public ListViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem();
                onPlayClicked();
            }
        });
    }

    public void bind(Object item) {
        this.item = item;
    }

    /** Opens the bound item. */
    public void openItem() {
    }

    /** Plays the bound item. */
    public void onPlayClicked() {
    }
}
