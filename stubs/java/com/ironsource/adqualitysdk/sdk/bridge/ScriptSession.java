// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import java.util.List;

/** A script session. */
public class ScriptSession {
    private ScriptSession() {
    }

    /** Takes the session settings (nothing here reads them) and creates sessions. */
    public static class SessionFactory {
        public void setLimit(int limit) {
        }

        public void setRetries(int retries) {
        }

        public void setCache(boolean cache) {
        }

        public void setPriority(int priority) {
        }

        public void setCount(int count) {
        }

        public void setDebug(boolean debug) {
        }

        public void setDelay(int delay) {
        }

        public void setEnabled(boolean enabled) {
        }

        public void setPort(int port) {
        }

        public void setVerbose(boolean verbose) {
        }

        public void setSecure(boolean secure) {
        }

        public void setNativeObject(NativeObject nativeObject) {
        }

        public ScriptSession create(SessionRequest request, List<String> config, int size) {
            return new ScriptSession();
        }
    }
}
