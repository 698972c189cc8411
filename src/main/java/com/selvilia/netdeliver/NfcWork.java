/*
 * Reads the text records of NFC tags given to an activity, parses their "key=value;" pairs into a
 * table, and, after dialogs the user confirms, joins the Wi-Fi network the tag's SSID names. The
 * host activity calls resume, pause and newIntent from its lifecycle; ProcessIntent fills mNfcInfo
 * and, when no worker is running and the context is MainActivity, starts a WiFiConnectThread with
 * a copy of that table. The worker runs its own Looper and posts HandlerMsgType ordinals to
 * MyHandler on the UI thread, which shows dialogs and sends the user's answer back to the worker's
 * handler. WifiStateChangedReceiver, registered by a dialog's OK, reports Wi-Fi being enabled or
 * connected, so MyHandler can finish with success or failure and end the worker.
 */
package com.selvilia.netdeliver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvilia.mibox_app.MainActivity;
import com.selvilia.mibox_app.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * One instance serves one host context; a non-null mWiFiThd marks a join in progress, and while it
 * is set, new tags refill mNfcInfo but start no second worker.
 */
public class NfcWork {
	private static final String TAG = NfcWork.class.getSimpleName();
	private final Context mContext;
	private NfcAdapter mNfcAdapter;
	private PendingIntent mNfcPendingIntent;
	/**
	 * Rebuilt on each NDEF intent; when several records carry the same key, putAll lets the later
	 * record's value win.
	 */
	private Hashtable<String, String> mNfcInfo = new Hashtable<String, String>();

    /**
     * Set only in ProcessIntent and cleared only by MyHandler.ExitWiFiThd, so any path that ends a
     * join must go through ExitWiFiThd or later tags will never start a worker.
     */
    private WiFiConnectThread mWiFiThd = null;
    /**
     * Created lazily on the first tag and reused; the worker and the receiver both post to it,
     * which is why ProcessIntent creates it before starting the thread.
     */
    private MyHandler mHandler = null;

    //
    // for Wifi config list AP
    //
	public static final String SSID = "SSID";
	/**
	 * These constants are the keys and values expected in the tag text; of them only SSID,
	 * WiFiAuthMode and WiFiEncrypt (with OPEN, SHARED and NONE) are read in this class.
	 */
	public static final String IPV6_W = "IPV6_W";
	public static final String IPV6_E = "IPV6_E";
	public static final String IPV4_W = "IPV4_W";
	public static final String IPV4_E = "IPV4_E";
	public static final String WiFiAuthMode = "WiFiAuthMode";
    public static final String WiFiAuthMode_OPEN = "OPEN";
	public static final String WiFiAuthMode_SHARED = "SHARED";
	public static final String WiFiEncrypt = "WiFiEncrypt";
	public static final String WiFiEncrypt_NONE = "NONE";

    /// Wifi Cipher Type
    public enum  WifiCipherType
    {
        /**
         * Each constant picks one branch of CreateWifiConfig.
         */
        WIFICIPHER_NOPASS,
        WIFICIPHER_WEP,
        WIFICIPHER_WPA
    }

    /// Wifi Handler Message Type
    public enum  HandlerMsgType
    {
        /**
         * Sent as ordinal() in Message.what and decoded with values()[what] on both threads; the
         * CONFIRM types go from worker to MyHandler, the YES types go back from dialogs to the
         * worker, and the rest are outcomes MyHandler acts on.
         */
        NO_WIFI_SERVICE,
        NO_WIFI_SETTING,
        WIFI_ENABLE_CONFIRM,
        WIFI_ENABLE_YES,
        WIFI_ENABLE_NO,
        WIFI_CONNECTED,
        WIFI_RECONNECT_CONFIRM,
        WIFI_RECONNECT_YES,
        WIFI_RECONNECT_NO,
        WIFI_RECONNECTED,
        WIFI_PASSWORD_CONFIRM,
        WIFI_PASSWORD_YES,
        WIFI_PASSWORD_NO,
        WIFI_CHANGE_CONFIRM,
        WIFI_CHANGE_YES,
        WIFI_CHANGE_NO,
        UPDATE_WIFI_SETTING_SUCCESS,
        UPDATE_WIFI_SETTING_FAILURE,
        WIFI_DEBUG_MSG
    }

