// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

/** A tracker built from the classes, interfaces, targets and objects a script adds. */
public class Tracker {
    private Tracker() {
    }

    /** Takes what a script adds (nothing here reads it) and builds a Tracker. */
    public static class TrackerFactory {
        public void addClass(Class<?> type) {
        }

        public void addInterface(Class<?> type) {
        }

        public void addTarget(Class<?> type) {
        }

        public void addObject(NativeObject object) {
        }

        public Tracker create() {
            return new Tracker();
        }
    }
}
