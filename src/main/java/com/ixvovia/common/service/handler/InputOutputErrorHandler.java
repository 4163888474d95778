/*
 * Wraps another handler so a failure becomes an error block on the output instead of an exception.
 * A ProcessException from the wrapped handler is reported as it is; any other Throwable is logged
 * and wrapped with PROCESS_ERROR_CODE first. The block is a "#METADATA" line, then a JSON object
 * whose "errors" array holds the exception's JSON. The finally step then writes "#EOF" and
 * flushes, on success as well.
 */
package com.ixvovia.common.service.handler;

import com.ixvovia.common.service.ProcessException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputOutputErrorHandler implements InputOutputHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(InputOutputErrorHandler.class);
	private final InputOutputHandler handler;

	private static final String METADATA_TOKEN = "#METADATA";
	private static final String END_TOKEN = "#EOF\n";

	public InputOutputErrorHandler(InputOutputHandler handler) {
		this.handler = handler;
	}

	@Override
	public void process(InputStream input, OutputStream output) {
		try {
			try {
				handler.process(input, output);
			} catch (ProcessException e) {
				// Rethrown so the outer catch formats it exactly like a wrapped unknown error.
				throw e;
			} catch (Throwable t) {
				if (LOGGER.isErrorEnabled()) {
					LOGGER.error("Unknown error", t);
				}
				throw new ProcessException(ProcessException.PROCESS_ERROR_CODE, t);
			}
		} catch (ProcessException e) {
			JSONObject jsonErrors = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			jsonErrors.put("errors", jsonArray);
			JSONObject jsonError = e.toJSON(null);
			jsonArray.add(jsonError);

			try {
				output.write((METADATA_TOKEN + '\n' + jsonErrors.toJSONString() + '\n').getBytes());
			} catch (IOException ioe) {
				if (LOGGER.isErrorEnabled()) {
					LOGGER.error("Unknown error", ioe);
				}
			}

		} finally {
			try {
				output.write(END_TOKEN.getBytes());
				output.flush();
			} catch (IOException ioe) {
				if (LOGGER.isErrorEnabled()) {
					LOGGER.error("Unknown error", ioe);
				}
			}
		}
	}
}
