/*
 * Turns packed 1-bit image rows into an RGB_565 Bitmap. Every source bit becomes a two-byte pixel
 * that is either all ones or all zeros, and bInvert picks which bit value comes out white.
 */
package com.selvilia.image.base;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class TiffToBitmap {
	
	private  final String TAG = "TiffToBitmap";
	
	private int width = 0;
	private int height = 0;
	private byte[] pixels = null;	
	private Bitmap bitmap = null;

    /**
     * data holds rows of ceil(w / 8) bytes, most significant bit first, as produced by getTiffData
     * and RecoverTiffRaw.
     */
    public TiffToBitmap(byte []data, int w, int h) {
		
	   	pixels = data;
	   	width = w;
	   	height = h;
   }
   
   
   public Bitmap DoConvertImage(boolean bInvert) {
    	// set bits
        byte[] bits = { (byte) 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};
    		    	
    	try{
    		
    		// Width 10 gives 6 padding bits, and width 16 gives 0.
    		int rowPaddingBits = (8 - width % 8) % 8; // padding bits per row
    		// Sixteen bytes per source byte is two bytes per pixel of the width rounded up to 8.
    		// That covers the width * 2 bytes per row the bitmap copies, and the unused tail keeps
    		// the fill value.
    		long imgSizeLong = ((long) Math.ceil(width / 8.0)) * height * 16;
    		if (width <= 0 || height <= 0 || imgSizeLong > Integer.MAX_VALUE) {
    			Log.e(TAG, "invalid image size: width = " + width + ", height = " + height);
    			return null;
    		}
    		int imgSize = (int) imgSizeLong;
        	byte[] data = new byte[imgSize];	
        	// A fill of 0xFF makes every pixel white and 0 makes every pixel black. Clear bits
        	// then get the other value, so with bInvert false a set bit shows black and a clear
        	// bit white, and with true the reverse.
        	if (bInvert) {
        		Arrays.fill(data, (byte) 0xFF);
        	} else {
        		Arrays.fill(data, (byte) 0);
        	}
        	
    		Log.d(TAG, "image size = "+imgSize);
    		Log.d(TAG, "pixels size = "+pixels.length);
    		
    		int CountBits = 0;
    		int nByteLoc = 0;		  
    		
    		// two bytes per RGB_565 pixel; set bits keep the fill value
    		for (int byteindex = 0 ; byteindex < pixels.length ; byteindex++) {
                // CountBits is the bit position within the current source row, padding included,
                // and nByteLoc is the next output byte. The bounds check keeps writes inside data
                // when the source holds more bytes than its rows need.
                for (int bitIdx =0 ; bitIdx<8 ; bitIdx++){                	
                    // the padding bits at the end of a row are skipped
                    if (CountBits < width && (pixels[byteindex] & bits[bitIdx]) == 0x00
                            && nByteLoc >= 0 && nByteLoc + 1 < data.length) {
                    	// Both bytes get the same value, so the RGB_565 byte order does not
                    	// matter.
                    	byte value = (byte) (bInvert ? 0 : 255);
                    	data[nByteLoc] = value;
                    	data[nByteLoc + 1] = value;
                    }
                    // Output advances only for real pixels, so the rows land packed at width * 2
                    // bytes each.
                    if (CountBits < width) {
                        nByteLoc = nByteLoc + 2;
                    }
                    CountBits++;
                    
                    // With width 10, bits 10 to 15 of each row are skipped and CountBits returns
                    // to 0 at 16, where the next row's first byte begins.
                    if (CountBits == width + rowPaddingBits) {
                        CountBits = 0;
                    }              
    
                }
            }
    		
    		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    		
    		ByteBuffer buffer = ByteBuffer.wrap(data);
    		buffer.rewind();
    		bitmap.copyPixelsFromBuffer(buffer);
    		// The source reference is dropped, so a second call on the same instance has no data
    		// to read; create a new object for each conversion.
    		pixels = null;
	        	
    	}catch(OutOfMemoryError oomExp){
    		Log.e(TAG, "data construct failure=> "+oomExp.getMessage());
    		return null;
    	}

    	return bitmap;
    }
}
