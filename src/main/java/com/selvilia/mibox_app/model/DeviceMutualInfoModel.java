/*
 * Builds a three-level map, one level at a time as entries arrive, recording for each scan option
 * and value which values of other options go with it.
 */
package com.selvilia.mibox_app.model;

import java.util.HashMap;

/**
 * Which values of another option go with one value of a scan option:
 * (option, value) -> mutual option -> (mutual value -> mutual alias).
 */
public class DeviceMutualInfoModel {

    /**
     * Outer key is the (option, value) pair, middle key is the other option's name, and the inner
     * map goes from that option's value to its alias.
     */
    private HashMap<ScanOptionKey, HashMap<String, HashMap<String, String>>> mutualInfo =
            new HashMap<ScanOptionKey, HashMap<String, HashMap<String, String>>>();

    public void setDeviceParameter(String option, String value, String alias,
                                   String mutualOption, String mutualValue, String mutualAlias) {
        ScanOptionKey key = new ScanOptionKey(option, value);
        HashMap<String, HashMap<String, String>> options = mutualInfo.get(key);
        // Inner maps are made on first use, so a key exists only once something has been added
        // under it.
        if (options == null) {
            options = new HashMap<String, HashMap<String, String>>();
            mutualInfo.put(key, options);
        }
        HashMap<String, String> values = options.get(mutualOption);
        if (values == null) {
            values = new HashMap<String, String>();
            options.put(mutualOption, values);
        }
        // A repeated mutual value replaces its alias, and the earlier alias is lost.
        values.put(mutualValue, mutualAlias);
    }

    public HashMap<ScanOptionKey, HashMap<String, HashMap<String, String>>> getMutualInfo() {
        // Returns the live map, not a copy.
        return mutualInfo;
    }
}
