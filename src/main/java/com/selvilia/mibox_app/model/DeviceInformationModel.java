/*
 * Keeps the capability file's device fields as string pairs in one map, filled by
 * addDeviceInformation.
 */
package com.selvilia.mibox_app.model;

import java.util.HashMap;

/**
 * Device information from the capability file, keyed by DeviceInformation names.
 */
public class DeviceInformationModel {

    /**
     * The map is keyed by String and accepts tags outside this list.
     */
    public enum DeviceInformation {
        XMLVersion,
        Date,
        Model,
        Manufacture,
        FBScanAreaWidthMin,
        FBScanAreaWidthMax,
        FBScanAreaLengthMin,
        FBScanAreaLengthMax,
        ADFScanAreaWidthMin,
        ADFScanAreaWidthMax,
        ADFScanAreaLengthMin,
        ADFScanAreaLengthMax
    }

    private HashMap<String, String> deviceInformation = new HashMap<String, String>();

    public HashMap<String, String> getDeviceInformation() {
        // Returns the map itself, so callers' changes show up here.
        return deviceInformation;
    }

    public void addDeviceInformation(String tag, String value) {
        // A repeated tag replaces the earlier value.
        deviceInformation.put(tag, value);
    }
}
