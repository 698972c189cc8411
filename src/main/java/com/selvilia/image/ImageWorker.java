package com.selvilia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads bitmaps into ImageViews off the main thread, through a memory cache, showing a loading
 * image meanwhile. Subclasses decode the data (a file path) in processBitmap.
 */
public abstract class ImageWorker {
    private static final String TAG = "ImageWorker";
    private static final int FADE_IN_TIME = 200;

    // one background decoding thread; the work of each ImageView, touched on the main thread only
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });
    private static final WeakHashMap<ImageView, BitmapWorkerTask> sTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

    protected Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ImageCache mImageCache;
    private ImageWorkerAdapter mImageWorkerAdapter;
    private int mLoadingResId = 0;
    private boolean mFadeInBitmap = false;
    private volatile boolean mExitTasksEarly = false;

    protected ImageWorker(Context context) {
        mContext = context;
    }

    /**
     * Loads page 0 of the data (a file path) into the ImageView.
     */
    public void loadImage(Object data, ImageView imageView) {
        loadImage(data, imageView, 0);
    }

    /**
     * Loads one page of a multi-page file into the ImageView.
     */
    public void loadImage(Object data, ImageView imageView, int page) {
        if (data == null || imageView == null)
            return;
        String key = data + "#" + page;
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        if (bitmap != null) {
            cancelWork(imageView);
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(key, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(data, page, key, imageView);
            sTasks.put(imageView, task);
            imageView.setImageDrawable(getLoadingDrawable());
            sExecutor.execute(task);
        }
    }

    /**
     * Loads the adapter's item num into the ImageView.
     */
    public void loadImage(int num, ImageView imageView) {
        if (mImageWorkerAdapter != null)
            loadImage(mImageWorkerAdapter.getItem(num), imageView);
    }

    /**
     * Loads a page of the adapter's first item into the ImageView.
     */
    public void loadImage(ImageView imageView, int page) {
        if (mImageWorkerAdapter != null)
            loadImage(mImageWorkerAdapter.getItem(0), imageView, page);
    }

    /**
     * Decodes the bitmap of the data's page; runs on the worker thread.
     */
    protected abstract Bitmap processBitmap(Object data, int page);

    public void setImageCache(ImageCache cacheCallback) {
        mImageCache = cacheCallback;
    }

    public void setAdapter(ImageWorkerAdapter adapter) {
        mImageWorkerAdapter = adapter;
    }

    public ImageWorkerAdapter getAdapter() {
        return mImageWorkerAdapter;
    }

    /**
     * Sets the image shown while loading, by drawable name; an unknown name shows nothing.
     */
    public void setLoadingImage(String drawableName) {
        mLoadingResId = mContext.getResources().getIdentifier(drawableName, "drawable", mContext.getPackageName());
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * While true, queued work is dropped without decoding.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /**
     * Cancels the work pending for the ImageView, if any.
     */
    public static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = imageView == null ? null : sTasks.remove(imageView);
        if (task != null)
            task.mCancelled = true;
    }

    // true when new work must start; work already loading the same key goes on
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        BitmapWorkerTask task = sTasks.get(imageView);
        if (task != null && task.mKey.equals(key))
            return false;
        cancelWork(imageView);
        return true;
    }

    private Drawable getLoadingDrawable() {
        return mLoadingResId != 0 ? mContext.getResources().getDrawable(mLoadingResId, null) : null;
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            Drawable from = getLoadingDrawable();
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    from != null ? from : new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(mContext.getResources(), bitmap) });
            td.setCrossFadeEnabled(true);
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private class BitmapWorkerTask implements Runnable {
        private final Object mData;
        private final int mPage;
        private final String mKey;
        private final WeakReference<ImageView> mImageViewReference;
        private volatile boolean mCancelled = false;

        BitmapWorkerTask(Object data, int page, String key, ImageView imageView) {
            mData = data;
            mPage = page;
            mKey = key;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            if (!mCancelled && !mExitTasksEarly && mImageViewReference.get() != null) {
                try {
                    bitmap = processBitmap(mData, mPage);
                } catch (Throwable e) { // an image too big for memory, too
                    Log.e(TAG, "processBitmap " + mKey + ": " + e);
                }
            }
            if (bitmap != null && mImageCache != null)
                mImageCache.addBitmapToCache(mKey, bitmap);
            final Bitmap result = bitmap;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = mImageViewReference.get();
                    if (imageView == null || mCancelled || sTasks.get(imageView) != BitmapWorkerTask.this)
                        return;
                    sTasks.remove(imageView);
                    if (result != null)
                        setImageBitmap(imageView, result);
                }
            });
        }
    }

    /**
     * The list of items (file paths) that loadImage(int, ImageView) and loadImage(ImageView, int)
     * read.
     */
    public static abstract class ImageWorkerAdapter {
        public abstract Object getItem(int num);

        public abstract int getSize();

        public abstract void removeItem(int position);
    }
}
