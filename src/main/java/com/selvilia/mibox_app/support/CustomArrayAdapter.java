/*
 * Supplies thumbnail rows to an adapter-backed view in one of two modes, chosen each time by
 * whether the first item's path ends with ".pdf". In PDF mode, the single file's pages become the
 * rows: the count comes from PDFpage and the selection is one stored index. Otherwise each item is
 * a row, and selection is kept as a flag on the items. Images load through the ImageResizer, and
 * each row shows a 1-based number and starts its spinner animation.
 */
package com.selvilia.mibox_app.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvilia.image.ImageResizer;
import com.selvilia.image.base.aviImageViewer;
import com.selvilia.mibox_app.R;
import com.selvilia.mibox_app.model.Item;

import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<Item> {

	private static final String TAG = "CustomArrayAdapter";
	/**
	 * In PDF mode this holds the selected page row; -1 matches no row.
	 */
	private int currentPosition = -1;
    private int PDFpage;
	private ImageResizer mImageLoader;
    private List<Item> fileList;
	private LayoutInflater mInflater;

	public CustomArrayAdapter(final Activity context, List<Item> list, ImageResizer imageLoader, int PDFpage) {

		super(context, R.layout.custom_data_view, list);
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mImageLoader = imageLoader;
        this.fileList = list;
        // With an empty list, PDFpage stays 0.
        if(list.size() == 0){
        } else {
            if(list.get(0).getPath().endsWith(".pdf")){
                this.PDFpage = PDFpage;
            }
        }
	}

    /**
     * Expects a non-empty list, since it reads item 0. In list mode, selecting 2 of 4 items sets
     * item 2 true and items 0, 1 and 3 false.
     */
    public void setSelected(int position){
        if(fileList.get(0).getPath().endsWith(".pdf")){
            currentPosition = position;
        } else {
            for(int i = 0; i < fileList.size(); i++){
                fileList.get(i).setSelected(i == position);
            }
        }
        // Redraws the rows so that getView reapplies the new selection.
        notifyDataSetChanged();
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.custom_data_view, parent, false);
			holder = new Holder();
			holder.imageView = (aviImageViewer) convertView.findViewById(R.id.imageView);
			holder.textView = (TextView) convertView.findViewById(R.id.textView);
			holder.textView.setBackgroundColor(Color.parseColor("#aa000000"));
			holder.textView.setTextColor(Color.WHITE);
			holder.spinnerView = (ImageView)convertView.findViewById(R.id.spinnerView);

			// The holder is stored on the view so that a recycled row skips the findViewById
			// lookups.
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}

        Log.i(TAG, "position = " + position);
        // A PDF list holds a single file; each row shows one of its pages
        if(fileList.get(0).getPath().endsWith(".pdf")) {
            // Every row loads the same file path, and the row position is passed as the page
            // index.
            mImageLoader.loadImage(getItem(0).getPath(), holder.imageView, position);
            holder.imageView.setSelected(currentPosition == position);
        } else {
            mImageLoader.loadImage(getItem(position).getPath(), holder.imageView);
            holder.imageView.setSelected(getItem(position).isSelected());
        }

        // Rows are labelled from 1, so row 0 shows "1".
        holder.textView.setText(""+(position+1));
		AnimationDrawable mAnimationDrawable = (AnimationDrawable)holder.spinnerView.getBackground();
		mAnimationDrawable.start();
		return convertView;
	}

	private static class Holder {
		public aviImageViewer imageView;
		public TextView textView;
		public ImageView spinnerView;
	}

    @Override
    public Item getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public int getCount() {
        if(fileList.size() == 0) {
            return super.getCount();
        } else {
            // One PDF item with PDFpage 5 gives 5 rows, although the list holds one item.
            if(fileList.get(0).getPath().endsWith(".pdf")){
                return PDFpage;
            } else {
                return super.getCount();
            }
        }
    }
}
