/*
 * Runs one scan job per queued intent on the service's worker thread. It reads the requested
 * settings from the intent extras and rewrites the format, color mode and post-processing flags to
 * match the scanner's capabilities in FileDataSource. It then POSTs a Scan2App request carrying
 * this phone's IPv4 address and a listening port, accepts the device's connection back, and reads
 * a framed stream of headers and payloads into files in a job folder. Each finished file is queued
 * on a four-thread pool for crop/deskew and binarization. At job end the pages may be exported
 * through ExportPdfImage and merged into one PDF. Progress and results go out as broadcasts, and
 * an abort broadcast from the app shuts the pool and sends an AbortScan POST from a separate
 * thread.
 */
package com.selvilia.netdeliver;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.selvilia.database.FileDataSource;
import com.selvilia.image.DiskLruCache;
import com.selvilia.image.ImageCache;
import com.selvilia.image.base.ColorToBW;
import com.selvilia.mibox_app.MainActivity;
import com.selvilia.mibox_app.R;
import com.selvilia.mibox_app.Utils;
import com.selvilia.mibox_app.support.DeviceCapabilityHelper;
import com.selvilia.mibox_app.support.ExportPdfImage;
import com.selvilia.mibox_app.support.ExportPdfImageCallback;
import com.selvilia.mibox_app.support.MergeToPdfHelper;
import com.selvilia.mibox_app.support.MergeToPdfHelperCallback;
import com.selvilia.utilities.ErrorCodeHelper;
import com.selvilia.utilities.Loog;
import com.selvilia.utilities.Memory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * In the current model, the IntentService class includes a worker thread that handles the intent. 
 * So only one job can be run at a time. But worker do have a loop design so one job still can have multiple threads.
 *
 */
public class AppAcquireService extends IntentService {

	public  static int QUALITY_FACTOR = 46;

	private static final String TAG = "AppAcquireService";
	/**
	 * Acquired in onCreate and released in onDestroy, so it covers every job this service instance
	 * handles, not just one.
	 */
	private PowerManager.WakeLock mWakeLock;
	private ErrorCodeHelper helper;
	/**
	 * Copied from strTargetDevice just before the scan POST, so abortScan can address the same
	 * device from another thread.
	 */
	private String mTargetDevice = null;
	/**
	 * Name of the file currently being written, built in the file-start case of receiveData.
	 */
	private String strCurrentName = null;
	/**
	 * Last error text, set by receiveData and by the POST error paths and sent as the MSG extra of
	 * TRANSFER or POST broadcasts; onHandleIntent does not reset it at the start of a job.
	 */
	private String errMsg = null;

	/**
	 * Local port of the listening socket, written before the scan POST; abortScan sends the same
	 * value so the abort names the same data connection.
	 */
	public static String strPort;
	/**
	 * The scan area exactly as requested, kept because strScanArea may be replaced by strADFMAX
	 * before posting; it drives crop/deskew in ImageProcess, the mfdLength and overscan fields,
	 * usePaperSize at export, and the Gray merge.
	 */
	private String strOriginalScanArea;
	
	/**
	 * Supplies SAVING_DIR, the parent of each job folder, and SAVING_DIR_ORIGINAL, where debug
	 * copies of raw files go.
	 */
	GlobalVariable globalVar = new GlobalVariable();
	
	private String strTargetDevice;
	private String strFileName, strColorMode, strFileFormat, strScanArea,
			strResolution;
	/**
	 * strADFMAX replaces the scan area when the original area is Auto, the over_scan preference is
	 * on and the device has fixed paper sizes.
	 */
	private String strADFMAX, strMFDLength;
	/**
	 * Formatted once in onCreate and embedded in every file name, so files of all jobs handled by
	 * one service instance share it and only fileCount tells them apart.
	 */
	private String strCurrentTime;
	/**
	 * Refreshed from DeviceCapabilityHelper.getPaperSizeXML before use; a value of "Auto" means
	 * the device reports no fixed paper size, and any other value turns on the emulated-Auto
	 * paths.
	 */
	private String PaperSize = "NoAuto";

	private String strDuplex, strOverScan,strMFDUltrasonic, strJobName;
	private String strEjectDir,strCropDeskew,
            strColorMatching,strAutoOrientation;
    private String strMacNumber,strModelName,strPhoneName;
    /**
     * The format the user asked for; strFileFormat starts equal to it and may be rewritten to the
     * format the scanner is actually asked to produce.
     */
    private String strDesFileFormat;

	/**
	 * True when the scanner delivers PDF that ExportPdfImage must turn into pages at job end; the
	 * raw received file is then deleted in receiveData's finally block.
	 */
	private boolean bExportPDF = false;
	/**
	 * True when received pages are collected in mergeList and combined into one PDF at job end;
	 * each place that sets it also creates a fresh mergeList.
	 */
	private boolean bMergePDF = false;
	/**
	 * True when images arrive in gray or color and must be converted to black and white, either
	 * per file in ImageProcess or inside the export step.
	 */
	private boolean bAutoBinary = false;

	/**
	 * Starts at 1 and is only incremented, once per file-start header, so numbering continues
	 * across jobs handled by the same instance.
	 */
	private int fileCount = 1;
	/**
	 * Counts processed images for the "Processing image N" broadcast; like fileCount it is not
	 * reset between jobs.
	 */
	private final AtomicInteger threadNum = new AtomicInteger();

	/**
	 * Set on the main thread by ServiceReceiver and read on the worker thread at job end, where an
	 * aborted PDF job has its whole folder deleted.
	 */
	private boolean isAbortScanbyMain = false;

	private ServiceReceiver mServiceReceiver;

	/**
	 * Opened per job in onHandleIntent and closed at the next job or in onDestroy; it answers
	 * every capability query used to rewrite the request.
	 */
	private FileDataSource mDataSource;

	/**
	 * Disk cache under the "thumbs" name, opened in onCreate and handed to ExportPdfImage.
	 */
	private DiskLruCache mDiskCache;

	/**
	 * A new pool of four threads is created per job because a shut-down executor cannot be
	 * restarted; it is shut down at job end or on abort.
	 */
	private ExecutorService mExecutor;

	/**
	 * Created in onCreate on the main thread, so runnables posted to it (the debug toasts and
	 * logs) run on the main thread rather than the worker.
	 */
	private Handler mHandler;

	/**
	 * Source-type bytes of the latest header, passed to ExportAllPages at job end.
	 */
	private byte[] sourceType;

	/**
	 * Absolute paths of received files to merge; null until bMergePDF is set, and mergeToPDF does
	 * nothing while it is null.
	 */
	private ArrayList<String> mergeList;

	/**
	 * Created in the constructor, used by ImageProcess for crop/deskew, and closed in onDestroy.
	 */
	private DoSmartImage mSmartImg;
	
	
	private static int JPEG_BITS_PER_PIXEL = 24;
	/**
	 * Formatted once in onCreate and used as the job folder name, so every job handled by one
	 * service instance writes into the same folder.
	 */
	private String folderTime;

	/**
	 * The name passed to the superclass names the IntentService worker thread.
	 */
	public AppAcquireService() {
		super("AppAcquireService");
		mSmartImg = new DoSmartImage(this);
	}

	/**
	 * Post-processes one received image file.
	 */
	class ImageProcess  implements Callable<String> {

		private File mFile;

		/**
		 * Absolute path of the received file; both the crop/deskew step and the binarization step
		 * are given this path.
		 */
		private String procFile;

		ImageProcess(File mfile) {

			this.mFile = mfile;
			this.procFile = mfile.getAbsolutePath();

		}

