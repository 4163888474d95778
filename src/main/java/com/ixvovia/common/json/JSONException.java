package com.ixvovia.common.json;

/**
 * Thrown by MyJSONObject for missing values or values of an unexpected type.
 */
public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
