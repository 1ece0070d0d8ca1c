/*
 * Builds a bubble and a drag handle side by side in code and keeps the handle in step with a
 * RecyclerView in both directions. Call setRecyclerView first. Its scroll listener moves the
 * handle as the list scrolls, while touch drags move the handle and scroll the list. The dragging
 * flag is shared by both paths so that the list scrolling caused by a drag does not move the
 * handle a second time. The bubble shows only while a drag lasts.
 */
package de.galdebex.app.android.apptitan.app.uielements.fastScroller;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.galdebex.app.android.apptitan.app.TitanApp;

/**
 * A draggable handle beside a RecyclerView. The handle follows the list's scroll position;
 * dragging it scrolls the list to the matching item, and while dragging a bubble shows the
 * adapter's section text when the adapter is a FastScrollSectionProvider.
 */
public class FastScroller extends LinearLayout {

    private RecyclerView recyclerView;
    private TextView bubble;
    private View handle;
    /**
     * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL. While it is set, list
     * scroll events leave the handle alone.
     */
    private boolean dragging;

    public FastScroller(Context context) {
        super(context);
        init(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        // Sizes are given in dp and turned into pixels with the screen density. For example, 48dp
        // at density 2 gives 96px.
        float density = getResources().getDisplayMetrics().density;
        int highlight = TitanApp.getInstance().getAppTheme().getHighlightColor();

        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(24);
        bubble.setBackgroundColor(highlight);
        bubble.setMinWidth((int) (48 * density));
        bubble.setMinHeight((int) (48 * density));
        bubble.setVisibility(INVISIBLE);
        // The bubble is added first, so in this horizontal layout it sits to the left of the
        // handle.
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        handle = new View(context);
        handle.setBackgroundColor(highlight);
        // The handle is 8dp wide and 48dp tall, with an 8dp gap between it and the bubble.
        LayoutParams handleParams = new LayoutParams((int) (8 * density), (int) (48 * density));
        handleParams.leftMargin = (int) (8 * density);
        addView(handle, handleParams);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dragging) {
                    return;
                }
                // The scrollable range is the content height minus the visible part. Offset
                // divided by range runs from 0 at the top to 1 at the bottom, so offset 500 of
                // range 1000 puts the handle at half the view height. A list that fits on screen
                // has range 0 and keeps the handle at the top.
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                float proportion = range > 0 ? (float) rv.computeVerticalScrollOffset() / range : 0f;
                setHandlePosition(proportion * getHeight());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle's strip starts a drag; the bubble area lets the list
                // below get the touch.
                if (event.getX() < handle.getLeft() - handle.getWidth()) {
                    return false;
                }
                dragging = true;
                bubble.setVisibility(VISIBLE);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // An ACTION_MOVE without an accepted ACTION_DOWN before it is not consumed.
                if (!dragging) {
                    return false;
                }
                setHandlePosition(event.getY());
                setRecyclerViewPosition(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        // Other actions go to the base class.
        return super.onTouchEvent(event);
    }

    private void setRecyclerViewPosition(float y) {
        // Does nothing before a list is attached, when there is no adapter, or before layout has
        // given this view a height, since the proportion below divides by that height.
        if (recyclerView == null || recyclerView.getAdapter() == null || getHeight() == 0) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        if (count == 0) {
            return;
        }
        float proportion = y / getHeight();
        // Maps the touch height to an item index and clamps it to the list. With y 300 in a 600px
        // view over 50 items the index is 25. A touch at the very bottom gives 50, which is
        // clamped to 49.
        int position = Math.max(0, Math.min(count - 1, (int) (proportion * count)));
        recyclerView.scrollToPosition(position);
        if (adapter instanceof FastScrollSectionProvider) {
            bubble.setText(((FastScrollSectionProvider) adapter).getSectionText(position));
        }
    }

    private void setHandlePosition(float y) {
        int handleHeight = handle.getHeight();
        // Centres the handle on y but keeps it inside the view. With a 96px handle, height 600 and
        // y 580, the value 532 is clamped to 504.
        float top = Math.max(0, Math.min(getHeight() - handleHeight, y - handleHeight / 2f));
        handle.setY(top);
        // Aligns the bubble's bottom with the handle's bottom, clamped to the view the same way.
        bubble.setY(Math.max(0, Math.min(getHeight() - bubble.getHeight(), top + handleHeight - bubble.getHeight())));
    }
}
