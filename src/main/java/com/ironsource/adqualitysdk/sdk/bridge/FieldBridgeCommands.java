package com.ironsource.adqualitysdk.sdk.bridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FieldBridgeCommands provides static methods for retrieving field information from classes.
 * <p>
 * Supports finding fields by filter, type or name, and listing fields with or without filtering.
 * </p>
 */
public final class FieldBridgeCommands extends BridgeCommand {

    /**
     * Finds a field matching the given filter.
     *
     * @param input a list with:
     *              <ul>
     *                <li>input.get(0) - target class (Class)</li>
     *                <li>input.get(1) - FieldFilter</li>
     *              </ul>
     * @return the found field
     */
    public static Field getField(final List<Object> input) {
        Class<?> target = getArg(input, 0, Class.class);
        FieldFilter filter = getArg(input, 1, FieldFilter.class);
        return Reflector.getInstance().getCache().findField(target, filter);
    }

    /**
     * Lists fields from the target class or object, with a filter or recursive flag.
     *
     * @param input a list with arguments in one of these forms:
     *              <ul>
     *                <li>input.get(0) - Class, input.get(1) - FieldFilter</li>
     *                <li>input.get(0) - Object, input.get(1) - boolean (recursive, optional)</li>
     *              </ul>
     * @return a list of fields, empty if none were found
     */
    public static List<Field> getFields(final List<Object> input) {
        boolean defaultRecursive = false;
        if (input.get(0) instanceof Class) {
            if (input.size() > 1) {
                // list all fields by class and filter
                Class<?> target = getArg(input, 0, Class.class);
                FieldFilter filter = getArg(input, 1, FieldFilter.class);
                return Reflector.getInstance().getCache().listFields(target, filter);
            }
        } else {
            // list all fields of class instance
            Object target = getArg(input, 0, Object.class);
            boolean recursive = input.size() > 1 ? getArg(input, 1, Boolean.class).booleanValue() : defaultRecursive;
            Reflector.getInstance().getCache();
            Field[] fields = FieldCache.scan(
                target.getClass(),
                recursive,
                -1,
                null
            );
            if (fields != null) {
                return Arrays.asList(fields);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Finds a field in the given target class or object, by type or filter.
     *
     * @param input a list with arguments in one of these forms:
     *              <ul>
     *                <li>input.get(0) - target class or object, input.get(1) - field type
     *                (Class)</li>
     *                <li>input.get(0) - target class, input.get(1) - FieldFilter</li>
     *              </ul>
     * @return the found field
     */
    public static Field findField(final List<Object> input) {
        if (input.get(0) instanceof Class) {
            Class<?> target = getArg(input, 0, Class.class);
            if (input.get(1) instanceof Class) {
                // getting by field type
                Class<?> fieldType = getArg(input, 1, Class.class);
                return Reflector.getInstance().getCache().findFieldByType(target, fieldType);
            }
            // getting by field filter
            FieldFilter filter = getArg(input, 1, FieldFilter.class);
            return Reflector.getInstance().getCache().findField(target, filter);
        }
        // find field of class instance by field type
        Object target = getArg(input, 0, Object.class);
        Class<?> fieldType = getArg(input, 1, Class.class);
        return Reflector.getInstance().getCache().findFieldByType(target.getClass(), fieldType);
    }

    /**
     * Finds a field by its name within the given target class.
     *
     * @param input a list with:
     *              <ul>
     *                <li>input.get(0) - target class, input.get(1) - field name</li>
     *              </ul>
     * @return the found field
     */
    public static Field findFieldByName(final List<Object> input) {
        Class<?> clazz = getArg(input, 0, Class.class);
        String name = getArg(input, 1, String.class);
        return Reflector.getInstance().getCache().findFieldByName(clazz, name);
    }

    /**
     * Retrieves the default settings used when scanning fields.
     *
     * @return the default {@link FieldFilter.FieldFilterSettings} used for field scanning
     */
    public static FieldFilter.FieldFilterSettings getFieldCache() {
        Reflector.getInstance().getCache();
        return FieldCache.defaults();
    }


}
