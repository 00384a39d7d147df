// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import java.lang.reflect.Field;

/** Chooses fields when scanning a class. */
public interface FieldFilter {
    boolean accept(Field field);

    /** Settings used when scanning fields. */
    class FieldFilterSettings {
    }
}
