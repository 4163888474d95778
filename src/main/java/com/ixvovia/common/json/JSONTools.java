/*
 * Typed accessors over json-simple objects that fail with exceptions instead of returning null or
 * casting blindly. Each getter goes through getObjectValue, which rejects null arguments with
 * NullPointerException. A missing or JSON-null value is rejected with BadValueException. The
 * getter then checks the value's runtime type; json-simple represents integers as Long and
 * decimals as Double.
 */
package com.ixvovia.common.json;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSONTools {
    public static boolean containsKey(JSONObject jsonObject, Object key) {
        if (jsonObject == null) {
            throw new NullPointerException("JSONObject null!");
        }
        if (key == null) {
            throw new NullPointerException("key null!");
        }
        // True even when the key maps to JSON null; valueNotNull draws that distinction.
        return jsonObject.containsKey(key);
    }

    public static boolean valueNotNull(JSONObject jsonObject, Object key) {
        if (jsonObject == null) {
            throw new NullPointerException("JSONObject null!");
        }
        if (key == null) {
            throw new NullPointerException("key null!");
        }
        // False both for an absent key and for a key holding JSON null.
        return jsonObject.get(key) != null;
    }

    private static Object getObjectValue(JSONObject jsonObject, Object key) throws BadValueException, NullPointerException {
        if (jsonObject == null) {
            throw new NullPointerException("JSONObject null!");
        }
        if (key == null) {
            throw new NullPointerException("key null!");
        }
        Object value = jsonObject.get(key);
        // get returns null for absent keys and for explicit nulls, so both are reported as not
        // found.
        if (value == null) {
            throw new BadValueException("Key " + key.toString() + " not found.");
        }
        return value;
    }

    public static String getString(JSONObject jsonObject, Object key) throws BadValueException {
        Object value = getObjectValue(jsonObject, key);
        if (value instanceof String) {
            return (String) value;
        }
        throw new BadValueException("The value " + value + " from key " + key.toString() + " is not a String.");
    }

    public static double getDouble(JSONObject jsonObject, Object key) throws BadValueException {
        Object value = getObjectValue(jsonObject, key);
        double doubleValue;
        if (value instanceof Double) {
            doubleValue = (Double) value;
        } else if (value instanceof Long) {
            doubleValue = ((Long) value).doubleValue();
        } else {
            throw new BadValueException("The value " + value + " from key " + key.toString() + " is not a double.");
        }
        return doubleValue;
    }

    public static long getLong(JSONObject jsonObject, Object key) throws BadValueException {
        Object value = getObjectValue(jsonObject, key);
        if (value instanceof Long) {
            return (Long) value;
        }
        throw new BadValueException("The value " + value + " from key " + key.toString() + " is not a long.");
    }

    public static int getInt(JSONObject jsonObject, Object key) throws BadValueException {
        Object value = getObjectValue(jsonObject, key);
        if (value instanceof Long) {
            Long longValue = (Long) value;
            // The range is checked before narrowing, so 3000000000, which exceeds
            // Integer.MAX_VALUE (2147483647), is rejected rather than wrapped.
            if ((longValue > Integer.MAX_VALUE) || (longValue < Integer.MIN_VALUE)) {
                throw new BadValueException("The value " + longValue.toString() + " from key " + key.toString() + " is not an integer.");
            }
            return longValue.intValue();
        }
        throw new BadValueException("The value " + value + " from key " + key.toString() + " is not an integer.");
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, Object key) throws BadValueException {
        Object value = getObjectValue(jsonObject, key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new BadValueException("The value " + value + " from key " + key.toString() + " is not a JSONObject.");
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, Object key) throws BadValueException {
        Object value = getObjectValue(jsonObject, key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new BadValueException("The value " + value + " from key " + key.toString() + " is not a JSONArray.");
    }
}
