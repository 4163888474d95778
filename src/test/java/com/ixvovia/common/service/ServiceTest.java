/*
 * Exercises ServiceManager starting and stopping recorded services, ServerSocketService answering
 * JSON requests over a socket through InputOutputErrorHandler and InputOutputJSONHandler, and
 * ServiceServer keeping services running in a child JVM until that JVM is told to end. Requests
 * end with an EOF line and answers end with #EOF; an error comes back as a #METADATA block whose
 * code errorCode extracts.
 */
package com.ixvovia.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvovia.common.service.handler.InputOutputErrorHandler;
import com.ixvovia.common.service.handler.InputOutputJSONHandler;
import com.ixvovia.common.util.ChildJvm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Appends start and stop events to a shared list; the name throws makes start throw after
     * recording, and the name state also writes the state to a file named state in the working
     * directory.
     */
    private static final class Recorded implements Service {
        private final String name;
        private final boolean startResult;
        private final List<String> events;

        Recorded(String name, boolean startResult, List<String> events) {
            this.name = name;
            this.startResult = startResult;
            this.events = events;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean start() {
            events.add("start " + name);
            writeState("started");
            if (name.equals("throws")) {
                throw new IllegalStateException();
            }
            // false marks a service that did not start, which keeps it out of the started list.
            return startResult;
        }

        @Override
        public boolean stop() {
            events.add("stop " + name);
            writeState("stopped");
            return true;
        }

        private void writeState(String state) {
            if (name.equals("state")) {
                try {
                    Files.writeString(new File("state").toPath(), state);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Test
    public void managerStartsInOrderAndStopsInReverse() {
        List<String> events = new ArrayList<>();
        ServiceManager manager = new ServiceManager();
        Service first = new Recorded("first", true, events);
        manager.addService(first);
        manager.addService(new Recorded("refuses", false, events));
        manager.addService(new Recorded("throws", true, events));
        manager.addService(new Recorded("last", true, events));
        // refuses returns false and throws throws, so only first and last count as started, though
        // all four saw a start call.
        manager.startServices();
        assertEquals(List.of("first", "last"), manager.getStartedServices().stream().map(Service::getName).toList());
        Service late = new Recorded("late", true, events);
        // A service added after startServices is started at once, and removing it stops it.
        manager.addService(late);
        manager.removeService(late);
        assertSame(first, manager.getServiceByName("first"));
        // Stopping runs in reverse start order and skips the two services that never started.
        manager.stopAllServices();
        assertEquals(List.of("start first", "start refuses", "start throws", "start last", "start late", "stop late",
                "stop last", "stop first"), events);
        assertTrue(manager.getStartedServices().isEmpty());
    }

    private static String ask(int port, String request) throws Exception {
        // Tries to connect up to 52 times, 100 ms apart, while the server may not be listening
        // yet; the answer is read until the server closes the connection.
        for (int attempt = 0;; attempt++) {
            try (Socket socket = new Socket("localhost", port)) {
                OutputStream out = socket.getOutputStream();
                out.write(request.getBytes(StandardCharsets.UTF_8));
                out.flush();
                InputStream in = socket.getInputStream();
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.net.ConnectException e) {
                if (attempt > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static String errorCode(String answer) throws Exception {
        // An error answer is exactly three lines: #METADATA, one JSON object with an errors array,
        // and #EOF.
        String[] lines = answer.split("\n");
        assertEquals("#METADATA", lines[0]);
        assertEquals("#EOF", lines[2]);
        JSONArray errors = (JSONArray) ((JSONObject) new JSONParser().parse(lines[1])).get("errors");
        return (String) ((JSONObject) ((JSONObject) errors.get(0)).get("error")).get("code");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void socketServerAnswersJsonRequests() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that was free a moment ago.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ServerSocketService server = new ServerSocketService(port, 2, new InputOutputErrorHandler(new InputOutputJSONHandler(request -> {
            JSONObject answer = new JSONObject();
            answer.put("echo", request.get("a"));
            return answer;
        })));
        assertTrue(server.start());
        try {
            // The JSON may span lines; the request ends at the EOF line, and the reply is the
            // handler's object followed by #EOF.
            assertEquals("{\"echo\":1}#EOF\n", ask(port, "{\"a\":\n1}EOF\n"));
            // Truncated JSON fails while reading and gives the reception code; a top-level array
            // parses but fails in processing and gives the process code.
            assertEquals(ProcessException.RECEPTION_ERROR_CODE, errorCode(ask(port, "{\"a\":EOF\n")));
            assertEquals(ProcessException.PROCESS_ERROR_CODE, errorCode(ask(port, "[1]EOF\n")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void socketServerStopsWhenItCouldNotListen() throws Exception {
        // The port stays taken throughout, so the server cannot bind it, yet start and stop both
        // report true.
        try (ServerSocket taken = new ServerSocket(0)) {
            ServerSocketService server = new ServerSocketService(taken.getLocalPort(), 1, new InputOutputJSONHandler(request -> request));
            assertTrue(server.start());
            assertTrue(server.stop());
        }
    }

    @Test(timeout = 20000)
    public void jsonHandlerEndsOnCutOrMalformedInput() throws Exception {
        InputOutputErrorHandler handler = new InputOutputErrorHandler(new InputOutputJSONHandler(request -> request));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A stream failing on its first read must end in a reception error written to the output,
        // not an exception from process.
        handler.process(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("cut");
            }
        }, out);
        assertEquals(ProcessException.RECEPTION_ERROR_CODE, errorCode(out.toString()));
        out.reset();
        handler.process(new ByteArrayInputStream(("{x" + "y".repeat(5000) + "\nEOF\n").getBytes()), out);
        assertEquals(ProcessException.RECEPTION_ERROR_CODE, errorCode(out.toString()));
        // The pool thread that copied the input into the pipe ends.
        String copier = InputOutputJSONHandler.class.getName() + "$";
        // Polls until no thread runs code of a nested class of InputOutputJSONHandler; the timeout
        // fails the test if that thread never ends.
        while (Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(copier)))) {
            Thread.sleep(100);
        }
    }

    public static final class Child {
        /**
         * Runs in the child JVM; startAndWaitingTheEnd keeps the state service running until that
         * JVM ends.
         */
        public static void main(String[] args) {
            ServiceManager manager = new ServiceManager();
            manager.addService(new Recorded("state", true, new ArrayList<>()));
            ServiceServer.startAndWaitingTheEnd(manager);
        }
    }

    @Test
    public void serverRunsServicesUntilTheJvmEnds() throws Exception {
        File state = new File(folder.getRoot(), "state");
        // The state file is expected in the temporary folder passed to ChildJvm.start, where the
        // child's relative path resolves.
        Process child = ChildJvm.start(folder.getRoot(), List.of(), Child.class);
        // Waits up to 100 polls of 100 ms for the service to start.
        for (int i = 0; i < 100 && !state.exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals("started", Files.readString(state.toPath()));
        assertTrue(child.isAlive());
        // After destroy the file reads stopped, so the service is stopped while the child JVM
        // shuts down.
        child.destroy();
        child.waitFor();
        assertEquals("stopped", Files.readString(state.toPath()));
    }
}
