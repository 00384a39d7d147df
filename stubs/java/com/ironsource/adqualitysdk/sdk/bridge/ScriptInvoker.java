// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import java.util.List;

/** Receives a named call from a script. */
public interface ScriptInvoker {
    Object invoke(String method, List<Object> input, CallArguments args);
}