		/**
		 * Runs on a pool thread once per finished file. Crop/deskew runs only for an Auto original
		 * area when the scanner's crop/deskew and color matching are both "NO" and the device
		 * reports a fixed paper size. Binarization runs only when no PDF export follows, since the
		 * export step gets the binarize flag itself. This method also overwrites the shared
		 * PaperSize field. The returned null is never read.
		 */
		@Override
		public String call() throws Exception {

			/*
			 * Auto scan area without crop/deskew and color matching on the scanner:
			 * crop and deskew here when the device has a fixed paper size.
			 */
			if(strOriginalScanArea.equalsIgnoreCase("Auto")){
				Log.e("AppAcquireService", "Enter the autoCropDeskew!!!");
				// compareTo(...)==0 is an exact, case-sensitive match, unlike the equalsIgnoreCase
				// tests used for the area and formats.
				if(strCropDeskew.compareTo("NO")==0 && strColorMatching.compareTo("NO")==0){
					PaperSize = DeviceCapabilityHelper.getPaperSizeXML();
					if(PaperSize.compareTo("Auto")!=0){
						Utils.appendLog("NoAuto Device !!!",getApplicationContext());
						// A non-numeric resolution makes Integer.valueOf throw; the FutureTask
						// keeps that exception and nothing reads it, so the job goes on with this
						// file unprocessed.
						mSmartImg.AutoCropDeskew(procFile, Integer.valueOf(strResolution));
					}else{
						Utils.appendLog("Auto Device !!!",getApplicationContext());
					}
				}
			}

			// Export jobs skip this because ExportAllPages receives bAutoBinary and converts the
			// exported pages there.
			if (!bExportPDF && bAutoBinary) {
				Log.e("AppAcquireService", "Enter the autoBinary!!!");
				ColorToBW mcolorToBW = new ColorToBW();
				String srcImgPath = procFile;
				mcolorToBW.DoConvertImage(srcImgPath); //convert from gray to bw
				Loog.v(getApplicationContext(), "ApplyingEffectTask", "codecs save "+strFileFormat, true, false);
			}
			// up to four tasks count at once, so the count is atomic
			sendBC("com.selvilia.example.netdeliver.BCReceiver.JOB_TRANSFER", "Processing image " + threadNum.incrementAndGet());

			return null;
		}

	}



	/**
	 * Receive Broadcast from MainActivity
	 *
	 */

	private class ServiceReceiver extends BroadcastReceiver {

		/**
		 * Registered in onCreate for the action equal to TAG and run on the main thread while the
		 * worker may be blocked reading. After shutdown, tasks already queued still finish, but
		 * the next file end's submit throws RejectedExecutionException. receiveData catches that,
		 * broadcasts scanner_disconnected and starts one more abort POST.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			Utils.appendLog("receive abort cancel from MainActivity", getApplicationContext());
			if (isAbortScanbyMain == false) {
				isAbortScanbyMain = true;
			}

			/**
			 * Shutdown the executor before do abort
			 */
			mExecutor.shutdown();

