/*
 * Shows a document's pages full-screen in a ViewPager, with a horizontal strip of thumbnails
 * underneath. Both the pager and the strip read the shared MainActivity.detailImageList through
 * the static imageWorkerUrlsAdapter. onCreate builds the pager, applies the start item and page
 * count from the intent, and then builds the thumbnail strip. After that, page changes and
 * thumbnail clicks keep the two views in step and refresh mFilePath, which the share, delete and
 * open-with actions use. A list whose first path ends in "pdf" is treated as one file shown as
 * mPDFPage pages, and deleting pages from it is refused.
 */
package com.selvilia.mibox_app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selvilia.image.ImageCache;
import com.selvilia.image.ImageResizer;
import com.selvilia.image.ImageWorker;
import com.selvilia.mibox_app.model.Item;
import com.selvilia.mibox_app.support.CustomArrayAdapter;
import com.selvilia.mibox_app.support.ImageDetailFragment;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class DocuDetailsActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener {
	public static String TAG = DocuDetailsActivity.class.getSimpleName();

	public static final String IMAGE_CACHE_DIR = "images";
	public static final String EXTRA_IMAGE = "extra_image";
	public static final String EXTRA_PAGE = "extra_page";

	private ImagePagerAdapter mAdapter;
	private CustomArrayAdapter mCustomAdapter;
	private ImageWorker mImageWorker;
	private ViewPager mPager;
	private String mFilePath;
	private ArrayList<Item> mFileList;
	private HListView mHlvCustomList;
	private ActionBar actionBar;
	/**
	 * -1 means the list holds images. Any other value is the PDF page count, and it replaces the
	 * list size as the pager's page count.
	 */
	private int mPDFPage = -1;

	/**
	 * Static, so the image worker and the pager fragments resolve paths from the same list. For a
	 * PDF list every index maps to the first entry's path, since all pages come from one file. For
	 * images, an index at or past the size yields null; for example, num 3 with 3 entries returns
	 * null. A null or empty list also yields null.
	 */
	public static final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			if (MainActivity.detailImageList != null && MainActivity.detailImageList.size() > 0) {
				if (MainActivity.detailImageList.get(0).getPath().endsWith("pdf")) {
					return MainActivity.detailImageList.get(0).getPath();
				} else {
					if (num < MainActivity.detailImageList.size()) {
						return MainActivity.detailImageList.get(num).getPath();
					}
				}
			}
			return null;
		}

		@Override
		public int getSize() {
			if (MainActivity.detailImageList != null) {
				Log.i(TAG, "MainActivity.detailImageList.size() = " + MainActivity.detailImageList.size());
				return MainActivity.detailImageList.size();
			} else {
				return 0;
			}
		}

		@Override
		public void removeItem(int position) {
			if (MainActivity.detailImageList != null) {
				MainActivity.detailImageList.remove(position);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_docu_details);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);// activity 轉場效果;

		setupActionbar();
		mHlvCustomList = (HListView) findViewById(R.id.hlvCustomList);
		int widthPx = 0, heightPx = 0, imageSize = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		heightPx = metrics.heightPixels;
		widthPx = metrics.widthPixels;
		// The larger screen side becomes the full-image size. For example, a 1080x1920 screen
		// gives 1920, passed along with the 1080 width.
		if (heightPx > widthPx) {
			imageSize = heightPx;
		} else {
			imageSize = widthPx;
		}

		mImageWorker = new ImageResizer(this, imageSize, widthPx);
		mImageWorker.setLoadingImage("loading");
		mImageWorker.setAdapter(imageWorkerUrlsAdapter);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(true);
		actionBar = getActionBar();

		// 設定 Fragment,PDF 檔根據分割頁數;
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imageWorkerUrlsAdapter.getSize());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(this);
		// Keeps one page on each side of the current one. Pages further away are destroyed, and
		// destroyItem cancels their pending image loads.
		mPager.setOffscreenPageLimit(1);
		mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
		mHlvCustomList.setOnItemLongClickListener(this);

		// The pager starts in low profile. Whenever something clears that flag, for example the
		// toggle in onClick, the listener shows the action bar again.
		mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
					actionBar.show();
				}
			}
		});

		int targetitem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
		int pageCount = getIntent().getIntExtra(EXTRA_PAGE, -1);
		mFileList = getIntent().getParcelableArrayListExtra("file_list");
		if (targetitem != -1) {
			mPager.setCurrentItem(targetitem);
		}
		// The current page's path seeds mFilePath for the menu actions. A null path means the list
		// is empty or the start index is out of range, and then the activity closes without
		// building thumbnails.
		mFilePath = (String) imageWorkerUrlsAdapter.getItem(mPager.getCurrentItem());
		if (mFilePath != null) {
			// The page count from the intent is only honoured for a PDF. Calling
			// notifyDataSetChanged makes the pager re-read getCount, which now returns mPDFPage.
			if (mFilePath.endsWith("pdf") && pageCount != -1) {
				mPDFPage = pageCount;
				mAdapter.notifyDataSetChanged();
			}
			setupCustomLists();
		} else {
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.details_op_menu, menu);
		// Wraps every menu title in a span that colours its whole length white.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			SpannableString s = new SpannableString(mi.getTitle().toString());

			s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
			mi.setTitle(s);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			return true;
		}
		case R.id.detail_share: {
			ArrayList<String> files = new ArrayList<String>();
			files = new ArrayList<String>();
			// Only the current page is shared. For a PDF, getItem returns the single file path
			// whatever page is showing, so the whole PDF is sent.
			files.add((String) imageWorkerUrlsAdapter.getItem(mPager.getCurrentItem()));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.here_are_some_files));
			intent.setType(files.get(0).endsWith("pdf") ? "application/pdf" : "image/jpeg"); /* a PDF goes as a PDF, pages as JPEG images */
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (int i = 0; i < files.size(); i++) {
				File fileIn = new File(files.get(i));
				Uri u = Uri.fromFile(fileIn);
				uris.add(u);
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(Intent.createChooser(intent, getResources().getText(R.string.share)));
			return true;
		}
		case R.id.detail_delete: {
			// A PDF list is refused with a toast, since its pages can't be removed one file at a
			// time.
			if (MainActivity.detailImageList.get(0).getPath().endsWith("pdf")) {
				Toast.makeText(this, getString(R.string.cannot_delete_pdf_page), Toast.LENGTH_SHORT).show();
			} else {
				new AlertDialog.Builder(DocuDetailsActivity.this).setIcon(android.R.drawable.ic_menu_delete)
						.setTitle(R.string.delete).setMessage(getString(R.string.delete_current_page))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// deleteQuietly reports failure by returning false instead of
								// throwing. The list is only shortened after the file is really
								// gone; otherwise an error toast is shown.
								if (FileUtils.deleteQuietly(new File(mFilePath))) {
									// The entry is removed from the list first, then the pager
									// count is lowered to match. For example, deleting index 2
									// selects index 1 in both the strip and the pager. Deleting
									// index 0 stays on index 0, which now holds the former second
									// page.
									int pageNum = mPager.getCurrentItem();
									imageWorkerUrlsAdapter.removeItem(pageNum);
									if (imageWorkerUrlsAdapter.getSize() > 0) {
										mCustomAdapter.notifyDataSetChanged();
										mAdapter.removePage();
										mAdapter.notifyDataSetChanged();
										if (pageNum > 0) {
											mCustomAdapter.setSelected(pageNum - 1);
											mHlvCustomList.smoothScrollToPosition(pageNum - 1);
											mPager.setCurrentItem(pageNum - 1);
											mFilePath = (String) imageWorkerUrlsAdapter.getItem(pageNum - 1);
										} else {
											mCustomAdapter.setSelected(0);
											mHlvCustomList.smoothScrollToPosition(0);
											mPager.setCurrentItem(0);
											mFilePath = (String) imageWorkerUrlsAdapter.getItem(0);
										}
									} else {
										// When the last page is gone, RESULT_OK tells the caller
										// the list changed, and the activity closes with the
										// backward slide.
										setResult(Activity.RESULT_OK);
										finish();
										overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
									}
								} else {
									Toast.makeText(DocuDetailsActivity.this,
											DocuDetailsActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
			return true;
		}
		case R.id.detail_open_with: {
			String type = "";
			// Other extensions leave the type as an empty string in the view intent.
			if (mFilePath.endsWith("pdf")) {
				type = "application/pdf";
			} else if (mFilePath.endsWith("jpg") || mFilePath.endsWith("jpeg") || mFilePath.endsWith("tif") || mFilePath.endsWith("tiff")) {
				type = "image/*";
			}
			Log.e(TAG, "Open file ---- " + mFilePath);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			File file = new File(mFilePath);
			intent.setDataAndType(Uri.fromFile(file), type);
			startActivity(intent);
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}

	}

	/**
	 * Replaces the title with a "back" text view. Tapping it behaves like the home item, going
	 * back with the reverse slide animation.
	 */
	private void setupActionbar() {
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.main_theme)); // 純色背景;
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_back);

		View customView = actionBar.getCustomView();
		TextView tv = (TextView) customView.findViewById(R.id.textView_title);
		tv.setText(R.string.back);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DocuDetailsActivity.this.onBackPressed();
				DocuDetailsActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
		});
	}

	private void setupCustomLists() {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("thumbs");
		// Thumbnails are 69dp tall and use their own "thumbs" cache, kept apart from the full-size
		// images in IMAGE_CACHE_DIR.
		int thumbHeight = (int) (Utils.convertDpToPixel(69, this.getApplicationContext()));
		ImageResizer imageResizer = new ImageResizer(this, thumbHeight);
		imageResizer.setLoadingImage("loading");
		imageResizer.setExitTasksEarly(false);
		imageResizer.setImageCache(ImageCache.findOrCreateCache(this, cacheParams));
		// The strip gets the same shared list and mPDFPage that drive the pager, so both count
		// pages from the same data.
		mCustomAdapter = new CustomArrayAdapter(this, MainActivity.detailImageList, imageResizer, mPDFPage);
		mHlvCustomList.setAdapter(mCustomAdapter);
		mHlvCustomList.setOnItemClickListener(this);
		// Selects the start page's thumbnail here, because onPageSelected skips that step while
		// mCustomAdapter is still null.
		mCustomAdapter.setSelected(mPager.getCurrentItem());
	}

	/**
	 * Returns the ImageWorker shared by the pager's fragments.
	 */
	public ImageWorker getImageWorker() {
		return mImageWorker;
	}

	/**
	 * The main adapter that backs the ViewPager.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Page count for image lists. It is taken from the list size at construction and lowered
		 * by removePage, and it is ignored while mPDFPage is not -1.
		 */
		private int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			if (mPDFPage != -1) {
				return mPDFPage;
			} else {
				return mSize;
			}
		}

		@Override
		public Fragment getItem(int position) {
			if (mPDFPage != -1) {
				// In PDF mode every fragment gets item 0, the single PDF path, together with its
				// own page position.
				return ImageDetailFragment.newInstance(0, position);
			} else {
				Log.i(TAG, "not PDF = " + position);
				return ImageDetailFragment.newInstance(position);
			}
		}

		/**
		 * Cancels the fragment's pending image work before it is destroyed.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ImageDetailFragment) object).cancelWork();
			super.destroyItem(container, position, object);
		}

		/**
		 * Must run after the list entry is removed and before notifyDataSetChanged, so getCount
		 * matches the shortened list.
		 */
		public void removePage() {
			mSize--;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes each notifyDataSetChanged rebuild every live fragment.
			// Without it, pages after a deleted one would keep showing their old images at shifted
			// positions.
			return POSITION_NONE;
		}
	}

	/**
	 * Toggles low profile mode on the pager.
	 */
	@Override
	public void onClick(View v) {
		// Checks the low-profile bit and flips it, so each call alternates between hidden and
		// visible system bars.
		final int vis = mPager.getSystemUiVisibility();
		if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The path is re-read on every page change, so share, delete and open-with always act on
		// the visible page.
		mFilePath = (String) imageWorkerUrlsAdapter.getItem(mPager.getCurrentItem());// 目前頁面的檔案路徑;
		invalidateOptionsMenu();// 使onCreateOptionsMenu 被調用;
		// The start page is chosen in onCreate before the thumbnails exist; setupCustomLists
		// selects its thumbnail then.
		if (mCustomAdapter == null) {
			return;
		}
		mCustomAdapter.setSelected(position);// 設置底下小圖選中;
		mHlvCustomList.smoothScrollToPosition(position);// 底下小圖 scroll position 到選中地方;
	}

	@Override
	public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
		// Moving the pager triggers onPageSelected, which then updates the thumbnail selection and
		// mFilePath.
		mPager.setCurrentItem(myItemInt, true);// 換原本顯示位置;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch event for the view's normal handling.
		return false;
	}

	/**
	 * Simple fragment that inflates the docu details layout.
	 */
	public static class PlaceholderFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_docu_details, container, false);
		}
	}
}
