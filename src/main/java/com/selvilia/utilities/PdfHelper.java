/*
 * Opens the PDF with the com.lowagie PdfReader on every call and closes it in finally, so no
 * reader is kept between calls. getPageCount gives 0 when the file cannot be read. getPDFImages
 * first clears the previous results, then stores the first image it finds on the page: its width,
 * height, bits per pixel, CCITT K value and raw stream bytes. The getters return those stored
 * values, so read them only after a call that returned true.
 */
package com.selvilia.utilities;

import android.util.Log;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;

/**
 * Reads the page count of a PDF file and the image that a page shows. Pages are counted from 0.
 * getData gives the image stream as stored in the file: JPEG bytes for DCTDecode, CCITT bytes for
 * a 1-bit CCITTFaxDecode image, whose K is given by getEncodeType.
 */
public class PdfHelper {
    private static final String TAG = "PdfHelper";

    private int pgWidth = 0;
    private int pgHeight = 0;
    private int pgBitPerPixel = 0;
    private int encodeType = 0;
    private byte[] data = null;

    public static int getPageCount(String path) {
        PdfReader reader = null;
        try {
            reader = new PdfReader(path);
            return reader.getNumberOfPages();
        } catch (IOException e) {
            Log.e(TAG, "getPageCount " + path + ": " + e);
            return 0;
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Reads the image XObject of the page; returns false when the file or the image is missing.
     */
    public boolean getPDFImages(String path, int page) {
        releaseBuffer();
        // Resetting here means a false return leaves zeros and no data, rather than the previous
        // page's values.
        pgWidth = pgHeight = pgBitPerPixel = encodeType = 0;
        PdfReader reader = null;
        try {
            reader = new PdfReader(path);
            // PdfReader numbers pages from 1, so page 0 asks for the first page. findImage also
            // accepts a null page dictionary and returns null for it.
            PRStream image = findImage(reader.getPageN(page + 1));
            if (image == null) {
                Log.e(TAG, "no image on page " + page + " of " + path);
                return false;
            }
            pgWidth = image.getAsNumber(PdfName.WIDTH).intValue();
            pgHeight = image.getAsNumber(PdfName.HEIGHT).intValue();
            PdfNumber bpc = image.getAsNumber(PdfName.BITSPERCOMPONENT);
            PdfObject cs = image.getDirectObject(PdfName.COLORSPACE);
            // DeviceRGB counts 3 components, DeviceCMYK 4, and any other colour space, arrays
            // included, counts 1. For example, 8 bits in DeviceRGB give 24; an image with no
            // BitsPerComponent and an unlisted colour space gives 1.
            int components = PdfName.DEVICERGB.equals(cs) ? 3 : PdfName.DEVICECMYK.equals(cs) ? 4 : 1;
            pgBitPerPixel = (bpc == null ? 1 : bpc.intValue()) * components;

            // DecodeParms may be a single dictionary or an array that runs parallel to the
            // filters; for an array, the first entry that is a dictionary is used.
            PdfObject parms = image.getDirectObject(PdfName.DECODEPARMS);
            if (parms instanceof PdfArray) {
                PdfArray list = (PdfArray) parms;
                parms = null;
                for (int i = 0; i < list.size() && parms == null; i++)
                    parms = list.getAsDict(i);
            }
            // When K is absent, encodeType stays 0, the PDF default. In CCITTFaxDecode a negative
            // K means Group 4, 0 means Group 3 one-dimensional and a positive K means Group 3
            // two-dimensional.
            if (parms instanceof PdfDictionary && ((PdfDictionary) parms).getAsNumber(PdfName.K) != null)
                encodeType = ((PdfDictionary) parms).getAsNumber(PdfName.K).intValue();

            // The raw bytes keep the stream's filter encoding, so a DCTDecode image comes back as
            // a complete JPEG file.
            data = PdfReader.getStreamBytesRaw(image);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "getPDFImages " + path + ": " + e);
            return false;
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    // the first image among the XObjects of the page, looking into form XObjects too
    private static PRStream findImage(PdfDictionary owner) {
        // Goes from Resources to XObject, then takes images in the dictionary's key order,
        // searching depth-first into each form XObject's own Resources.
        PdfDictionary res = owner == null ? null : owner.getAsDict(PdfName.RESOURCES);
        PdfDictionary xobjects = res == null ? null : res.getAsDict(PdfName.XOBJECT);
        if (xobjects == null)
            return null;
        for (PdfName name : xobjects.getKeys()) {
            // Resolves an indirect reference to the object it points to, so the stream check below
            // sees the real stream.
            PdfObject obj = PdfReader.getPdfObject(xobjects.get(name));
            if (!(obj instanceof PRStream))
                continue;
            PRStream stream = (PRStream) obj;
            if (PdfName.IMAGE.equals(stream.getAsName(PdfName.SUBTYPE)))
                return stream;
            PRStream inner = PdfName.FORM.equals(stream.getAsName(PdfName.SUBTYPE)) ? findImage(stream) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    public int getPgWidth() {
        return pgWidth;
    }

    public int getPgHeight() {
        return pgHeight;
    }

    public int getPgBitPerPixel() {
        return pgBitPerPixel;
    }

    public byte[] getData() {
        return data;
    }

    public int getEncodeType() {
        return encodeType;
    }

    /**
     * Drops only the image bytes; the width, height, bits per pixel and K value stay until the
     * next getPDFImages.
     */
    public void releaseBuffer() {
        data = null;
    }
}
