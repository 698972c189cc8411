/*
 * Carries one scanner's IP address, product id, MAC address and capability data as strings, each
 * set separately and null until set.
 */
package com.selvilia.mibox_app.model;

/**
 * A scanner found by the network search.
 */
public class Scanner {

    private String ipaddr;
    private String productid;
    private String macaddr;
    /**
     * Kept as text; nothing in this class parses it.
     */
    private String capabilityByte;

    public String getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getMacaddr() {
        return macaddr;
    }

    public void setMacaddr(String macaddr) {
        this.macaddr = macaddr;
    }

    public String getCapabilityByte() {
        return capabilityByte;
    }

    public void setCapabilityByte(String capabilityByte) {
        this.capabilityByte = capabilityByte;
    }
}
