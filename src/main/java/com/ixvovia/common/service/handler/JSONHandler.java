/*
 * Turns one parsed JSON request object into the JSON reply object.
 */
package com.ixvovia.common.service.handler;

import org.json.simple.JSONObject;

public interface JSONHandler {
	JSONObject process(JSONObject inputJSONObject);
}
