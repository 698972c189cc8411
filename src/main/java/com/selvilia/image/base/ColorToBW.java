/*
 * Converts an image file into a 1-bit black-and-white TIFF page. DoConvertImage decodes the file
 * to ARGB pixels and uses their mean brightness as a threshold. It packs the thresholded pixels
 * into rows of bits and writes them through FilePackerTiff to the path it was given. An
 * OutOfMemoryError or a failed decode is logged and ends the call early.
 */
package com.selvilia.image.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import selvilia.scancenter.libapi.FilePackerTiff;

import java.util.Arrays;

public class ColorToBW {
    private  final String TAG = "JpegToBW";

    private static boolean REMOVE_ORIGINAL_FILE = true;

    /**
     * Compression and color-type codes handed to TIFFStartPage as its last two arguments.
     */
    private static int FPL_COMPRESS_NONE                = 0;
    private static int FPL_COMPRESS_G3                  = 1;
    private static int FPL_COMPRESS_G4                  = 2;
    private static int FPL_COMPRESS_LZW                 = 3;
    private static int FPL_COLORTYPE_BW                 = 0;


    /**
     * Width and height keep the size of the last image converted; bitmap is set back to null once
     * its pixels have been copied out.
     */
    private int width=0;
    private int height=0;
    private Bitmap bitmap = null;

    private FilePackerTiff packerTif=null;

    public ColorToBW() {
        packerTif = new FilePackerTiff();
    }

    public void DoConvertImage(String srcFile){

        Log.e(TAG, "Enter the Jpg to BW - DoConvertImage");
        int[] pixels = null;
        BitmapFactory.Options objOption = new BitmapFactory.Options();
        objOption.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try {
            bitmap = BitmapFactory.decodeFile(srcFile, objOption);
        } catch (OutOfMemoryError oomExp){
            Log.e(TAG, "bitmap construct failure=> "+oomExp.getMessage());
            return;
        }
        // BitmapFactory.decodeFile gives null when the file cannot be decoded, and that ends the
        // call before any output.
        if (bitmap == null) {
            Log.e(TAG, "bitmap decode failure=> "+srcFile);
            return;
        }

        width = bitmap.getWidth();
        height = bitmap.getHeight();
        Log.e(TAG, "image width: "+width);
        Log.e(TAG, "image height: "+height);
        int pixelSize = width * height;
        pixels = new int[pixelSize];

        // The bitmap is recycled in finally whether getPixels worked or not, because from here on
        // only the int array is used.
        try{
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } catch (OutOfMemoryError oomExp){
            Log.e(TAG, "get data pixel failure=> "+oomExp.getMessage());
            return;
        }finally{
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        try{
            // A long sum cannot overflow here, since each pixel adds at most 255.
            long pixelsSum = 0;
            int imgBrightThreshold;
            for (int i = 0; i < pixelSize; i++) {
                // The three low bytes of each packed pixel are averaged, so the order in which
                // they are read does not change the result.
                int r = (pixels[i]) & 0xff;
                int g = (pixels[i]>>8) & 0xff;
                int b = (pixels[i]>>16) & 0xff;

                pixelsSum = pixelsSum+((r+g+b)/3);
            }

            // Integer mean of the per-pixel averages: pixels averaging 40 and 201 give 241 / 2 =
            // 120, so the first becomes 0 and the second 1.
            imgBrightThreshold = (int) (pixelsSum / pixelSize);
            for (int i = 0; i < pixelSize; i++) {
                int r = (pixels[i]) & 0xff;
                int g = (pixels[i]>>8) & 0xff;
                int b = (pixels[i]>>16) & 0xff;

                // Only pixels strictly brighter than the mean become 1, so an image of one uniform
                // color turns wholly black.
                if (((r+g+b)/3)>imgBrightThreshold){
                    pixels[i] = 1;
                }else{
                    pixels[i] = 0; //black
                }
            }
        } catch(OutOfMemoryError oomExp){
            Log.e(TAG, "pixels construct failure=> "+oomExp.getMessage());
            return;
        }

        // set bits
        byte[] bits = { (byte) 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};

        // Each row starts on a fresh byte, so a row needs width / 8 rounded up: width 10 takes 2
        // bytes, and the last 6 bits stay 0.
        int bytesPerLine = (int) Math.ceil(width / 8.0);
        int countBytes = bytesPerLine * height;
        Log.e(TAG, "final bytes of Width = "+bytesPerLine);


        byte []imageBuf = new byte[bytesPerLine * height];
        Arrays.fill(imageBuf, (byte) 0);

        try {
            int pixelIndex = 0;

            // Pixels fill each byte from the most significant bit down. The break ends a byte
            // early at a row boundary: with width 10, byte 0 holds pixels 0 to 7, byte 1 holds
            // pixels 8 and 9, and pixel 10 starts byte 2.
            for (int nByteLoc = 0 ; pixelIndex < pixelSize && nByteLoc < countBytes ; nByteLoc++) {
                for (int bitIdx=0; bitIdx<8; bitIdx++) {
                    // a new row starts in the next byte
                    if ((bitIdx > 0) && ((pixelIndex % width) == 0)) {
                        break;
                    }

                    if (pixels[pixelIndex] == 1) {
                        imageBuf[nByteLoc] |= bits[bitIdx];
                    }
                    pixelIndex++;
                }
            }

            Log.i(TAG, "start open file");
            // The page is written to srcFile's own path in the fixed order start file, start page,
            // write data, end page, end file.
            packerTif.TIFFStartFile(srcFile);

            Log.i(TAG, "write src file:");
            packerTif.TIFFStartPage(width, height, FPL_COLORTYPE_BW, FPL_COMPRESS_NONE);
            packerTif.TIFFWriteData(imageBuf, countBytes);
            packerTif.TIFFEndPage();

            Log.i(TAG, "close file");
            packerTif.TIFFEndFile();
        }catch (OutOfMemoryError oomExp){
            Log.e(TAG, "Convert construct failure=> "+oomExp.getMessage());
            return;
        }finally {
            System.gc();
        }
    }

}
