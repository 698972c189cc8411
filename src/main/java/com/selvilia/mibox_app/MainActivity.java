/*
 * Runs the main screen of a network scanning app. It finds a scanner on the local network by
 * automatic search, manual search, a chooser dialog or an NFC tag, then downloads that scanner's
 * capability XML and fills five spinners with the options the scanner reports. Start Scan packs
 * the spinner choices and the device feature flags into extras for AppAcquireService. Broadcasts
 * from that pipeline dismiss the progress dialog, restart the 20 second reachability poll and
 * reload the file list. Scanned jobs live as subfolders of an MB folder on external storage; the
 * list shows at most one row per subfolder plus any loose files, with search, delete, rename and
 * share. Shared preferences hold the connection state (scanner_ip, firmware, ssid): disableScan
 * clears it, and every successful connection path rewrites it.
 */
package com.selvilia.mibox_app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvilia.database.FileDataSource;
import com.selvilia.image.ImageCache;
import com.selvilia.image.ImageResizer;
import com.selvilia.mibox_app.model.DeviceInformationModel;
import com.selvilia.mibox_app.model.DeviceParameterModel;
import com.selvilia.mibox_app.model.Item;
import com.selvilia.mibox_app.model.Scanner;
import com.selvilia.mibox_app.support.ChooseScannerFragment;
import com.selvilia.mibox_app.support.DeviceCapabilityHelper;
import com.selvilia.mibox_app.support.FileArrayAdapter;
import com.selvilia.netdeliver.AppAcquireService;
import com.selvilia.netdeliver.GlobalVariable;
import com.selvilia.netdeliver.NfcWork;
import com.selvilia.netdeliver.SearchScanner2;
import com.selvilia.utilities.FButton;
import com.selvilia.utilities.Loog;
import com.selvilia.utilities.Memory;
import com.selvilia.utilities.ProgressHUD;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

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
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * The activity is its own listener for the Start Scan button, list clicks and scrolling, the file
 * format spinner, progress dialog cancellation (which triggers the scan abort) and the scanner
 * chooser's result, so most UI events end up in methods of this class.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener, DialogInterface.OnCancelListener,
        ChooseScannerFragment.ChooserFragmentInterface {
    private static final String TAG = "MainActivity";
    /**
     * The same request code is passed to requestPermissions from checkPermission and from the
     * manual search menu item.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 100;
    /**
     * Gates checkScannerRunnable: each run returns at once while this is false. A successful
     * connection or a finished or failed job sets it to true before posting a run; startScan and
     * any failed check set it to false.
     */
    private boolean mCheckScanner = true;
    /**
     * Created while the activity is constructed on the main thread, so every posted run of
     * checkScannerRunnable executes on the UI thread and may show toasts and change views.
     */
    private Handler handler = new Handler();
    /**
     * Holds the automatic search started in onCreate so that stopSearchScanner can cancel it or
     * drop the reference once it has finished.
     */
    private SearchScanner2 mSearchScannerTask = null;
    /**
     * Replaced on each setSearchResult; the int passed to onChooserFragmentResult is an index into
     * this list, so it must not change while the chooser is open.
     */
    private ArrayList<Scanner> servers = new ArrayList<Scanner>();
    /**
     * Shared by the scan, capability download and cancel flows; each flow shows a new dialog here,
     * and the abort thread nulls it after dismissing it.
     */
    private ProgressHUD mProgressDialog;
    private BroadcastReceiver mReceiver;
    //DropDown menu items
    private Spinner mSpinnerDPI;
    private Spinner mSpinnerPaperSize;
    private Spinner mSpinnerFileFormat;
    private Spinner mSpinnerDuplex;
    private Spinner mSpinnerColorMode;
    /**
     * Overscan keys the scanner reports for overscanADF, rebuilt in setDropDownMenuAdapters and
     * read by startScan to choose a single overscan extra.
     */
    private ArrayList<String> overScanParamsArrayList;
    private TextView noFiles;
    /**
     * The contextual action mode of the file list, stored by ActionModeCallback so that scanning,
     * delete and rename can close it.
     */
    private ActionMode mMode;
    private ActionModeCallback mActionModeCallback;
    private FButton startScan;
    private ListView mFileExploror;
    /**
     * Both appRoot and currentDir start as the MB folder on external storage; delete and rename
     * build paths from appRoot, and the list reload uses either one.
     */
    private File appRoot;
    private File currentDir;
    private FileArrayAdapter adapter;
    private SearchView mSearchView;
    /**
     * True when the newly chosen scanner has the same product id as the previous one, in which
     * case setDropDownMenuAdapters keeps the existing spinners and their selections.
     */
    private boolean mIsProductidSame;
    private DeviceParameterModel deviceParams;
    private DeviceInformationModel deviceInformation;
    private String strModelName;
    private String strActionBarInfo;
    /**
     * The list the FileArrayAdapter wraps, filled in place by setUpFileListview; adapter.clear()
     * and add() edit this same list, which is why the search filter copies from originalDir rather
     * than from here.
     */
    public static List<Item> dir;
    /**
     * Unfiltered snapshot of dir taken after every reload; the search view rebuilds the visible
     * list from it.
     */
    public static List<Item> originalDir;
    private File[] imagelist;
    public static ImageResizer mImageLoader;
    /**
     * Filled by OpenFileFolder with every file of the tapped folder just before
     * DocuDetailsActivity is started; the intent itself carries only an image index and a page
     * number.
     */
    public static ArrayList<Item> detailImageList;
    /**
     * The spinners use paired arrays: the Integer arrays hold drawable ids for display and the
     * String arrays hold the parameter values sent to the service, both at the same index.
     * startScan reads the String arrays at each spinner's selected position, so both arrays must
     * keep the same length and order.
     */
    private String[] fileFmtParamsArray;
    private Integer[] fileFmtArray;
    private String[] predefScanAreaParamsArray;
    private Integer[] predefScanAreaArray;
    private String[] predefResParamsArray;
    private Integer[] predefResArray;
    private String[] duplexParamsArray;
    private Integer[] duplexArray;
    private String[] colorModeParamsArray;
    private Integer[] colorModeArray;
    /**
     * Static flag set by startScan; while it is true, onResume skips the list reload and
     * clearCurrentJobDir does not delete the current job folder.
     */
    public static boolean IS_SCANNING;
    private FileDataSource dataSource;
    private String mProductid;
    /**
     * Set once the user cancels a scan, so that later JOB_TRANSFER progress messages no longer
     * overwrite the cancelling text in the dialog.
     */
    private boolean canceled;
    public String devicePaperSizeinfo = "123";
    private LinearLayout viewScanSettings;
    private NfcWork mNfcWork;
    /**
     * Records that AppAcquireService has been started, so the next startScan stops the running
     * instance before starting a new one; the FINISH broadcast resets it.
     */
    private boolean isAppAcquireServiceOn = false;
    /**
     * Sends the abort request to the scanner's AWIP.html as a form POST with destURL (this phone's
     * IPv4 address), port when the service has one, and action=AbortScan. postAbortCmd runs it on
     * a new thread because HttpClient.execute blocks and network calls are not allowed on the main
     * thread. Connect timeout is 20000 ms and read timeout 60000 ms.
     */
    private Runnable abortScan = new Runnable() {
        @Override
        public void run() {
            String url;
            SharedPreferences shardShell = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String scannerIpAddress = shardShell.getString("scanner_ip", "");
            url = "http://" + scannerIpAddress + "/AWIP.html";

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            String localAddress;

            // getLocalIpAddress returns the first non-loopback IPv4 address on any interface, or
            // null when it finds none.
            localAddress = getLocalIpAddress();
            nameValuePairs.add(new BasicNameValuePair("destURL", localAddress));

            // The port pair is sent only once AppAcquireService has set strPort; before any scan
            // it is left out.
            if (AppAcquireService.strPort != null) {
                String port = AppAcquireService.strPort;
                nameValuePairs.add(new BasicNameValuePair("port", port));
            }

            nameValuePairs.add(new BasicNameValuePair("action", "AbortScan"));

            for (NameValuePair pair : nameValuePairs) {
                Log.d(TAG, pair.getName() + "=" + pair.getValue());
            }

            String loguri = url + "?";
            for (NameValuePair pair : nameValuePairs) {
                loguri = loguri + pair.getName() + "=";
                loguri = loguri + pair.getValue() + "&";
            }
            Utils.appendLog(loguri, getApplicationContext());

            // Any status other than 200 is only logged; the abort is not retried and the caller is
            // not told the result.
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                HttpResponse response = httpClient.execute(httpPost);

                //Check if server responded successfully
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Utils.appendLog("Abort Scan - StatusCode = SC_OK", getApplicationContext());
                    Log.d(TAG, "Abort Scan - StatusCode = SC_OK");
                } else {
                    Utils.appendLog("Abort Scan - Post Failed with StatusCode = " +
                            response.getStatusLine().getStatusCode(), getApplicationContext());
                    Log.d(TAG, "Abort Scan - Post Failed with StatusCode = " +
                            response.getStatusLine().getStatusCode());
                }

            } catch (Exception e) {
                // The message is always logged to logcat; the exception's toString goes to the log
                // file only when getMessage returns null.
                Log.d(TAG, "Abort Scan - Exception" + e.getMessage());
                if (e.getMessage() == null) {
                    Utils.appendLog("Abort Scan - Exception" + e.toString(), getApplicationContext());
                    Log.d(TAG, "Abort Scan - Exception" + e.toString());
                }
            } finally {
                // Runs on success, non-200 and exception alike, so the cancelling dialog shown by
                // onCancel is always closed once the request ends.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
    };
    private Runnable checkScannerRunnable = new Runnable() {
        @Override
        public void run() {
            // Polling stops once mCheckScanner is false. A run that was already posted still
            // executes, but it returns here without sending a request. startScan and a failed
            // check set the flag to false; onPause only drops the pending run, which onResume
            // posts again.
            if (!mCheckScanner) {
                return;
            }
            String url;

            // Reads the scanner address through Memory rather than PreferenceManager; the poll
            // simply requests the capability XML as a reachability probe and ignores the body.
            url = "http://" + Memory.getString(MainActivity.this, "scanner_ip", "") + "/getxmlcapability.xml";
            AsyncHttpClient client = new AsyncHttpClient();
            // loopj calls back through a handler on the thread that made the request, here the
            // main thread, so the callbacks may show toasts and change the button.
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    // A 200 reply schedules the next probe 20 * 1000 = 20000 ms later, so the poll
                    // keeps itself alive; any other code counts as disconnected and ends the
                    // chain.
                    if (statusCode != HttpStatus.SC_OK) {
                        Toast.makeText(MainActivity.this, getString(R.string.scanner_disconnected), Toast.LENGTH_SHORT).show();
                        mCheckScanner = false;
                        disableScan();
                    } else {
                        handler.postDelayed(checkScannerRunnable, 20 * 1000);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Connection errors and timeouts take the same path as a non-200 reply: toast,
                    // stop polling and grey out the scan button.
                    super.onFailure(error, content);
                    Toast.makeText(MainActivity.this, getString(R.string.scanner_disconnected), Toast.LENGTH_SHORT).show();
                    mCheckScanner = false;
                    disableScan();
                }
            });
        }
    };

    /**
     * Order matters: init opens the database and creates the lists and folders, and findViews must
     * run before setUpFileListview, which uses the no-files label. The adapter is created after
     * the first list load, so that load skips notifyDataSetChanged, but the adapter wraps the
     * already filled dir list. The automatic scanner search starts before the image cache is set
     * up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.main_theme));

        // setVmPolicy is given the policy built from this fresh builder, which replaces the VM
        // policy the process had before.
        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            vmPolicyBuilder.detectFileUriExposure();
        }
        init();
        findViews();
        setListeners();
        // Fills dir and originalDir before any adapter exists; the adapter null check inside
        // setUpFileListview allows this first call.
        setUpFileListview(currentDir);
        //For Auto Search
        mSearchScannerTask = new SearchScanner2(MainActivity.this);
        mSearchScannerTask.execute();
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("thumbs");
        // Thumbnails are sized to 72 dp converted to pixels for this device, with ic_launcher
        // shown while each one loads.
        mImageLoader = new ImageResizer(this, (int) Utils.convertDpToPixel(72, getApplicationContext()));
        mImageLoader.setLoadingImage("ic_launcher");
        mImageLoader.setImageCache(ImageCache.findOrCreateCache(this, cacheParams));
        // The adapter receives the static dir list itself, so the in-place changes made by
        // setUpFileListview show up after notifyDataSetChanged without a new adapter.
        adapter = new FileArrayAdapter(MainActivity.this, R.layout.file_view, dir, mImageLoader, dataSource);
        mFileExploror.setAdapter(adapter);
        // Multiple-modal choice makes a long press start the contextual action mode handled by
        // mActionModeCallback, which setListeners registers.
        mFileExploror.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // NfcWork is fed onNewIntent, onPause and onResume from this activity; tag data comes back
        // through setNfcInfo.
        mNfcWork = new NfcWork(this);
        checkPermission(this);
    }

    /**
     * Checks write storage, camera and fine location. If any one of the three is missing, only
     * WRITE_EXTERNAL_STORAGE is requested; for example, with write granted and camera denied the
     * dialog asks for write again.
     */
    private void checkPermission(Context context) {
        int permissionWrite = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCamera = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int permissionLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        //If any permission is missing, request write external storage
        if (permissionWrite != PackageManager.PERMISSION_GRANTED ||
                permissionCamera != PackageManager.PERMISSION_GRANTED ||
                permissionLocation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Recolors every menu title white with a span, then wires the search action view. mSearchView
     * stays null until this runs, which is why other methods check it before use.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString spanString = new SpannableString(item.getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
        setUpFileFilter(menu);
        return true;
    }

    /**
     * Besides the view listeners, this creates and registers the broadcast receiver, so it must
     * run after findViews and after init has created mActionModeCallback.
     */
    private void setListeners() {
        startScan.setOnClickListener(this);
        mFileExploror.setOnItemClickListener(this);
        mFileExploror.setOnScrollListener(this);
        mFileExploror.setMultiChoiceModeListener(mActionModeCallback);
        // The file format spinner is the only one given this listener; its choice reshapes the
        // color mode spinner in onItemSelected.
        mSpinnerFileFormat.setOnItemSelectedListener(this);
        // One receiver handles all five scan pipeline actions and is registered once per action
        // below; the single unregisterReceiver in onDestroy removes every one of those
        // registrations.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // FINISH ends a scan: the dialog goes, polling restarts, and the list is rebuilt
                // from appRoot so the new job folder appears.
                if (intent.getAction().equals("com.selvilia.example.netdeliver.BCReceiver.FINISH")) {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    isAppAcquireServiceOn = false;
                    mCheckScanner = true;
                    handler.post(checkScannerRunnable);
                    //check file count

                    setUpFileListview(appRoot);
                }
                // Progress text from the service replaces the dialog message while a scan runs;
                // once the user has cancelled, the cancelling text is kept.
                if (intent.getAction().equals("com.selvilia.example.netdeliver.BCReceiver.JOB_TRANSFER")) {
                    if (!canceled) {
                        mProgressDialog.setMessage(intent.getExtras().getString("MSG"));
                    }
                }
                // TRANSFER, POST and JOB_ERROR all end the job the same way as FINISH (dismiss,
                // repoll, reload) and also toast the MSG extra, which may be an error text.
                if (intent.getAction().equals("com.selvilia.example.netdeliver.BCReceiver.TRANSFER")
                        || intent.getAction().equals("com.selvilia.example.netdeliver.BCReceiver.POST") // handle transmission error
                        || intent.getAction().equals("com.selvilia.example.netdeliver.BCReceiver.JOB_ERROR")) {

                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    mCheckScanner = true;
                    handler.post(checkScannerRunnable);
                    setUpFileListview(appRoot);
                    Toast.makeText(MainActivity.this, intent.getExtras().getString("MSG"), Toast.LENGTH_SHORT).show();

                    // A message that contains the listed error code, or that equals exactly
                    // "Socket timeout", also clears the connection and disables scanning until the
                    // next search.
                    if (intent.getExtras().getString("MSG") != null) {
                        if (intent.getExtras().getString("MSG").contains("0xe3070002") ||
                                intent.getExtras().getString("MSG").equals("Socket timeout")) {
                            disableScan();
                        }
                    }
                }
            }
        };
        registerReceiver(mReceiver, new IntentFilter("com.selvilia.example.netdeliver.BCReceiver.FINISH"));
        registerReceiver(mReceiver, new IntentFilter("com.selvilia.example.netdeliver.BCReceiver.JOB_TRANSFER"));
        registerReceiver(mReceiver, new IntentFilter("com.selvilia.example.netdeliver.BCReceiver.TRANSFER"));
        registerReceiver(mReceiver, new IntentFilter("com.selvilia.example.netdeliver.BCReceiver.POST"));
        registerReceiver(mReceiver, new IntentFilter("com.selvilia.example.netdeliver.BCReceiver.JOB_ERROR"));
    }

    /**
     * Requires the inflated menu, so it runs from onCreateOptionsMenu; until then mSearchView is
     * null and the list is unfiltered.
     */
    private void setUpFileFilter(Menu menu) {
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchMenu.getActionView();
        mSearchView.setQueryHint(getResources().getString(R.string.search_hint));
        // Submit and change filter the same way: clear the adapter, which empties dir, then add
        // back each item from originalDir whose name contains the query, case-insensitively under
        // Locale.US. For example "inv" keeps "Invoice_2" and drops "Scan_1"; an empty query
        // restores all items. Returning false leaves the SearchView's default handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                adapter.clear();
                if (s.length() > 0) {
                    for (Item i : originalDir) {
                        if (i.getName().toLowerCase(Locale.US).contains(s.toLowerCase(Locale.US))) {
                            adapter.add(i);
                        }
                    }
                } else {
                    adapter.clear();
                    adapter.addAll(originalDir);
                }
                adapter.notifyDataSetChanged();
                Log.d(TAG, "Submit Query Text = " + s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.clear();
                if (s.length() > 0) {
                    for (Item i : originalDir) {
                        if (i.getName().toLowerCase(Locale.US).contains(s.toLowerCase(Locale.US))) {
                            adapter.add(i);
                        }
                    }
                } else {
                    adapter.clear();
                    adapter.addAll(originalDir);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Log.d(TAG, "Change Query Text = " + s);
                return false;
            }
        });
    }

    /**
     * Refresh reloads from appRoot; the other cases open the Wi-Fi picker, start a manual search,
     * open settings or show the About dialog. Every item still reaches
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                setUpFileListview(appRoot);
                break;

            case android.R.id.home:
                // Moves up only when the parent folder is named MB, ignoring case; for example
                // currentDir .../MB/job1 moves to .../MB, while currentDir .../MB itself stays,
                // because its parent has another name.
                if (currentDir.getParentFile().getName().equalsIgnoreCase("MB")) {
                    currentDir = currentDir.getParentFile();
                    if (strActionBarInfo != null)
                        getActionBar().setTitle(strActionBarInfo);
                    setUpFileListview(currentDir);
                }
                break;
            case R.id.action_wifi:
                // Opens the system Wi-Fi picker with request code 1 so the user can join the
                // scanner's network.
                Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivityForResult(intent, 1);
                break;
            //for manual searching scanner.
            case R.id.action_search_scanner:
                // A manual search needs write storage permission; without it the request is shown
                // and no search starts.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                } else {
                    SearchScanner2 task = new SearchScanner2(MainActivity.this);
                    task.execute();
                }
                break;
            case R.id.action_settings:
                OpenSettingMenu();
                break;
            case R.id.action_about:
                OpenAboutDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the database that init opened and unregisters the receiver that setListeners
     * registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dataSource != null) {
            dataSource.close();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mNfcWork.newIntent(intent);
    }

    /**
     * Drops the pending poll so no probe runs while the activity is in the background; onResume
     * posts a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(checkScannerRunnable);
        mNfcWork.pause();
    }

    /**
     * Reloads the list unless a scan is writing files. The title shows the model and IP only when
     * a real address is stored. removeCallbacks before post keeps a single poll chain alive; if
     * mCheckScanner is false the posted run returns at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mImageLoader.setExitTasksEarly(false);
        if (!IS_SCANNING) {
            setUpFileListview(appRoot);
        }
        SharedPreferences sharpreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String scannerIpAddress = sharpreference.getString("scanner_ip", "");
        if (!scannerIpAddress.equals("Not connected") && scannerIpAddress.length() != 0) {
            strActionBarInfo = strModelName + "  " + scannerIpAddress;
            getActionBar().setTitle(strActionBarInfo);
        }
        // Submitting the current query again reruns onQueryTextSubmit, so the freshly loaded list
        // is filtered the same way as before the pause.
        if (mSearchView != null) {
            mSearchView.setQuery(mSearchView.getQuery(), true);
        }
        handler.removeCallbacks(checkScannerRunnable);
        handler.post(checkScannerRunnable);
        mNfcWork.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only the Start Scan button is registered with this listener, so the switch has a single
     * case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_scan:
                startScan();
                Log.d(TAG, "Press the Start Scan Button.");
                break;
        }
    }

    /**
     * For a folder row the item's path is the first file inside that folder, so its parent is the
     * job folder itself; for a loose file the parent is the MB folder.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.file_exploror:
                Item entry = adapter.getItem(position);
                if (entry != null) {
                    File file = new File(entry.getPath());
                    OpenFileFolder(new File(file.getParent()), position);
                }
                break;
        }
    }

    /**
     * Rebuilds detailImageList from the non-directory files of parentDir sorted by name, then
     * opens DocuDetailsActivity at the tapped item's page. If the folder cannot be listed, the
     * method returns before starting the activity. Errors while reading files are only logged, and
     * the activity still opens with whatever was collected.
     */
    private void OpenFileFolder(File parentDir, int currentPosition) {
        detailImageList.clear();
        try {
            File[] filelist = parentDir.listFiles();

            if (filelist == null) {
                return;
            }
            Arrays.sort(filelist, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });

            Item item;
            for (File img : filelist) {
                Date date = new Date(img.lastModified());
                DateFormat formatter = DateFormat.getDateTimeInstance();
                String formattedDate = formatter.format(date);
                // Format codes come from the extension alone: jpg or jpeg give 12, pdf gives 11,
                // tif gives 13 and anything else 404; for example "P1.JPEG" is lowercased first
                // and gets 12.
                if (!img.isDirectory()) {
                    int format = 404;
                    String lastName = img.getName().toLowerCase(Locale.US);
                    if (lastName.endsWith("jpg") || lastName.endsWith("jpeg")) {
                        format = 12;
                    } else if (lastName.endsWith("pdf")) {
                        format = 11;
                    } else if (lastName.endsWith("tif")) {
                        format = 13;
                    }
                    // Size uses integer division, so 2047 bytes shows as "1 KB" and anything under
                    // 1024 bytes as "0 KB".
                    item = new Item(img.getName(), img.length() / 1024 + " KB",
                            formattedDate, img.getAbsolutePath(), "file_icon", img.lastModified(), format);
                    detailImageList.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.appendLog(e.toString(), getApplicationContext());
        }

        Intent mIntent = new Intent(MainActivity.this, DocuDetailsActivity.class);
        mIntent.putExtra(DocuDetailsActivity.EXTRA_IMAGE, 0);
        // The position parameter is reused to hold the page number taken from the tapped adapter
        // item, which becomes EXTRA_PAGE.
        currentPosition = adapter.getItem(currentPosition).getPage();
        mIntent.putExtra(DocuDetailsActivity.EXTRA_PAGE, currentPosition);
        startActivity(mIntent);
        // Records RESULT_OK with the same intent as this activity's own result; it matters only if
        // this activity was itself started for a result.
        setResult(RESULT_OK, mIntent);
    }

    /**
     * Once scrolling stops, thumbnail loading is allowed to run again.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mImageLoader.setExitTasksEarly(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * Opens the database first because the adapter and the capability lookups use it. applies
     * settings defaults without overwriting values the user already set, and marks the scanner
     * firmware as not connected until a scanner is found; commit writes synchronously.
     */
    private void init() {
        dataSource = new FileDataSource(this);
        dataSource.open();
        // paths and root are the same MB folder under external storage, so currentDir and appRoot
        // start equal.
        String paths = Environment.getExternalStorageDirectory().getPath() + "/MB/";
        String root = Environment.getExternalStorageDirectory().getPath() + "/MB/";
        currentDir = new File(paths);
        appRoot = new File(root);
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        dir = new ArrayList<Item>();
        originalDir = new ArrayList<Item>();
        detailImageList = new ArrayList<Item>();
        mActionModeCallback = new ActionModeCallback();
        SharedPreferences sharpreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharpreference.edit();
        editor.putString("AWIPEntryPage", "/AWIP.html");
        editor.putString("scanner_fw", "Not connected");
        editor.commit();
        strModelName = "";
    }

    /**
     * startScan must be assigned before disableScan, which changes the button. viewScanSettings is
     * looked up after that call, which is why disableScan checks it for null.
     */
    private void findViews() {
        mSpinnerDPI = (Spinner) findViewById(R.id.spinner1);
        mSpinnerPaperSize = (Spinner) findViewById(R.id.spinner2);
        mSpinnerFileFormat = (Spinner) findViewById(R.id.spinner3);
        mSpinnerDuplex = (Spinner) findViewById(R.id.spinner4);
        mSpinnerColorMode = (Spinner) findViewById(R.id.spinner5);
        startScan = (FButton) findViewById(R.id.start_scan);
        disableScan(); // default disable scan button.
        noFiles = (TextView) findViewById(R.id.no_files);
        viewScanSettings = (LinearLayout) findViewById(R.id.scan_settings);
        mFileExploror = (ListView) findViewById(R.id.file_exploror);
    }

    /**
     * Turns the greyed button back into the themed Start Scan button and shows the scan settings
     * row; it is called only after the spinners are filled.
     */
    private void enableScan() {
        Log.e(TAG, "enableScan");
        startScan.setEnabled(true);
        startScan.setText(getString(R.string.start_scan));
        startScan.setButtonColor(getResources().getColor(R.color.main_theme));
        startScan.setShadowColor(getResources().getColor(R.color.fbutton_enable_shadow_color));
        viewScanSettings.setVisibility(View.VISIBLE);
        Log.e(TAG, "ScanSetting = visible !!");
    }

    /**
     * Resets every connection preference to "Not connected" or an empty IP, restores the app name
     * as title, greys the button with the not-found text and hides the settings row. Other code
     * that reads scanner_ip afterwards sees an empty string.
     */
    private void disableScan() {
        Log.i(TAG, "disableScan");

        SharedPreferences shardShell = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = shardShell.edit();

        shardShell = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = shardShell.edit();
        editor.putString("firmware", "Not connected");
        editor.putString("scanner_ip", "");
        editor.putString("ssid", "Not connected");
        editor.putString("scanner_fw", "Not connected");
        editor.putString("mibox_fw", "Not connected");
        getActionBar().setTitle(getString(R.string.app_name));
        editor.commit();
        startScan.setButtonColor(getResources().getColor(R.color.fbutton_color_asbestos));
        startScan.setShadowColor(getResources().getColor(R.color.fbutton_default_shadow_color));
        startScan.setEnabled(false);
        startScan.setText(getString(R.string.scanner_not_found));
        if (viewScanSettings != null) {
            viewScanSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Spinner adapter showing only a drawable per row. images holds drawable ids, and hidenItems
     * lists positions whose image is hidden; such a row is still in the list but shows no image.
     */
    public class DropDownMenuAdapter extends ArrayAdapter<Integer> {
        Integer[] images;
        Integer[] hidenItems;

        public DropDownMenuAdapter(Context context, int simple_spinner_item, Integer[] images, Integer[] hidenItems) {
            super(context, simple_spinner_item, images);
            this.images = images;
            this.hidenItems = hidenItems;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new row on every call and ignores convertView, so the dropped-down list and
         * the closed spinner use the same layout.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.simple_spinner_item, parent, false);
            ImageView image = (ImageView) row.findViewById(R.id.spinner_image);
            image.setBackgroundResource(images[position]);
            // The int position is boxed and compared with equals, so hidenItems {0, 1} hides the
            // images at positions 0 and 1.
            if (contains(hidenItems, position)) {
                image.setVisibility(View.GONE);
            }
            return row;
        }
    }

    /**
     * Wraps the array as a list and tests with equals; for example {2} contains 2 is true, and an
     * empty array contains nothing.
     */
    public <T> boolean contains(T[] array, T v) {
        return Arrays.asList(array).contains(v);
    }

    /**
     * Rebuilds dir from parentDir. Folder rows come first and loose files after, each group sorted
     * by reverse NAME_AND_TIME. It then refreshes originalDir, notifies the adapter and reapplies
     * the search query. A leftover job folder is deleted first so it does not appear in the list.
     */
    private void setUpFileListview(File parentDir) {

        clearCurrentJobDir();
        File[] filelist = parentDir.listFiles();
        // Sorts oldest first by modification time. Collections.sort is stable, so this order
        // decides ties under the later NAME_AND_TIME sort.
        if (filelist != null) {
            Arrays.sort(filelist, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    long l1 = lhs.lastModified();
                    long l2 = rhs.lastModified();
                    // Maps the difference to its sign: 2000 against 1000 gives 1, equal times give
                    // 0, and 1000 against 2000 gives -1.
                    return (l1 - l2 > 0) ? 1 : ((l1 - l2 == 0) ? 0 : -1);
                }
            });
        } else
            noFiles.setVisibility(View.VISIBLE);

        List<Item> fls = new ArrayList<Item>();
        dir.clear();
        try {
            for (File img : filelist) {
                Date date = new Date(img.lastModified());
                DateFormat formatter = DateFormat.getDateTimeInstance();
                String formattedDate = formatter.format(date);
                if (img.isDirectory()) {
                    //for subfolder content
                    File[] subfilelist = img.listFiles();
                    // Counts every entry in the subfolder, subfolders included; 1 gives "1 image"
                    // and 0 or 3 give "0 images" or "3 images".
                    int nof = (subfilelist != null) ? subfilelist.length : 0;
                    String nos = String.valueOf(nof);
                    String desc;
                    if (nof == 1) {
                        desc = nos + " image";
                    } else {
                        desc = nos + " images";
                    }
                    // Sorting by name makes the first non-directory file in alphabetical order the
                    // one whose path and format represent the folder row.
                    Arrays.sort(subfilelist, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    });
                    // Errors inside one subfolder are logged and only that folder's row is lost;
                    // the outer loop goes on with the next entry.
                    try {
                        for (File mimg : subfilelist) {
                            if (!mimg.isDirectory()) {
                                int format = 404;
                                String lastName = mimg.getName().toLowerCase(Locale.US);
                                if (lastName.endsWith("jpg") || lastName.endsWith("jpeg")) {
                                    format = 12;
                                } else if (lastName.endsWith("pdf")) {
                                    format = 11;
                                } else if (lastName.endsWith("tif")) {
                                    format = 13;
                                }
                                // The row carries the folder's name and date but the first file's
                                // path, time and format; onItemClick relies on that path to find
                                // the folder.
                                dir.add(new Item(img.getName(), desc, formattedDate, mimg.getAbsolutePath(),
                                        "file_icon", mimg.lastModified(), format));
                                // Stops after the first file, so each subfolder yields at most one
                                // row, and a folder holding no files gets no row.
                                break;//load first one picture
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.appendLog(e.toString(), getApplicationContext());
                    }
                } else {
                    int format = 404;
                    String lastName = img.getName().toLowerCase(Locale.US);
                    if (lastName.endsWith("jpg") || lastName.endsWith("jpeg")) {
                        format = 12;
                    } else if (lastName.endsWith("pdf")) {
                        format = 11;
                    } else if (lastName.endsWith("tif")) {
                        format = 13;
                    }

                    fls.add(new Item(img.getName(), img.length() / 1024 + " KB",
                            formattedDate, img.getAbsolutePath(), "file_icon", img.lastModified(), format));
                }
            }
            // The empty label shows when the directory held neither a usable folder nor a file.
            if (fls.size() == 0 && dir.size() == 0) {
                noFiles.setVisibility(View.VISIBLE);
            } else {
                noFiles.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utils.appendLog(e.toString(), getApplicationContext());
        }

        //display directory(folder) list.
        Collections.sort(dir, Collections.reverseOrder(Item.Comparators.NAME_AND_TIME));
        Collections.sort(fls, Collections.reverseOrder(Item.Comparators.NAME_AND_TIME));
        // Appending the files after the sorted folders keeps all folder rows above the loose
        // files.
        dir.addAll(fls);

        // Snapshot taken after the merge so the search filter starts from the full, ordered list.
        originalDir.clear();
        originalDir.addAll(dir);
        if (adapter != null) { //for main view
            adapter.notifyDataSetChanged();
        }
        // Resubmitting the current query filters the reloaded list again; an empty query keeps
        // every row.
        if (mSearchView != null) { // for searchview
            mSearchView.setQuery(mSearchView.getQuery(), true);
        }
    }

    /**
     * Deletes the folder whose path is stored under current_job_dir, then clears the key. If the
     * delete throws, the key is kept and the next call tries again. Nothing happens while a scan
     * runs or when the key is empty.
     */
    private void clearCurrentJobDir() {
        if (IS_SCANNING) return;
        //Clear the incorrectly scanned folders.
        String currentBasefilename = Memory.getString(this, "current_job_dir", "");
        if (!currentBasefilename.equals("")) {
            try {
                FileUtils.deleteDirectory(new File(currentBasefilename));
                Memory.setString(this, "current_job_dir", "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the downloaded XML to DeviceCapabilityHelper, which stores it for the model in
     * dataSource, then reads back the device information and parameter maps that startScan and
     * OpenSettingMenu use. Scanning is enabled only when the helper's function list contains
     * ScanToApp.
     */
    private void getCapabilityAndSetMenu(String modelName) {
        DeviceCapabilityHelper.getDeviceCapability(getApplicationContext(), dataSource, modelName);
        deviceInformation = dataSource.getDeviceInformation(modelName);
        deviceParams = dataSource.getDeviceParams(modelName);

        String scannerIpAddress = Memory.getString(getApplicationContext(), "scanner_ip", "");
        strActionBarInfo = strModelName + "  " + scannerIpAddress;
        getActionBar().setTitle(strActionBarInfo);
        if (DeviceCapabilityHelper.functions.contains("ScanToApp")) {
            setDropDownMenuAdapters();
        } else {
            disableScan();
            SpannableString msg = new SpannableString(getString(R.string.scanner_not_supported_scan_to_mobile));
            Linkify.addLinks(msg, Linkify.ALL);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.error));
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialogNotSupport = builder.create();
            // The message TextView exists only once the dialog is shown, so the link movement
            // method is set after show; without it the linkified text would not react to taps.
            dialogNotSupport.show();
            ((TextView) dialogNotSupport.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance()); //make the link clickable
        }
    }

    /**
     * When the product id differs from the previous one, the scanner's parameter maps are turned
     * into spinner contents. When it is the same, the spinners and their selections are kept.
     * Either way scanning ends up enabled.
     */
    private void setDropDownMenuAdapters() {
        if (!mIsProductidSame) {
            Map<String, String> colorModes = new HashMap<String, String>();
            Map<String, String> fileFormats = new HashMap<String, String>();
            // Orders scan areas by the number before the x, so "148x210" comes before "210x297".
            SortedMap<String, String> scanAreas = new TreeMap<>(new Comparator<String>() {

                @Override
                public int compare(String lhs, String rhs) {
                    Log.i(TAG, lhs + " " + rhs);
                    return Integer.parseInt(lhs.toLowerCase().split("x")[0]) > Integer.parseInt(rhs.toLowerCase().split("x")[0]) ? 1 : -1;
                }

            });
            // A TreeMap keyed by Integer gives ascending numeric order, for example 150, 200, 300,
            // 600 rather than string order.
            Map<Integer, String> resolutions = new TreeMap<Integer, String>();
            Map<String, String> duplexModes = new HashMap<String, String>();
            Map<String, String> overscans = new HashMap<String, String>();

            // The ADF and flatbed variants of a parameter write into the same map, so a key both
            // report appears once.
            for (DeviceParameterModel.DeviceParameter op : DeviceParameterModel.DeviceParameter.values()) {
                HashMap<String, String> paramValues = deviceParams.getParams().get(op.name());
                if (paramValues != null) {
                    for (String key : paramValues.keySet()) {
                        // valueOf on op's own name returns op itself, so the switch below branches
                        // on the current constant.
                        DeviceParameterModel.DeviceParameter enumValue = DeviceParameterModel.DeviceParameter.valueOf(op.name());
                        switch (enumValue) {
                            case predefResADF:
                            case predefResFB:
                                resolutions.put(Integer.parseInt(key), paramValues.get(key));
                                break;
                            case colorFB:
                            case colorADF:
                                colorModes.put(key, paramValues.get(key));
                                break;
                            case fileFmtADF:
                            case fileFmtFB:
                                fileFormats.put(key, paramValues.get(key));
                                break;
                            case predefScanAreaFB:
                            case predefScanAreaADF:
                                // Entries that are not two numbers joined by x are skipped: "Auto"
                                // by this test, "A4" because parseInt fails, and "210" because
                                // there is no second part.
                                if (key.toLowerCase().matches("auto")) { // filter out "Auto" from Scan Area.
                                    break;
                                }

                                // both width and height must be numbers; any other key is left out
                                try {
                                    Integer.parseInt(key.toLowerCase().split("x")[0]);
                                    Integer.parseInt(key.toLowerCase().split("x")[1]);
                                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                    break;
                                }

                                scanAreas.put(key, paramValues.get(key));
                                break;
                            case duplexFB:
                            case duplexADF:
                                duplexModes.put(key, paramValues.get(key));
                                break;
                            case overscanADF:
                                overscans.put(key, paramValues.get(key));
                                break;
                        }
                    }
                }
            }

            //[Color mode]
            colorModeArray = new Integer[3];
            // Color mode entries come from a resource array and each maps to the drawable named by
            // its lowercased text; the array is sized for three entries.
            colorModeParamsArray = getResources().getStringArray(R.array.ColorMode_array);
            for (int i = 0; i < colorModeParamsArray.length; i++) {
                colorModeArray[i] = getResources().getIdentifier(colorModeParamsArray[i].toLowerCase(), "drawable", this.getPackageName());
            }
            mSpinnerColorMode.setAdapter(new DropDownMenuAdapter(MainActivity.this, R.layout.simple_spinner_item, colorModeArray, new Integer[]{}));

            //[Resolution]
            predefResArray = new Integer[resolutions.size()];
            // Drawable names are built from the dpi value, for example 300 becomes
            // scan_settings_300dpi; getIdentifier returns 0 when no such drawable exists.
            predefResParamsArray = new String[resolutions.size()];
            int pos = 0;
            for (int i : resolutions.keySet()) {
                predefResArray[pos] = getResources().getIdentifier("scan_settings_" + i + "dpi", "drawable", this.getPackageName());
                predefResParamsArray[pos] = i + "";
                Log.i(TAG, predefResArray[pos] + " " + predefResParamsArray[pos]);
                ++pos;
            }
            mSpinnerDPI.setAdapter(new DropDownMenuAdapter(MainActivity.this, R.layout.simple_spinner_item, predefResArray, new Integer[]{}));

            // Preselects 300 dpi when the scanner offers it; otherwise the spinner stays at
            // position 0, the lowest resolution.
            for (int i = 0; i < predefResParamsArray.length; i++) {
                Log.i(TAG, "QQ" + predefResParamsArray[i]);
                if (predefResParamsArray[i].equals("300")) {
                    mSpinnerDPI.setSelection(i);
                }
            }
            //[Scan area]
            predefScanAreaArray = new Integer[scanAreas.size()];
            // A first pass keeps only areas with an existing, not yet used drawable. For example
            // "210x297" and "210X297" both map to area_210x297, so the second one is dropped, and
            // an area with no area_ drawable is dropped as well.
            predefScanAreaParamsArray = new String[scanAreas.size()];


            List<Integer> uniquePredefScanAreaArray = new ArrayList<>();
            List<String> uniquePredefScanAreaParamsArray = new ArrayList<>();
            pos = 0;

            for (String k : scanAreas.keySet()) {
                predefScanAreaArray[pos] = getResources().getIdentifier("area_" + k.toLowerCase(), "drawable", this.getPackageName());
                predefScanAreaParamsArray[pos] = k;
                if (predefScanAreaArray[pos] != 0 && !uniquePredefScanAreaArray.contains(predefScanAreaArray[pos])) {
                    uniquePredefScanAreaArray.add(predefScanAreaArray[pos]);
                    uniquePredefScanAreaParamsArray.add(predefScanAreaParamsArray[pos]);
                }
                ++pos;
            }

            //Add the "Auto" to the first of the array.
            predefScanAreaArray = new Integer[uniquePredefScanAreaArray.size() + 1];
            // The final arrays are one longer than the kept areas: index 0 is Auto with the
            // area_autosize drawable and the kept areas follow from index 1, so spinner position 0
            // is always Auto.
            predefScanAreaParamsArray = new String[uniquePredefScanAreaParamsArray.size() + 1];
            pos = 1;
            for (int k = 0; k < uniquePredefScanAreaArray.size(); k++) {
                Log.i(TAG, uniquePredefScanAreaArray.get(k) + " " + uniquePredefScanAreaParamsArray.get(k));
                predefScanAreaArray[pos] = uniquePredefScanAreaArray.get(k);
                predefScanAreaParamsArray[pos] = uniquePredefScanAreaParamsArray.get(k);
                pos++;
            }
            predefScanAreaArray[0] = getResources().getIdentifier("area_" + "autosize", "drawable", this.getPackageName());
            predefScanAreaParamsArray[0] = "Auto";

            mSpinnerPaperSize.setAdapter(new DropDownMenuAdapter(MainActivity.this, R.layout.simple_spinner_item, predefScanAreaArray, new Integer[]{}));
            //[FileSettings]
            fileFmtArray = new Integer[3];
            // File formats also come from a resource array with drawables named by the lowercased
            // entry, three of them.
            fileFmtParamsArray = getResources().getStringArray(R.array.FileFormat_array);
            for (int i = 0; i < fileFmtArray.length; i++) {
                fileFmtArray[i] = getResources().getIdentifier(fileFmtParamsArray[i].toLowerCase(), "drawable", this.getPackageName());
            }
            mSpinnerFileFormat.setAdapter(new DropDownMenuAdapter(MainActivity.this, R.layout.simple_spinner_item, fileFmtArray, new Integer[]{}));

            //[Duplexing]
            duplexArray = new Integer[duplexModes.size()];
            // Duplex keys come from a HashMap, so their order in the spinner follows the map's
            // iteration order; drawables are scan_settings_ plus the lowercased key.
            duplexParamsArray = new String[duplexModes.size()];
            pos = 0;
            for (String k : duplexModes.keySet()) {
                duplexArray[pos] = getResources().getIdentifier("scan_settings_" + k.toLowerCase(), "drawable", this.getPackageName());
                duplexParamsArray[pos] = k;
                ++pos;
            }
            mSpinnerDuplex.setAdapter(new DropDownMenuAdapter(MainActivity.this, R.layout.simple_spinner_item, duplexArray, new Integer[]{}));
            // Selects the entry whose key is exactly "No" as the default; without one, position 0
            // stays selected.
            for (int i = 0; i < duplexParamsArray.length; i++) {
                Log.e("test", "duplexParamsArray (" + i + ", " + duplexParamsArray[i] + ")");
                if (duplexParamsArray[i].equals("No")) {
                    mSpinnerDuplex.setSelection(i);
                }
            }

            // The list is rebuilt only with the spinners, so for the same product id it keeps the
            // previous scanner's overscan keys.
            overScanParamsArrayList = new ArrayList<String>();
            for (String k : overscans.keySet()) {
                Log.i("test", "overScanParamsArrayList  = " + k);
                overScanParamsArrayList.add(k);
            }
        }
        // Reached on both paths, so a reconnect to the same model re-enables scanning without
        // rebuilding anything.
        enableScan();
    }

    /**
     * spinner3 is the file format spinner, the one with this listener. Setting a new adapter on
     * the color spinner resets its selection, so each case selects an entry again.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        switch (parent.getId()) {
            case R.id.spinner3:
                int index = mSpinnerColorMode.getSelectedItemPosition();

                // Format 0 hides color entry 2 and moves a selection at 2 to 0; format 1 shows all
                // and keeps the index; format 2 hides entries 0 and 1 and forces 2. For example,
                // format 0 with color at 2 leaves color at 0.
                switch (pos) {
                    case 0:
                        mSpinnerColorMode.setAdapter(new DropDownMenuAdapter(MainActivity.this, R.layout.simple_spinner_item, colorModeArray, new Integer[]{2}));
                        if (index != 2) {
                            mSpinnerColorMode.setSelection(index);
                        } else {
                            mSpinnerColorMode.setSelection(0);
                        }
                        break;
                    case 1:
                        mSpinnerColorMode.setAdapter(new DropDownMenuAdapter(MainActivity.this, R.layout.simple_spinner_item, colorModeArray, new Integer[]{}));
                        mSpinnerColorMode.setSelection(index, true);
                        break;
                    case 2:
                        mSpinnerColorMode.setAdapter(new DropDownMenuAdapter(MainActivity.this, R.layout.simple_spinner_item, colorModeArray, new Integer[]{0, 1}));
                        mSpinnerColorMode.setSelection(2, true);
                        break;
                }
                break;
            // spinner2 is the paper size spinner; position 0 is Auto, and choosing it turns off
            // both multi-feed preferences.
            case R.id.spinner2:
                index = mSpinnerColorMode.getSelectedItemPosition();
                switch (pos) {
                    case 0: //Auto.
                        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sharePref.edit().putBoolean("multi_feed_length", false).commit();//Auto will disable feature.
                        sharePref.edit().putBoolean("multi_feed_ultrasonic", false).commit(); //Close the feature.
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Runs when the scanning dialog is cancelled. It swaps in a non-cancelable cancelling dialog,
     * marks the job as cancelled so progress texts stop, and sends the abort to both the service
     * and the scanner.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(TAG, "Enter onCancel process");
        mProgressDialog.dismiss();
        // This new dialog is the one the abort thread dismisses when its request ends.
        mProgressDialog = ProgressHUD.show(this,
                getString(R.string.cancelling), true, false, this, null);
        canceled = true;
        mProgressDialog.setCancelable(false);
        mProgressDialog.getWindow().setWindowAnimations(R.style.Fade);

        postAbortCmd();
    }

    /**
     * result is the index the user picked in the chooser, counted in servers. A product id
     * containing N/A clears the connection and shows an error dialog. Any other id connects the
     * way a single found scanner does.
     */
    @Override
    public void onChooserFragmentResult(int result) {
        if (servers.get(result).getProductid().contains("N/A")) {
            disableScan();
            SharedPreferences shardShell = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = shardShell.edit();
            editor.putString("firmware", "Not connected");
            editor.putString("scanner_ip", "");
            editor.putString("ssid", "Not connected");
            editor.commit();

            SpannableString msg;
            // The capability byte picks the message: exactly "00000000", ignoring case, gives the
            // power-off text, any other value the not-supported text.
            if (servers.get(result).getCapabilityByte().equalsIgnoreCase("00000000")) // if power down
                msg = new SpannableString(getString(R.string.device_power_off));
            else
                msg = new SpannableString(getString(R.string.device_not_supported_check_list));
            Linkify.addLinks(msg, Linkify.ALL);
            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
            b.setTitle(getString(R.string.error));
            b.setMessage(msg);
            b.setCancelable(false);
            b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = b.create();
            dialog.show();
        } else {
            // The comparison must run before mProductid is overwritten; otherwise it would always
            // be true and the spinners would keep the previous model's options.
            mIsProductidSame = servers.get(result).getProductid().equals(mProductid);
            mProductid = servers.get(result).getProductid();
            SharedPreferences shardShell = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = shardShell.edit();
            editor.putString("scanner_ip", servers.get(result).getIpaddr());
            editor.putString("firmware", servers.get(result).getProductid());
            editor.putString("ssid", Utils.getCurrentSSID(getApplicationContext()));
            editor.commit();
            strActionBarInfo = servers.get(result).getProductid() + "  " + servers.get(result).getIpaddr();
            getActionBar().setTitle(strActionBarInfo);
            // The product id becomes the model name before the download, so onPostExecute reads
            // the name from the XML only if this id is empty.
            DownloadTask downloadTask = new DownloadTask(MainActivity.this);
            strModelName = servers.get(result).getProductid();
            String url = "http://" + servers.get(result).getIpaddr() + "/getxmlcapability.xml";
            downloadTask.execute(url);
            // Restarts the reachability poll for the newly chosen address.
            mCheckScanner = true;
            handler.post(checkScannerRunnable);
        }
    }

    /**
     * Downloads the scanner's capability XML to GlobalVariable.CAPABILITY_XML_PATH behind a dialog
     * and a partial wake lock, which keeps the CPU running during the transfer. doInBackground
     * returns null on success or an error text otherwise, and onPostExecute branches on that.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener {
        /**
         * Set by onPostExecute: true after a successful download, false after a failure.
         */
        public boolean bDownload = false;
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Passing this as the cancel listener makes a dialog cancel call the task's empty
            // onCancel, not the activity's abort handler.
            mProgressDialog = ProgressHUD.show(MainActivity.this, getString(R.string.checking_capability), true, true, this, null);
            mProgressDialog.setCancelable(false);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect step is limited to 3000 ms; no read timeout is set.
                connection.setConnectTimeout(3000); // time out
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

                // Content length is -1 when the server does not send one, so progress is published
                // only when it is known; for example 2048 of 8192 bytes gives 25.
                int fileLength = connection.getContentLength();// this will be useful to display download percentage
                input = connection.getInputStream(); // download the file
                output = new FileOutputStream(GlobalVariable.CAPABILITY_XML_PATH);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // A cancelled task stops reading and returns null; AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publish the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (SocketTimeoutException e) {
                // Timeouts and all other exceptions return the exception's toString, for example
                // "java.net.ConnectException: ...", which onPostExecute searches for
                // "ConnectException".
                return e.toString();
            } catch (Exception e) {
                return e.toString();
            } finally {
                // Streams are closed quietly and the connection is dropped on every path, success
                // or error.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {

                }
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        /**
         * Always releases the wake lock and the dialog first. An error text disables scanning; a
         * connection failure keeps strModelName, while any other error clears it. On success the
         * model name is resolved and the spinners are built.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null) {
                bDownload = false;
                if (result.contains("ConnectException"))
                    Toast.makeText(context, getString(R.string.scanner_not_found), Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(context, String.format(getString(R.string.get_capability_error), result), Toast.LENGTH_LONG).show();
                    strModelName = "";
                }

                Log.e(TAG, "Exception device search");
                viewScanSettings.setVisibility(View.GONE);
                disableScan();
            } else {
                bDownload = true;
                Toast.makeText(context, getString(R.string.check_capability_complete), Toast.LENGTH_SHORT).show();

                Log.d(TAG, "<DownloadTask.onPostExecute>0 : strModelName=" + strModelName);
                // Only an empty or null name falls back to the name read from the downloaded XML;
                // an NFC connection keeps "NFC" as the model name.
                if (strModelName == null || strModelName.isEmpty()) {
                    strModelName = DeviceCapabilityHelper.getModelNameFromXML();
                    Log.d(TAG, "<DownloadTask.onPostExecute> : strModelName=" + strModelName);
                }
                getCapabilityAndSetMenu(strModelName);
            }
            Log.e(TAG, "finish device search");
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * Stops polling and marks a scan in progress, then restarts AppAcquireService with the current
     * settings as extras. The param arrays and deviceInformation, deviceParams and
     * overScanParamsArrayList must already exist, so the button is enabled only after
     * setDropDownMenuAdapters.
     */
    private void startScan() {
        mCheckScanner = false;
        IS_SCANNING = true;
        canceled = false;
        // Closes any contextual selection so the file list is not edited while a job writes into
        // it.
        if (mMode != null)
            mMode.finish();
        // The cancelable flag is set here with this as the cancel listener, which routes a cancel
        // to onCancel and the abort flow.
        mProgressDialog = ProgressHUD.show(MainActivity.this,
                getString(R.string.scanning), true, true, this, null);
        mProgressDialog.setCancelable(false);
        mProgressDialog.getWindow().setWindowAnimations(R.style.Fade);

        // A previously started service is stopped first so each scan starts a fresh instance with
        // the new extras.
        if (this.isAppAcquireServiceOn) {
            stopService(new Intent(MainActivity.this, AppAcquireService.class));
            Loog.e(this, "AppAcquireService", "Stop AppAcquireService!!!", true, false);
        } else {
            Loog.e(this, "AppAcquireService", "NO AppAcquireService!!!", true, false);
        }
        this.isAppAcquireServiceOn = true;

        // Each extra is the parameter string at the matching spinner position, for example the
        // resolution at the DPI spinner's position in predefResParamsArray.
        Intent intent = new Intent(MainActivity.this, AppAcquireService.class);
        if (mSpinnerDPI != null) {
            intent.putExtra("predefRes", predefResParamsArray[mSpinnerDPI.getSelectedItemPosition()]);
        }
        if (mSpinnerPaperSize != null) {
            intent.putExtra("predefScanArea", predefScanAreaParamsArray[mSpinnerPaperSize.getSelectedItemPosition()]);
        }
        if (mSpinnerFileFormat != null) {
            intent.putExtra("fileFmt", fileFmtParamsArray[mSpinnerFileFormat.getSelectedItemPosition()]);
        }
        if (mSpinnerDuplex != null) {
            intent.putExtra("duplex", duplexParamsArray[mSpinnerDuplex.getSelectedItemPosition()]);
        }
        if (mSpinnerColorMode != null) {
            intent.putExtra("color", colorModeParamsArray[mSpinnerColorMode.getSelectedItemPosition()]);
        }

        // Joins the two device information values with x, so "216" and "356" give "216x356".
        intent.putExtra("ADFMAX", deviceInformation.getDeviceInformation().get("ADFScanAreaWidthMax") + "x" +
                deviceInformation.getDeviceInformation().get("ADFScanAreaLengthMax"));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The scanner IP from preferences is sent as the target device; disableScan leaves it
        // empty.
        String targetDeviceId = sharedPreferences.getString("scanner_ip", "");
        intent.putExtra("TargetDevice", targetDeviceId);// TargetDevice
        String fileNm = sharedPreferences.getString("file_prefix", "");
        intent.putExtra("fileNm", fileNm);
        intent.putExtra("ModelName", strModelName);

        String overscanParam = null;
        // Picks one overscan mode by priority ALL, then UP_DOWN, then LEFT_RIGHT; a non-empty list
        // with none of these sends a null extra, and an empty list sends none.
        if (overScanParamsArrayList.size() != 0) {
            if (overScanParamsArrayList.contains("ALL")) {
                overscanParam = "ALL";
            } else if (overScanParamsArrayList.contains("UP_DOWN")) {
                overscanParam = "UP_DOWN";
            } else if (overScanParamsArrayList.contains("LEFT_RIGHT")) {
                overscanParam = "LEFT_RIGHT";
            }
            for (int i = 0; i < overScanParamsArrayList.size(); i++) {
                Log.i("test", "overScanParamsArrayList  = " + overScanParamsArrayList.get(i));
            }
            intent.putExtra("overscan", overscanParam);
        }


        // Each known feature parameter is sent as YES when the scanner's capability has it and NO
        // otherwise. The ADF and flatbed orientation constants share one extra, so whichever comes
        // later in the enum order decides it.
        for (DeviceParameterModel.DeviceParameter op : DeviceParameterModel.DeviceParameter.values()) {
            HashMap<String, String> paramValues = deviceParams.getParams().get(op.name());
            String value = "";
            if (paramValues != null) {
                value = "YES";
            } else {
                value = "NO";
            }
            DeviceParameterModel.DeviceParameter enumValue = DeviceParameterModel.DeviceParameter.valueOf(op.name());
            switch (enumValue) {
                case autoOrientationADF:
                case autoOrientationFB:
                    intent.putExtra("autoOrientation", value);
                    Log.e(TAG, "support " + op.name() + " :: " + value);
                    break;
                case ejectDirADF:
                    intent.putExtra("ejectDir", value);
                    Log.e(TAG, "support  " + op.name() + " :: " + value);
                    break;
                case cropDeskewADF:
                    intent.putExtra("cropDeskew", value);
                    Log.e(TAG, "support  " + op.name() + " :: " + value);
                    break;
                case colorMatchingADF:
                    intent.putExtra("colorMatching", value);
                    Log.e(TAG, "support  " + op.name() + " :: " + value);
                    break;
                case mfdLengthADF:
                    intent.putExtra("mfdLength", value);
                    Log.e(TAG, "support  " + op.name() + " :: " + value);
                    break;
                case mfdUltrasonicADF:
                    // Falls through into default, which only breaks, so this case behaves like the
                    // ones above.
                    intent.putExtra("mfdUltrasonic", value);
                    Log.e(TAG, "support  " + op.name() + " :: " + value);
                default:
                    break;
            }
        }
        startService(intent);
    }


    /**
     * An unfinished search is told to cancel through its own onCancel, and the reference is kept;
     * a finished one is simply dropped.
     */
    public void stopSearchScanner() {
        if (mSearchScannerTask != null) {
            Log.w(TAG, "mSearchScannerTask != null");
            if (mSearchScannerTask.getStatus() != AsyncTask.Status.FINISHED) {
                Log.w(TAG, "mSearchScannerTask.getStatus() != AsyncTask.Status.FINISHED");
                mSearchScannerTask.onCancel(null);
            } else
                mSearchScannerTask = null;
        }
    }

    /**
     * Replaces the server list and branches on its size: none disables scanning, one connects
     * directly or reports why it can't, and several open a chooser.
     */
    public void setSearchResult(ArrayList<Scanner> data) {
        servers.clear();
        servers.addAll(data);

        // handle the scenarios with 0, 1, or multiple scanner exists which can be configured MiBox.
        if (servers.size() == 1) {
            // The IP is queued on this editor now, but it reaches storage only when the supported
            // branch commits this editor below; the unsupported branch never commits it.
            SharedPreferences shardShell = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = shardShell.edit();
            editor.putString("scanner_ip", servers.get(0).getIpaddr());

            // A product id containing N/A, or containing "brand not suppor" in any case, is
            // rejected before any download.
            if (servers.get(0).getProductid().contains("N/A") || servers.get(0).getProductid().toLowerCase().contains("brand not suppor") ) {
                disableScan();
                Loog.v(getApplicationContext(), "QQ", servers.get(0).getCapabilityByte(), true, true);
                SpannableString msg;
                // Message choice: brand not supported first, then the capability byte test, then
                // the general not-supported text.
                if (servers.get(0).getProductid().toLowerCase().contains("brand not suppor")) {
                    msg = new SpannableString(getString(R.string.device_not_supported_by_mibox)); // device does not support MiBox
                } else if (servers.get(0).getCapabilityByte().equalsIgnoreCase("00000000")) {
                    msg = new SpannableString(getString(R.string.device_power_off));
                } else {
                    msg = new SpannableString(getString(R.string.device_not_supported_check_list));
                }
                Linkify.addLinks(msg, Linkify.ALL);
                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                b.setTitle(getString(R.string.error));
                b.setMessage(msg);
                b.setCancelable(false);
                b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Shown before the movement method is set, because the message view exists only
                // after show.
                AlertDialog dialog = b.create();
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message))
                        .setMovementMethod(LinkMovementMethod.getInstance()); //make the link clickable.

                disableScan();
                Toast.makeText(this, getString(R.string.scanner_not_found), Toast.LENGTH_SHORT).show();

            } else if (!servers.get(0).getProductid().toLowerCase().contains("brand not suppor")) {
                // As in the chooser path, the id is compared before it is overwritten, so
                // reconnecting to the same model keeps the spinners.
                mIsProductidSame = servers.get(0).getProductid().equals(mProductid);
                mProductid = servers.get(0).getProductid();

                Toast.makeText(this, String.format(getString(R.string.found_scanner), servers.get(0).getProductid()), Toast.LENGTH_SHORT).show();
                strActionBarInfo = servers.get(0).getProductid() + "  " + servers.get(0).getIpaddr();
                getActionBar().setTitle(strActionBarInfo);
                editor.putString("firmware", servers.get(0).getProductid());
                editor.putString("ssid", Utils.getCurrentSSID(getApplicationContext()));
                editor.commit();
                // The capability download builds the spinners and enables scanning; polling starts
                // at once in parallel.
                DownloadTask downloadTask = new DownloadTask(MainActivity.this);
                strModelName = servers.get(0).getProductid();
                String url = "http://" + servers.get(0).getIpaddr() + "/getxmlcapability.xml";
                downloadTask.execute(url);
                mCheckScanner = true;
                handler.post(checkScannerRunnable); // call start Check Scanner
            }
        } else if (servers.size() == 0) {
            disableScan();
            Toast.makeText(this, getString(R.string.scanner_not_found), Toast.LENGTH_SHORT).show();

        } else if (servers.size() > 1) {
            // Each chooser entry is the product id and MAC address separated by four spaces; the
            // picked index comes back through onChooserFragmentResult.
            Toast.makeText(this, getString(R.string.found_multiple_scanners), Toast.LENGTH_SHORT).show();
            CharSequence[] items = new CharSequence[servers.size()];
            for (int i = 0; i < servers.size(); i++) {
                items[i] = servers.get(i).getProductid() + "    " + servers.get(i).getMacaddr();
            }
            ChooseScannerFragment c = ChooseScannerFragment.newInstance(String.format(getString(R.string.found_multiple_scanners_with_number), servers.size()), items);
            c.show(getFragmentManager(), "chooserFragment");
        }
    }

    /**
     * Opens the settings screen with request code 404. When a capability is loaded, the same
     * feature YES/NO extras as startScan are added, along with the selected scan area and an
     * option count; otherwise numOptions is 0.
     */
    private void OpenSettingMenu() {
        Intent intent = new Intent();
        intent.setClass(this, SettingActivity.class);
        Log.e(TAG, "strModelName : " + strModelName + "; string length : " + strModelName.length());
        int numOptions = 0;
        // Starts at 1 and rises once for each listed feature constant met, whether it is YES or
        // NO; for example, with all seven listed constants in the enum, numOptions is 8.
        int numOfScanOption = 1;
        // deviceParams and the scan area array exist only after a capability download has set a
        // model name, and the array only for a scanner that scans to the app; a failed download
        // may keep the name. Without all three, numOptions stays 0.
        if (strModelName.length() > 0 && deviceParams != null && predefScanAreaParamsArray != null) {
            for (DeviceParameterModel.DeviceParameter op : DeviceParameterModel.DeviceParameter.values()) {
                HashMap<String, String> paramValues = deviceParams.getParams().get(op.name());
                String value = "";
                Log.d(TAG, "ScanOption : " + op.name());
                if (paramValues != null) {
                    value = "YES";
                } else {
                    value = "NO";
                }
                DeviceParameterModel.DeviceParameter enumValue = DeviceParameterModel.DeviceParameter.valueOf(op.name());
                switch (enumValue) {
                    case autoOrientationADF:
                    case autoOrientationFB:
                        intent.putExtra("autoOrientation", value);
                        Log.e(TAG, "support " + op.name() + " :: " + value);
                        numOfScanOption++;
                        break;
                    case ejectDirADF:
                        intent.putExtra("ejectDir", value);
                        Log.e(TAG, "support  " + op.name() + " :: " + value);
                        numOfScanOption++;
                        break;
                    case cropDeskewADF:
                        intent.putExtra("cropDeskew", value);
                        Log.e(TAG, "support  " + op.name() + " :: " + value);
                        numOfScanOption++;
                        break;
                    case colorMatchingADF:
                        intent.putExtra("colorMatching", value);
                        Log.e(TAG, "support  " + op.name() + " :: " + value);
                        numOfScanOption++;
                        break;
                    case mfdLengthADF:
                        intent.putExtra("mfdLength", value);
                        Log.e(TAG, "support  " + op.name() + " :: " + value);
                        numOfScanOption++;
                        break;
                    case mfdUltrasonicADF:
                        intent.putExtra("mfdUltrasonic", value);
                        Log.e(TAG, "support  " + op.name() + " :: " + value);
                        numOfScanOption++;
                        break;
                    default:
                        break;
                }
            }
            // for manual predefined scan area.
            String predefArea = predefScanAreaParamsArray[mSpinnerPaperSize.getSelectedItemPosition()];
            intent.putExtra("predefScanArea", predefArea);
            numOptions = numOfScanOption;
        }
        intent.putExtra("numOptions", numOptions);
        Log.e(TAG, "Num. of Options: " + numOptions);
        startActivityForResult(intent, 404);
    }

    // about us dialog
    private void OpenAboutDialog() {
        String msg = String.format(getString(R.string.about_msg), getString(R.string.app_version), getString(R.string.app_copyright));
        AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.about)
                .setIcon(R.drawable.ic_action_about)
                .setMessage(Html.fromHtml(msg))
                .create();
        alert.show();
        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }

    /**
     * Drives multi-select on the file list: entering the mode switches the adapter into selection
     * mode and stores the mode, each check change updates the adapter's selection and the title,
     * and leaving clears the selection.
     */
    private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.multipleselected_op_menu, menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                SpannableString spanString = new SpannableString(item.getTitle().toString());
                spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
                item.setTitle(spanString);
            }
            adapter.setActionMode(true);
            mMode = mode;
            return true;
        }

        /**
         * Returning false reports that the menu was not changed, so the items inflated in
         * onCreateActionMode stay as they are.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final StringBuilder builder = new StringBuilder();
            // Positions refer to the currently displayed, possibly filtered list, which is dir
            // itself since the adapter wraps it.
            final ArrayList<Integer> checkedPositions = adapter.getCurrentCheckedPosition();

            for (int i : checkedPositions) {
                builder.append(" " + i + ",");
            }
            Log.i(TAG, "selected position " + builder.toString());

            switch (item.getItemId()) {
                // Files are deleted only when OK is pressed; Cancel does nothing.
                case R.id.delete_entry:
                    new AlertDialog.Builder(MainActivity.this)
                            .setIcon(android.R.drawable.ic_menu_delete)
                            .setTitle(R.string.delete)
                            .setMessage(R.string.delete_selected)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    deleteFiles(checkedPositions);
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                    break;
                case R.id.rename:
                    // Rename shows only with exactly one row checked, so the first position is the
                    // only one; the folder is appRoot plus that row's name.
                    final File imgDir = new File(appRoot.getAbsolutePath(), dir.get(checkedPositions.get(0)).getName());
                    final EditText editText = new EditText(MainActivity.this);
                    editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                    editText.setSingleLine();
                    final File[] imgs = imgDir.listFiles();

                    if (imgs == null) {
                        Toast.makeText(MainActivity.this, R.string.no_file, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The OK handler refuses a name already used under appRoot. Otherwise it
                    // renames every file, then the folder, reloads the list and closes the action
                    // mode.
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.rename)
                            .setView(editText)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    File renamefolder = new File(appRoot.getAbsolutePath(), editText.getText().toString());
                                    if (renamefolder.exists()) {
                                        Toast.makeText(MainActivity.this, R.string.name_exist, Toast.LENGTH_SHORT).show();
                                    } else {
                                        for (File f : imgs) {
                                            // Keeps each file's suffix from its last underscore
                                            // on: with new name Invoice, "Scan_001.jpg" becomes
                                            // "Invoice_001.jpg". A file that fails to move is
                                            // logged and the loop continues.
                                            String newFileName = editText.getText().toString() + f.getName().substring(f.getName().lastIndexOf("_"));
                                            try {
                                                FileUtils.moveFile(f, new File(f.getParent(), newFileName));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The folder is renamed after its files, so the moves
                                        // above use paths inside the old folder name.
                                        imgDir.renameTo(renamefolder);
                                        setUpFileListview(currentDir);

                                        if (mMode != null)
                                            mMode.finish();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    // Keeps OK enabled only while the field has text, so an empty name cannot be
                    // confirmed.
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled((s.length() > 0));
                        }
                    });
                    dialog.show();
                    // The button exists only after show, and the field starts empty, so OK starts
                    // disabled.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    break;
                case R.id.share:
                    share(checkedPositions);
                    break;
                // Checking every row goes through the list view, which calls
                // onItemCheckedStateChanged for each one and so updates the adapter's selection
                // and the title.
                case R.id.select_all:
                    for (int i = 0; i < adapter.getCount(); i++) {
                        mFileExploror.setItemChecked(i, true);
                    }
                    break;
            }
            // Returning false leaves the action mode open after any item; only delete, rename and
            // scanning close it.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            adapter.setActionMode(false);
        }

        /**
         * Keeps the adapter's selection in step with the list's checked rows; the rename item
         * shows only while exactly one row is checked.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            if (checked)
                adapter.setSelection(position, checked);
            else
                adapter.removeSelection(position);
            int _count = adapter.getCurrentCheckedPosition().size();
            mode.setTitle(_count + " selected");
            MenuItem item = mode.getMenu().findItem(R.id.rename);
            item.setVisible(_count == 1);
        }
    }

    /**
     * Items are resolved from positions before anything is deleted, because the reload afterwards
     * changes what each position holds. Then the list is reloaded, the action mode closed and the
     * search filter reapplied.
     */
    private void deleteFiles(ArrayList<Integer> data) {
        ArrayList<Item> selectedItems = new ArrayList<Item>();
        for (int i : data) {
            selectedItems.add(adapter.getItem(i));
        }
        Log.i(TAG, "originalDir size = " + originalDir.size() + "tmp list size = " + selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            // Deletes the whole folder (or the loose file) under the app root that carries the entry's name.
            File deleteFolder = new File(appRoot.getAbsoluteFile() + "/" + selectedItems.get(i).getName());
            try {
                FileUtils.forceDelete(deleteFolder);
            } catch (IOException e) {
                e.printStackTrace();
                Utils.appendLog(e.toString(), getApplicationContext());
            }
        }
        // Reloads from currentDir, which equals appRoot unless home navigation has moved it.
        setUpFileListview(currentDir);
        if (mMode != null)
            mMode.finish();
        if (mSearchView != null) {
            mSearchView.setQuery(mSearchView.getQuery(), true);
        }
    }

    //share
    private void share(ArrayList<Integer> data) {

        ArrayList<Item> selectedItems = new ArrayList<Item>();

        for (int i : data) {
            selectedItems.add(adapter.getItem(i));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.here_are_some_files));
        shareIntent.setType("image/jpeg");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        //convert from paths to Android friendly Parcelable Uri's
        for (int i = 0; i < selectedItems.size(); i++) {
            // For a loose file the parent is the MB folder, so every loose file there is added,
            // not only the selected one.
            File fileIn = new File(selectedItems.get(i).getPath());
            File[] filearray = fileIn.getParentFile().listFiles();
            for (File f : filearray) {
                if (!f.isDirectory())
                    uris.add(Uri.fromFile(f));
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
    }

    /**
     * Tells the running service to cancel through a broadcast with cancel=true, then asks the
     * scanner itself to abort on a separate thread.
     */
    private void postAbortCmd() {
        Intent intent = new Intent("AppAcquireService");
        intent.putExtra("cancel", true);
        sendBroadcast(intent);//send AppAcquireService broadcast.
        Log.e("AppAcquireService", "enter postAbortCmd function.!!");
        Thread t = new Thread(abortScan);
        t.start();
    }

    /**
     * Walks the interfaces in enumeration order and returns the first non-loopback IPv4 address;
     * any error is logged and null is returned, as it is when none is found.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                        return inetAddress.getHostAddress().toString();
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "getLocalIpAddress - " + ex.getMessage());
        }
        return null;
    }

    /**
     * Connects to the scanner an NFC tag describes: stores its IPV4_W address and SSID, sets the
     * product id and model name to "NFC", and forces the spinners to rebuild. The capability
     * download starts 500 ms later.
     */
    public void setNfcInfo(Hashtable<String, String> nfcInfo) {
        String ipv4 = nfcInfo.get("IPV4_W");
        Log.i(TAG, "<setNfcInfo> : NfcInfo.get(NfcWork.IPV4_W)=" + ipv4);
        Log.i(TAG, "<setNfcInfo> : NfcInfo.get(NfcWork.SSID)=" + nfcInfo.get("SSID"));
        // Forcing false makes setDropDownMenuAdapters rebuild the spinners even after an earlier
        // NFC connection with the same "NFC" id.
        mIsProductidSame = false;
        mProductid = "NFC";

        SharedPreferences sharpreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharpreference.edit();
        // Unlike the search path, the address is committed at once, so the reachability poll can
        // use it.
        editor.putString("scanner_ip", ipv4);
        editor.putString("firmware", mProductid);
        editor.putString("ssid", nfcInfo.get("SSID"));
        editor.commit();
        strActionBarInfo = mProductid + "  " + ipv4;
        getActionBar().setTitle(strActionBarInfo);
        final DownloadTask downloadTask = new DownloadTask(MainActivity.this);
        // "NFC" is not empty, so onPostExecute passes it straight to getCapabilityAndSetMenu
        // instead of reading a name from the XML.
        strModelName = mProductid;
        final String url = "http://" + ipv4 + "/getxmlcapability.xml";
        // The phone's own Wi-Fi address is read only to be logged.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        String ipString = Formatter.formatIpAddress(ip);
        Log.e(TAG, "IP = " + ipString + " (" + ip + ")");
        // The Timer thread only schedules; execute runs through runOnUiThread because an AsyncTask
        // has to be started on the main thread.
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        downloadTask.execute(url);
                        Log.d(TAG, "Test Timer for 1 sec.");
                    }
                });
            }
        };
        // Waits 500 ms before starting the download.
        timer.schedule(tt, 500);
    }

}
