/*
 * Extracts the JPEG images embedded in a PDF by scanning the file's raw bytes for an
 * image-dictionary pattern. Each JPEG is copied into its own file, and progress is reported
 * through an ExportPdfImageCallback. ExportAllPages drives the scan: it uses the inner KMPMatch to
 * find each pattern occurrence, writes the image, and hands the file path to an inner ProcessImage
 * task on the thread pool. That task may rename the file via processBW, depending on flags that
 * ExportAllPages stores in fields before submitting. The pool is created in the constructor and
 * shut down at the end of ExportAllPages, so each instance supports one export.
 */
package com.selvilia.mibox_app.support;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvilia.image.DiskLruCache;
import com.selvilia.image.base.aviImageCodecs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ExportPdfImage {
	private File srcFile;
	private Context mContext;
	private ExecutorService mExecutor;
	private ArrayList<String> exportList;
	private DiskLruCache mDiskCache;
	private boolean bAutoSize;
	private String AppFolder = "/MB/";
	private boolean bProcessBW = false;
	public static String TAG = "ExportPdfImage";
	private boolean DEBUG = true;
	
	/**
	 * Byte patterns searched for in the PDF. Each is the tail of an image dictionary that uses the
	 * DCTDecode (JPEG) filter, ending at the Length key whose number gives the JPEG size. A
	 * pattern only matches when the keys appear in exactly this order and spacing.
	 */
	public static String MODE_COLOR = "ColorSpace/DeviceRGB/Filter[/DCTDecode]/Length";
	public static String MODE_GRAY = "ColorSpace/DeviceGray/Filter[/DCTDecode]/Length";
	
	
	
	public ExportPdfImage(File pdfSource, Context context, DiskLruCache cache) {
		srcFile = pdfSource;
		mContext = context;
		// Shut down at the end of ExportAllPages, so a second export on the same instance would
		// have its task submission rejected by the executor.
		mExecutor = Executors.newFixedThreadPool(5);//調整 5 個 threads 的使用
		exportList = new ArrayList<String>();
		mDiskCache = cache;
	}
	
	
	/**
	 * Knuth-Morris-Pratt byte search: the failure table lets the scan avoid moving back through
	 * data, so a search takes time linear in the data plus pattern length.
	 */
	class KMPMatch {
		  /**
		   * Finds the first occurrence of the pattern in the data using
		   * the KMP matching algorithm.
		   * @param data
		   *            Bytes that are to be searched for the occurrence of the
		   *            pattern.
		   * @param pattern
		   *            Bytes that are searched for in the data.
		   * @return Index just past the first occurrence of the pattern in the
		   *         data, or -1 if there is none.
		   */
		  public int indexOf(byte[] data, byte[] pattern) {
		    int[] failure = computeFailure(pattern);

		    int j = 0;
		    if (data.length == 0)
		      return -1;

		    for (int i = 0; i < data.length; i++) {
		      // On a mismatch, fall back to the longest proper prefix of the pattern that is also
		      // a suffix of the bytes matched so far, instead of restarting the match from
		      // scratch.
		      while (j > 0 && pattern[j] != data[i]) {
		        j = failure[j - 1];
		      }
		      if (pattern[j] == data[i]) {
		        j++;
		      }
		      if (j == pattern.length) {
		        // i is the index of the last matched byte, so searching for "AB" in "xAB" returns
		        // 3.
		        return i + 1;
		      }
		    }
		    return -1;
		  }
		 
		  /**
		   * Computes the failure function using a boot-strapping process,
		   * where the pattern is matched against itself.
		   */
		  private int[] computeFailure(byte[] pattern) {
		    int[] failure = new int[pattern.length];

		    int j = 0;
		    for (int i = 1; i < pattern.length; i++) {
		      while (j > 0 && pattern[j] != pattern[i]) {
		        j = failure[j - 1];
		      }
		      if (pattern[j] == pattern[i]) {
		        j++;
		      }
		      // failure[i] is the length of the longest proper prefix of pattern[0..i] that is
		      // also a suffix of it; for "ABAB" the table is {0, 0, 1, 2}.
		      failure[i] = j;
		    }
		 
		    return failure;
		  }
		}
	
	public void ExportAllPages(String strDesColorSpaceFormat, String strDesFileFormat 
			, byte[] PdfData, boolean processBW, boolean bAutoSize, String strOutputPath, ExportPdfImageCallback callback) throws IOException{
		
		// Keeps only the text before the first dot, so "a.b.pdf" gives "a". The result prefixes
		// every output file name.
		final String srcFileName = srcFile.getName().split("\\.")[0];
		Log.i(TAG, "srcFileName = "+ srcFileName);
	
		bProcessBW = processBW;
		this.bAutoSize = bAutoSize;
		
		File desFolder = null;		
		
		// Without an output path, images go to an error subfolder under the app folder on external
		// storage.
		if(strOutputPath == null)
			desFolder = new File(Environment.getExternalStorageDirectory().getPath() + AppFolder + "/error");
		else
			desFolder = new File(strOutputPath);		
		
		
		if (!desFolder.exists()) {
			desFolder.mkdirs();
		}
		
		KMPMatch match = new KMPMatch();
		int count = 0;
		
		try {

			// The whole source file is searched; the PdfData argument is only passed through to
			// the ProcessImage tasks.
			byte[] _pdfData = FileUtils.readFileToByteArray(srcFile);
			
			Log.i(TAG,"srcFile = " +srcFile.getAbsolutePath()+ " strDesFileFormat = "+strDesFileFormat +" PdfData size = "+_pdfData.length+" "+processBW);
			
			// Color, Gray and BW map to the matching dictionary pattern; any other value is
			// searched for as a literal pattern.
			if(strDesColorSpaceFormat.equals("Color") == true)
			{
				strDesColorSpaceFormat = MODE_COLOR;
				
			}
			else if(strDesColorSpaceFormat.equals("Gray") == true || strDesColorSpaceFormat.equals("BW") == true)
			{
				Log.i(TAG, "colorMode = " + strDesColorSpaceFormat);
				strDesColorSpaceFormat = MODE_GRAY;
			}
			
			
			// end is the index just past the pattern, where the Length value begins.
			int end = match.indexOf(_pdfData, strDesColorSpaceFormat.getBytes());
			
			int headerLen = 0;
			
			while (end > 0) {
				
				while(end < _pdfData.length && _pdfData[end] == ' ')	
					end++;
				
				StringBuilder sb = new StringBuilder();
				
				// read the stream length that follows the image header
				while(end < _pdfData.length && _pdfData[end] != '>')
				{				
					sb.append((char)(_pdfData[end]&0xff));
					try {
						// The number is re-parsed after each appended character, so headerLen ends
						// as the full number: for " 2048>" it goes 2, 20, 204, 2048. Any non-digit
						// before '>' aborts the whole export as an IOException.
						headerLen = Integer.parseInt(sb.toString());
					} catch (NumberFormatException e) {
						throw new IOException("Invalid image length: " + sb.toString());
					}
					end++;
				}
				if (end >= _pdfData.length)
					throw new IOException("Invalid image header");
				
				
				// skip ahead to the JPEG start marker (FF D8)
				while (end < _pdfData.length && (_pdfData[end-1] != (byte)0xff || _pdfData[end] != (byte)0xd8)) 
				{			
					end++;		
				}
				if (end >= _pdfData.length)
					throw new IOException("Invalid image data");
				// end now points at the D8 byte, so the JPEG starts at end-1. The length must
				// cover at least the two marker bytes and stay inside the data.
				if (headerLen < 2 || headerLen > _pdfData.length - (end - 1))
					throw new IOException("Invalid image length: " + headerLen);
				int s_time = (int) System.currentTimeMillis();
				Log.i(TAG, String.format("find start %02x",_pdfData[end]&0xff));
								
				
				byte[] image = new byte[headerLen];
				image = copyOfRange(_pdfData, end-1, end-1+headerLen);
				
				// count only advances after a verified image, so the index in the name equals the
				// number of images exported before this one.
				String strFilePath = desFolder.getAbsolutePath() + "/" + srcFileName + "_" + count + ".jpg";
				
				
				try {
					FileOutputStream fOut = new FileOutputStream(strFilePath);
					fOut.write(image);
					fOut.close();

				} catch (Exception e) {
					e.printStackTrace();
					throw e; // reported below as a failure; the image is not listed
				}
							
				// get() blocks until this task finishes, so images are processed one after another
				// even though the pool has five threads. The result replaces strFilePath with the
				// path the task may have renamed.
				FutureTask<String> task = new FutureTask<String>(new ProcessImage(strFilePath,strDesFileFormat,PdfData));
                mExecutor.submit(task);
                
                try {
                	strFilePath = task.get();
                } catch (InterruptedException e) {
                	e.printStackTrace();
                	throw e;
                } catch (ExecutionException e) {
                	e.printStackTrace();
                	// Failures inside the task are rewrapped as IOException so the outer handler
                	// reports them through onFailure.
                	throw new IOException(e.getCause());
                }
				
				if(DEBUG)
					Log.i(TAG,String.format("start jpg = %02x , size = %d",(image[0]&0xff), headerLen));
				
				
				// the image must end with the JPEG end marker (FF D9)
				int eofOff = end-1 + image.length-2;
				// eofOff is the index of the second-to-last image byte in _pdfData, since the
				// image starts at end-1 and is headerLen long. A mismatch reports a failure, but
				// the scan continues with the next image.
				if(_pdfData[eofOff] == (byte)0xff)
				{
				
					if(_pdfData[eofOff+1] == (byte)0xd9)
					{
						Log.i(TAG, "Image Export Success. ");
						// Only images ending in FF D9 are listed and counted; the written file
						// stays on disk either way.
						exportList.add(strFilePath);
						callback.onProgressUpdate(++count);
					}
					else 
					{
						Log.i(TAG, "Image Export Failed");
						callback.onFailure("Image Export Failed");
					}
					
				}
				else
				{
					Log.i(TAG, "Image Export Failed");
					callback.onFailure("Image Export Failed");
				}
				
				
				// Drops everything up to the D8 byte, so the next search starts after this image's
				// start marker. All indices in later passes are relative to the shortened array.
				_pdfData = copyOfRange(_pdfData, end, _pdfData.length);
				end=match.indexOf(_pdfData, strDesColorSpaceFormat.getBytes());
		
				
			}
				
			// Waits up to 600 seconds for any remaining pool work to finish.
			mExecutor.shutdown();
			// Wait until all threads finish
			if(!mExecutor.awaitTermination(600, TimeUnit.SECONDS))
			{
				System.err.println("Threads didn't finish in 60000 seconds!");
			}
			
			
			
		} catch (IOException e) {
			e.printStackTrace();	
			callback.onFailure(e.toString());
		}catch (InterruptedException e) {
			// Restores the interrupt flag that was cleared when InterruptedException was thrown,
			// so callers can still see it.
			Thread.currentThread().interrupt();
			callback.onFailure(e.toString());
			e.printStackTrace();
		} finally{		
			// Runs on success and failure alike, so onFinish always receives the images verified
			// so far.
			mExecutor.shutdown();
			callback.onFinish(exportList);
		}
		
	}
	
	/**
	 * Copies original[start, end) into a new array. start must not exceed end and end must not
	 * exceed original.length, otherwise the allocation or System.arraycopy throws.
	 */
	public byte[] copyOfRange(byte[] original, int start, int end) {
	    byte[] result = new byte[end - start];
	    System.arraycopy(original, start, result, 0, result.length);
	    return result;
	}
	
	 /**
	  * Formats each byte as two lowercase hex digits plus a space, e.g. {0xFF, 0xD8} gives "ff d8
	  * ".
	  */
	 String bytArrayToHex(byte[] a) {
		   StringBuilder sb = new StringBuilder();
		   for(byte b: a)
			   sb.append(String.format("%02x ", b&0xff));
		   return sb.toString();
		}
	 
	// renames the exported image to .tif
	private String processBW(String filePath) {
		
		Log.i(TAG, "processBW");
		
        new aviImageCodecs<>(mContext);
				
		File BW_File = null;
        
        File srouceFile = new File(filePath);
		
		String desName = FilenameUtils.removeExtension(srouceFile.getAbsolutePath());
		
		// For "/x/doc_0.jpg" the target becomes "/x/doc_0.tif" in the same folder.
		BW_File = new File(desName+".tif");
		
		srouceFile.renameTo(BW_File);
	
		return BW_File.getAbsolutePath();
	}
	
	
	private int preferenceToInteger(String key) {
		// The preference is stored as a string: a missing key parses as 0, and a non-numeric value
		// throws NumberFormatException.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "0"));
	}
	
	
	/**
	 * Returns the path unchanged, so with bAutoSize set the file keeps its .jpg name and processBW
	 * is not applied.
	 */
	private String autoSize(String filePath, String desFileFormat, byte[] pdfData) {
		return filePath;
	}
	
	/**
	 * Per-image task run on mExecutor. It reads the outer bAutoSize and bProcessBW fields set by
	 * ExportAllPages and returns the final path of the image file.
	 */
	class ProcessImage implements Callable<String> {
	
				
		private String filePath;
		private String format;
		private byte[] data;
	
		public ProcessImage(String filePath, String format, byte[] data) {
			this.filePath = filePath;
			this.format = format;
			this.data = data;
		}
		
		@Override
		public String call() throws Exception {
		
			
			String strFilePath = filePath;
			
			// bAutoSize takes priority over bProcessBW when both are set; with neither set, the
			// original path is returned.
			if(bAutoSize == true)
			{
				strFilePath = autoSize(filePath,format,data);

			}				
			else if (bProcessBW)
			{				
				strFilePath = processBW(filePath);
			}
			
			return strFilePath;
		}
		
	}

	public void ExportPage(FileOutputStream stream) {
		
	}
}
