/*
 * Stand-in for the BottomBar library (com.roughike:bottom-bar, not served): one tab, an icon
 * above its title.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends LinearLayout {

    private final AppCompatImageView icon;
    private final TextView title;

    BottomBarTab(Context context, int id) {
        super(context);
        setId(id);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        icon = new AppCompatImageView(context);
        icon.setId(R.id.bb_bottom_bar_icon);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    void setColor(int color) {
        title.setTextColor(color);
        icon.setColorFilter(color);
    }
}
