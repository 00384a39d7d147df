/*
 * Holds string details about one ad: its unit, type, domain, bidder, prices and creative. toString
 * prints each field except adUnit on its own line, as "name=value", and writes "null" for any
 * field that is unset.
 */
package com.cyreno.advertising;

public class MWMoPubAdInfo {
    public String adUnit;
    public String adType;
    public String adDomain;
    public String bidderName;
    public String bidPrice;
    public String chargePrice;
    public String createiveID;

    /**
     * Only adUnit is set here; every other field stays null until assigned.
     */
    public MWMoPubAdInfo(String adUnit) {
        this.adUnit = adUnit;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();

        // The first field has no leading newline, so the output does not start with a blank line;
        // with only adType set to "banner", it begins "adType=banner\nadDomain=null".
        if (adType == null) {
            buffer.append("adType=null");
        }
        else {
            buffer.append("adType=" + adType);
        }
        if (adDomain == null) {
            buffer.append("\nadDomain=null");
        }
        else {
            buffer.append("\nadDomain=" + adDomain);
        }
        if (bidderName == null) {
            buffer.append("\nbidderName=null");
        }
        else {
            buffer.append("\nbidderName=" + bidderName);
        }
        if (bidPrice == null) {
            buffer.append("\nbidPrice=null");
        }
        else {
            buffer.append("\nbidPrice=" + bidPrice);
        }
        if (chargePrice == null) {
            buffer.append("\nchargePrice=null");
        }
        else {
            buffer.append("\nchargePrice=" + chargePrice);
        }
        if (createiveID == null) {
            buffer.append("\ncreateiveID=null");
        }
        else {
            buffer.append("\ncreateiveID=" + createiveID);
        }
        return buffer.toString();
    }
}
