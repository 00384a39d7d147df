// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

/** Shared state of ScriptBridge's xor string decoder. */
public final class XorCipherState {
    public static final Object lock = new Object();
    public static int key;
    public static int index;
}