			/**
			 * Send abort command to scanner
			 */
			postAbortCmd();


		}

	}
	

	
	/**
	 * Order matters: both timestamps are fixed before any job runs, the wake lock is taken before
	 * the first intent is handled, and the abort receiver is registered before onHandleIntent can
	 * create an executor for it to shut down.
	 */
	@Override
	public void onCreate() {
		Loog.i(getApplicationContext(), TAG, "service on create", true, false);
		super.onCreate();
		helper = new ErrorCodeHelper(this);
		/*
		 * Creates a Handler object that will be associated with the current
		 * thread's message queue.
		 */
		mHandler = new Handler();
        


		// An invalid pattern in the time_format preference makes the SimpleDateFormat constructor
		// throw IllegalArgumentException, which fails onCreate.
		String timeFormat = PreferenceManager.getDefaultSharedPreferences(
				this).getString("time_format", "");
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat,Locale.getDefault());

		//Do not accept invalid date/time formats.
		sdf.setLenient(false);

		folderTime = sdf.format(new Date());

		ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams("thumbs");
		File cacheDir = DiskLruCache.getDiskCacheDir(getApplicationContext(),
				imageCacheParams.uniqueName);
		mDiskCache = DiskLruCache.openCache(getApplicationContext(), cacheDir,
				imageCacheParams.diskCacheSize);
		
		// The same preference is read again, so strCurrentTime matches folderTime except when the
		// clock moves to a new formatted value between the two calls.
		String timeFormatCurrent = PreferenceManager.getDefaultSharedPreferences(
				this).getString("time_format", "");
		SimpleDateFormat sdfCurrent  = new SimpleDateFormat(timeFormatCurrent,Locale.getDefault());

		//Do not accept invalid date/time formats.
		sdfCurrent .setLenient(false);
		strCurrentTime = sdfCurrent.format(new Date());

		// This keeps the CPU alive
		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may switch off, so a long
		// transfer is not suspended.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getName());
		mWakeLock.acquire();



		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TAG);
		mServiceReceiver = new ServiceReceiver();

		// Registers an event receiver in the system.
		registerReceiver(mServiceReceiver, intentFilter);
	}

	/**
	 * Resets per-job state, reads the extras, and rewrites format, color mode and flags in two
	 * passes: by duplex and format first, then by color mode. It then posts the scan request,
	 * receives the data on the listening socket, and maps receiveData's result code to a
	 * broadcast. MainActivity.IS_SCANNING is cleared whatever the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Each job starts free of an earlier job's export, merge, binarize and abort state.
		bExportPDF = bMergePDF = bAutoBinary = isAbortScanbyMain = false;
		if (mDataSource != null) mDataSource.close(); // the earlier job's, when this instance had one
		mDataSource = new FileDataSource(this);
		mDataSource.open();
		
		// All extras read here except overscan, which defaults to "ALL", must be present; the
		// branching below calls methods on them outside any try block, so a missing one throws on
		// the worker thread.
		Bundle extras = intent.getExtras();
		strTargetDevice = extras.getString("TargetDevice");
		strFileName = extras.getString("fileNm");
		strColorMode = extras.getString("color");
		// Both start as the requested format; only strFileFormat is rewritten, and
		// addFileExtension compares the two to pick the saved file extension.
		strDesFileFormat = strFileFormat = extras.getString("fileFmt");
		strScanArea = extras.getString("predefScanArea");
        Log.e(TAG,"Get strScanArea = " + strScanArea);
		strOriginalScanArea = strScanArea;
		strResolution = extras.getString("predefRes");
		strDuplex = extras.getString("duplex");
		strADFMAX = extras.getString("ADFMAX");
		PaperSize = DeviceCapabilityHelper.getPaperSizeXML();
		strOverScan = extras.getString("overscan","ALL");
		strModelName = extras.getString("ModelName");
		strAutoOrientation = extras.getString("autoOrientation");
		strMFDLength = extras.getString("mfdLength");
		strMFDUltrasonic = extras.getString("mfdUltrasonic");
		strEjectDir = extras.getString("ejectDir");
		strCropDeskew = extras.getString("cropDeskew");
		strColorMatching = extras.getString("colorMatching");
        // Four workers, so up to four received files are post-processed while the worker thread
        // keeps reading the socket.
        mExecutor = Executors.newFixedThreadPool(4); //start to create threads.

		// Simplex branch: the requested format is checked against the device's fileFmt list; the
		// duplex branch checks against formats excluded for duplex instead.
		if(strDuplex.equalsIgnoreCase("No")){				
			//simplex
			if(mDataSource.isSupportParams("fileFmt",strFileFormat)){
				//file format support simplex				
				Loog.i(getApplicationContext(), "test", "support file format,simplex", true, false);		
				// Only devices whose scan-area list lacks "Auto" reach the emulation below, and
				// only when they report a fixed paper size.
				if(mDataSource.isSupportParams("predefScanArea","Auto")==false){
					//support not auto scan area , mean flatbed					
					PaperSize = DeviceCapabilityHelper.getPaperSizeXML();
					if(PaperSize.compareTo("Auto")==0){
						//no paper size: nothing to do
					}else{
						
						// Example: PDF requested with an Auto area on a device that lists JPEG.
						// strFileFormat becomes JPEG and bMergePDF is set, so pages are saved as
						// .jpg and merged into one PDF at job end. Without JPEG the scanner sends
						// PDF and bExportPDF is set.
						if(strFileFormat.equalsIgnoreCase("PDF")){
							if(strOriginalScanArea.equalsIgnoreCase("Auto")){ 
								//Cannot true Auto mode. but use no auto to scan the auto size								
								if(mDataSource.isSupportParams("fileFmt","JPEG")){
									//support JPEG
									strFileFormat="JPEG";									
								}else {
									//cannot support JPEG, we use PDF
									strFileFormat="PDF";
									bExportPDF = true;									
								}

								bMergePDF = true;	
								mergeList = new ArrayList<String>();									
							}
							
								// A Color or Gray mode listed in colorList is kept unchanged. An
								// unlisted one is still requested as is, but the pages are merged.
								ArrayList<String> colorList = mDataSource.getScanOptionParams("color");	
								if(strColorMode.equalsIgnoreCase("Color")){			
									if(mDataSource.isScanOptionHasMutualInfo(strFileFormat, "color")){								
										if(colorList.contains(strColorMode)){
											strColorMode = "Color";									
										}else{																	
											//not support strColorMode									
											bMergePDF = true;	
											mergeList = new ArrayList<String>();								
										}
									}								
								}else if(strColorMode.equalsIgnoreCase("BW")){								
									if(mDataSource.isScanOptionHasMutualInfo(strFileFormat, "color")){
										// BW with JPEG is emulated: the scanner is asked for Gray,
										// bAutoBinary converts each page to BW, and the pages are
										// merged into a PDF.
										if(strFileFormat.equalsIgnoreCase("JPEG") && (strColorMode.equalsIgnoreCase("BW"))){
											//need coloToBW, proceed it by gray scale
											
											strColorMode = "Gray";
											
											if(mDataSource.isSupportParams("fileFmt","JPEG")){
												//support JPEG
												strFileFormat="JPEG";
												
											}else{
												//cannot support JPEG, we use PDF
												strFileFormat="PDF";
												bExportPDF=true;
												
											}
											
											bMergePDF=true;
											mergeList = new ArrayList<String>();
											bAutoBinary=true; // grayToBW										
										}	
									}							
								}else if(strColorMode.equalsIgnoreCase("Gray")){								
									if(mDataSource.isScanOptionHasMutualInfo(strFileFormat, "color")){								
										if(colorList.contains(strColorMode)){
											strColorMode = "Gray";
										}else{									
											//not support strColorMode													
											bMergePDF = true;	
											mergeList = new ArrayList<String>();								
										}
									}								
								}
																			
						}else if(strFileFormat.equalsIgnoreCase("JPEG")){
						}else if(strFileFormat.equalsIgnoreCase("TIFF")){
							
						}					
					}
				}
									
			}else{
				//file format not support simplex
				String strError = strFileFormat;
				// Requested format missing from the fileFmt list. TIFF is scanned in Gray and
				// binarized, requesting JPEG if supported or else PDF with export. JPEG falls back
				// to PDF with export. PDF falls back to JPEG pages merged into one PDF.
				if(strFileFormat.equalsIgnoreCase("TIFF")){
					//scan in gray and convert to BW
					bAutoBinary = true;
					strColorMode = "Gray";
					if(mDataSource.isSupportParams("fileFmt","JPEG")){
						strFileFormat = "JPEG";
					}else if(mDataSource.isSupportParams("fileFmt","PDF")){
						bExportPDF = true;
						strFileFormat = "PDF";
					}else{
						Loog.e(getApplicationContext(), TAG, "Dafaq? is this" + strModelName + " a scanner?", true, false);
					}
				}else if(strFileFormat.equalsIgnoreCase("JPEG")){
					if(mDataSource.isSupportParams("fileFmt","PDF")){
						bExportPDF = true;
						strFileFormat = "PDF";
					}else{
						Loog.e(getApplicationContext(), TAG, "Dafaq? is this" + strModelName + " a scanner?", true, false);
					}
				}else if(strFileFormat.equalsIgnoreCase("PDF")){
					mDataSource.isSupportParams("fileFmt","PDF");
					if(mDataSource.isSupportParams("fileFmt","JPEG")){
						//need mergePDF
						bMergePDF = true;
						mergeList = new ArrayList<String>();
						strFileFormat = "JPEG";
					}
				}
				if(strOriginalScanArea.equalsIgnoreCase("Auto")){
					mDataSource.isSupportParams("predefScanArea","Auro");
				}
				// Logs the rewritten request; strError still holds the requested format.
				Loog.v(getApplicationContext(), TAG, strFileFormat+" Not Support "+strError+" Using "+strFileFormat+" ,bExportPDF = "+bExportPDF+" ,bMergePDF = "+bMergePDF, true, true);
			}
		}else{
			//double
			//check if file format support duplex
			ArrayList<String> notSupportDuplex = mDataSource.getMutualInfoParams("duplex", "No", strModelName);
			for(int i=0;i<notSupportDuplex.size();i++){
				Loog.i(getApplicationContext(), TAG, "notSupportDuplex = "+notSupportDuplex.get(i), true, false);
			}
			
			Loog.i(getApplication(), TAG, notSupportDuplex.size()+" QQQQQ  strFileFormat =  "+strFileFormat+"strDesFileFormat"
			+ strDesFileFormat + " " + mDataSource.isSupportParams("fileFmt", strDesFileFormat), true, false);
			// Example: TIFF requested in duplex with JPEG allowed gives JPEG, Gray, bAutoBinary,
			// no export. With JPEG excluded but PDF allowed it gives PDF with export. With both
			// excluded, bExportPDF stays true and strFileFormat is left as it was.
			if(notSupportDuplex.contains(strFileFormat) || mDataSource.isSupportParams("fileFmt", strDesFileFormat) == false){
				//file format not support duplex					
				String strError = strFileFormat;
				if(strDesFileFormat.equalsIgnoreCase("pdf")){
					bMergePDF = true;
					strFileFormat="JPEG";
					mergeList = new ArrayList<String>();																											
				}else if(strDesFileFormat.equalsIgnoreCase("tiff")){
					bAutoBinary = true;
					bExportPDF = true;								
					if(!notSupportDuplex.contains("JPEG")){
						bExportPDF = false;
						strFileFormat="JPEG";												
					}else if(!notSupportDuplex.contains("PDF")){
						bExportPDF = true;
						strFileFormat = "PDF";												
					}
					strColorMode = "Gray";			
				}else if(strDesFileFormat.equalsIgnoreCase("jpeg")){
					strFileFormat = "PDF";
					bExportPDF = true;
				}
				Loog.v(getApplicationContext(), TAG, strError+" Not Support "+strDuplex+" Using "+strFileFormat+" ,bExportPDF = "+bExportPDF+" ,bMergePDF = "+bMergePDF, true, true);
			}else{
				//file format support double
				PaperSize = DeviceCapabilityHelper.getPaperSizeXML();
				if(PaperSize.compareTo("Auto")==0){
					//no paper size: nothing to do
				}else{
					if(strFileFormat.equalsIgnoreCase("PDF")){
						if(strOriginalScanArea.equalsIgnoreCase("Auto")){ 
							//Cannot true Auto mode. but use no auto to scan the auto size								
							if(notSupportDuplex.contains("JPEG")){
								//no support JPEG
								
								strFileFormat="PDF";
								bExportPDF = true;									
							}else{
								strFileFormat="JPEG";
							}							

							bMergePDF = true;	
							mergeList = new ArrayList<String>();														
							
						}						
						ArrayList<String> colorList = mDataSource.getScanOptionParams("color");	
						if(strColorMode.equalsIgnoreCase("Color")){			
							if(mDataSource.isScanOptionHasMutualInfo(strFileFormat, "color")){								
								if(colorList.contains(strColorMode)){
									strColorMode = "Color";									
								}else{																	
									//not support strColorMode									
									bMergePDF = true;	
									mergeList = new ArrayList<String>();								
								}
							}								
						}else if(strColorMode.equalsIgnoreCase("BW")){								
							if(mDataSource.isScanOptionHasMutualInfo(strFileFormat, "color")){
								if(strFileFormat.equalsIgnoreCase("JPEG") && (strColorMode.equalsIgnoreCase("BW"))){
									//need coloToBW, proceed it by gray scale
									
									strColorMode = "Gray";

									if(notSupportDuplex.contains("JPEG")){
										//no support JPEG
										
										strFileFormat="PDF";
										bExportPDF = true;											
									}else{
										strFileFormat="JPEG";
									}																												
									
									bMergePDF=true;
									mergeList = new ArrayList<String>();
									bAutoBinary=true; // grayToBW										
								}	
							}							
						}else if(strColorMode.equalsIgnoreCase("Gray")){								
							if(mDataSource.isScanOptionHasMutualInfo(strFileFormat, "color")){								
								if(colorList.contains(strColorMode)){
									strColorMode = "Gray";
								}else{									
									//not support strColorMode													
									bMergePDF = true;	
									mergeList = new ArrayList<String>();								
								}
							}								
						}
					
					}else if(strFileFormat.equalsIgnoreCase("JPEG")){
					}else if(strFileFormat.equalsIgnoreCase("TIFF")){
						
					}										
					
				}					
				
				
				Loog.v(getApplicationContext(), TAG, strFileFormat+" Support "+strDuplex+" Using "+strFileFormat+" ,bExportPDF = "+bExportPDF+" ,bMergePDF = "+bMergePDF, true, true);				
			}						
		}
		
		//if support file format and duplex check if support color mode	
		
		if(mDataSource.isScanOptionHasMutualInfo(strFileFormat, strColorMode)){
			//strColorMode not support			
			Loog.i(getApplicationContext(), "test", "Not support ColorMode = "+strColorMode, true, false);			
			if(strColorMode.equalsIgnoreCase("BW")){
				
				// Example: PDF wanted in BW on a scanner without PDF but with TIFF, and a non-Auto
				// area, gives TIFF in BW merged to PDF. With an Auto area and a fixed paper size,
				// the scanner is asked for Color JPEG, binarized locally, then merged.
				if(strDesFileFormat.equalsIgnoreCase("PDF")){
					if(!mDataSource.isSupportParams("fileFmt","PDF")){
					
						if(mDataSource.isSupportParams("fileFmt","TIFF")){
							
							
							if(strScanArea.equalsIgnoreCase("Auto")){
								PaperSize = DeviceCapabilityHelper.getPaperSizeXML();
								if(PaperSize.compareTo("Auto") == 0){
								
									strFileFormat = "TIFF";
									strColorMode = "BW";																		
								}else{
									strFileFormat = "JPEG";//tiff to PDF
									bAutoBinary = true; // grayToBW
									strColorMode = "Color";	
								}								
							}else{
								
							strFileFormat = "TIFF";
							strColorMode = "BW";														
							}
							
						}else{
							
							strFileFormat = "JPEG";//tiff to PDF
							bAutoBinary = true; // grayToBW
							strColorMode = "Color";	
							
						}
						
						

						bMergePDF = true;
						mergeList = new ArrayList<String>();
					}
					
				}else if(strDesFileFormat.equalsIgnoreCase("TIFF")){
					// Same choice for a TIFF result, but no merge list is created, so pages stay
					// as separate files.
					if(mDataSource.isSupportParams("fileFmt","TIFF")){

						if(strScanArea.equalsIgnoreCase("Auto")){
							PaperSize = DeviceCapabilityHelper.getPaperSizeXML();
							if(PaperSize.compareTo("Auto") == 0){
								strFileFormat = "TIFF";
								strColorMode = "BW";																		
							}else{								
								strFileFormat = "JPEG";//tiff to PDF
								bAutoBinary = true; // grayToBW
								strColorMode = "Color";																		
							}								
						}else{
							strFileFormat = "TIFF";
							strColorMode = "BW";														
						}								

					}else{
						
						strFileFormat = "JPEG";//tiff to PDF
						bAutoBinary = true; // grayToBW
						strColorMode = "Color";						

					}
					
				}

			}else if(strColorMode.equalsIgnoreCase("Color")){
				
			}else if(strColorMode.equalsIgnoreCase("Gray")){
				
			}
			
		}
		
		Loog.i(getApplicationContext(), "test", "strOriginalScanArea = "+strOriginalScanArea+" strDesFileFormat = "+strDesFileFormat+" bExportPDF = "+bExportPDF+" bMergePDF = "+bMergePDF+" bAutoBinary = "+bAutoBinary, true, false);
				
		

		// Set before the try block so an abort sent while the request is still in progress already
		// has the device address.
		mTargetDevice = strTargetDevice;
		ServerSocket socket = null;

		try {
			// Port 0 lets the system pick any free port; that port is reported to the scanner in
			// the POST.
			socket = new ServerSocket(0);
			String strAddr = getLocalIpAddress();

			// Without a non-loopback IPv4 address the scanner could not be told where to connect,
			// so the job fails through the catch below with a POST broadcast.
			if(strAddr == null){
				throw new Exception("LocalIpAddressError");
			}

			strAddr = strAddr.replace("/", "");

			strPort = String.valueOf(socket.getLocalPort());

			// The entry page comes from the AWIPEntryPage preference, defaulting to /AWIP.html,
			// while abortScan always posts to /AWIP.html.
			String url = "http://" + strTargetDevice
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AWIPEntryPage", "/AWIP.html");

			BasicHttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 20000;
			// A 20 s connect timeout and a 28 s read timeout for the scan POST, which blocks this
			// worker thread until the scanner answers.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 28000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// HttpClient instance using these parameters.
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost post = new HttpPost(url);

			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// destURL and port tell the scanner where to open the data connection back to this
			// phone.
			list.add(new BasicNameValuePair("destURL", strAddr));
			list.add(new BasicNameValuePair("port", strPort));
			list.add(new BasicNameValuePair("color", strColorMode));			
			list.add(new BasicNameValuePair("fileFmt", strFileFormat));			
			
			

			// For an Auto original area, when the scanner does both crop/deskew and color
			// matching, the area is sent as Auto with no overscan field. Otherwise, with the
			// over_scan preference on, the overscan value is sent, and a fixed-paper-size device
			// also gets strADFMAX as the area. A non-Auto area always sends overscan NONE.
			if(strOriginalScanArea.equalsIgnoreCase("Auto")){
				//use auto size
				//for cropdeskew switch
				if(strCropDeskew.compareTo("YES") == 0&&strColorMatching.compareTo("YES") == 0) //user open cropDeskew switch			
				{
					strScanArea = "Auto";
				}else{
					if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("over_scan", false)){
						//OverScan control
						PaperSize = DeviceCapabilityHelper.getPaperSizeXML();
						if(PaperSize.compareTo("Auto")==0){
							//do nothing
						}else{
							strScanArea = strADFMAX; //fix paper size,use overscan
						}
						list.add(new BasicNameValuePair("overscan", strOverScan));	
					}
				}
			}else{									
				list.add(new BasicNameValuePair("overscan", "NONE"));									
			}
			
			
			list.add(new BasicNameValuePair("predefScanArea", strScanArea));			
			list.add(new BasicNameValuePair("predefRes", strResolution));
			list.add(new BasicNameValuePair("duplex", strDuplex));
			// Capability fields are sent only when the extra is exactly "YES"; the ON/OFF value
			// comes from the user's preference.
			if(strAutoOrientation.compareTo("YES") == 0){
                if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_orientation", false)){
                    list.add(new BasicNameValuePair("autoOrientation", "ON"));
				}else{
					list.add(new BasicNameValuePair("autoOrientation", "OFF"));
				}
			}
			// mfdLength is offered only when the scanner does neither crop/deskew nor color
			// matching, and is ON only with the preference set and a non-Auto original area.
			if(strMFDLength.compareTo("YES") == 0&&strCropDeskew.compareTo("NO") == 0&&strColorMatching.compareTo("NO") == 0){
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("multi_feed_length", false)&&!strOriginalScanArea.equalsIgnoreCase("Auto")){
					list.add(new BasicNameValuePair("mfdLength", "ON"));
				}else{
					list.add(new BasicNameValuePair("mfdLength", "OFF"));
				}
			}
            // Ultrasonic detection is offered unless the scanner does both crop/deskew and color
            // matching.
            if(strMFDUltrasonic.compareTo("YES") == 0&&!(strCropDeskew.compareTo("YES") == 0&&strColorMatching.compareTo("YES") == 0))
			{
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("multi_feed_ultrasonic", false)){
					list.add(new BasicNameValuePair("mfdUltrasonic", "ON"));
				}else{
					list.add(new BasicNameValuePair("mfdUltrasonic", "OFF"));
				}
			}
			if(strEjectDir.compareTo("YES") == 0)
            {
				Log.d(TAG,"---------------------------Jordan ---- EjectDir = "+PreferenceManager
                        .getDefaultSharedPreferences(this).getString("eject_dir", ""));
				// Only an exact "Feeding Direction" preference selects FeedingDir; any other
				// value, including an unset one, sends ReverseFeedingDir.
				if(PreferenceManager
                    .getDefaultSharedPreferences(this).getString("eject_dir", "").compareTo("Feeding Direction") == 0)
				{
					list.add(new BasicNameValuePair("ejectDir", "FeedingDir"));
				}
				else
				{
					list.add(new BasicNameValuePair("ejectDir", "ReverseFeedingDir"));
				}
            }
			list.add(new BasicNameValuePair("action", "Scan2App"));

			for (NameValuePair nvp : list) {
				Loog.d(getApplicationContext(), TAG, nvp.getName()+"="+nvp.getValue(), true, false);
			}
			
			// Built only for logging and the debug toast; these values are not URL-encoded, unlike
			// the entity that is actually posted.
			String output = url +"?";
			for (NameValuePair nvp : list) {
				output += (nvp.getName() + "=");
				output += (nvp.getValue() + "&");
			}
			
			Loog.i(getApplicationContext(), "Parameters123", output, true, false);
			
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("DebugFile", false)){
				final String toast = output;
				// Posted to mHandler so the debug output runs on the main thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Loog.i(AppAcquireService.this, TAG, toast, true, true);
					}
				});

			}

			post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));

			HttpResponse response = client.execute(post);				

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The scanner opens the data connection only after it has accepted the scan POST,
				// so accepting comes after the 200 check. One that never connects ends the wait after
				// 20 s, as a stalled data connection does, and the job is reported as failed.
				socket.setSoTimeout(20*1000);
				// The listening socket's 20 s timeout bounds each accept; connections from other
				// hosts are closed and the wait resumes.
				Socket dataSocket = acceptFromDevice(socket, strTargetDevice);
				// Each read on the data connection times out after 20 s, which receiveData handles
				// as a socket timeout and turns into an abort.
				dataSocket.setSoTimeout(20*1000); // for  waiting time out issue.
				Log.i(TAG, "get HTTP 200 OK.");
				// receiveData returns 1 for an error scanner status in a header, 2 for an unknown
				// job status, 3 for any other exception, and 0 otherwise.
				int result = receiveData(dataSocket, strFileName); //receive file data				

				// Result 0 clears current_job_dir and broadcasts FINISH with the job folder path;
				// results 1 to 4 send errMsg as a TRANSFER broadcast.
				switch (result) {
				case 0:
					Memory.setString(this, "current_job_dir","");
					sendBC("com.selvilia.example.netdeliver.BCReceiver.FINISH", strJobName);
					break;
				case 1:
					sendBC("com.selvilia.example.netdeliver.BCReceiver.TRANSFER", errMsg);					
					break;
				case 2:
					sendBC("com.selvilia.example.netdeliver.BCReceiver.TRANSFER", errMsg);					
					break;
				case 3:
					sendBC("com.selvilia.example.netdeliver.BCReceiver.TRANSFER", errMsg);					
					break;
				case 4:
					sendBC("com.selvilia.example.netdeliver.BCReceiver.TRANSFER", errMsg);					
					break;
				}

			} else {
				// A non-200 answer is only logged; unlike the exception path, no broadcast is sent
				// from here.
				errMsg = "Post Failed with StatusCode = " + response.getStatusLine().getStatusCode();
				Loog.e(getApplicationContext(), TAG, errMsg, true, true);
			}

		} catch (Exception e) {
			// Some exceptions carry no message, so toString supplies at least the exception class
			// name.
			errMsg = "Post Failed - Exception (" + e.getMessage()+")";
			if(e.getMessage()==null){
				errMsg = "Post Failed - Exception (" + e.toString()+")";
			}
			Loog.d(getApplication(), TAG, errMsg, true, true);
			sendBC("com.selvilia.example.netdeliver.BCReceiver.POST", errMsg);
			e.printStackTrace();
		} finally {

			if (MainActivity.IS_SCANNING) {
				MainActivity.IS_SCANNING = false;
			}

			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Waits until the target device connects back to the listening socket; the socket's timeout
	 * ends each wait with a SocketTimeoutException. Connections from any other address are closed
	 * and the wait goes on. The host is taken from a parsed URL so a "host:port" device string
	 * still resolves; if parsing yields no host, the raw string is used.
	 */
	private Socket acceptFromDevice(ServerSocket server, String device) throws IOException {
		String host = Uri.parse("http://" + device).getHost();
		if (host == null) {
			host = device;
		}
		// Every address of the device is resolved once before waiting; a lookup failure throws
		// UnknownHostException, which ends the job through onHandleIntent's catch.
		InetAddress[] deviceAddrs = InetAddress.getAllByName(host);
		while (true) {
			// A SocketTimeoutException from here propagates to onHandleIntent and is reported as a
			// failed POST.
			Socket peer = server.accept();
			for (InetAddress addr : deviceAddrs) {
				if (addr.equals(peer.getInetAddress())) {
					return peer;
				}
			}
			Log.w(TAG, "ignoring connection from " + peer.getInetAddress());
			peer.close();
		}
	}

	/**
	 * Reads the device's framed stream until a job-end header, an error status or an exception.
	 * Each frame starts with a fixed-length header giving the data length, job status and scanner
	 * status. The job status selects the handling: 1 job start, 3 open a new file, 0 append image
	 * data, 4 finish the file and queue it, 2 job end, 5 ignore. Any other status aborts. Returns
	 * the status code described at the call site.
	 */
	private int receiveData(Socket client, String fileName) {

		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		
		Header header = new Header();
		byte[] buf = new byte[2048];
		int hasRead = 0;
		boolean repeat = true;
		boolean retryHeader = false;
		File file = null;
		int index = 1;
		int status = 0;
		int fileSize = 0;		
		int totalSize = 0;
		
		// The job folder is SAVING_DIR/ followed by the file_prefix setting, "scan_" by default,
		// and then folderTime.
		String prefix = Memory.getString(this, "file_prefix", "scan_");
		strJobName = globalVar.SAVING_DIR+"/" + prefix +folderTime;
		
		
		Loog.i(getApplicationContext(), "strJobName", strJobName, true, false);

		File jobsdir = new File(strJobName);

		if (!jobsdir.exists())
        {
            	jobsdir.mkdirs();
        }
		
		// Stored before any data arrives; onHandleIntent clears it only when the job ends with
		// result 0.
		Memory.setString(this, "current_job_dir",strJobName);
		
		try {								
			
			bis = new BufferedInputStream(client.getInputStream());			
			
			while (repeat) {
				// A short header read is completed in place: if the first read returned 10 bytes
				// of an H-byte header, the retry asks for H-10 more bytes at buf[10]. If the
				// stream ends, read returns -1, hasRead shrinks, and a negative offset makes read
				// throw IndexOutOfBoundsException, which ends the job with status 3.
				if (retryHeader) {
					Loog.d(getApplication(), TAG, "retrying header with length" + hasRead, true, false);										
					hasRead += bis.read(buf, hasRead, header.getHeaderLength() - hasRead);
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("DebugFile", false)){
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(AppAcquireService.this, "retry header", Toast.LENGTH_LONG).show();
								Loog.i(AppAcquireService.this, TAG, "retry header", true, true);
							}


						});
					}
					Loog.d(getApplication(), TAG, "header retry read length" + hasRead, true, false);										
				} else {
					hasRead = bis.read(buf, 0, header.getHeaderLength());				
				}
				// Only a complete header is parsed; the fields sit at byte offsets 0, 4, 8, 10,
				// 14, 15 and 20 of buf.
				if (hasRead == header.getHeaderLength()) {
					header.setDataLength(buf, 0);
					header.setDataOffset(buf, 4);
					header.setVersion(buf, 8);
					header.setScannerStatus(buf, 10);
					header.setJobStatus(buf[14]);
					header.setPageNo(buf[15]);
					header.setSourceType(buf);
					header.setErrorMessage(buf, 20);
					
					sourceType = header.getSourceType();

					// An error status ends the loop with status 1 and an errMsg built from the
					// error text table, the status code and the device's message.
					if (isErrorHappen(header.getScannerStatus())) {
						status = 1;
						errMsg = helper.QueryErrorText(header.getScannerStatusString()) 
								+"(" + header.getScannerStatusString()+ ")" + header.getErrorMessage();
						Loog.d(getApplication(), TAG,
								"Error occur ScannerStatus = "
										+ header.getScannerStatusString()+header.getErrorMessage(), true, true);
						repeat = false;
						retryHeader = false;
						continue;
					}
					
					Loog.d(getApplicationContext(), TAG, "header.getJobStatus = " + header.getJobStatus(), true, false);
					switch (header.getJobStatus()) {
					case 0: // image data
						// Image data is appended to the currently open file; if no file-start
						// header came first, fos is null and the write throws, giving status 3.
						totalSize = header.getDataLengthInt();
						Loog.d(getApplicationContext(), TAG, "getTransferTotalSize = " + totalSize, true, false);					
						if (totalSize > 0) {
							
							// Reads in chunks of at most buf's 2048 bytes, recomputed from what
							// remains. For totalSize 5000 it asks for 2048, 2048 and then 904
							// bytes, fewer if a read returns less.
							int readAmount = totalSize > 1024 * 2 ? 1024 * 2 : totalSize;
							fileSize = 0;
							int hasRecv;
							while ((hasRecv = bis.read(buf, 0, readAmount)) != -1) {								
								fos.write(buf, 0, hasRecv);
								fileSize += hasRecv;
								int remainSize = totalSize - fileSize;
								sendBC("com.selvilia.example.netdeliver.BCReceiver.JOB_TRANSFER", "Image " + index + " receiving " + fileSize + " byte...");

								if (remainSize > 0) {
									readAmount = remainSize > 1024 * 2 ? 1024 * 2 : remainSize;
								} else {
									break;
								}
							}
						}
						break;
					case 1: // job start
						Loog.d(getApplicationContext(), TAG, "receiveData - Job Start ::DataLength - " + totalSize, true, true);
						sendBC("com.selvilia.example.netdeliver.BCReceiver.PROGRESS", "Receiving data...");
						break;
					case 3: // file start
						// Example: fileName "doc" and fileCount 7 give "doc", then strCurrentTime,
						// then "_007", before the extension; counts above 999 simply get more
						// digits.
						strCurrentName = String.format("%s%s_%03d", fileName, strCurrentTime, fileCount);	
						fileCount++;
						strCurrentName = addFileExtension(strCurrentName);
						file = new File(jobsdir, strCurrentName);	//open file to write
						// A new FileOutputStream replaces any existing file of the same name.
						fos = new FileOutputStream(file);
						
						Loog.d(getApplicationContext(), TAG, "receiveData - File Start (" + file.getName()+")", true, true);
						// A file-start header may carry the first payload bytes, read the same
						// chunked way.
						totalSize = header.getDataLengthInt();
						if (totalSize > 0) { //image data > 0
							
							int readAmount = totalSize > 1024 * 2 ? 1024 * 2 : totalSize;
							fileSize = 0;
							int hasRecv;
							while ((hasRecv = bis.read(buf, 0, readAmount)) != -1) {
								
								fos.write(buf, 0, hasRecv);
								fileSize += hasRecv;
								int remainSize = totalSize - fileSize;
								if (remainSize > 0) {
									readAmount = remainSize > 1024 * 2 ? 1024 * 2 : remainSize;
								} else {
									break;
								}
							}
							Utils.appendLog("Bytes Received  = "+fileSize,getApplicationContext());
						}
						break;
					case 4: // file end
						// A file-end header may carry trailing payload, which is written before
						// the file is closed.
						totalSize = header.getDataLengthInt();
						if (totalSize > 0) {
							
							int readAmount = totalSize > 1024 * 2 ? 1024 * 2 : totalSize;
							fileSize = 0;
							int hasRecv;
							while ((hasRecv = bis.read(buf, 0, readAmount)) != -1) {
								fos.write(buf, 0, hasRecv);
								fileSize += hasRecv;
								int remainSize = totalSize - fileSize;
								if (remainSize > 0) {
									readAmount = remainSize > 1024 * 2 ? 1024 * 2 : remainSize;
								} else {
									break;
								}
							}
						}
						Utils.appendLog("Bytes Received  = "+fileSize,getApplicationContext());
						fos.flush();
						fos.close();
						fos = null;

						// Export jobs are excluded because their merge list comes from the export
						// callback's file array instead.
						if (bMergePDF && !bExportPDF) {
							mergeList.add(file.getAbsolutePath());
						}
						index++;

						// post-process the finished file in the thread pool
						FutureTask<String> task = new FutureTask<String>(new ImageProcess(file));
						// After an abort has shut the pool down, this submit throws
						// RejectedExecutionException, handled below.
						mExecutor.submit(task);

						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("DebugFile", false)){
							// Copies the file as it is on disk when this line runs, while its
							// ImageProcess task may already be running.
							FileUtils.copyFile(file, new File(globalVar.SAVING_DIR_ORIGINAL + "/" + file.getName()));
						}
						Loog.d(getApplication(), TAG, "receiveData - File End", true, true);
						sendBC("com.selvilia.example.netdeliver.BCReceiver.JOB_TRANSFER", "Processing...");
						break;
					case 2: // job end
						Loog.d(getApplicationContext(), TAG, "receiveData - Job End", true, false);						
						// ExportPdfImage is given the most recently received file. Its callback
						// merges the returned file list only for merge jobs whose area is Auto or
						// whose overscan is not NONE.
						if (bExportPDF) {
							
							ExportPdfImage epi = new ExportPdfImage(file, getApplicationContext(), mDiskCache);							
							String colorMode = strColorMode;
							
							String desFormat = strDesFileFormat;
							
							byte[] sourcetype = sourceType;
							boolean bautoBinary = bAutoBinary;
							String enableCrop = strOriginalScanArea;
							// Paper-size handling in the export is enabled only for an Auto
							// original area.
							boolean usePaperSize = enableCrop.equalsIgnoreCase("Auto")? true:false;
							
							epi.ExportAllPages(colorMode, desFormat, sourcetype, bautoBinary, usePaperSize,strJobName, 
								new ExportPdfImageCallback() {
									@Override
									public void onFinish(ArrayList<String> fileArray) {
									if((strScanArea.equalsIgnoreCase("Auto") || !strOverScan.equalsIgnoreCase("NONE")) && bMergePDF)
										{
		
											mergeList = fileArray;											
											mergeToPDF();
										}
										super.onFinish(fileArray);
									}
									@Override
									public void onFailure(String message) {
										super.onFailure(message);
									}
									@Override
									public void onProgressUpdate(int progress) {
										super.onProgressUpdate(progress);
										sendBC("com.selvilia.example.netdeliver.BCReceiver.JOB_TRANSFER", "Processing image " + progress);
									}
								
							});							
						}

						// The pool is shut down and this loop spins, without sleeping, until every
						// queued ImageProcess task has finished, so a merge sees fully processed
						// files.
						mExecutor.shutdown();
						Long strt = System.currentTimeMillis();

						while (!mExecutor.isTerminated()); //wait for all the rest threads terminated
						Long endt = System.currentTimeMillis();
						Long took = endt - strt;

						Utils.appendLog(took + " ms",getApplicationContext());
						Utils.appendLog("JOB DONE!!",getApplicationContext());


						// An aborted PDF job removes its whole folder; otherwise non-export merge
						// jobs are merged here.
						if(isAbortScanbyMain&&strDesFileFormat.equalsIgnoreCase("pdf")){

							Log.e("PdfHelper","Delete invalid PDF ------"+strJobName);
							File jobsdir_del = new File(strJobName);
							FileUtils.deleteDirectory(jobsdir_del);
						}else{
							// An export job has merged its exported pages in the export callback.
							if(bMergePDF && !bExportPDF){
								mergeToPDF();
							}
						}
						repeat = false;
						break;
					// Status 5 needs no action; the loop goes on to read the next header.
					case 5:
						break;
					default:
						// An unknown job status aborts the scan on the device and ends the job
						// with status 2.
						errMsg = helper.QueryErrorText(header.getScannerStatusString())
								+ "(" + header.getScannerStatusString() + ")";
						Loog.d(getApplicationContext(), TAG, "989 " + errMsg, true, true);
						status = 2;
						postAbortCmd();
						repeat = false;
						break;
					}
					retryHeader = false;
				} else {
					// incomplete header: read the rest of it on the next pass
					errMsg = "receiveData - Header Error , ScannerStatus = "
							+ header.getScannerStatusString() + " ,JobStatus = " + header.getJobStatus();
					Loog.d(getApplication(), TAG, "747 " + errMsg, true, false);
					Loog.d(getApplication(), TAG, "747 "+bytesToHex(buf),true,false);
					Loog.d(getApplication(), TAG, "header error length" + hasRead, true, false);
					retryHeader = true;
				}
			}
		} catch (final RejectedExecutionException e) {
			// Reached when the abort receiver shut the pool down before a file end; the device is
			// told to abort once more.
			sendBC("com.selvilia.example.netdeliver.BCReceiver.TRANSFER", getString(R.string.scanner_disconnected));
			postAbortCmd();
			e.printStackTrace();

		} catch (final SocketTimeoutException e) {

			Loog.i(getApplicationContext(), TAG, "socket timeout", true, false);
			sendBC("com.selvilia.example.netdeliver.BCReceiver.TRANSFER", getString(R.string.socket_timeout));
			FileUtils.deleteQuietly(new File(strJobName));
			Utils.appendLog(" Socket Error = " + getString(R.string.network_disconnected), getApplicationContext());
			postAbortCmd();
			e.printStackTrace();

		}  catch (final Exception e) {
			e.printStackTrace();
			Utils.appendLog("Error occur ScannerStatus = " + e.toString(), getApplicationContext());
			errMsg = helper.QueryErrorText(e.toString()) + "(" + e.toString() + ")";
			Loog.i(getApplicationContext(), TAG, "1026 " + errMsg, true, true);
			postAbortCmd();
			File jobsdirEmpty = new File(strJobName);
			if (jobsdirEmpty.listFiles().length == 0) {
				FileUtils.deleteQuietly(jobsdirEmpty);
			}
			// Any other failure gives status 3; the job folder is removed only if it holds no
			// files.
			status = 3;
		} finally {			

			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (bExportPDF) {
				// For export jobs, the raw file the scanner sent is removed once the export call
				// has returned.
				FileUtils.deleteQuietly(file);
			}

			// remove the job folder when nothing was saved (an aborted PDF job has removed it already)
			File jobsdirCheck = new File(strJobName);
			// The exists check is needed because an aborted PDF job has already deleted the
			// folder.
			if (jobsdirCheck.exists() && jobsdirCheck.listFiles().length == 0) {
				FileUtils.deleteQuietly(jobsdirCheck);
			}
		}

		return status;
	}

	/**
	 * Two lowercase hex digits per byte, so a byte of -1 becomes "ff" and the 2048-byte buffer
	 * logs as 4096 characters.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Picks the extension from the requested and the actual format. When they match, JPEG gives
	 * .jpg and PDF gives .pdf. A JPEG scan gives .pdf with export and otherwise keeps .jpg. A PDF
	 * scan gives .pdf, and TIFF for a PDF result gives .pdf. A wanted TIFF overrides everything
	 * with .tif, or .pdf when exporting. Any other case leaves the extension null, and string
	 * concatenation then appends "null".
	 */
	private String addFileExtension(String name) {
		
		String strExtension = ".jpg";
		
		/*
		 * strFileFormat is the format requested from the scanner,
		 * strDesFileFormat is the format the user asked for.
		 */
		
		boolean formatChanged;
		
		// formatChanged is true when the scanner sends a different format than the one requested.
		if(strFileFormat.equalsIgnoreCase(strDesFileFormat)){
			formatChanged = false;
		}else{
			formatChanged = true;
		}
		
		if(formatChanged){
			if(strFileFormat.equalsIgnoreCase("jpeg")){
				if(bExportPDF){
					
					strExtension = ".pdf";
				}			
				
			}else if(strFileFormat.equalsIgnoreCase("pdf")){
				
				
				if(bMergePDF){
							
					if(!strFileFormat.equalsIgnoreCase("jpeg")){
						if(strFileFormat.equalsIgnoreCase("TIFF")){
							
							strExtension = ".tif";					
						}else{
							strExtension = ".pdf";
						}
					}		
					
				}else{
					
					strExtension = ".pdf";
				}
				
				Loog.i(getApplicationContext(), "test", "strExtension = "+strExtension, true, false);
								
			}else if(strFileFormat.equalsIgnoreCase("TIFF") && strDesFileFormat.equalsIgnoreCase("pdf")){
				
				strExtension = ".pdf";
			}else{
				strExtension = null;
			}					
		}else{
			if(strDesFileFormat.equalsIgnoreCase("jpeg")){
				
				strExtension = ".jpg";
			}else if(strDesFileFormat.equalsIgnoreCase("pdf")){
				
				strExtension = ".pdf";
			}else{
				strExtension = null;
			}
		}
		
		// Example: TIFF wanted, scanned as JPEG without export. The format-changed branch keeps
		// .jpg, and this override turns it into .tif.
		if(strDesFileFormat.equalsIgnoreCase("tiff")){
			
			strExtension = ".tif";		
			if(bExportPDF){
				
				strExtension = ".pdf";						
			}						
		}
		
		return name + strExtension;
	}

	/**
	 * Reads the status bytes as a little-endian int; bytes 80 04 00 00 give 0x480, which, like 0
	 * and 1, counts as no error.
	 */
	private boolean isErrorHappen(byte[] code) {
		int errCode = 0;

		ByteBuffer bf = ByteBuffer.wrap(code);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		errCode = bf.getInt();

		if (errCode == 0x00000000 || errCode == 0x00000001
				|| errCode == 0x00000480) {
			return false;
		}
		return true;
	}

	private void postAbortCmd() {
		// Each call starts a new thread, so ServiceReceiver can trigger the network request from
		// the main thread, where Android forbids network I/O.
		new Thread(abortScan).start();
	}

	/**
	 * Returns the first non-loopback IPv4 address in the order the system lists interfaces, or
	 * null when none exists or the enumeration throws.
	 */
	private String getLocalIpAddress() {
		String ip = null;
		/*
		 *  Get all network interfaces of this device and check their IP addresses one by one.
		 *  "Return" when we found an IPv4 address which isn't a loopback address and return it. 
		 */ 
		try {
			
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces.hasMoreElements()) {
				NetworkInterface intf = interfaces.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {

						ip = inetAddress.getHostAddress().toString();			
						return ip;
					}
				}
			}
		} catch (Exception ex) {			
			ex.printStackTrace();
			Loog.d(getApplicationContext(), TAG, "getLocalIpAddress - " + ex.getMessage(), true, false);
		}
		return null;
	}	

	/**
	 * Posts AbortScan with this phone's address and the job's port so the device can match the
	 * running job. It allows a 60 s read timeout, and the outcome is only logged.
	 */
	private Runnable abortScan = new Runnable() {
		public void run() {

			String url = "http://" + mTargetDevice + "/AWIP.html";

			BasicHttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// HttpClient instance using these parameters.
			HttpClient client = new DefaultHttpClient(httpParameters);

			HttpPost post = new HttpPost(url);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("destURL", getLocalIpAddress()));
			list.add(new BasicNameValuePair("port", strPort));
			list.add(new BasicNameValuePair("action",
					"AbortScan"));

			try {
				post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
				HttpResponse response = client.execute(post);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Loog.d(getApplicationContext(), TAG,
							"Abort Scan - StatusCode = SC_OK", true, false);
					Utils.appendLog("AppAcquireService : Abort Scan - StatusCode = SC_OK",getApplicationContext());
				} else {

					Loog.d(getApplicationContext(), TAG,
							"Abort Scan - Post Failed with StatusCode = "
									+ response.getStatusLine().getStatusCode(),
							true, false);

				}
			} catch (Exception e) {
				e.printStackTrace();
				Loog.d(getApplicationContext(), TAG,
						"Abort Scan - Exception" + e.getMessage(), true, false);

				if(e.getMessage() == null){
					Loog.d(getApplicationContext(), TAG,
							"Abort Scan - Exception" + e.toString(), true, false);
				}
				
			}
		}
	};


	
	/**
	 * Sends the message as the MSG extra of an implicit broadcast with the given action.
	 */
	private void sendBC(String action, String msg) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("MSG", msg);
		AppAcquireService.this.sendBroadcast(intent);
	}

	/**
	 * Parses a string preference as an int; a missing key defaults to "0", giving 0, and
	 * non-numeric text throws NumberFormatException.
	 */
	private int preferenceToInteger(String s) {

		Context context = getApplicationContext();
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String str = mPrefs.getString(s, "0");
		return Integer.parseInt(str);
	}

	


	/**
	 * Merges the files in mergeList into one PDF in the color mode of the job. Binarized or BW
	 * jobs merge as BW; Color and Gray merge as such, and Gray also gets the original scan area.
	 * Any other mode merges nothing. The page count is taken before merging and stored for the
	 * output file through setPage. A non-numeric resolution is caught here and nothing is merged.
	 */
	private void mergeToPDF() {

		if(mergeList != null){
			int pdfPage = mergeList.size();
			
			sendBC("com.selvilia.example.netdeliver.BCReceiver.JOB_TRANSFER", "Making " + mergeList.size() + " Image PDF...");


			MergeToPdfHelper mergeHelper = new MergeToPdfHelper(getApplicationContext(), mergeList);
			try {
				int reso = Integer.parseInt(strResolution);

				if(bAutoBinary||strColorMode.equalsIgnoreCase("BW")){
					mergeHelper.mergeImageToPDF(MergeToPdfHelper.ColorMode.BW, reso, null, new MergeToPdfHelperCallback(){

						@Override
						public void onFinish(String fileName) {
								super.onFinish(fileName);
								mDataSource.setPage(fileName,pdfPage);
						}
						@Override
						public void onFailure(String errorMessage) {
							super.onFailure(errorMessage);

							Utils.appendLog(errorMessage,getApplicationContext());

						}



					});			
				}else if(strColorMode.equalsIgnoreCase("Color")){

					mergeHelper.mergeImageToPDF(MergeToPdfHelper.ColorMode.COLOR, reso, null,new MergeToPdfHelperCallback(){
						@Override
						public void onFinish(String fileName) {

							mDataSource.setPage(fileName,pdfPage);
							super.onFinish(fileName);						
						}
						@Override
						public void onFailure(String errorMessage) {
							super.onFailure(errorMessage);
						}

					});
				}else if(strColorMode.equalsIgnoreCase("Gray")){
					mergeHelper.mergeImageToPDF(MergeToPdfHelper.ColorMode.GRAY, reso, strOriginalScanArea,new MergeToPdfHelperCallback(){
						@Override
						public void onFinish(String fileName) {
							mDataSource.setPage(fileName,pdfPage);						
							super.onFinish(fileName);
						}
						@Override
						public void onFailure(String errorMessage) {
							super.onFailure(errorMessage);
						}

					});
				}
			}
			catch(Exception e ){
				e.printStackTrace();
			}		
		}else{
			Loog.i(getApplicationContext(), "test", "mergeList == null", true, false);
		}
	}

	/**
	 * Called after the queue of intents is empty. With the DebugFile setting on, it replaces the
	 * local debug.txt with a download from the stored scanner address. It then closes the
	 * crop/deskew helper, releases the wake lock taken in onCreate and closes the last job's data
	 * source.
	 */
	@Override
	public void onDestroy() {
		// Unregisters an event receiver in the system.
		if (mServiceReceiver != null) {
			this.unregisterReceiver(mServiceReceiver);
		}

		if (Memory.getBoolean(getApplicationContext(), "DebugFile", false)) {
			File file = new File(Environment.getExternalStoragePublicDirectory(""),"debug.txt");
			file.delete();

			DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			Uri Download_Uri = Uri.parse("http://" + Memory.getString(getApplicationContext(), "scanner_ip", "10.10.10.254") + "/" + "debug.txt");
			DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

			request.setDestinationInExternalPublicDir("","debug.txt");
			downloadManager.enqueue(request);

		}

		if (mSmartImg != null) {
			mSmartImg.CloseSmartImage();
			mSmartImg = null;
		}

		mWakeLock.release();
		Loog.i(getApplicationContext(), TAG, "service stopped!", true, false);
		mDataSource.close();
		super.onDestroy();
	}
}
