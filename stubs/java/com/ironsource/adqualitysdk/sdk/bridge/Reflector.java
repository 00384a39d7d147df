// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

/** Single instance holding the field cache. */
public class Reflector {
    private static final Reflector instance = new Reflector();

    private final FieldCache cache = new FieldCache();

    private Reflector() {
    }

    public static Reflector getInstance() {
        return instance;
    }

    public FieldCache getCache() {
        return cache;
    }
}
