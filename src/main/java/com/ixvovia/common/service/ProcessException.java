/*
 * Unchecked exception that carries a string error code along with the usual message and cause, and
 * can write itself into a JSON object. toJSON adds a single "error" entry holding a map of the
 * code, the message and the full printed stack trace, either to a new object or to the one passed
 * in.
 */
package com.ixvovia.common.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.json.simple.JSONObject;

/**
 * json-simple's JSONObject is a raw map, so its put call is unchecked; the annotation silences
 * that warning for the whole class.
 */
@SuppressWarnings("unchecked")
public class ProcessException extends RuntimeException {
    private static final long serialVersionUID = -8738448039169851371L;

    private static final String ERROR_JSON_KEY = "error";
    private static final String CODE_JSON_KEY = "code";
    private static final String MESSAGE_JSON_KEY = "message";
    private static final String STACKTRACE_JSON_KEY = "stacktrace";
    /**
     * Ready-made codes for callers to pass as errorCode to say which stage failed; the
     * constructors accept any string.
     */
    public static final String RECEPTION_ERROR_CODE = "Reception error";
    public static final String REQUEST_ERROR_CODE = "Request error";
    public static final String PROCESS_ERROR_CODE = "Process error";
    public static final String RESULT_ERROR_CODE = "Result error";

    private final String errorCode;

    public ProcessException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ProcessException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ProcessException(String errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * A non-null argument is changed in place and returned, while null yields a fresh object. With
     * assertions enabled, an object that already has an "error" key fails; without them the old
     * entry is replaced.
     */
    public JSONObject toJSON(JSONObject currentJSONObject) {
        JSONObject jsonObject;
        if (currentJSONObject == null) {
            jsonObject = new JSONObject();
        } else {
            jsonObject = currentJSONObject;
        }
        assert !jsonObject.containsKey(ERROR_JSON_KEY);

        HashMap<String, String> error = new HashMap<String, String>();
        error.put(CODE_JSON_KEY, errorCode);
        // With the cause-only constructor, the message is the cause's toString when the cause is
        // non-null.
        error.put(MESSAGE_JSON_KEY, getMessage());
        StringWriter stringWriter = new StringWriter();
        // The printed trace includes any "Caused by" sections, so the stored string covers the
        // whole cause chain.
        printStackTrace(new PrintWriter(stringWriter));
        error.put(STACKTRACE_JSON_KEY, stringWriter.toString());
        jsonObject.put(ERROR_JSON_KEY, error);
        return jsonObject;
    }

}
