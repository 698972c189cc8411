/*
 * Pairs an option name with one of its values so the pair can serve as a HashMap key; equality and
 * hash both come from the two strings, either of which may be null.
 */
package com.selvilia.mibox_app.model;

/**
 * A scan option together with one of its values, e.g. ("fileFmtADF", "PDF").
 */
public class ScanOptionKey {

    private final String strScanOptionName;
    private final String strScanOptionValue;

    public ScanOptionKey(String strScanOptionName, String strScanOptionValue) {
        this.strScanOptionName = strScanOptionName;
        this.strScanOptionValue = strScanOptionValue;
    }

    public String getStrScanOptionName() {
        return strScanOptionName;
    }

    public String getStrScanOptionValue() {
        return strScanOptionValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScanOptionKey)) {
            return false;
        }
        ScanOptionKey other = (ScanOptionKey) o;
        // Two keys are equal when both strings match by value, with null matching only null.
        return (strScanOptionName == null ? other.strScanOptionName == null : strScanOptionName.equals(other.strScanOptionName))
                && (strScanOptionValue == null ? other.strScanOptionValue == null : strScanOptionValue.equals(other.strScanOptionValue));
    }

    @Override
    public int hashCode() {
        // Uses the same multiply-by-31 scheme as Objects.hash, so equal keys always get equal
        // hashes, which HashMap lookups depend on.
        int result = strScanOptionName != null ? strScanOptionName.hashCode() : 0;
        return 31 * result + (strScanOptionValue != null ? strScanOptionValue.hashCode() : 0);
    }
}
