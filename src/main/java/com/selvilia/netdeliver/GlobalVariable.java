package com.selvilia.netdeliver;

import android.os.Environment;

/**
 * Paths shared by the activities and the service.
 */
public class GlobalVariable {

    /**
     * Where DownloadTask saves the scanner's capability file and DeviceCapabilityHelper reads it:
     * the temporary folder, which Android sets to the app's cache folder.
     */
    public static final String CAPABILITY_XML_PATH = System.getProperty("java.io.tmpdir") + "/capability.xml";

    /**
     * The MB folder that MainActivity lists; each job gets a folder in it. No trailing slash.
     */
    public final String SAVING_DIR = Environment.getExternalStorageDirectory().getPath() + "/MB";

    /**
     * Untouched copies of received files, kept when the DebugFile preference is on.
     */
    public final String SAVING_DIR_ORIGINAL = Environment.getExternalStorageDirectory().getPath() + "/MB_original";
}
