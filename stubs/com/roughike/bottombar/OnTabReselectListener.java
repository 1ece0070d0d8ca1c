/*
 * Stand-in for the BottomBar library (com.roughike:bottom-bar, not served): called when the
 * selected tab is tapped again.
 */
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
