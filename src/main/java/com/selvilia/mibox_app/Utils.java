package com.selvilia.mibox_app;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    private static final String TAG = "Utils";
    private static final String LOG_FILE_NAME = "runtime_log.txt";

    /**
     * Appends one time-stamped line to the runtime log in the app's files folder (kept out of the
     * MB folder, so it never shows in the file list).
     */
    public static synchronized void appendLog(String text, Context context) {
        if (context == null) {
            return;
        }
        File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile, true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            Log.e(TAG, "appendLog - " + e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static void copyFile(String srcPath, String destPath) throws IOException {
        FileUtils.copyFile(new File(srcPath), new File(destPath));
    }

    /**
     * The SSID of the current Wi-Fi connection without the quotes Android puts around it, or ""
     * when there is no connection info.
     */
    public static String getCurrentSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (info == null || info.getSSID() == null) {
            return "";
        }
        String ssid = info.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The lower-case extension of a file path without the dot, e.g. "jpg", "pdf" or "tif"; ""
     * when the name has none.
     */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The same path with its extension replaced by ext (or ext appended when it has none). No
     * file is touched.
     */
    public static String renameFileExtension(String path, String ext) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String base = dot > slash ? path.substring(0, dot) : path;
        return base + "." + ext;
    }
}
