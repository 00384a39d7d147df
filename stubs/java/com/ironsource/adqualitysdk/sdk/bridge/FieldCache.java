// Stand-in for an internal class of the ironSource Ad Quality library (com.ironsource.adqualitysdk.sdk.bridge);
// it is not part of this project.
package com.ironsource.adqualitysdk.sdk.bridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finds the fields of classes by reflection. */
public class FieldCache {
    /** The declared fields of type (and of its superclasses when recursive) that filter accepts (all when it is null), at most limit of them (all when limit is negative). */
    public static Field[] scan(Class<?> type, boolean recursive, int limit, FieldFilter filter) {
        List<Field> found = new ArrayList<>();
        for (Class<?> c = type; c != null; c = recursive ? c.getSuperclass() : null) {
            for (Field field : c.getDeclaredFields()) {
                if (limit >= 0 && found.size() >= limit) {
                    return found.toArray(new Field[0]);
                }
                if (filter == null || filter.accept(field)) {
                    found.add(field);
                }
            }
        }
        return found.toArray(new Field[0]);
    }

    public static FieldFilter.FieldFilterSettings defaults() {
        return new FieldFilter.FieldFilterSettings();
    }

    public Field findField(Class<?> type, FieldFilter filter) {
        Field[] fields = scan(type, true, 1, filter);
        return fields.length > 0 ? fields[0] : null;
    }

    public List<Field> listFields(Class<?> type, FieldFilter filter) {
        return Arrays.asList(scan(type, true, -1, filter));
    }

    public Field findFieldByType(Class<?> type, Class<?> fieldType) {
        return findField(type, field -> field.getType() == fieldType);
    }

    public Field findFieldByName(Class<?> type, String name) {
        return findField(type, field -> field.getName().equals(name));
    }
}
