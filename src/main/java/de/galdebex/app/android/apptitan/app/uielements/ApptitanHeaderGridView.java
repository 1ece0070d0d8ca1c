package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above its items. Each header takes a whole row: the row's first
 * cell holds the header, stretched to the grid's width, and the other cells of that row stay empty.
 * The adapter given to setAdapter is wrapped, so positions count the header rows' cells first;
 * getItemAtPosition gives a header's data for its cell, null for the empty cells, and the adapter's
 * item after them.
 */
public class ApptitanHeaderGridView extends GridView {

    private List<Header> headers = new ArrayList<>();
    private HeaderAdapter headerAdapter;

    public ApptitanHeaderGridView(Context context) {
        super(context);
    }

    public ApptitanHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view, Object data, boolean isSelectable) {
        Header header = new Header();
        header.view = view;
        header.data = data;
        header.selectable = isSelectable;
        header.container = new HeaderContainer(getContext());
        header.container.addView(view);
        headers.add(header);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    public boolean removeHeaderView(View view) {
        for (Header header : headers) {
            if (header.view == view) {
                headers.remove(header);
                if (headerAdapter != null) {
                    headerAdapter.notifyDataSetChanged();
                }
                return true;
            }
        }
        return false;
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The number of columns is known only once the grid is measured; the header rows follow it.
        if (headerAdapter != null) {
            headerAdapter.setColumns(getNumColumns());
        }
    }

    private static class Header {
        View view;
        Object data;
        boolean selectable;
        HeaderContainer container;
    }

    /**
     * Holds a header in the first cell of its row and measures it to the grid's full width.
     */
    private class HeaderContainer extends FrameLayout {

        HeaderContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = ApptitanHeaderGridView.this.getMeasuredWidth()
                    - ApptitanHeaderGridView.this.getPaddingLeft() - ApptitanHeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * An empty cell beside a header, as high as the header so that the next row starts below it.
     */
    private static class EmptyCell extends View {

        private View header;

        EmptyCell(Context context, View header) {
            super(context);
            this.header = header;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    /**
     * Puts the header rows' cells before the wrapped adapter's items.
     */
    private class HeaderAdapter extends BaseAdapter {

        private ListAdapter adapter;
        private int columns;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            this.columns = Math.max(1, getNumColumns());
        }

        void setColumns(int numColumns) {
            numColumns = Math.max(1, numColumns);
            if (numColumns != columns) {
                columns = numColumns;
                notifyDataSetChanged();
            }
        }

        private int headerCells() {
            return headers.size() * columns;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                return position % columns == 0 ? headers.get(position / columns).data : null;
            }
            return adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            if (position < headerCells()) {
                return -1;
            }
            return adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                Header header = headers.get(position / columns);
                if (position % columns == 0) {
                    return header.container;
                }
                return new EmptyCell(parent.getContext(), header.container);
            }
            return adapter.getView(position - headerCells(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are never recycled.
            if (position < headerCells()) {
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }
            return adapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                return position % columns == 0 && headers.get(position / columns).selectable;
            }
            return adapter.isEnabled(position - headerCells());
        }

        // Changes of the wrapped adapter reach the grid directly.
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
