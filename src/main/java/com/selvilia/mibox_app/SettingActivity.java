/*
 * Shows the app's settings screen, built from an XML preference resource, and keeps each entry's
 * summary in step with its stored SharedPreferences value. onCreate builds the screen and reads
 * capability strings from the launching Intent. It hides or disables options whose flag is "NO",
 * and forces the stored values of hidden ones to false. While resumed, the activity listens for
 * preference changes and refreshes only the summary of the changed key, while updateAll refreshes
 * every summary at once. Eight taps on the app version entry turn on a developer mode that shows
 * extra categories, and finish reports whether the scanner IP changed.
 */
package com.selvilia.mibox_app;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selvilia.mibox_app.support.IPPreference;
import com.selvilia.netdeliver.GlobalVariable;
import com.selvilia.utilities.Loog;

/**
 * Acts as both the shared-preference change listener and the click listener for the wifi and app
 * version entries.
 */
public class SettingActivity extends PreferenceActivity 
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {    
    
    private static final String TAG = "SettingActivity";
    
    GlobalVariable globalVar = new GlobalVariable();
    public static final String KEY_WIFI = "wifi";
    public static final String KEY_EDIT_ACCOUNT = "edit_account";
    public static final String KEY_CONNECTIVITY = "connectivity";
    public static final String KEY_DROPBOX = "dropbox";
    public static final String KEY_AUTO_SYNC = "auto_sync";
    public static final String KEY_SCANNER_IP = "scanner_ip";
    public static final String KEY_SCANNER_FIRMWARE = "scanner_fw";
    public static final String KEY_MIBOX_FW = "mibox_fw";
    public static final String KEY_PRODUCT_ID = "firmware";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_SCAN_FILE_PREFIX = "file_prefix";
    public static final String KEY_APP_VERSION = "app_version";
    public static final String KEY_GRIDVIEW_SORT = "gridview_sort";
    public static final String KEY_AUTO_DESKEW = "auto_deskew";
    public static final String KEY_AUTO_CROP = "auto_crop";
    public static final String KEY_OVER_SCAN = "over_scan";
    public static final String KEY_RED = "Red";
    public static final String KEY_GREEN = "Green";
    public static final String KEY_BLUE = "Blue";
    public static final String KEY_DEBUG_FILE = "DebugFile";
    public static final String KEY_TIME_FORMAT = "time_format";
    public static final String KEY_AUTO_ORIENTATION = "auto_orientation";
    public static final String KEY_MFD_LENGTH = "multi_feed_length";
    public static final String KEY_MFD_ULTRASONIC = "multi_feed_ultrasonic";
    public static final String KEY_PRINTER_IP = "printer_ip";
    public static final String KEY_EDGE_CLEAN = "edge_clean";
    public static final String KEY_EDGE_FILL_RANGE = "edge_fill_range";
    public static final String KEY_EDGE_COLOR = "edge_color";
    public static final String KEY_EJECT_DIR = "eject_dir";
    
    
    public static final String KEY_ENABLE_DEV_MODE = "enable_dev_mode";

    private SharedPreferences prefs;
    private Preference wifi;
	private IPPreference scanner_ip;
    private Preference productId;
    private Preference ssid;
    private Preference app_version;
    /**
     * Request code that onActivityResult skips, so results for it never reach the superclass; the
     * wifi picker uses code 1 instead.
     */
    private static final int REQUEST_LINK_TO_DBX = 0;
    private EditTextPreference file_prefix;
    private ListPreference sort;
    private CheckBoxPreference auto_deskew;
    private CheckBoxPreference auto_oriented;
    private CheckBoxPreference mfd_length;
    private CheckBoxPreference mfd_ultrasonic;
    private CheckBoxPreference auto_crop;
    private CheckBoxPreference over_scan;
    private EditTextPreference red;
    private EditTextPreference green;
    private EditTextPreference blue;
    private Preference scannerFW;
    private Preference mibox_fw;
    private CheckBoxPreference debug_file;
    private EditTextPreference GrayscaleCommand;
    private EditTextPreference AverageCommand;
    private EditTextPreference AutoCropRectangleCommand;
    private ListPreference time_format;
    private IPPreference printer_ip;
    /**
     * Posts the delayed reset of activatingDevMode, and drops any earlier pending reset on each
     * tap so the two-second window restarts.
     */
    private Handler activatingDevModeHandler;
    private Toast enableDevModeToast;
    /**
     * Counts taps on the app version entry while dev mode is off; onPreferenceClick tests it for 7
     * before incrementing.
     */
    private int devModeEnableCounter = 0;
    /**
     * Set true on each version tap and back to false two seconds after the most recent tap.
     */
    private boolean activatingDevMode = false;
    private ListPreference edge_color;
    private ListPreference edge_fill_range;
    private CheckBoxPreference edge_clean;
    private ListPreference eject_dir;
    /**
     * These five strings come from Intent extras and are only assigned when numOptions is above
     * zero; otherwise they stay null.
     */
    private String strScanArea;
    private String strAutoOrientation;
    private String strMFDLength;
    private String strMFDUltrasonic;
    private String strEjectDir;
    
    /**
     * Scanner IP as stored when onCreate ran; updateIPSummary compares against it to set
     * mIpChanged.
     */
    private String mOldIp = "";
    /**
     * Returned to the caller as the "ip" extra in finish.
     */
    private boolean mIpChanged = false;
    
    /**
     * Category groups looked up by key after the resource is loaded, so individual entries or
     * whole categories can be removed from the screen.
     */
    private PreferenceCategory mPrinterPreference;
    private PreferenceCategory mGeneralPreference;
    private PreferenceCategory mAutoCropParamsPreference;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plays the slide-in animation; finish plays the matching slide-out animation.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        activatingDevModeHandler = new Handler();
        int opts_num = 0;
        // getExtras() must not be null here, so the launching Intent has to carry at least a
        // numOptions extra; a missing int reads as 0.
        opts_num=getIntent().getExtras().getInt("numOptions");
        if(opts_num>0){
            strScanArea=getIntent().getExtras().getString("predefScanArea");
            strAutoOrientation=getIntent().getExtras().getString("autoOrientation");
            strMFDLength=getIntent().getExtras().getString("mfdLength");
            strMFDUltrasonic=getIntent().getExtras().getString("mfdUltrasonic");
            strEjectDir=getIntent().getExtras().getString("ejectDir");
        }
        // findViews assigns prefs, so it must run before any prefs read below.
        findViews();
        // Must be read before updateAll, because updateAll calls updateIPSummary. If mOldIp were
        // still "" while a stored IP X existed, X would not equal "" and mIpChanged would start as
        // true.
        mOldIp = prefs.getString(KEY_SCANNER_IP, "");
        setListeners();
        updateAll();
        
        mGeneralPreference = (PreferenceCategory) findPreference("general");
        mAutoCropParamsPreference = (PreferenceCategory) findPreference("autocrop");
        mPrinterPreference = (PreferenceCategory) findPreference("printer");
        
        // The sort list is always taken off the screen, but the field keeps the object, so
        // updateSort can still set its summary.
        mGeneralPreference.removePreference(sort);
		
        // Developer-only settings stay hidden until dev mode is enabled
        if (prefs.getBoolean(KEY_ENABLE_DEV_MODE, false) == false) {
            
            // Removing the whole autocrop and printer categories hides every entry they contain.
            getPreferenceScreen().removePreference(mAutoCropParamsPreference);
            getPreferenceScreen().removePreference(mPrinterPreference);
            
            mGeneralPreference.removePreference(auto_deskew);
            mGeneralPreference.removePreference(auto_crop);
            mGeneralPreference.removePreference(over_scan);
        }
        // An empty product ID is not "Not connected", so it passes this test when options were
        // supplied.
        String curProductID = prefs.getString(KEY_PRODUCT_ID, "");
        // Capability-based handling only runs when options came in the Intent and a product ID
        // other than "Not connected" is stored; otherwise the else branch hides all four
        // capability entries.
        if(opts_num>0 && curProductID.compareTo("Not connected")!=0)
        {
            // If the scan area is "Auto", auto orientation stays usable and the multi-feed length
            // check is disabled. Any other value reverses both, and stores auto orientation as
            // false so a greyed-out option cannot remain on.
            boolean isNotAutoScanArea = strScanArea.compareTo("Auto") != 0;
            if(strScanArea.compareTo("Auto") == 0)
            {
                auto_oriented.setEnabled(true);
            }
            else
            {
                auto_oriented.setEnabled(false);
                prefs.edit().putBoolean(KEY_AUTO_ORIENTATION, false).commit();
            }
            
            mfd_length.setEnabled(isNotAutoScanArea);
             // Ultrasonic multi-feed stays enabled whatever the scan area; only its "NO" flag
             // below can hide it.
             mfd_ultrasonic.setEnabled(true);
            
            // A null strEjectDir, or any other capability string here, would throw on compareTo,
            // so each extra must be present whenever numOptions is above zero.
            if(strEjectDir.compareTo("NO") == 0)
                mGeneralPreference.removePreference(eject_dir);         
            
            // When a feature is reported as "NO", its stored value is forced to false before the
            // entry is hidden, so no hidden option can stay active.
            if(strAutoOrientation.compareTo("NO") == 0)
            {
                prefs.edit().putBoolean(KEY_AUTO_ORIENTATION, false).commit();
                mGeneralPreference.removePreference(auto_oriented);
            }
            
            
            
            if(strMFDLength.compareTo("NO") == 0)
            {
                prefs.edit().putBoolean(KEY_MFD_LENGTH, false).commit();
                mGeneralPreference.removePreference(mfd_length);
            }
            
            if(strMFDUltrasonic.compareTo("NO") == 0)
            {
                prefs.edit().putBoolean(KEY_MFD_ULTRASONIC, false).commit();
                mGeneralPreference.removePreference(mfd_ultrasonic);
            }
        }else{
            // Without options or a connected product, the three capability booleans are cleared
            // and the four capability entries removed, whatever was stored before.
            prefs.edit().putBoolean(KEY_AUTO_ORIENTATION, false).commit();
            prefs.edit().putBoolean(KEY_MFD_LENGTH, false).commit();
            prefs.edit().putBoolean(KEY_MFD_ULTRASONIC, false).commit();
            mGeneralPreference.removePreference(auto_oriented);
            mGeneralPreference.removePreference(mfd_length);
            mGeneralPreference.removePreference(mfd_ultrasonic);
            mGeneralPreference.removePreference(eject_dir);
        }
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }    
    
    private void setUpActionBar() {
        // getActionBar() must not be null here; the activity theme has to supply an action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.main_theme));          
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Replaces the default title with a custom layout whose title text acts as a back button.
        actionBar.setCustomView(R.layout.actionbar_back);   
        
        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.textView_title);
        title.setText(R.string.settings); 
        title.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish, so the "ip" result and the exit animation
                // are still applied.
                finish();
            }
        });
    }

    @SuppressWarnings("deprecation")
	private void findViews() {
        // prefs is assigned first because setUpActionBar and the lookups below do not need it, but
        // every caller that follows findViews does.
        prefs = getPreferenceManager().getSharedPreferences();        
        setUpActionBar();
        // The resource must be added before findPreference calls, which return null for keys not
        // yet on the screen.
        addPreferencesFromResource(R.xml.settings);
        // Each cast must match the element type declared in the XML resource, or a
        // ClassCastException is thrown here.
        scanner_ip = (IPPreference) findPreference(KEY_SCANNER_IP);

        printer_ip = (IPPreference) findPreference(KEY_PRINTER_IP);
        productId = findPreference(KEY_PRODUCT_ID);
        app_version = findPreference(KEY_APP_VERSION);
        ssid = findPreference(KEY_SSID);
        wifi = findPreference(KEY_WIFI);
        file_prefix = (EditTextPreference) findPreference(KEY_SCAN_FILE_PREFIX);
        sort = (ListPreference) findPreference(KEY_GRIDVIEW_SORT);
        auto_deskew = (CheckBoxPreference) findPreference(KEY_AUTO_DESKEW);
        auto_crop = (CheckBoxPreference) findPreference(KEY_AUTO_CROP);
        over_scan = (CheckBoxPreference) findPreference(KEY_OVER_SCAN);
        red = (EditTextPreference) findPreference(KEY_RED);
        green = (EditTextPreference) findPreference(KEY_GREEN);
        blue = (EditTextPreference) findPreference(KEY_BLUE);
        scannerFW = findPreference(KEY_SCANNER_FIRMWARE);
        mibox_fw=findPreference(KEY_MIBOX_FW);
        debug_file = (CheckBoxPreference) findPreference(KEY_DEBUG_FILE);
        GrayscaleCommand = (EditTextPreference) findPreference("GrayscaleCommand");
        AverageCommand = (EditTextPreference) findPreference("AverageCommand");
        AutoCropRectangleCommand = (EditTextPreference) findPreference("AutoCropRectangleCommand");
        time_format = (ListPreference) findPreference(KEY_TIME_FORMAT);
        auto_oriented = (CheckBoxPreference) findPreference(KEY_AUTO_ORIENTATION);
        mfd_length = (CheckBoxPreference) findPreference(KEY_MFD_LENGTH);
        mfd_ultrasonic = (CheckBoxPreference) findPreference(KEY_MFD_ULTRASONIC);
        eject_dir = (ListPreference) findPreference(KEY_EJECT_DIR);
        
    }
    
    /**
     * Only these two entries route clicks to onPreferenceClick; other entries use their default
     * preference behaviour.
     */
    private void setListeners() {      
        wifi.setOnPreferenceClickListener(this);
        app_version.setOnPreferenceClickListener(this);
    }

    private void updateSort() {
        // Falls back to the default_sort string when nothing is stored, so the summary never shows
        // empty.
        String sValue = prefs.getString(KEY_GRIDVIEW_SORT,
                this.getString(R.string.default_sort));
        sort.setSummary(sValue);
    }

    private void updateTimeFormat() {
        String sValue = prefs.getString(KEY_TIME_FORMAT,this.getString(R.string.default_time_format));
        time_format.setSummary(sValue);
    }
    
    
    
    private void updateAutoDeskew() {
        boolean bValue = prefs.getBoolean(KEY_AUTO_DESKEW, false);
        if (bValue == true) {
            auto_deskew.setSummary(getString(R.string.enabled));
        } else {
            auto_deskew.setSummary(getString(R.string.disabled));
        }
    }
    
    private void updateAutoCrop() {
        boolean bValue = prefs.getBoolean(KEY_AUTO_CROP, false);
        if (bValue == true) {
            auto_crop.setSummary(getString(R.string.enabled));
        } else {
            auto_crop.setSummary(getString(R.string.disabled));
        }
    }

    /**
     * Serves both IP entries by key; any key other than KEY_SCANNER_IP updates the printer entry.
     */
    private void updateIPSummary(String strKey) {
    	String strIPAddr =prefs.getString(strKey, "");
    	if (strKey.equals(KEY_SCANNER_IP)) {
    	    // Recomputed on every scanner IP update, not latched. If the stored value goes from A
    	    // to B, it becomes true; if it goes back to A, it becomes false again.
    	    mIpChanged = !(strIPAddr.equals(mOldIp));
    	}
        // An empty stored IP shows the please_enter_ip prompt instead of a blank summary.
        if (strIPAddr.length() != 0) {
        	if (strKey.equals(KEY_SCANNER_IP)) {
            	scanner_ip.setSummary(strIPAddr);
        	}
        	else {
        		printer_ip.setSummary(strIPAddr);
        	}
        } else {
            if (strKey.equals(KEY_SCANNER_IP)) {
                scanner_ip.setSummary(getString(R.string.please_enter_ip));
            } else {
                printer_ip.setSummary(getString(R.string.please_enter_ip));
            }
        }
    }
    
    private void updateFilePrefixSummary() {
        String sValue = prefs.getString(KEY_SCAN_FILE_PREFIX, "");
        // An empty prefix shows "FILE" as the summary.
        if (sValue.length() != 0) {
            file_prefix.setSummary(sValue);
        }  else {
            file_prefix.setSummary("FILE");
        }
    }
    
    private void updateAverageCommand() {
        // The three command entries, and the red, green and blue entries, read their keys with ""
        // as the default and show the stored string as their summary.
        String sValue = prefs.getString("AverageCommand", "");
        if (sValue.length() != 0) {
            AverageCommand.setSummary(sValue);
        }  else {
            AverageCommand.setSummary("");
        }
    }
    
    private void updateGrayscaleCommand() {
        String sValue = prefs.getString("GrayscaleCommand", "");
        if (sValue.length() != 0) {
            GrayscaleCommand.setSummary(sValue);
        }  else {
            GrayscaleCommand.setSummary("");
        }
    }
    
    private void updateAutoCropRectangleCommand() {
        String sValue = prefs.getString("AutoCropRectangleCommand", "");
        if (sValue.length() != 0) {
            AutoCropRectangleCommand.setSummary(sValue);
        }  else {
            AutoCropRectangleCommand.setSummary("");
        }
    }    
    
    private void updateRed() {
        String sValue = prefs.getString(KEY_RED, "");
        if (sValue.length() != 0) {
            red.setSummary(sValue);
        }  else {
            red.setSummary("");
        }
    }
    
    private void updateGreen() {
        String sValue = prefs.getString(KEY_GREEN, "");
        if (sValue.length() != 0) {
            green.setSummary(sValue);
        }  else {
            green.setSummary("");
        }
    }
    
    private void updateBlue() {
        String sValue = prefs.getString(KEY_BLUE, "");
        if (sValue.length() != 0) {
            blue.setSummary(sValue);
        }  else {
            blue.setSummary("");
        }
    }
    
    
    private void updateDebugFile() {
        boolean bValue = prefs.getBoolean(KEY_DEBUG_FILE, false);
        if (bValue == true) {
            debug_file.setSummary(getString(R.string.enabled));
        } else {
            debug_file.setSummary(getString(R.string.disabled));
        }
    }
    
    private void updateSSID() {
        // An empty SSID shows not_connect_to_scanner_before, the same text updateProductID uses
        // for an empty product ID.
        String sValue = prefs.getString(KEY_SSID, "");
        if (sValue.length() != 0) {
            ssid.setSummary(sValue);
        }  else {
            ssid.setSummary(getString(R.string.not_connect_to_scanner_before));
        }
    }
    
    private void updateProductID() {
        String sValue = prefs.getString(KEY_PRODUCT_ID, "");
        // Logs the stored product ID through Loog each time the summary is refreshed, including on
        // every onResume.
        Loog.i(getApplicationContext(), "Setting ProductID=", sValue, true, false);
        if (sValue.length() != 0) {
            productId.setSummary(sValue);
        }
        else  {
            productId.setSummary(getString(R.string.not_connect_to_scanner_before));
        }      
    }
    
    private void updateScannerFW() {
        String sValue = prefs.getString(KEY_SCANNER_FIRMWARE, "");
        Log.d(TAG,"ScannerFW = " + sValue);
        // An empty firmware string shows the no_info text; updateMiboxFW follows the same rule for
        // its own key.
        if (sValue.equals("")) {
            scannerFW.setSummary(getString(R.string.no_info));
        }
        else  {
            scannerFW.setSummary(sValue);
        }    
    }
    
    private void updateMiboxFW() {
        String sValue = prefs.getString(KEY_MIBOX_FW, "");
        if (sValue.equals("")) {
            mibox_fw.setSummary(getString(R.string.no_info));
        }
        else  {
            mibox_fw.setSummary(sValue);
        }    
    }
    
    private void updateOverScan() {
        boolean bValue = prefs.getBoolean(KEY_OVER_SCAN, false);
        if (bValue == true) {
            over_scan.setSummary(getString(R.string.enabled));
        } else {
            over_scan.setSummary(getString(R.string.disabled));
        }
    }
    
    /**
     * The boolean entries below show enabled or disabled text from the stored flag, defaulting to
     * false when unset.
     */
    private void updateAutoOrientation() {
        boolean bValue = prefs.getBoolean(KEY_AUTO_ORIENTATION, false);
        if (bValue == true) {
            auto_oriented.setSummary(getString(R.string.enabled));
        } else {
            auto_oriented.setSummary(getString(R.string.disabled));
        }
    }
    
    private void updateMfdLength() {
        boolean bValue = prefs.getBoolean(KEY_MFD_LENGTH, false);
        if (bValue == true) {
            mfd_length.setSummary(getString(R.string.enabled));
        } else {
            mfd_length.setSummary(getString(R.string.disabled));
        }
    }

    private void updateMfdUltrasonic() {
        boolean bValue = prefs.getBoolean(KEY_MFD_ULTRASONIC, false);
        if (bValue == true) {
            mfd_ultrasonic.setSummary(getString(R.string.enabled));
        } else {
            mfd_ultrasonic.setSummary(getString(R.string.disabled));
        }
    }    

    private void updateEjectDir() {
        // Falls back to the default_eject_dir string when nothing is stored, like updateSort.
        String sValue = prefs.getString(KEY_EJECT_DIR,
                this.getString(R.string.default_eject_dir));
        eject_dir.setSummary(sValue);
    }
    
    @Override
    protected void onResume() {
        // Registered in onResume and unregistered in onPause, so summaries only react to changes
        // while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // Refreshes every summary to pick up changes made while paused, such as after returning
        // from the wifi picker.
        updateAll();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Dispatches on the changed key to its single updater. Keys not listed here change nothing
        // but still reach the adapter refresh at the end.
        if (key.equals(KEY_SCANNER_IP) || key.equals(KEY_PRINTER_IP)) {
        	updateIPSummary(key);
        } 
        else if (key.equals(KEY_AUTO_SYNC)) {
            // Shares the KEY_AUTO_SYNC handling with updateAll.
            setEnabled();
        } 
        else if (key.equals(KEY_SSID)) {
            updateSSID();
        } 
        else if (key.equals(KEY_GRIDVIEW_SORT)) {
            updateSort();
        } 
        else if (key.equals(KEY_SCAN_FILE_PREFIX)) {
            updateFilePrefixSummary();
        } 
        else if (key.equals(KEY_AUTO_DESKEW)) {
            updateAutoDeskew();
        }
        else if (key.equals(KEY_AUTO_CROP)) {
            updateAutoCrop();
        }
        else if (key.equals(KEY_TIME_FORMAT)) {
            updateTimeFormat();
        }
        else if (key.equals(KEY_OVER_SCAN)) {
            updateOverScan();
        } 
        else if (key.equals("GrayscaleCommand")) {
            updateGrayscaleCommand();
        }
        else if (key.equals("AverageCommand")) {
            updateAverageCommand();
        } 
        else if (key.equals("AutoCropRectangleCommand")) {
            updateAutoCropRectangleCommand();
        } 
        else if (key.equals(KEY_RED)) {
            updateRed();
        }
        else if (key.equals(KEY_BLUE)) {
            updateBlue();
        }
        else if (key.equals(KEY_GREEN)) {
            updateGreen();
        }
        else if (key.equals(KEY_DEBUG_FILE)) {
            updateDebugFile();
        }
        else if (key.equals(KEY_SCANNER_FIRMWARE)) {
        	Log.d(TAG,"key.equals(KEY_SCANNER_FIRMWARE)");
            updateScannerFW();
        }
        else if (key.equals(KEY_MIBOX_FW)) {
            updateMiboxFW();
        }
        
        // Edge settings need no summary update
        else if (key.equals(KEY_EDGE_CLEAN) ||
                key.equals(KEY_EDGE_FILL_RANGE) ||
                key.equals(KEY_EDGE_COLOR)) {
        }
        else if (key.equals(KEY_AUTO_ORIENTATION)) {
            // These three flags can also be changed from onCreate with commit(), which reaches
            // this listener only while it is registered.
            updateAutoOrientation();
        }
        else if (key.equals(KEY_MFD_LENGTH)) {
            updateMfdLength();
        }
        else if (key.equals(KEY_MFD_ULTRASONIC)) {
            updateMfdUltrasonic();
        }

        else if (key.equals(KEY_EJECT_DIR)) {
            updateEjectDir();
        }
        
        
        ((BaseAdapter) getPreferenceScreen().getRootAdapter())
                .notifyDataSetChanged();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(KEY_WIFI)) {
            // Opens the system wifi picker with request code 1, which is not REQUEST_LINK_TO_DBX,
            // so its result goes to the superclass.
            startActivityForResult(
                    new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 1);
        } 
        else if (preference.getKey().equals(KEY_APP_VERSION)) {     
            // Taps are ignored once dev mode is stored as on.
            if (prefs.getBoolean(KEY_ENABLE_DEV_MODE, false) == false) {
                // Worked trace from 0: taps one and two raise the counter to 1 and 2 with no
                // toast. Taps three to seven raise it to 3 through 7 and show 5 down to 1 steps
                // left. On tap eight the counter is 7, so dev mode is stored, the counter is
                // reset, and the increment below leaves it at 1.
                if (devModeEnableCounter == 7) {
                    devModeEnableCounter = 0;
                    prefs.edit().putBoolean(KEY_ENABLE_DEV_MODE, true).commit();
                    // The screen is rebuilt from the resource without repeating onCreate's
                    // removals, so the developer categories appear. The capability-based hiding
                    // from onCreate is also not re-applied to the rebuilt screen.
                    getPreferenceScreen().removeAll();
                    // findViews re-adds the resource and re-fetches every field; setListeners must
                    // follow, because the new Preference objects have no listeners yet.
                    findViews();
                    setListeners();
                    updateAll();
                }
                // Cancelling the previous toast stops messages from queuing up during fast taps.
                if (enableDevModeToast != null) {
                    enableDevModeToast.cancel();
                }
                
                if ((++devModeEnableCounter) > 2) {
                    // With the counter at 3, this shows 8 - 3 = 5 steps left.
                    enableDevModeToast = Toast.makeText(this, String.format("You are now %d steps away from becoming developer", 8 - devModeEnableCounter), Toast.LENGTH_SHORT);
                    enableDevModeToast.show();
                }
                activatingDevModeHandler.removeCallbacksAndMessages(null);
                activatingDevModeHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        activatingDevMode = false;
                    }
                }, 2000);
                activatingDevMode = true;
            }
        } 
        
        // Returning false lets the default click handling for the preference continue.
        return false;
    }

    /**
     * Refreshes every summary from prefs. It runs after findViews in onCreate, on each onResume,
     * and after the dev mode rebuild.
     */
    private void updateAll() {
        // The scanner IP update also recomputes mIpChanged against mOldIp.
        updateIPSummary(KEY_SCANNER_IP);
        updateIPSummary(KEY_PRINTER_IP);
        setEnabled();
        updateSSID();
        updateSort();
        updateProductID();
        updateFilePrefixSummary();
        updateAutoDeskew();
        updateTimeFormat();
        updateAutoCrop();
        updateOverScan();
        updateRed();
        updateGreen();
        Log.d(TAG, "updateAll() ");
        updateScannerFW();
        updateMiboxFW();
        updateBlue();
        updateDebugFile();
        updateGrayscaleCommand();
        updateAverageCommand();
        updateAutoCropRectangleCommand();
        updateAutoOrientation();
        updateMfdLength();
        updateMfdUltrasonic();
        updateEjectDir();
    }
    
    private void setEnabled() {
        prefs.getBoolean(KEY_AUTO_SYNC, false);
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent returnedIntent) {
        // Results for REQUEST_LINK_TO_DBX stop here; every other request code, including the wifi
        // picker's 1, goes to the superclass.
        if (requestCode != REQUEST_LINK_TO_DBX) {
            super.onActivityResult(requestCode, resultCode, returnedIntent);
        }
    }

    @Override
    public void finish() {
        // The result carries "ip", which is true when the scanner IP stored last differs from the
        // value read in onCreate. It is set before super.finish(), which delivers it.
        Bundle bundle = new Bundle();
        bundle.putBoolean("ip", mIpChanged);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(RESULT_OK, mIntent);
        super.finish();
        // Called after super.finish() so the slide-out animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out); 
    }
    
}
