/*
 * Stand-in for the AdapterView of the HListView library (it.sephiroth.android.library.widget),
 * which no package registry serves here. Written from its callers in this project: a view that
 * shows the rows of an adapter and reports clicks and long clicks on them.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public abstract class AdapterView<T extends Adapter> extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null)
            return false;
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    protected boolean performItemLongClick(View view, int position, long id) {
        return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(this, view, position, id);
    }
}