    //===========================================================================
	public NfcWork(Context ctx) {
		mContext = ctx;
        // getDefaultAdapter returns null on devices without NFC; the PendingIntent then stays null
        // and resume and pause skip foreground dispatch.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (mNfcAdapter == null) {
        	Log.i(TAG, "NFC is not available.");
        } else {
       		Log.i(TAG, mNfcAdapter.isEnabled() ? "Hello NFC." : "Please turn on the NFC function.");
            // Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned.
            // It is made while NFC is off too, for the resume after the user turns NFC on.
            mNfcPendingIntent = PendingIntent.getActivity(
            		mContext, 0,
            		new Intent(mContext, mContext.getClass()).addFlags(
            				Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
	}

	//===========================================================================
	public void resume() {
		Log.i(TAG, "<resume> :");
		// Foreground dispatch and getIntent need an Activity, so any other context makes resume a
		// logged no-op.
		if(!(mContext instanceof Activity)){
            Log.w(TAG, "mContext not instanceof Activity");
            return;
		}
        Activity a = (Activity)mContext;
        // An activity launched by a tag carries the NDEF intent; it is processed once and replaced
        // with an empty Intent so that a later resume does not process the same tag again.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(a.getIntent().getAction())) {
        	ProcessIntent(a.getIntent());
        	a.setIntent(new Intent());
        }
        // Null filters and tech lists send every tag to this activity through the PendingIntent;
        // with FLAG_ACTIVITY_SINGLE_TOP it arrives as a new intent, which the host passes to
        // newIntent.
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            mNfcAdapter.enableForegroundDispatch(a, mNfcPendingIntent, null, null);
        }
	}
	
