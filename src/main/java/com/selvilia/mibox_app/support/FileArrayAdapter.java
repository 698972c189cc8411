/*
 * Adapts a list of Item entries to list rows showing a type badge, a thumbnail, a name, detail
 * text and a date, and keeps a map of selected row positions for an action mode. getView reuses
 * rows through ViewHolder tags and loads thumbnails through the shared ImageResizer. For PDF items
 * it takes the page count from FileDataSource. When that returns -1, it computes the count with
 * PdfHelper and stores it. The selection and action-mode setters call notifyDataSetChanged so that
 * visible rows redraw.
 */
package com.selvilia.mibox_app.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.database.FileDataSource;
import com.selvilia.image.ImageResizer;
import com.selvilia.image.base.aviImageViewer;
import com.selvilia.mibox_app.R;
import com.selvilia.mibox_app.model.Item;
import com.selvilia.utilities.PdfHelper;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Item> {
	private static final String TAG = "FileArrayAdapter";
	private List<Item> items;
	private Context context;
	private int id;
	private HashMap<Integer, Boolean> mSelection;

	private ImageResizer mImageLoader;
	private boolean isActionMode = false;
	
	private FileDataSource dataSource;

	public FileArrayAdapter(Activity activity, int textViewResourceId, List<Item> items, ImageResizer imageLoader, FileDataSource dataSource) {
		super(activity, textViewResourceId, items);
		context = activity.getApplicationContext();	
		this.id = textViewResourceId;
		this.items = items;

		this.mImageLoader = imageLoader;
		
		
		this.mSelection = new HashMap<Integer, Boolean>();
		
		this.dataSource = dataSource;
		
		mImageLoader.setExitTasksEarly(false);
		
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		
		TextView t1;
		TextView t2;
		TextView t3;

		RelativeLayout cell;
		FrameLayout cellHack;
		aviImageViewer thumbnail;

		BadgeView badge;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
			holder = new ViewHolder();			
			holder.t1 = (TextView) v.findViewById(R.id.TextView01);
			holder.t2 = (TextView) v.findViewById(R.id.TextView02);
			holder.t3 = (TextView) v.findViewById(R.id.TextViewDate);
			holder.cell = (RelativeLayout) v.findViewById(R.id.cell);
			holder.cellHack = (FrameLayout) v.findViewById(R.id.cellHack);
			holder.thumbnail = (aviImageViewer) v.findViewById(R.id.fd_Icon1);
			// The badge attaches to cellHack and is created once per inflated row; later binds
			// only restyle it.
			holder.badge = new BadgeView(context, holder.cellHack);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final Item item = items.get(position);
		 
		if (item != null) {

			// item types: 12 = JPEG, 11 = PDF, 13 = TIFF
			if (item.getType() == 12) {
				holder.badge.setText("JPEG");
				holder.badge.setTextSize(11);
				holder.badge.setBadgeMargin(0, 0);
				holder.badge.setBackgroundColor(Color.parseColor("#cf6e2d7c"));
				mImageLoader.loadImage(item.getPath(), holder.thumbnail);
				
			} else if (item.getType() == 11) {				
				holder.badge.setText("PDF");
				holder.badge.setTextSize(11);
				holder.badge.setBadgeMargin(0, 0);
				holder.badge.setBackgroundColor(Color.parseColor("#cfd30011"));	
				mImageLoader.loadImage(item.getPath(), holder.thumbnail);
			} else if (item.getType() == 13) {
				holder.badge.setText("TIF");
				holder.badge.setTextSize(11);
				holder.badge.setBadgeMargin(0, 0);
				holder.badge.setBackgroundColor(Color.parseColor("#cf0278be"));
				mImageLoader.loadImage(item.getPath(), holder.thumbnail);
			} else {
				// Other types get empty text on a transparent background, which hides any badge
				// left over from a recycled row.
				holder.badge.setText("");
				holder.badge.setTextSize(11);
				holder.badge.setBadgeMargin(0, 0);
				holder.badge.setBackgroundColor(Color.parseColor("#00000000"));
				mImageLoader.loadImage(item.getPath(), holder.thumbnail);
			}			
			
			holder.badge.show();
			
			if (holder.t1 != null)
				holder.t1.setText(item.getName());

			if (holder.t2 != null) {
			
				if (item.getType() == 11) {
					
					// -1 means no stored count. The count is then read from the PDF and saved, so
					// later binds of the same path skip that read.
					int page = dataSource.getFilePage(item.getPath());
					
					if(page != -1)
						item.setPage(page);
					else
					{
						item.setPage(PdfHelper.getPageCount(item.getPath()));
						dataSource.setPage(item.getPath(), item.getPage());
					}
					
					// Picks singular or plural: a count of 1 gives "1 image", and 3 gives "3
					// images".
					if(item.getPage()>1)
						holder.t2.setText(item.getPage() + " images");
					else
						holder.t2.setText(item.getPage() + " image");
					
				}
				else
				{
					holder.t2.setText(item.getData());
				}
				
					
			}

			if (holder.t3 != null)
				holder.t3.setText(item.getDate());
		}

		return v;
	}


	public boolean isActionMode() {
		return isActionMode;
	}

	public void setActionMode(boolean isActionMode) {
		this.isActionMode = isActionMode;
		notifyDataSetChanged();
	}

	/**
	 * Keys are adapter positions, so if the list changes, selections stay with positions rather
	 * than with items.
	 */
	public void setSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	/**
	 * Positions never set, or since removed, read as unchecked.
	 */
	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		return result == null ? false : result;
	}

	/**
	 * Returns every key in the map in ascending order, including positions set to false. After
	 * setSelection(5, false), 5 is still in the result; removeSelection(5) drops it.
	 */
	public ArrayList<Integer> getCurrentCheckedPosition()
	{
		ArrayList<Integer> result = new ArrayList<Integer>(mSelection.keySet());
		
		Collections.sort(result, new Comparator<Integer>() {
		    public int compare(Integer i1, Integer i2)
		    {
		        return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
		    }
		});
		
		return result;
		
	}
	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearSelection() {
		mSelection = new HashMap<Integer, Boolean>();
		notifyDataSetChanged();
	}

}
