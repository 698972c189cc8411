/*
 * Holds one loaded image: its size, type code, photometric value and raw bytes as set by
 * aviImageCodecs.Load, plus a list of scaled Bitmaps. ScalingImage picks a decoder from the type
 * code (404 for stream bytes, 12 for a JPG file, 11 for a PDF page, 13 for TIFF rows). It then
 * appends a resized copy to the list, and getBitmap returns the first entry.
 */
package com.selvilia.image.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

public class aviImageObject implements Cloneable {

	
	private static final String TAG = "AviImageObject";
	protected String keyFileName = null;
	protected int imgType = -1;
	protected int width = 0;

	protected int height = 0;
	protected int bitsPerPixel = 0;
	protected int BytesPerLine = 0;
	protected int photometric = -1;
	protected int count = 0;
	protected DisplayMetrics screenDPI = null;
	protected boolean fUseDPI = false;
	/**
	 * Encoded image bytes for type 404 and multi-bit PDF pages, packed 1-bit rows for TIFF and
	 * 1-bit PDF pages, and null for JPG.
	 */
	protected byte[] RawData = null;
	protected int pageNO = 0;
	
	private boolean RUN_THROUGH = true;

	/**
	 * Filled only through setBitmap, which appends, so repeated ScalingImage calls add entries
	 * while getBitmap() keeps returning the first.
	 */
	protected ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();

	
	public aviImageObject() {
	}

	public aviImageObject(aviImageObject objImg) {
		
	}

	/**
	 * @return the screenDPI
	 */
	public DisplayMetrics getScreenDPI() {
		return screenDPI;
	}

	/**
	 * @param screenDPI
	 *            the screenDPI to set
	 */
	public void setScreenDPI(DisplayMetrics screenDPI) {
		this.screenDPI = screenDPI;
	}

	/**
	 * @return the fUseDPI
	 */
	public boolean isfUseDPI() {
		return fUseDPI;
	}

	/**
	 * @param fUseDPI
	 *            the fUseDPI to set
	 */
	public void setfUseDPI(boolean fUseDPI) {
		this.fUseDPI = fUseDPI;
	}

	public Bitmap getBitmap() {
		if (this.bitmapArray.size()>0) {
			return this.bitmapArray.get(0);
		}
		else
		{
			return null;
		}

	}

	public Bitmap getBitmap(int index) {
		// ArrayList.get throws IndexOutOfBoundsException when index is outside the list.
		return this.bitmapArray.get(index);
	}

	public void setBitmap(Bitmap objBitmap) {
		this.bitmapArray.add(objBitmap);

	}

	/**
	 * Decodes the image by its type and adds a copy scaled to the given
	 * size, with the width rounded down to a multiple of 16.
	 *
	 * @param nWidth
	 * @param nHeight
	 */
	public void ScalingImage(int nWidth, int nHeight) {
		FileInputStream fileIn = null;
		Bitmap orgBit = null;
		Bitmap btScaledImage = null;
		int nTmpImgWidth = 0;
		// Width rounded down to a multiple of 16: 1000 gives 992, and anything under 16 gives 0,
		// which createScaledBitmap rejects.
		nTmpImgWidth = ((int) Math.floor(nWidth / 16.0)) * 16;

		// An unlisted type, such as the -1 of an object Load could not read, leaves orgBit null
		// and adds nothing.
		switch (this.getType()) {
		case 404: // other: the bytes Load read from the stream
			orgBit = BitmapFactory.decodeByteArray(this.RawData, 0, this.RawData.length);
			break;

		case 12: // JPG
			try {
				fileIn = new FileInputStream(this.getFileName());
				orgBit = BitmapFactory.decodeStream(fileIn);
				fileIn.close();
				fileIn = null;
			} catch (Exception e) {
				Log.e(TAG, "Error (jpg) = " + e.toString());
			}
			break;

		case 11: // PDF
			try {
				if (bitsPerPixel != 1)
				{
					// Multi-bit PDF pages hold encoded bytes that BitmapFactory can decode
					// directly.
					orgBit = BitmapFactory.decodeStream(new ByteArrayInputStream(this.RawData));
				} else {
					if (RUN_THROUGH) {
						if (RawData == null)
						{
							return;
						}
						// Using Tiff methods
						TiffToBitmap TiffObj = new TiffToBitmap(this.RawData,
								width, height);

						Log.e(TAG, "PDF(tif) photometric = " + photometric);
						// Photometric 0 maps clear bits to white and set bits to black; any other
						// value, including the default -1, inverts that.
						if (photometric == 0) {
							orgBit = TiffObj.DoConvertImage(false);
						} else {
							orgBit = TiffObj.DoConvertImage(true);
						}

					}
				}

			} catch (Exception e) {
				Log.e(TAG, "Error (pdf) = " + e.toString());
			} finally {
				System.gc();
			}

			break;

		case 13: // TIF
			try {
				TiffToBitmap TiffObj = new TiffToBitmap(this.RawData,
						width, height);
				if (photometric == 0) {
					orgBit = TiffObj.DoConvertImage(false);
				} else {
					orgBit = TiffObj.DoConvertImage(true);
				}

			} catch (Exception e) {
				Log.e(TAG, "Error (tif) = " + e.toString());
			}
			break;
		}

		// A null decode result adds no bitmap.
		if (orgBit != null) {
			// Scales with filtering to twice the target size and then down to it, e.g. 992 x 700
			// goes through 1984 x 1400.
			btScaledImage = Bitmap.createScaledBitmap(orgBit, nTmpImgWidth * 2,
					nHeight * 2, true);
			btScaledImage = Bitmap.createScaledBitmap(btScaledImage,
					nTmpImgWidth, nHeight, true);

			// Set the Array value for Bitmap
			this.setBitmap(btScaledImage);

		}

	}

	public String getFileName() {
		return keyFileName;
	}

	public void setFileName(String fileName) {
		this.keyFileName = fileName;
	}

	public int getType() {
		return imgType;
	}

	public void setType(int type) {
		this.imgType = type;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getPhotometric() {
		return this.photometric;
	}

	public void setPhotometric(int photometric) {
		this.photometric = photometric;
	}

	@SuppressWarnings("unchecked")
	@Override
	public aviImageObject clone() throws CloneNotSupportedException {
		aviImageObject newItem = (aviImageObject) super.clone();

		// ArrayList.clone copies only the list, so the clone can gain or lose entries on its own
		// while sharing the Bitmap objects and the RawData array with the original.
		newItem.bitmapArray = (ArrayList<Bitmap>) bitmapArray.clone();

		return newItem;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	public void setBitsPerPixel(int bitsPerPixel) {
		this.bitsPerPixel = bitsPerPixel;
	}

	public int getPageNO() {
		return pageNO;
	}

	public void setPageNO(int pageNO) {
		this.pageNO = pageNO;
	}

	public int getBytesPerLine() {
		return this.BytesPerLine;
	}

	public void setBytesPerLine(int BytesPerLine) {
		this.BytesPerLine = BytesPerLine;
	}

}
