/*
 * Loads JPG, TIFF and PDF pages into aviImageObject instances that carry size, a type code and,
 * for TIFF and 1-bit PDF pages, rows of packed bits. JPG loading reads only the bounds and leaves
 * decoding to aviImageObject.ScalingImage, while TIFF files are read through FilePackerTiff. A
 * 1-bit PDF page is wrapped into a temporary CCITT TIFF by FilePackerTiffAvi and read back the
 * same way. The readers store width, height and photometric in instance fields that Load copies
 * right after, and one ReentrantLock per instance serializes those readers and their shared
 * packers.
 */
package com.selvilia.image.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import selvilia.scancenter.libapi.FilePackerTiff;
import selvilia.scancenter.libapi.FilePackerTiffAvi;

import com.selvilia.mibox_app.Utils;
import com.selvilia.utilities.PdfHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class aviImageCodecs<PDXObjectImage> {

	private static final String TAG = "AviImageCodecs";

	public enum CodecsLoadByteOrder {
		RGB, BGR, GRAY
	}

	public enum ImagePackFormat {
		JPG, TIF, PDF
	}

	/**
	 * The file-name Load calls _Context for logging on each of its jpg, tif and pdf branches, so
	 * that Load needs an instance built with the Context constructor.
	 */
	private Context _Context = null;

	private ImageView view = null;
	private FilePackerTiff packerTif = null;
	private FilePackerTiffAvi packerTifAvi = null;


	/**
	 * Set by getTiffData and RecoverTiffRaw and copied by Load immediately after each call.
	 */
	private int imgWidth = 0;
	private int imgHeight = 0;
	private int bwPhotometric = -1;
	private ReentrantLock Lock = new ReentrantLock();

	public aviImageCodecs() {
		packerTif = new FilePackerTiff();
		packerTifAvi = new FilePackerTiffAvi();
		
	}

	public aviImageCodecs(Context ctx) {
		_Context = ctx;

		packerTif = new FilePackerTiff();
		packerTifAvi = new FilePackerTiffAvi();
	}

	public int getImageWidth() {
		return this.imgWidth;
	}

	public int getImageHeight() {
		return this.imgHeight;
	}

	public int getImagePhotometric() {
		return this.bwPhotometric;
	}

	/**
	 * Returns an empty object with type -1 and no size; the file is not read.
	 */
	public aviImageObject Load(String fileName) throws IOException,
			ClassNotFoundException {
		aviImageObject objImg = new aviImageObject();
		return objImg;
	}

	/**
	 * The extension is compared with compareTo, so it must equal "jpg", "tif" or "pdf". For any
	 * other value the object holds only the file name, with type -1.
	 */
	public aviImageObject Load(String fileName, int BitsPerPixel,
			CodecsLoadByteOrder ByteOrder, int pgNo,int quality) throws IOException,
					ClassNotFoundException {
		aviImageObject objImg = new aviImageObject();

		objImg.setFileName(fileName);
		String FileExtName = Utils.getFileExtension(fileName);
		if (FileExtName.compareTo("jpg") == 0) {
			Log.d(TAG, "load srcFile (jpg) = " + fileName);
			Utils.appendLog("load srcFile (jpg) = " + fileName,
					_Context.getApplicationContext());

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true; // Only the size of the original
											// image but not the image data
			BitmapFactory.decodeFile(fileName, opts);

			// With inJustDecodeBounds set, only outWidth and outHeight are filled; type 12 makes
			// ScalingImage decode the file itself later.
			objImg.setWidth(opts.outWidth);
			objImg.setHeight(opts.outHeight);
			objImg.setType(12); // JPG

		} else if (FileExtName.compareTo("tif") == 0) {
			Log.d(TAG, "load srcFile (tif) = " + fileName);
			Utils.appendLog("load srcFile (tif) = " + fileName,
					_Context.getApplicationContext());

			try {
				// getTiffData must run first, because the width, height and photometric copied
				// below are the fields it sets.
				objImg.RawData = getTiffData(fileName);
				objImg.setWidth(imgWidth);
				objImg.setHeight(imgHeight);
				objImg.setType(13); // TIF
				objImg.setPhotometric(bwPhotometric);

			} catch (Exception e) {
				Log.e(TAG, "Exception while reading file " + e);
				Utils.appendLog("Exception while reading file " + e,
						_Context.getApplicationContext());
			}
		} else if (FileExtName.compareTo("pdf") == 0) {
			Log.d(TAG, "load srcFile (pdf) = " + fileName);
			Utils.appendLog("load srcFile (pdf) = " + fileName,
					_Context.getApplicationContext());

			PdfHelper iTextMethod = new PdfHelper();
			// After this call the helper holds the page's image, and its size and bit depth are
			// read back before its data.
			iTextMethod.getPDFImages(fileName, pgNo);

			objImg.setWidth(iTextMethod.getPgWidth());
			objImg.setHeight(iTextMethod.getPgHeight());
			objImg.setBitsPerPixel(iTextMethod.getPgBitPerPixel());
			// A 1-bit page holds CCITT data that is wrapped in a temporary TIFF and read back as
			// packed rows. For example, page 2 of /scan/doc.pdf uses /scan/doc_2.tif, which is
			// deleted once read.
			if (objImg.getBitsPerPixel() == 1) {
				byte[] imgTmpData = iTextMethod.getData();
				PdfHelper.getPageCount(fileName);

				String tifFile = fileName.substring(0,
						fileName.lastIndexOf('.'))
						+ "_" + Integer.toString(pgNo) + ".tif";

				Log.e(TAG, "load PDF embedded Tiff = " + tifFile
						+ " & Page #" + pgNo);
				Utils.appendLog("load PDF embedded Tiff = " + tifFile
						+ " & Page #" + pgNo, _Context.getApplicationContext());

				objImg.RawData = RecoverTiffRaw(imgTmpData, tifFile,
						objImg.getWidth(), objImg.getHeight(), iTextMethod.getEncodeType());

				// RecoverTiffRaw sets bwPhotometric to 0 before this copy.
				objImg.setPhotometric(bwPhotometric);

                FileUtils.deleteQuietly(new File(tifFile));
                
			} else {
				// Other bit depths keep the encoded image bytes, which ScalingImage later decodes
				// with BitmapFactory.
				objImg.RawData = iTextMethod.getData();
			}

		
			// The helper's buffer is released only after its data and sizes have been taken.
			iTextMethod.releaseBuffer();

			objImg.setType(11); // PDF
		}

		return objImg;
	}

	public aviImageObject Load(InputStream fsInImg, int BitsPerPixel,
			CodecsLoadByteOrder ByteOrder, int pgNo ,int quality) throws IOException,
					ClassNotFoundException {
		aviImageObject objImg = new aviImageObject();
		Bitmap bitmap = null;

		objImg.RawData = IOUtils.toByteArray(fsInImg); // ScalingImage decodes these bytes
		// Decoding here serves only to learn the size; the decoded bitmap is not kept.
		bitmap = BitmapFactory.decodeByteArray(objImg.RawData, 0, objImg.RawData.length);

		// name the image
		objImg.setFileName("Stream Image");
		if (bitmap == null) {
			return objImg; // not an image: no size, as a file that cannot be read
		}
		objImg.setWidth(bitmap.getWidth());
		objImg.setHeight(bitmap.getHeight());
		objImg.setType(404); // other

		return objImg;
	}

	/**
	 * Reads one TIFF page as packed 1-bit rows and sets imgWidth, imgHeight and bwPhotometric;
	 * returns null on any exception.
	 */
	public byte[] getTiffData(String srcFileName) {
		byte[] pixels = null;

		try {
			// The lock covers the shared packer and the size fields from open to close, and the
			// unlock in finally also runs on the early return.
			this.Lock.lock();

			packerTif.DTIFFStartFile(srcFileName);
			packerTif.DTIFFStartPage();
			imgWidth = packerTif.getImageWidth();
			imgHeight = packerTif.getImageHeight();
			bwPhotometric = packerTif.getPhotoMetric();
			
			
			// Each row is padded to whole bytes: 1700 x 2200 needs 213 * 2200 = 468600 bytes.
			int imgSize = ((int) Math.ceil(imgWidth / 8.0) * imgHeight);
			pixels = new byte[imgSize];
			// The returned count is only logged, and the array keeps its full size whatever was
			// read.
			int dataReadCount = packerTif.DTIFFReadData(pixels, imgSize);

			Log.i(TAG, "proc -- image W = " + imgWidth + " image H = "
					+ imgHeight + " Photometic = " + bwPhotometric + ";  File = "
					+ srcFileName);
			Log.e(TAG,  "proc -- DataSize = " + dataReadCount
					+ ";  File = " + srcFileName + "; allocate bytes = " + imgSize);

			packerTif.DTIFFEndPage();
			packerTif.DTIFFEndFile();

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		} finally {
			this.Lock.unlock();
			System.gc();
		}

		return pixels;
	}

	/**
	 * Rebuilds packed 1-bit rows from a PDF page's CCITT data by writing it to tifFile and
	 * decoding that file. Returns null when the file was not created or on any exception, and the
	 * caller deletes tifFile.
	 */
	private byte[] RecoverTiffRaw(final byte[] imgTmpData, final String tifFile,
			int PdfWidth, int PdfHeight,int encodeType) {
		byte[] pixels = null;

		try {
			this.Lock.lock();

			
			// write the embedded CCITT data into a temporary TIFF; the page fails when the file is not made
			do{
				// The block runs once, and the return below leaves the whole method with the lock
				// released in finally.
				File f = new File(tifFile);
				packerTifAvi.TIFFStartFile(tifFile, "Selvilia", 7);
                Log.e(TAG, "PDF encode value (K) = " + encodeType);
                packerTifAvi.TIFFSetExtensionPara(292, encodeType);
            
                // encodeType is the PDF K value: 0 selects the code logged as G3 1D, a positive
                // value G3 2D, and a negative value G4.
                if (encodeType == 0) {  
                    Log.e(TAG, "Compress Method = FPL_COMPRESS_G31D");
                    packerTifAvi.TIFFStartPage(0, PdfWidth, PdfHeight, 300, 300, 261);
                } else if (encodeType > 0) {
                    Log.e(TAG, "Compress Method = FPL_COMPRESS_G32D");
                    packerTifAvi.TIFFStartPage(0, PdfWidth, PdfHeight, 300, 300, 262);
                } else {
                    Log.e(TAG, "Compress Method = FPL_COMPRESS_G42D");
                    packerTifAvi.TIFFStartPage(0, PdfWidth, PdfHeight, 300, 300, 263);
                }
                packerTifAvi.TIFFWriteData(imgTmpData, imgTmpData.length,1);
            
                
                packerTifAvi.TIFFEndPage(1);
                packerTifAvi.TIFFEndFile();
                // The existence check comes after TIFFEndFile, once the packer has finished with
                // the file.
                if(!f.exists()){
                    return null;
                }
			}while(false);
			

			packerTif.DTIFFStartFile(tifFile);
			packerTif.DTIFFStartPage();
			imgWidth = packerTif.getImageWidth();
			imgHeight = packerTif.getImageHeight();
			bwPhotometric = 0; // min-is-white
			
			int imgSize = ((int) Math.ceil(imgWidth / 8.0) * imgHeight);
			pixels = new byte[imgSize];
			int dataReadCount = packerTif.DTIFFReadData(pixels, imgSize);

			Log.i(TAG, "proc -- image W = " + imgWidth + " image H = "
					+ imgHeight + " Photometic = " + bwPhotometric + ";  File = "
					+ tifFile);
			Log.e(TAG,  "proc -- DataSize = " + dataReadCount
					+ ";  File = " + tifFile + "; allocate bytes = " + imgSize);

			packerTif.DTIFFEndPage();
			packerTif.DTIFFEndFile();

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		} finally {
			this.Lock.unlock();
			System.gc();
		}

		return pixels;
	}
}
