/*
 * Stand-in for the HListView of the HListView library (it.sephiroth.android.library.widget),
 * which no package registry serves here. Written from its callers in this project: a horizontal,
 * scrolling row of all the adapter's views, rebuilt when the adapter's data changes.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {
    private final HorizontalScrollView mScroller;
    private final LinearLayout mRow;
    private ListAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    private final View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = mRow.indexOfChild(v);
            performItemClick(v, position, mAdapter.getItemId(position));
        }
    };

    private final View.OnLongClickListener mLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = mRow.indexOfChild(v);
            return performItemLongClick(v, position, mAdapter.getItemId(position));
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new HorizontalScrollView(context);
        mScroller.setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        mScroller.addView(mRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mScroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        mRow.removeAllViews();
        fillRow();
    }

    // one child per adapter row, handing the old child back to the adapter to reuse; a count
    // below zero shows no rows
    private void fillRow() {
        int count = mAdapter == null ? 0 : Math.max(0, mAdapter.getCount());
        for (int i = 0; i < count; i++) {
            View old = mRow.getChildAt(i);
            View v = mAdapter.getView(i, old, mRow);
            if (v != old) {
                if (old != null)
                    mRow.removeViewAt(i);
                mRow.addView(v, i);
            }
            v.setOnClickListener(mClick);
            v.setOnLongClickListener(mLongClick);
        }
        if (mRow.getChildCount() > count)
            mRow.removeViews(count, mRow.getChildCount() - count);
    }

    /**
     * Scrolls, once laid out, so that the row at position is in the middle of the view.
     */
    public void smoothScrollToPosition(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                View child = mRow.getChildAt(position);
                if (child != null)
                    mScroller.smoothScrollTo(child.getLeft() - (mScroller.getWidth() - child.getWidth()) / 2, 0);
            }
        });
    }
}
