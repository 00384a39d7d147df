package com.cyreno.mwx2.internal;

/**
 * A device identifier, its source and whether the user limited ad tracking.
 */
public class AdvertiserInfo {
    private final DeviceInfoType type;
    /**
     * Platform advertising id or locally made random id, as type says.
     */
    private final String id;
    /**
     * True when the user asked that the id not be used for ad tracking.
     */
    private final boolean limitAdTracking;

    public AdvertiserInfo(DeviceInfoType type, String id, boolean limitAdTracking) {
        this.type = type;
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    public DeviceInfoType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}
