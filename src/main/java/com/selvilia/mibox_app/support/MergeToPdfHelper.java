/*
 * Packs a list of scanned image files into one multi-page PDF through a FilePackerPdf instance,
 * with one page per image, then reports the PDF path to a MergeToPdfHelperCallback.
 * mergeImageToPDF picks the route by color mode. BW goes through processBW, which packs each file
 * as TIFF data, while GRAY and COLOR pass each file's raw bytes to the packer with no compression.
 * Both routes call startPdf, then updatePdf once per image, then endPdf, all on the same packer,
 * and delete each source file whose page went in. The list held here is the very object passed to
 * the constructor, so removals and clears here change the caller's list.
 */
package com.selvilia.mibox_app.support;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import selvilia.scancenter.libapi.FilePackerPdf;

import com.selvilia.image.base.aviImageCodecs;
import com.selvilia.mibox_app.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Helper class to handle Sequence-mode scan (image files as multiple pages to pdf)
 */
public class MergeToPdfHelper {

    private static String TAG = "MergeToPdfHelper";
    private static boolean REMOVE_ORIGINAL_FILE = true;
    private Context mContext;
    private ArrayList<String> mImageList;
    private aviImageCodecs codecs;
    /**
     * Color type and compression codes handed to PDFStartPage by updatePdf.
     */
    private int FPL_COLORTYPE_BW = 0;
    private int FPL_COLORTYPE_GRAY = 1;
    private int FPL_COLORTYPE_COLOR = 2;
    private int FPL_COMPRESS_NONE = 0;
    private int FPL_COMPRESS_G3 = 1;
    private int FPL_COMPRESS_G4 = 2;
    private int FPL_COMPRESS_G31D = 5;
    private int FPL_COMPRESS_G32D = 6;
    private int FPL_COMPRESS_G42D = 7;

    /**
     * Created once in init and reused for every PDF this helper writes; each startPdf/endPdf pair
     * frames one file.
     */
    private FilePackerPdf packerPdf = null;

    /**
     * Set by each merge call and read in updatePdf only for GRAY pages.
     */
    private String mAutoSize = null;


    public enum ColorMode {
        BW, GRAY, COLOR
    }

    public MergeToPdfHelper(Context context, ArrayList<String> imagelist) {
        init(context, imagelist);
    }

    /**
     * Merges all images of the list into one PDF file and reports its path to the callback. When
     * the PDF cannot be opened, or an image does not go into it (that image is kept), it throws
     * an IOException instead.
     * @param colorMode the color mode from preference settings
     */
    public void mergeImageToPDF(final ColorMode colorMode, final int resolution, String autoSize,
                                MergeToPdfHelperCallback mergeToPdfHelperCallback) throws Exception {
        // Stored before any packing because updatePdf reads it for GRAY pages; a null value makes
        // those pages fail there.
        mAutoSize = autoSize;

            for(String imagePath : mImageList) {
                Log.i(TAG, "qq imagePath = " +imagePath);
            }

            // An empty list writes no file and never reaches the callback.
            if (mImageList.size() > 0) {
                if (colorMode == ColorMode.BW) { // TIFF mode
                    String newPdfFilePath = processBW(resolution);
                    mImageList.clear();
                    mergeToPdfHelperCallback.onFinish(newPdfFilePath);
                } else { // jpg mode
                    // The PDF is named after the first image via Utils.renameFileExtension; a null
                    // result skips the whole merge, so no PDF is written and no callback is made.
                    String newPdfFilePath = Utils.renameFileExtension(mImageList.get(0), "pdf");
                    Log.i(TAG, "newFilePath = "+newPdfFilePath);

                    if (newPdfFilePath != null) {
                        startPdf(newPdfFilePath);
                        int failed = 0;
                        for (String imagePath : mImageList) {
                            Log.d(TAG, "packing image file = " + imagePath);
                            Log.i(TAG, "colorMode = " + colorMode.toString());
                            // Width and height go in as 0 because updatePdf measures each image
                            // itself; the one resolution fills both x and y.
                            FileInfo itrFile = new FileInfo(imagePath, colorMode, 0, 0, resolution);
                            // An image is removed only once its page is in the PDF.
                            if (!updatePdf(itrFile))
                                failed++;
                            else if (REMOVE_ORIGINAL_FILE)
                                FileUtils.deleteQuietly(new File(imagePath));
                        }
                        // The file is closed even when some pages failed, so the PDF keeps the
                        // pages that did go in before the exception below reports how many did
                        // not.
                        endPdf();

                        // Cleared before the failure check, so the list ends up empty whether or
                        // not the exception is thrown, while the failed images stay on disk.
                        mImageList.clear();
                        if (failed > 0)
                            throw new IOException(failed + " image(s) not packed into " + newPdfFilePath);
                        mergeToPdfHelperCallback.onFinish(newPdfFilePath);
                    }
                }
            }
    }

