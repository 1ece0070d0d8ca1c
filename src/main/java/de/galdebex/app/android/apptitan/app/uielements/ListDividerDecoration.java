package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Divider lines between the rows of a vertical list.
 */
public class ListDividerDecoration extends DividerItemDecoration {

    public ListDividerDecoration(Context context) {
        super(context, VERTICAL);
    }
}
