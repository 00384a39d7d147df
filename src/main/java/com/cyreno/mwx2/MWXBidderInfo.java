/*
 * Holds a bidder's name and a JSONObject of its values, seeded from the constructor and extended
 * through the add overloads.
 */
package com.cyreno.mwx2;

import org.json.JSONObject;

public class MWXBidderInfo {
    public JSONObject values;
    public String name;

    /**
     * A null siteId leaves out the "appid" key. JSON errors are printed and swallowed, so fields
     * set before the error remain.
     */
    public MWXBidderInfo(String name, String bidID, String placementId, String siteId) {
        try {
            this.name = name;

            this.values = new JSONObject();
            this.values.put("token", bidID);
            this.values.put("placementid", placementId);
            if (siteId != null) {
                this.values.put("appid", siteId);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A later add with the same key overwrites the earlier value.
     */
    public void add(String valueKey, String value) {
        try {
            values.put(valueKey, value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void add(String valueKey, boolean value) {
        try {
            values.put(valueKey, value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
