/*
 * Provides a ListView that gives itself full-width, wrap-content LinearLayout parameters when
 * constructed. Its window attach and detach overrides only pass through to the superclass.
 */
package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ApptitanListView extends ListView {

    public ApptitanListView(Context context) {
        super(context);
        initLayout();
    }

    public ApptitanListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        // These parameters are set in the constructor, so a parent that later assigns its own
        // layout parameters replaces them.
        LinearLayout.LayoutParams fillWrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(fillWrap);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