    /**
     * The codec and the packer are created per helper, so two helpers never share packer state.
     */
    private void init(Context context, ArrayList<String> imagelist) {
        mContext = context;
        codecs = new aviImageCodecs(mContext);
        mImageList = imagelist;
        packerPdf = new FilePackerPdf();
    }

    // Handling BW TIFF scan file: Copy input image file to the new file as the path is used in codecs
    private String processBW(int resolution) throws  IOException {
        // The first entry decides the PDF path and is handled apart from the rest.
        String temp_pdf_filepath = mImageList.get(0);
        Log.i(TAG, "the first List file name = "+temp_pdf_filepath);
        String extension_ = Utils.getFileExtension(temp_pdf_filepath);
        String newFilePath = null;
        // A jpg first entry is packed as it is and the PDF gets the renamed path. A pdf first
        // entry is copied to a .tif path and the copy is packed, while the PDF is started at the
        // original .pdf path. The copy is made before startPdf opens that same path.
        if(extension_.compareTo("jpg") == 0) {
            newFilePath = temp_pdf_filepath;
            temp_pdf_filepath = Utils.renameFileExtension(temp_pdf_filepath, "pdf");
        }
        else if(extension_.compareTo("pdf") == 0) {
            String newTiffFilePath = Utils.renameFileExtension(temp_pdf_filepath, "tif");
            Utils.copyFile(temp_pdf_filepath, newTiffFilePath);
            newFilePath = newTiffFilePath;
        }

        Log.d(TAG, "packing image PDF file = " + temp_pdf_filepath);
        startPdf(temp_pdf_filepath);
        FileInfo firstFile = new FileInfo(newFilePath, ColorMode.BW, 0, 0, resolution);
        // An image is removed only once its page is in the PDF.
        int failed = updatePdf(firstFile) ? 0 : 1;

        // Dropping the first entry leaves only the remaining pages for the loop below. For a pdf
        // first entry, the .tif copy is deleted, not the listed file.
        mImageList.remove(0);
        if(REMOVE_ORIGINAL_FILE && failed == 0)
            FileUtils.deleteQuietly(new File(newFilePath));

        if(mImageList.size() > 0) {
            for(String list_file_name : mImageList) {
                FileInfo temp_file = new FileInfo(list_file_name, ColorMode.BW, 0, 0, resolution);
                if(!updatePdf(temp_file))
                    failed++;
                else if(REMOVE_ORIGINAL_FILE)
                    FileUtils.deleteQuietly(new File(list_file_name));
            }
        }
        endPdf();

        if(failed > 0)
            throw new IOException(failed + " image(s) not packed into " + temp_pdf_filepath);
        // Reached only when every page went in, so the caller gets the path of a complete PDF.
        return temp_pdf_filepath;
    }

    private void startPdf(String filepath) throws IOException {
        int err = 0;

        // Get time zone
        Log.i(TAG, "start open file");
        // The offset is taken at the current instant, so daylight saving is included. For example,
        // +5:30 is 19800000 ms, which gives "+0530".
        TimeZone tz = TimeZone.getDefault();
        GregorianCalendar c = new GregorianCalendar(tz);
        int tzMillis = tz.getOffset(c.getTimeInMillis());
        String tzStr = String.format("%s%02d%02d", (tzMillis>=0)?"+":"-", tzMillis/(1000*3600), (tzMillis/(1000*60))%60);
        Log.i(TAG, "TimeZone = " + tzStr);

        // For +5:30, h is 5 and m is 30. For a negative offset, both come out negative, because
        // toMinutes keeps the sign and % does too.
        int h = (int)TimeUnit.MILLISECONDS.toHours((long)tzMillis);
        int m = (int)TimeUnit.MILLISECONDS.toMinutes((long)tzMillis) % 60;
        int index = 0; // PDF version type
        Log.i(TAG, "hour = " + h + ", minute = " + m + ", type = " + index);
        err = packerPdf.PDFStartFile(filepath, "ExampleScan", "ExampleScan", h, m, index, 0);
        Log.i(TAG, "Finish PDF init: " + filepath);
        // On a nonzero code, the packer is closed and the list emptied before throwing, so no page
        // is written and the caller's list is left empty.
        if(err != 0) {
            Log.e(TAG, "open PDF failed..." + err);
            packerPdf.PDFEndFile();
            mImageList.clear();
            throw new IOException("open PDF failed: " + filepath);
        }
    }

