/*
 * Reads the input line by line on a pool thread and pipes it into a JSON parser that runs on the
 * calling thread. Reading stops at the first line ending in "EOF", and that suffix is cut off. The
 * parsed object goes to the JSONHandler, and the object it returns is written as JSON to the
 * output. A parse or I/O failure on the calling thread is logged and rethrown as a
 * ProcessException with RECEPTION_ERROR_CODE.
 */
package com.ixvovia.common.service.handler;

import com.ixvovia.common.service.ProcessException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputOutputJSONHandler implements InputOutputHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(InputOutputJSONHandler.class);

    /**
     * Shared by every instance; each call in flight uses one pool thread to copy input into the
     * pipe.
     */
    private static final ExecutorService EXECUTORS = Executors.newCachedThreadPool();
    private final JSONHandler jsonHandler;

    public InputOutputJSONHandler(JSONHandler jsonHandler) {
        this.jsonHandler = jsonHandler;
    }

    @Override
    public void process(InputStream input, OutputStream output) {
        // Closing the reader on every exit makes a writer still blocked on a full pipe fail, so the
        // pool thread ends when parsing stopped early.
        try (final PipedReader pipedReader = new PipedReader()) {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            final PipedWriter pipedWriter = new PipedWriter(pipedReader);

            EXECUTORS.execute(new Runnable() {
                @Override
                public void run() {
                    // The writer is closed on an input error too, so the parser ends instead of
                    // waiting.
                    try (pipedWriter) {
                        String line = null;
                        // readLine drops line breaks, so lines are joined: "{"a":" then "1}EOF"
                        // feeds {"a":1} to the parser.
                        while ((line = reader.readLine()) != null && !line.endsWith("EOF")) {
                            pipedWriter.write(line);
                        }
                        // Non-null only when the loop stopped on a line ending in "EOF"; those
                        // three characters are cut and the rest kept. Input that ends without the
                        // suffix just closes the pipe.
                        if (line != null) {
                            pipedWriter.write(line.substring(0, line.length() - 3));
                        }
                        pipedWriter.close();
                    } catch (IOException e) {
                        if (LOGGER.isErrorEnabled()) {
                            LOGGER.error("Input error {}", e.getMessage());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Input error", e);
                            }
                        }
                        // Thrown on the pool thread; the caller of process sees the input cut short.
                        throw new ProcessException(ProcessException.RECEPTION_ERROR_CODE, e);
                    }
                }
            });

            JSONParser parser = new JSONParser();
            JSONObject inputJSONObject = (JSONObject) parser.parse(pipedReader);
            JSONObject outputJSONObject = jsonHandler.process(inputJSONObject);

            // Flushed but not closed, so the caller can still write to the output, as the error
            // handler does with its end marker.
            Writer writer = new BufferedWriter(new OutputStreamWriter(output));
            outputJSONObject.writeJSONString(writer);
            writer.flush();
        } catch (ParseException | IOException e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Input error {}", e.getMessage());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Input error", e);
                }
            }
            throw new ProcessException(ProcessException.RECEPTION_ERROR_CODE, e);
        }
    }
}
