/*
 * Stand-in for the BottomBar library (com.roughike:bottom-bar, not served): called when a tab
 * becomes the selected one.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
