package com.selvilia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selvilia.image.base.aviImageCodecs;
import com.selvilia.image.base.aviImageObject;

/**
 * An ImageWorker that decodes JPEG, TIFF and PDF pages through aviImageCodecs, downsampled to
 * fit the requested width and height.
 */
public class ImageResizer extends ImageWorker {
    private static final String TAG = "ImageResizer";
    protected int mImageWidth;
    protected int mImageHeight;

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    @Override
    protected Bitmap processBitmap(Object data, int page) {
        String fileName = String.valueOf(data);
        try {
            aviImageObject objImg = new aviImageCodecs(mContext).Load(fileName, 24,
                    aviImageCodecs.CodecsLoadByteOrder.RGB, page, 0);
            int width = objImg.getWidth();
            int height = objImg.getHeight();
            if (width <= 0 || height <= 0)
                return null;
            // fit inside the requested size, never enlarged
            float scale = Math.min(1f, Math.min((float) mImageWidth / width, (float) mImageHeight / height));
            int fitWidth = Math.max(1, Math.round(width * scale));
            int fitHeight = Math.max(1, Math.round(height * scale));

            if (objImg.getType() == 12) { // JPG: let the decoder skip what is not needed
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (width / (options.inSampleSize * 2) >= fitWidth && height / (options.inSampleSize * 2) >= fitHeight)
                    options.inSampleSize *= 2;
                return BitmapFactory.decodeFile(fileName, options);
            }
            // ScalingImage rounds the width down to a multiple of 16
            objImg.ScalingImage(Math.max(16, fitWidth), fitHeight);
            return objImg.getBitmap();
        } catch (Exception e) {
            Log.e(TAG, "processBitmap " + fileName + " page " + page + ": " + e);
            return null;
        }
    }
}
