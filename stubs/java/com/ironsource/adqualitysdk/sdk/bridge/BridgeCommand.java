// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import java.util.List;

/** Base of the script bridge commands: reads typed arguments from a script call. */
public class BridgeCommand {
    /** The argument at index cast to type, or null when it is absent or of another type. */
    protected static <T> T getArg(List<Object> args, int index, Class<T> type) {
        return hasArg(args, index, type) ? type.cast(args.get(index)) : null;
    }

    /** Whether there is an argument of the given type at index. */
    protected static boolean hasArg(List<Object> args, int index, Class<?> type) {
        return index < args.size() && type.isInstance(args.get(index));
    }
}