    // Returns whether the page went into the PDF.
    private boolean updatePdf(FileInfo filelist) {
        Log.i(TAG, "start update file");
        try {
            // BW pages are read with getTiffData. Width and height are then taken from the same
            // codecs object, and the whole buffer is written as one page with the G32D compression
            // code.
            if (filelist.colormode == ColorMode.BW) {
                Log.i(TAG, "it's TIFF image");
                byte[] buffer = codecs.getTiffData(filelist.fullPath);
                int width = codecs.getImageWidth();
                int height = codecs.getImageHeight();

                try {
                    // A null or empty buffer writes nothing and ends in false.
                    if(buffer!=null && buffer.length>0)
                    {
                        Log.w(TAG, "(TiFF) buf size:" + buffer.length);
                        packerPdf.PDFStartPage(FPL_COLORTYPE_BW, width, height, filelist.xResolution, filelist.yResolution, FPL_COMPRESS_G32D);
                        packerPdf.PDFWriteData(buffer, buffer.length);
                        // A page counts as written only when PDFEndPage returns 0.
                        return packerPdf.PDFEndPage() == 0;
                    }
                    else{
                        Log.e(TAG, "File packer transfer buffer failed (TIFF).");
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error = " + e.toString());
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error = " + e.toString());
                } finally {
                    System.gc();
                }
            }
            else {
                // Get jpg file data
                BitmapFactory.Options o = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without
                // decoding pixels; a file it cannot read leaves them at -1.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filelist.fullPath , o);
                int width = o.outWidth;
                int height = o.outHeight;

                // A missing file throws FileNotFoundException here, which the outer catch turns
                // into false.
                FileInputStream readImage = new FileInputStream(new File(filelist.fullPath));
                try {
                    // Transfer image data into packer
                    int size = readImage.available();
                    byte[] buf = new byte[size];
                    readImage.read(buf);
                    Log.i(TAG, "readImage buff size:" + size);

                    if(size>0)
                    {
                        Log.w(TAG, "size:" + size + ", colorMode:" + filelist.colormode + ", width:" + width + ", height:" + height +
                                ", xResolution:" + filelist.xResolution + ", yResolution:" + filelist.yResolution +
                                ", compression:" + FPL_COMPRESS_NONE);
                        switch (filelist.colormode) {
                            case GRAY:
                                // A GRAY page with autoSize "Auto" (any letter case) is declared
                                // as color, and otherwise as gray. A null autoSize throws here and
                                // ends as false.
                                if (mAutoSize.equalsIgnoreCase("Auto")) {
                                    packerPdf.PDFStartPage(FPL_COLORTYPE_COLOR, width, height, filelist.xResolution, filelist.yResolution, FPL_COMPRESS_NONE);
                                } else {
                                    packerPdf.PDFStartPage(FPL_COLORTYPE_GRAY, width, height, filelist.xResolution, filelist.yResolution, FPL_COMPRESS_NONE);
                                }
                                break;
                            case COLOR:
                                packerPdf.PDFStartPage(FPL_COLORTYPE_COLOR, width, height, filelist.xResolution, filelist.yResolution, FPL_COMPRESS_NONE);
                                break;
                        }
                        packerPdf.PDFWriteData(buf, size);
                        return packerPdf.PDFEndPage() == 0;
                    }
                    else{
                        Log.e(TAG, "File packer transfer buffer failed.");
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error = " + e.toString());
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error = " + e.toString());
                } finally {
                    // The stream is closed in finally, so it is released on success, on an empty
                    // file and on an error alike.
                    try {
                        readImage.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error = " + e.toString());
                        e.printStackTrace();
                    }
                    System.gc();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "Error = " + e.toString());
        }
        // Reached on any path that did not return from PDFEndPage.
        return false;
    }

    private void endPdf() {
        Log.i(TAG, "start close file");
        packerPdf.PDFEndFile();
        Log.i(TAG, "end close file");
    }

    /**
     * Per-page settings built by the merge methods for updatePdf; height and width are stored
     * here, but updatePdf measures the image itself.
     */
    public class FileInfo {
        private final String name = "PdfPage";
        public String fullPath;
        public ColorMode colormode;
        public int height;
        public int width;
        public int xResolution;
        public int yResolution;

        public FileInfo(){}
        public FileInfo(String fullPath, ColorMode mode, int h, int w, int resolution){
            this.fullPath = fullPath;
            colormode = mode;
            height = h;
            width = w;
            xResolution = resolution;
            yResolution = resolution;
        }
    }
}