	//===========================================================================
	public void pause() {
		Log.i(TAG, "<pause> :");
		// Same guard as resume; dispatch must be turned off while the activity is paused, which is
		// why the host calls this from its own pause.
		if(!(mContext instanceof Activity)){
            Log.w(TAG, "mContext not instanceof Activity");
            return;
		}
        Activity a = (Activity)mContext;
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            mNfcAdapter.disableForegroundDispatch(a);
        }
	}
	
	//===========================================================================
	public void newIntent(Intent intent) {
		Log.i(TAG, "<newIntent> :");
		// Only NDEF_DISCOVERED intents are parsed; other tag actions are logged and ignored.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
        	ProcessIntent(intent);
        }
	}
 
	//===========================================================================
	private void ProcessIntent(Intent intent) {
		// With no NDEF extra, rawMsgs is null, the table is cleared and stays empty, and a started
		// worker then reports NO_WIFI_SETTING.
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefMessage[] mNdefMessages = null;
        if (rawMsgs != null) {
        	mNdefMessages = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
        		mNdefMessages[i] = (NdefMessage) rawMsgs[i];
            }
        }
        
        // 清除舊的資料
        mNfcInfo.clear();
		if (mNdefMessages != null) {
			for(int i=0; i < mNdefMessages.length; i++) {
				NdefRecord[] mNdefRecords = mNdefMessages[i].getRecords();
				// Only well-known text records (TNF_WELL_KNOWN with type RTD_TEXT) are read; URI,
				// MIME and other records are skipped.
				for(int j=0; j < mNdefRecords.length; j++) {
					// TNF = Type Name Format (Three-bit value)
					if (mNdefRecords[j].getTnf() == NdefRecord.TNF_WELL_KNOWN) {
						// 取出 TYPE(Byte[]) 為 T
						if(Arrays.equals(mNdefRecords[j].getType(), NdefRecord.RTD_TEXT)) {
							// A malformed payload gives null, which ParsingPayload turns into an
							// empty table, so one bad record does not drop the pairs of the
							// others.
							String sNFC = GetTextFromPayload(mNdefRecords[j].getPayload());
							Hashtable<String, String> mPayload = ParsingPayload(sNFC);
							mNfcInfo.putAll(mPayload);
						}
					}
				}
			}
		}

        for (String key : mNfcInfo.keySet()) {
        	Log.d(TAG, key + "=" + mNfcInfo.get(key));
        }

		// One worker at a time: a tag read during a join only refreshes mNfcInfo.
		if (mWiFiThd == null)
    	{
    	    // The worker needs MainActivity for its dialogs and setNfcInfo, so other hosts only
    	    // parse and log the tag.
    	    if (mContext instanceof MainActivity)
            {
                ((MainActivity)mContext).stopSearchScanner();
                if (mHandler == null)
                {
                    Log.i(TAG, "<ProcessIntent> : new MyHandler");
                    mHandler = new MyHandler((MainActivity)mContext);
                }
                Log.i(TAG, "<ProcessIntent> : new WiFiConnectThread");
                // The thread gets its own copy: a later tag refills mNfcInfo while it runs.
                mWiFiThd = new WiFiConnectThread(new Hashtable<String, String>(mNfcInfo), mContext);
                // run() posts its first message to mHandler, so mHandler must already be set here.
                mWiFiThd.start();
            }
        }
	}

    //===========================================================================
	private String GetTextFromPayload(byte[] payload) 
	{
		// An empty payload has no status byte to read, so it yields null.
		if (payload == null || payload.length == 0) {
			return null;
		}
		try {
			// Get the Text Encoding
			String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

			// Get the Language Code
            int languageCodeLength = payload[0] & 0x3f;
            int bias = 1;  // offset of Language Code
            // A language length that runs past the payload end would make new String throw, so it
            // returns null instead.
            if (bias + languageCodeLength > payload.length) {
                return null;
            }

            // Text length is payload.length minus the status byte and the language code; for a
            // 13-byte payload with a 2-byte code that is 13 - 2 - 1 = 10 bytes.
            return new String(payload, bias + languageCodeLength, payload.length - languageCodeLength - bias, textEncoding);
		} catch (Exception e) {
			// An unsupported encoding or a bad range ends here and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

    //===========================================================================
	private Hashtable<String, String> ParsingPayload(String str)
	{
		// An empty table, not null, so the caller's putAll needs no null check.
		if (str == null) {
			return new Hashtable<String, String>();
		}
		// Example: "SSID=Home;WiFiAuthMode=OPEN;;x" gives SSID→Home and WiFiAuthMode→OPEN; the
		// empty piece and "x" (which has no '=') are skipped.
		String[] strMap = str.split(";");
        Hashtable<String, String> kvPairs = new Hashtable<String, String>();
        for(String kvPair : strMap)
        {
            if(kvPair == null || kvPair.isEmpty())
               continue;
   
            // The limit of 2 keeps any further '=' in the value, so "k=a=b" maps k to "a=b";
            // "SSID=" keeps an empty value, which run() treats as no SSID. Keys and values are not
            // trimmed.
            String[] s = kvPair.split("=", 2);
            if (s.length < 2)
               continue;
            // A key repeated within one record keeps its last value.
            kvPairs.put(s[0], s[1]);
        }
        return kvPairs;
    }

    //===========================================================================
    // wait for receiving the result of enabling Wifi
    public BroadcastReceiver WifiStateChangedReceiver = new BroadcastReceiver()
    {
        // Registered by a dialog's OK with a filter for only one of the two actions, and it
        // unregisters itself once it has sent an outcome.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // 這個監聽wifi的打開與關閉，與wifi的連接無關
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // Intermediate states such as ENABLING are ignored; only ENABLED is forwarded,
                // through MyHandler, so the worker can go on to CheckCurrentWifi.
                if(wifiState == WifiManager.WIFI_STATE_ENABLED){
                    Log.i(TAG, "<WifiStateChangedReceiver> : WIFI_STATE_ENABLED");
                    Message msg = Message.obtain();
                    msg.what = HandlerMsgType.WIFI_ENABLE_YES.ordinal();
                    mHandler.sendMessage(msg);
                    Log.i(TAG, "<WifiStateChangedReceiver> : unregister WifiStateChangedReceiver");
                    // Only the enable was awaited; a later reconnect dialog registers the receiver
                    // again for NETWORK_STATE_CHANGED.
                    context.unregisterReceiver(WifiStateChangedReceiver);
                }
            }
            // 這個監聽wifi的連接狀態
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra){
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    // Any CONNECTED event counts, to whatever network, so the SSID check below
                    // decides whether it is the tag's network.
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    if(isConnected){
                        Log.i(TAG, "<WifiStateChangedReceiver> : NetworkInfo.State.CONNECTED");
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
                        Log.i(TAG, "<WifiStateChangedReceiver> : WifiManager SSID = " + mWifiInfo.getSSID());
                        Log.i(TAG, "<WifiStateChangedReceiver> : NFC SSID = " + mHandler.getSSID());
                        // getFailCount raises the counter before returning it, so every CONNECTED
                        // event counts, the matching one too, and the first call after a reset
                        // returns 1.
                        int fail_count = mHandler.getFailCount();
                        Log.i(TAG, "<WifiStateChangedReceiver> : Fail Count = " + fail_count);
                        // WifiInfo.getSSID gives the name in double quotes, and MyHandler.getSSID
                        // adds quotes to match; before WIFI_RECONNECTED sets thdObject it returns
                        // a quoted empty name.
                        if (mWifiInfo.getSSID().equals(mHandler.getSSID())) {
                            Message msg = Message.obtain();
                            msg.what = HandlerMsgType.UPDATE_WIFI_SETTING_SUCCESS.ordinal();
                            mHandler.sendMessage(msg);
                            mHandler.resetFailCount();
                            Log.i(TAG, "<WifiStateChangedReceiver> : unregister WifiStateChangedReceiver");
                            context.unregisterReceiver(WifiStateChangedReceiver);
                        }
                        else if (fail_count >= 5) {
                            Message msg = Message.obtain();
                            msg.what = HandlerMsgType.UPDATE_WIFI_SETTING_FAILURE.ordinal();
                            mHandler.sendMessage(msg);
                            mHandler.resetFailCount();
                            Log.i(TAG, "<WifiStateChangedReceiver> : unregister WifiStateChangedReceiver");
                            context.unregisterReceiver(WifiStateChangedReceiver);
                        }
                    }
                }
            }

        }
    };

    //===========================================================================
    // MyHandler: Handle wait for receiving the result of enabling Wifi
    private class MyHandler extends Handler
    {
        /**
         * Held weakly so that the handler does not keep a finished activity alive; handleMessage
         * drops messages once the activity is gone. Created on the UI thread, so it runs on the
         * main looper.
         */
        private WeakReference<MainActivity> mActivity;
        /**
         * The worker's own handler, learned from the CONFIRM messages; every dialog reply is sent
         * to it.
         */
        private Handler thdHandler = null;
        /**
         * The tag table from WIFI_RECONNECTED, read by getSSID and passed to the activity on
         * success; OK handlers clear it so no stale SSID matches before the worker reports again.
         */
        private Object thdObject = null;
        /**
         * Counts CONNECTED events since the last reset; see the receiver for the limit of 5.
         */
        private int fail_count = 0;
        /**
         * The single wait dialog, so repeated WIFI_RECONNECTED messages do not stack dialogs.
         */
        private Dialog dlg_wait = null;

        public MyHandler(MainActivity activity)
        {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        //========================================================================
        private void ExitWiFiThd()
        {
            // Quitting the worker's looper lets run() return and the thread end; clearing the
            // field lets the next tag start a new worker.
            if (mWiFiThd != null) {
                mWiFiThd.Exit();
                mWiFiThd = null;
                Log.i(TAG, "mWiFiThd = null");
            }
        }

        //========================================================================
        private void ShowConfirmDialog(String str, final int nWhat) {
            final MainActivity theActivity = mActivity.get();
            AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(str);
            // Not cancelable, so the user must press a button and every path either replies to the
            // worker or ends it.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The receiver is registered before the reply goes to the worker, so the state
                    // broadcast that the worker's action causes is not missed.
                    if (nWhat == HandlerMsgType.WIFI_ENABLE_YES.ordinal()) {
                        Log.i(TAG, "<ShowConfirmDialog> : HandlerMsgType.WIFI_ENABLE_YES");
                        Log.i(TAG, "<ShowConfirmDialog> : register WifiStateChangedReceiver");
                        theActivity.registerReceiver(WifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
                    }
                    else if (nWhat == HandlerMsgType.WIFI_RECONNECT_YES.ordinal()) {
                        Log.i(TAG, "<ShowConfirmDialog> : HandlerMsgType.WIFI_RECONNECT_YES");
                        Log.i(TAG, "<ShowConfirmDialog> : register WifiStateChangedReceiver");
                        // Cleared so that getSSID gives no stale SSID until the worker posts
                        // WIFI_RECONNECTED with its table.
                        thdObject = null;
                        theActivity.registerReceiver(WifiStateChangedReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    }
                    else if (nWhat == HandlerMsgType.WIFI_CHANGE_YES.ordinal()) {
                        Log.i(TAG, "<ShowConfirmDialog> : HandlerMsgType.WIFI_CHANGE_YES");
                        Log.i(TAG, "<ShowConfirmDialog> : register WifiStateChangedReceiver");
                        thdObject = null;
                        theActivity.registerReceiver(WifiStateChangedReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    }
                    else {
                        Log.i(TAG, "<ShowConfirmDialog> : yes");
                    }
                    Message msg = Message.obtain();
                    msg.what = nWhat;
                    // The reply goes out for every nWhat, including the plain else case.
                    thdHandler.sendMessage(msg);
                }
            });
            // Cancel registers no receiver, so ending the worker is all that is left to do.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(TAG, "<ShowConfirmDialog> : no");
                    ExitWiFiThd();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        //========================================================================
        private void ShowPasswordDialog(String ssid) {
            final MainActivity theActivity = mActivity.get();
            // The password layout must contain the R.id.wifides label and the R.id.edittext field
            // that the OK button reads.
            LayoutInflater inflater = LayoutInflater.from(theActivity.getApplicationContext());
            final View v = inflater.inflate(R.layout.password, null);
            TextView mtextview = (TextView)v.findViewById(R.id.wifides);
            mtextview.setText("SSID: " + ssid);
            AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
            builder.setTitle(R.string.app_name);
            builder.setView(v);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(TAG, "<ShowPasswordDialog> : yes");
                    Log.i(TAG, "<ShowPasswordDialog> : register WifiStateChangedReceiver");
                    thdObject = null;
                    theActivity.registerReceiver(WifiStateChangedReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    EditText et = (EditText)v.findViewById(R.id.edittext);
                    Message msg = Message.obtain();
                    msg.what = HandlerMsgType.WIFI_PASSWORD_YES.ordinal();
                    // The typed text goes in msg.obj; the worker casts it to String and uses it as
                    // the key in DoConnect.
                    msg.obj = et.getText().toString();
                    thdHandler.sendMessage(msg);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(TAG, "<ShowPasswordDialog> : no");
                    ExitWiFiThd();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        //========================================================================
        private void ShowNoWifiInfoDialog() {
            final MainActivity theActivity = mActivity.get();
            AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.no_wifi_info);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A tag without an SSID leaves nothing to do, so OK only ends the worker.
                    ExitWiFiThd();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        //========================================================================
        private void ShowWaitDialog()
        {
            // Built once; later calls while it is showing do nothing.
            if (dlg_wait == null) {
                final MainActivity theActivity = mActivity.get();
                AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.connect_wifi);
                builder.setCancelable(false);
                // The only button cancels: it ends the worker, closes this dialog and reports
                // failure.
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExitWiFiThd();
                        CloseWaitDialog();
                        try { // registered by the OK that led here, unless it has unregistered itself
                            theActivity.unregisterReceiver(WifiStateChangedReceiver);
                        } catch (IllegalArgumentException e) {
                        }
                        Toast.makeText(theActivity.getApplicationContext(), R.string.change_wifi_ng, Toast.LENGTH_SHORT).show();
                    }
                });
                dlg_wait = builder.show();
            }
        }

        //========================================================================
        private void CloseWaitDialog() {
            // Safe to call when no wait dialog exists; the null check makes repeated calls
            // harmless.
            if (dlg_wait != null)
            {
                dlg_wait.dismiss();
                dlg_wait = null;
            }
        }
        
        //========================================================================
        private Hashtable<String, String> cast(Object obj) 
        {
        	// Unchecked cast; every message that reaches it carries the worker's Hashtable<String,
        	// String> table.
        	return (Hashtable<String, String>)obj;
        }

        public String getSSID()
        {
            return (thdObject == null) ? "\"\"" : "\"" + cast(thdObject).get("SSID") + "\"";
        }
        
        public int getFailCount()
        {
            // Pre-increment: each call adds one and returns the new count.
            return ++fail_count;
        }
        
        public void resetFailCount()
        {
            fail_count = 0;
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity theActivity = mActivity.get();
            // Once the activity is collected, every message is dropped without reply, and the
            // worker waits in Looper.loop.
            if (theActivity == null) {
                return;
            }
            // Every sender sets what from HandlerMsgType.ordinal(), so the index is within
            // values().
            HandlerMsgType typeMsg = HandlerMsgType.values()[msg.what];
            switch(typeMsg)
            {
                case NO_WIFI_SETTING:
                    ShowNoWifiInfoDialog();
                    break;
                // Here obj is the worker's Handler itself, not a passwordPassObj.
                case WIFI_ENABLE_CONFIRM:
            		thdHandler = (Handler)msg.obj;
                    ShowConfirmDialog(mContext.getString(R.string.enable_wifi) + " ", HandlerMsgType.WIFI_ENABLE_YES.ordinal());
                    break;
                // Sent by the receiver once Wi-Fi is on; forwarded so that the worker, now seeing
                // Wi-Fi enabled, runs CheckCurrentWifi.
                case WIFI_ENABLE_YES:
            		Message forward = Message.obtain();
            		forward.what = HandlerMsgType.WIFI_ENABLE_YES.ordinal();
                    thdHandler.sendMessage(forward);
                    break;
                // All three carry a passwordPassObj, so the worker handler and SSID are read the
                // same way before the reply type is chosen.
                case WIFI_RECONNECT_CONFIRM:
                case WIFI_CHANGE_CONFIRM:
                case WIFI_PASSWORD_CONFIRM:
                	thdHandler = ((passwordPassObj)msg.obj).getHandler();
                	String ssid = ((passwordPassObj)msg.obj).getNfcInfo().get("SSID");
                	if (HandlerMsgType.values()[msg.what] == HandlerMsgType.WIFI_RECONNECT_CONFIRM) {
                        String confirm_str = mContext.getString(R.string.change_wifi) + ssid;
                        Log.i(TAG, confirm_str);
                        ShowConfirmDialog(confirm_str, HandlerMsgType.WIFI_RECONNECT_YES.ordinal());
                    }
                    else if (HandlerMsgType.values()[msg.what] == HandlerMsgType.WIFI_CHANGE_CONFIRM) {
                        String confirm_str = mContext.getString(R.string.change_wifi) + ssid;
                        Log.i(TAG, confirm_str);
                        ShowConfirmDialog(confirm_str, HandlerMsgType.WIFI_CHANGE_YES.ordinal());
                    }
                    else {
                        ShowPasswordDialog(ssid);
                    }
                    break;
                // The worker has started a connect; its table is kept for the receiver's SSID
                // check and the success case, and the wait dialog stays up until an outcome
                // arrives.
                case WIFI_RECONNECTED:
                	thdObject = msg.obj;
                	ShowWaitDialog();
                    break;
                // Already on the tag's network: no receiver was registered, so the worker ends and
                // the table goes straight to the activity.
                case WIFI_CONNECTED:
                    ExitWiFiThd();
                    theActivity.setNfcInfo(cast(msg.obj));
                    break;
                case UPDATE_WIFI_SETTING_SUCCESS:
                    ExitWiFiThd();
                    CloseWaitDialog();
                    Toast.makeText(theActivity.getApplicationContext(), mContext.getString(R.string.change_wifi_ok), Toast.LENGTH_SHORT).show();
                    // Uses thdObject, set by WIFI_RECONNECTED, because the receiver's success
                    // message carries no table.
                    theActivity.setNfcInfo(cast(thdObject));
                    break;
                case UPDATE_WIFI_SETTING_FAILURE:
                    ExitWiFiThd();
                    CloseWaitDialog();
                    Toast.makeText(theActivity.getApplicationContext(), mContext.getString(R.string.change_wifi_ng), Toast.LENGTH_SHORT).show();
                    break;
                // The worker found no WifiManager, so there is nothing to join.
                case NO_WIFI_SERVICE:
                    Toast.makeText(theActivity.getApplicationContext(), mContext.getString(R.string.no_wifi_service), Toast.LENGTH_LONG).show();
                    ExitWiFiThd();
                    break;
                case WIFI_DEBUG_MSG:
                    Toast.makeText(theActivity.getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    //===========================================================================
    // wait for receiving message to do following tasks:
    // - enable WIFI
    // - connect WIFI
    private class WiFiConnectThread extends Thread
    {
    	/**
    	 * Created in run() on this thread's looper; it reaches MyHandler inside the CONFIRM
    	 * messages, so replies from the UI thread run here.
    	 */
    	private Handler thisHandler;
    	/**
    	 * Kept so that Exit, called from the UI thread, can quit this thread's loop.
    	 */
    	private Looper thisLooper;
    	private Hashtable<String, String> NfcInfo;
        private WifiManager WM;
        /**
         * The saved network CheckCurrentWifi found for the SSID, or the one DoConnect created; the
         * reply cases read it after the user answers.
         */
        private WifiConfiguration WifiConfig;

        public WiFiConnectThread(Hashtable<String, String> info, Context context)
        {
    	    NfcInfo = info;
            // May be null; run() checks it and reports NO_WIFI_SERVICE.
            WM = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        }

        @Override
        public void run()
        {
            // A looper must exist on this thread before the Handler below is created on it.
            Looper.prepare();
            thisLooper = Looper.myLooper();
            thisHandler = new Handler(thisLooper)
            {
                public void handleMessage(android.os.Message msg)
                {
                    super.handleMessage(msg);
                    Message msg2 = Message.obtain();
                    switch (HandlerMsgType.values()[msg.what])
                    {
                        // Arrives twice when Wi-Fi was off: first from the OK button, with Wi-Fi
                        // still off, so it is switched on; then forwarded from the receiver once
                        // enabled, so CheckCurrentWifi runs.
                        case WIFI_ENABLE_YES:
                            if (WM.isWifiEnabled()) {
                                CheckCurrentWifi();
                            }
                            else {
                                WM.setWifiEnabled(true);
                            }
                    		break;
                        case WIFI_PASSWORD_YES:
                            // WIFI_RECONNECTED is posted first so that the wait dialog shows while
                            // the connect runs.
                            msg2.what = HandlerMsgType.WIFI_RECONNECTED.ordinal();
                            msg2.obj = NfcInfo;
                            mHandler.sendMessage(msg2);
                            // Only SHARED gives WEP; any other or missing auth mode gives WPA.
                            WifiCipherType type = WiFiAuthMode_SHARED.equals(NfcInfo.get(WiFiAuthMode)) ? WifiCipherType.WIFICIPHER_WEP : WifiCipherType.WIFICIPHER_WPA;
                            // The user has confirmed: the saved entry of this SSID, if CheckCurrentWifi found one, goes now.
                            if (WifiConfig != null) WM.removeNetwork(WifiConfig.networkId);
                            DoConnect((String)msg.obj, type);
                    		break;
                        case WIFI_RECONNECT_YES:
                            msg2.what = HandlerMsgType.WIFI_RECONNECTED.ordinal();
                            msg2.obj = NfcInfo;
                            mHandler.sendMessage(msg2);
                            // Only reached when CheckCurrentWifi found a saved entry, so
                            // WifiConfig is set; other saved networks are disabled, then this one
                            // is enabled with a connect request, saved, and reconnected.
                            disableNework(NfcInfo.get("SSID"));
                            WM.enableNetwork(WifiConfig.networkId, true);
                            WM.saveConfiguration();
                            WM.reconnect();
                            break;
                        case WIFI_CHANGE_YES:
                            msg2.what = HandlerMsgType.WIFI_RECONNECTED.ordinal();
                            msg2.obj = NfcInfo;
                            mHandler.sendMessage(msg2);
                            if (WifiConfig != null) WM.removeNetwork(WifiConfig.networkId);
                            // Joins as an open network with an empty password.
                            DoConnect("", WifiCipherType.WIFICIPHER_NOPASS);
                    		break;
                    }
                }
            };

    		Message msg = Message.obtain();
            // Runs once at thread start, before the loop; each branch sends MyHandler one message.
            if (WM == null) {
                msg.what = HandlerMsgType.NO_WIFI_SERVICE.ordinal();
                mHandler.sendMessage(msg);
            }
            else if (NfcInfo.get(SSID) != null && !NfcInfo.get(SSID).isEmpty()) {
            	if (!WM.isWifiEnabled())
                {
                    msg.what = HandlerMsgType.WIFI_ENABLE_CONFIRM.ordinal();
                    // thisHandler was created above, so the dialog's reply can reach this thread.
                    msg.obj = thisHandler;
                    mHandler.sendMessage(msg);
                }
                else
                {
                    Log.e(TAG, "NFC WiFiAuthMdoe = " + NfcInfo.get(WiFiAuthMode));
                    Log.e(TAG, "NFC " + WiFiEncrypt + " = " + NfcInfo.get(WiFiEncrypt));
                    CheckCurrentWifi();
                }
            }
            else
            {
                msg.what = HandlerMsgType.NO_WIFI_SETTING.ordinal();
                mHandler.sendMessage(msg);
            }
            
            // Blocks here handling replies until Exit quits the looper.
            Looper.loop();
        }

        //========================================================================
        private void CheckCurrentWifi()
        {
            WifiInfo wifiInfo = WM.getConnectionInfo();
            Message msg = Message.obtain();
            // Both sides in quoted form; if already connected to the tag's SSID there is nothing
            // to change.
            if (wifiInfo != null && wifiInfo.getSSID().equals("\"" + NfcInfo.get("SSID") + "\""))
            {
                msg.what = HandlerMsgType.WIFI_CONNECTED.ordinal();
                msg.obj = NfcInfo;
                mHandler.sendMessage(msg);
            }
            else
            {
                // Reset so that a previous lookup cannot stand in for this SSID.
                WifiConfig = null;

                List<WifiConfiguration> existingConfigs = WM.getConfiguredNetworks();
                // The first saved entry whose quoted SSID matches is used.
                for (WifiConfiguration existingConfig : existingConfigs) {
                    if (existingConfig.SSID.equals("\"" + NfcInfo.get("SSID") + "\"")) {
                        Log.i(TAG, "Count No.: " + 1);
                        Log.d(TAG, "existingConfig SSID: " + existingConfig.SSID);
                        Log.e(TAG, " - existingConfig: " + existingConfig.allowedAuthAlgorithms);
                        WifiConfig = existingConfig;
                        break;
                    }
                }

                // Saved open but tag not OPEN asks for a password; saved secured but tag OPEN asks
                // to switch to open; a matching security type just reconnects. A tag without
                // WiFiAuthMode counts as not OPEN.
                if (WifiConfig != null) {
                    // saved network is open but the tag asks for security: remove it and ask for the password
                    if (WifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && !WiFiAuthMode_OPEN.equals(NfcInfo.get(WiFiAuthMode)))
                    {
                        Log.i(TAG, "Enter password ask.");
                        // The saved entry is removed only once the user confirms (WIFI_PASSWORD_YES),
                        // so DoConnect then adds a fresh one with the new key.
                        msg.what = HandlerMsgType.WIFI_PASSWORD_CONFIRM.ordinal();
                        msg.obj = new passwordPassObj(NfcInfo, thisHandler);
                        mHandler.sendMessage(msg);
                    }
                    // compare password changed to open
                    else if (!WifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && WiFiAuthMode_OPEN.equals(NfcInfo.get(WiFiAuthMode)))
                    {
                        Log.i(TAG, "Enter no password connect.");
                        // removed on WIFI_CHANGE_YES, as above
                        msg.what = HandlerMsgType.WIFI_CHANGE_CONFIRM.ordinal();
                        msg.obj = new passwordPassObj(NfcInfo, thisHandler);
                        mHandler.sendMessage(msg);
                    }
                    // Reconnect: disable and then connect again
                    else
                    {
                        Log.i(TAG, "Enter auto reconnect.");
                        msg.what = HandlerMsgType.WIFI_RECONNECT_CONFIRM.ordinal();
                        msg.obj = new passwordPassObj(NfcInfo, thisHandler);
                        mHandler.sendMessage(msg);
                    }
                }
                else
                {
                    // With no saved entry, only OPEN auth with NONE encryption joins without a
                    // key; e.g. OPEN with any other encryption still asks for a password.
                    if (WiFiAuthMode_OPEN.equals(NfcInfo.get(WiFiAuthMode)) && WiFiEncrypt_NONE.equals(NfcInfo.get(WiFiEncrypt)))
                    {
                        msg.what = HandlerMsgType.WIFI_CHANGE_CONFIRM.ordinal();
                        msg.obj = new passwordPassObj(NfcInfo, thisHandler);
                        mHandler.sendMessage(msg);
                    }
                    else
                    {
                        msg.what = HandlerMsgType.WIFI_PASSWORD_CONFIRM.ordinal();
                        msg.obj = new passwordPassObj(NfcInfo, thisHandler);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }

        //========================================================================
        private WifiConfiguration CreateWifiConfig(String SSID, String Password, WifiCipherType Type)
        {
            WifiConfiguration config = new WifiConfiguration();
            // Cleared so that only the bits set below apply.
            config.allowedAuthAlgorithms.clear();
            config.allowedGroupCiphers.clear();
            config.allowedKeyManagement.clear();
            config.allowedPairwiseCiphers.clear();
            config.allowedProtocols.clear();
            // WifiConfiguration expects the SSID in double quotes.
            config.SSID = "\"" + SSID + "\"";

            if(Type == WifiCipherType.WIFICIPHER_NOPASS)
            {
                // For NOPASS, key management is NONE; the key slot gets the quoted password, which
                // is empty on the open path.
                config.wepKeys[0] = "\"" + Password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepTxKeyIndex = 0;
            }
            else if(Type == WifiCipherType.WIFICIPHER_WEP)
            {
                // WEP: shared-key auth, the quoted password as key 0, and key management NONE,
                // which is how WifiConfiguration expresses WEP.
                config.wepKeys[0] = "\"" + Password + "\"";
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepTxKeyIndex = 0;
            }
            else if(Type == WifiCipherType.WIFICIPHER_WPA)
            {
                // WPA: quoted passphrase with WPA_PSK and WPA_EAP, TKIP and CCMP ciphers, and both
                // the RSN and WPA protocols.
                config.preSharedKey = "\"" + Password + "\"";
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            }
            else
                return null;

            // Only the three known cipher types reach here.
            return config;
        }

        //========================================================================
        private void DoConnect(String Password, WifiCipherType Type)
        {
	        boolean enabled = false;
            // Replaces WifiConfig with the new entry; the old saved one was removed by the caller
            // when present.
            WifiConfig = CreateWifiConfig(NfcInfo.get("SSID"), Password, Type);
			// addNetwork returns -1 on failure, which skips straight to the failure report.
			int netID = WM.addNetwork(WifiConfig);
			if (netID >= 0) {
                // The new entry shares the tag's SSID, so it is not disabled.
                disableNework(NfcInfo.get("SSID"));
                enabled = WM.enableNetwork(netID, true);
				if (enabled) {
                    WM.saveConfiguration();
                    WM.reconnect();
					Log.i(TAG, "reset Wifi configuration!!!!!!!!!!!!!!!");
				}
			}

            // Runs on the worker thread; failure to add or enable ends the join at once rather
            // than waiting on the receiver.
            if (!enabled)
            {
                // the OK that led here registered the receiver; no connection will answer it
                mContext.unregisterReceiver(WifiStateChangedReceiver);
                // MyHandler then ends this worker and closes the wait dialog.
                Message msg = Message.obtain();
                msg.what = HandlerMsgType.UPDATE_WIFI_SETTING_FAILURE.ordinal();
                mHandler.sendMessage(msg);
            }
        }

        //========================================================================
        private void disableNework(String super_ssid)
        {
            // Every saved network with another SSID is disabled; e.g. saved Home and Office with
            // tag Home disables only Office.
            List<WifiConfiguration> existingConfigs = WM.getConfiguredNetworks();

            for (WifiConfiguration existingConfig : existingConfigs) {
				if (!existingConfig.SSID.equals("\"" + super_ssid + "\"")) {
					WM.disableNetwork(existingConfig.networkId);
                }
            }
        }

        //========================================================================
        public void Exit()
        {
            // Called from the UI thread; quit ends Looper.loop in run() and drops pending
            // messages, and a second call does nothing.
            if (thisLooper != null) {
                thisLooper.quit();
                thisLooper = null;
                Log.i(TAG, "thisLooper = null");
            }
        }
    }

    //===========================================================================
    private class passwordPassObj {
    	/**
    	 * Bundles the tag table and the worker's handler into one msg.obj for the CONFIRM
    	 * messages.
    	 */
    	private Hashtable<String, String> NfcInfo;
        private Handler thisHandler;

        public passwordPassObj(Hashtable<String, String> NfcInfo, Handler thisHandler)
        {
    	    this.NfcInfo = NfcInfo;
            this.thisHandler = thisHandler;
        }

        public Handler getHandler()
        {
            return thisHandler;
        }
        
	    public Hashtable<String, String> getNfcInfo()
	    {
            return this.NfcInfo;
	    }
    }
}
