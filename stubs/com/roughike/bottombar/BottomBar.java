/*
 * Stand-in for the BottomBar library (com.roughike:bottom-bar, not served): a row of tabs read
 * from an XML resource (<tabs><tab id="@+id/..."/></tabs>); a tap selects a tab, and the
 * listeners hear of each selection and reselection. Setting the select listener tells it the
 * current tab at once, as the library does.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private static final int INACTIVE_COLOR = Color.GRAY;

    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int currentPosition;
    private int activeColor = Color.BLACK;
    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces the tabs by those of the XML resource.
     */
    public void setItems(int xmlRes) {
        removeAllViews();
        tabs.clear();
        currentPosition = 0;
        try (XmlResourceParser parser = getResources().getXml(xmlRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("tab")) {
                    // Only the id attribute is read; the library also takes each tab's icon and
                    // title from this XML, and here those stay empty.
                    final BottomBarTab tab = new BottomBarTab(getContext(), parser.getAttributeResourceValue(null, "id", View.NO_ID));
                    tab.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectTabAtPosition(tabs.indexOf(tab));
                        }
                    });
                    tabs.add(tab);
                    addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad tab resource " + xmlRes, e);
        }
        updateColors();
    }

    public BottomBarTab getTabAtPosition(int position) {
        return position >= 0 && position < tabs.size() ? tabs.get(position) : null;
    }

    public void selectTabAtPosition(int position) {
        if (getTabAtPosition(position) == null) {
            return;
        }
        boolean reselected = position == currentPosition;
        currentPosition = position;
        updateColors();
        int tabId = tabs.get(position).getId();
        if (reselected && reselectListener != null) {
            reselectListener.onTabReSelected(tabId);
        } else if (!reselected && selectListener != null) {
            selectListener.onTabSelected(tabId);
        }
    }

    public void setActiveTabColor(int color) {
        activeColor = color;
        updateColors();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
        if (listener != null && !tabs.isEmpty()) {
            listener.onTabSelected(tabs.get(currentPosition).getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    private void updateColors() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setColor(i == currentPosition ? activeColor : INACTIVE_COLOR);
        }
    }
}
