/*
 * Collects a device's scan options as a map from option name to its allowed values and their
 * display aliases, filled one entry at a time through addDeviceParameter, alongside the model name
 * and a function list.
 */
package com.selvilia.mibox_app.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scan options of a device: option name (e.g. "colorADF") -> (value -> alias).
 */
public class DeviceParameterModel {

    /**
     * The option names the app handles: the capability name plus "FB" or "ADF".
     * autoOrientationADF comes before autoOrientationFB.
     */
    public enum DeviceParameter {
        predefResFB,
        predefResADF,
        colorFB,
        colorADF,
        fileFmtFB,
        fileFmtADF,
        predefScanAreaFB,
        predefScanAreaADF,
        duplexFB,
        duplexADF,
        overscanADF,
        autoOrientationADF,
        autoOrientationFB,
        ejectDirADF,
        cropDeskewADF,
        colorMatchingADF,
        mfdLengthADF,
        mfdUltrasonicADF
    }

    private String modelName;
    private ArrayList<String> functions;
    /**
     * Outer map keyed by option name, inner map from each of that option's values to its alias.
     */
    private HashMap<String, HashMap<String, String>> params = new HashMap<String, HashMap<String, String>>();

    public HashMap<String, HashMap<String, String>> getParams() {
        return params;
    }

    public void addDeviceParameter(String option, String value, String alias) {
        HashMap<String, String> values = params.get(option);
        // An option's value map is created when its first value is added.
        if (values == null) {
            values = new HashMap<String, String>();
            params.put(option, values);
        }
        // Adding the same value twice keeps only the latest alias.
        values.put(value, alias);
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setFunctions(ArrayList<String> functions) {
        // Stores the caller's list itself, not a copy.
        this.functions = functions;
    }
}
