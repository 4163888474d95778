/*
 * Contract for handlers that read a request stream and write the reply to an output stream.
 */
package com.ixvovia.common.service.handler;

import java.io.InputStream;
import java.io.OutputStream;

public interface InputOutputHandler {
	void process(InputStream input, OutputStream output);
}
