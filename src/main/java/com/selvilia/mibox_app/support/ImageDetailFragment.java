package com.selvilia.mibox_app.support;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvilia.image.ImageWorker;
import com.selvilia.image.base.aviImageViewer;
import com.selvilia.mibox_app.DocuDetailsActivity;
import com.selvilia.mibox_app.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;

/**
 * This fragment shows a single image of a document.
 */
public class ImageDetailFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "ImageDetailFragment";
    public static final int CROUTON_INFINITE = 0;
    public static final int CROUTON_NORMAL = 1;

    public static final String IMAGE_DATA_EXTRA = "resId";
    public static final String PAGE_EXTRA = "page";
    
    private Context context;
    private aviImageViewer mImageView;
    private TextView mFilename;
    private int mImageNum;
    private int mPage;
    private ImageWorker mImageWorker;
    private Crouton crouton=null;

    /**
     * Factory method to generate a new instance of the fragment given an image number.
     *
     * @param imageNum The image number within the pager array
     * @return A new instance of ImageDetailFragment with imageNum extras
     */
    public static ImageDetailFragment newInstance(int imageNum) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putInt(IMAGE_DATA_EXTRA, imageNum);
        // A page of -1 selects loading by image number in onActivityCreated.
        args.putInt(PAGE_EXTRA, -1);
        f.setArguments(args);
        return f;
    }
    
    public static ImageDetailFragment newInstance(int imageNum, int page) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putInt(IMAGE_DATA_EXTRA, imageNum);
        args.putInt(PAGE_EXTRA, page);
        f.setArguments(args);
        return f;
    }

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageDetailFragment() {}

    /**
     * Populate image number from extra, use the convenience factory method {@link ImageDetailFragment#newInstance(int)}
     * to create this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        // Without arguments, both values become -1.
        mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;
        mPage = getArguments() != null ? getArguments().getInt(PAGE_EXTRA) : -1;
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_docu_details, container, false);
        mImageView = (aviImageViewer) v.findViewById(R.id.imageView);
        mFilename = (TextView) v.findViewById(R.id.detail_file_name);
        mImageView.setViewWithPinchZoom();
        
        setHasOptionsMenu(true);
        
        Log.i(TAG, "mPage" + mPage);        

        return v;
    }

    /**
     * Loads the image into the imageView and shows its file name
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image worker comes only from DocuDetailsActivity. In any other activity, nothing is
        // loaded and mImageWorker stays null.
        if (DocuDetailsActivity.class.isInstance(getActivity())) {
            mImageWorker = ((DocuDetailsActivity) getActivity()).getImageWorker();
            if(mPage != -1)	{
            	// In page mode, the name shown is always adapter item 0. The cast assumes adapter
            	// items are path strings.
            	mImageWorker.loadImage(mImageView, mPage);
            	File f = new File((String)mImageWorker.getAdapter().getItem(0));
                mFilename.setText(f.getName());
            }
            else {
	        	mImageWorker.loadImage(mImageNum, mImageView);
            	// The name shown is the adapter item at the same index as the loaded image.
            	File f = new File((String)mImageWorker.getAdapter().getItem(mImageNum));
                mFilename.setText(f.getName());
            }
        }
        // Clicks go to the host activity only if it implements OnClickListener.
        if (View.OnClickListener.class.isInstance(getActivity())) {
            mImageView.setOnClickListener((View.OnClickListener) getActivity());
        }
    }

    
    @Override
    public void onDetach() {
    	super.onDetach();
    }
    
    @Override
    public void onResume() {
      super.onResume();
    }

    /**
     * Try to cancel any pending image work. If work is cancelled, or if there was no work, let
     * the async task go up to the GC.
     */
    public void cancelWork() {
        ImageWorker.cancelWork(mImageView);
        // After this, getImageView returns null and setImageViewPage only logs.
        mImageView = null;
    }

    /**
     * Returns the ImageView associated with this fragment in order to let something else
     * access the view, i.e. ViewPager OnPageChangeListener
     */
    public aviImageViewer getImageView() {
        return mImageView;
    }

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled.
		return true;
	}
	
	public void setImageViewPage(int page)
	{
		if(mImageView == null)
		{
			Log.e(TAG, "imageView Null");
		}
	}
}
