package com.selvilia.netdeliver;

/*
 * SmartImage calls, in this order:
 * 1. once, on the first AutoCropDeskew: new SmartImage(), then
 *    InitializeLib(context.getFilesDir().getAbsolutePath()).
 * 2. per AutoCropDeskew(jpegPath, resolution), all under one lock (the service crops up to four
 *    files at once and SmartImage keeps its data in its own fields):
 *    - pSrc = direct ByteBuffer, position 0, width * height * 3 bytes: the decoded JPEG as RGB,
 *      one byte each for R, G, B, rows top to bottom, no padding.
 *    - nidata.InImage: Pixel = width, Line = height, BytesPerLine = width * 3,
 *      XRes = YRes = resolution, SamplePerPixel = 3, BitsPerPixel = 24.
 *    - nidata.OutImage.AutoCrop = AUTOCROP (1).
 *    - nidata.OutImage.Color.BackgroundColorR/G/B = the scanner's ADF front background colour
 *      from the capability file (preferences ADFFrontBackGroundColorR/G/B), or -1 each when the
 *      file gave none (then the library finds the background itself).
 *    - pDes = null, then DeskewCrop(). On Success (0) the library has set pDes to a buffer
 *      (position 0) of OutImage.ImageHeight rows of OutImage.ImageWidth * 3 bytes, RGB like pSrc,
 *      holding the deskewed document cut out of the background.
 *    - the result is written back to jpegPath as a JPEG (Bitmap.compress, quality
 *      AppAcquireService.QUALITY_FACTOR), then FreeMemory(pDes) and pDes = null.
 *    Any other return code leaves the file as it was.
 * 3. CloseSmartImage(): TerminateLib() when the library was initialized.
 */

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvilia.smartimage.SmartImage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Crops and deskews a scanned JPEG to the document with the SmartImage library.
 */
public class DoSmartImage {

    private static final String TAG = "DoSmartImage";

    private Context mContext;
    private SmartImage mSmartImage;

    /**
     * Only keeps the context: the service creates this before it is attached, so the library is
     * opened on first use.
     */
    public DoSmartImage(Context context) {
        mContext = context;
    }

    public synchronized void AutoCropDeskew(String jpegPath, int resolution) {
        Bitmap src = BitmapFactory.decodeFile(jpegPath);
        if (src == null) {
            Log.e(TAG, "cannot decode " + jpegPath);
            return;
        }
        if (mSmartImage == null) {
            mSmartImage = new SmartImage();
            mSmartImage.InitializeLib(mContext.getFilesDir().getAbsolutePath());
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        src.recycle();
        ByteBuffer rgb = ByteBuffer.allocateDirect(width * height * 3);
        for (int p : pixels) {
            rgb.put((byte) (p >> 16));
            rgb.put((byte) (p >> 8));
            rgb.put((byte) p);
        }
        rgb.rewind();
        pixels = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSmartImage.pSrc = rgb;
        mSmartImage.nidata.InImage.Pixel = width;
        mSmartImage.nidata.InImage.Line = height;
        mSmartImage.nidata.InImage.BytesPerLine = width * 3;
        mSmartImage.nidata.InImage.XRes = resolution;
        mSmartImage.nidata.InImage.YRes = resolution;
        mSmartImage.nidata.InImage.SamplePerPixel = 3;
        mSmartImage.nidata.InImage.BitsPerPixel = 24;
        mSmartImage.nidata.OutImage.AutoCrop = (short) mSmartImage.AUTOCROP;
        mSmartImage.nidata.OutImage.Color.BackgroundColorR = (short) prefs.getInt("ADFFrontBackGroundColorR", -1);
        mSmartImage.nidata.OutImage.Color.BackgroundColorG = (short) prefs.getInt("ADFFrontBackGroundColorG", -1);
        mSmartImage.nidata.OutImage.Color.BackgroundColorB = (short) prefs.getInt("ADFFrontBackGroundColorB", -1);
        mSmartImage.pDes = null;

        long ret = mSmartImage.DeskewCrop();
        mSmartImage.pSrc = null;
        ByteBuffer des = mSmartImage.pDes;
        if (ret != mSmartImage.Success || des == null) {
            Log.e(TAG, "DeskewCrop failed (" + ret + "): " + jpegPath);
            return;
        }
        int outWidth = (int) mSmartImage.nidata.OutImage.ImageWidth;
        int outHeight = (int) mSmartImage.nidata.OutImage.ImageHeight;
        int[] outPixels = new int[outWidth * outHeight];
        des.rewind();
        for (int i = 0; i < outPixels.length; i++) {
            int r = des.get() & 0xFF;
            int g = des.get() & 0xFF;
            int b = des.get() & 0xFF;
            outPixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        mSmartImage.FreeMemory(des);
        mSmartImage.pDes = null;

        Bitmap result = Bitmap.createBitmap(outPixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(jpegPath);
            result.compress(Bitmap.CompressFormat.JPEG, AppAcquireService.QUALITY_FACTOR, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + jpegPath + ": " + e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            result.recycle();
        }
    }

    public synchronized void CloseSmartImage() {
        if (mSmartImage != null) {
            mSmartImage.TerminateLib();
            mSmartImage = null;
        }
    }
}
