package com.cyreno.advertising;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional for the host activity: it is told of ad events, ad revenue data and clicks.
 */
public interface MWAdEvents {
    void logAdEvent(String name, HashMap params);

    void logAdData(Map<String, Object> params);

    /**
     * A click on an ad, with its network name, type and placement.
     */
    void adClick(String netName, String type, String placement);
}
