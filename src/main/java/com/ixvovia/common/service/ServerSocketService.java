/*
 * Accepts TCP connections on one port and hands each one to a fixed pool of worker threads, which
 * run the shared InputOutputHandler on the socket's streams. start creates the pool and launches a
 * dedicated listener thread running run(), which opens the ServerSocket, publishes it in a field
 * and loops on accept while running is set. stop clears the flag, closes the published socket to
 * unblock accept, interrupts the listener and shuts the pool down. The state fields are volatile
 * because start, stop and the listener run on different threads; when assertions are enabled,
 * start expects them all to be null.
 */
package com.ixvovia.common.service;

import com.ixvovia.common.service.handler.InputOutputHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSocketService implements Service, Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerSocketService.class);

    private final String name;
    private final int port;
    private final int nbThread;
    private final InputOutputHandler inputOutputHandler;

    private volatile Thread currentServerSocket = null;
    private volatile ExecutorService executorService = null;
    private volatile boolean running = false;
    private volatile ServerSocket serverSocket = null;

    /**
     * Port 0 lets the system pick a free port. nbThread is only checked when start builds the
     * pool, where a value of zero or less makes newFixedThreadPool throw IllegalArgumentException.
     */
    public ServerSocketService(int port, int nbThread, InputOutputHandler inputOutputHandler) {
        if (inputOutputHandler == null) {
            throw new NullPointerException("inputOutputHandler null!");
        }
        this.port = port;
        this.nbThread = nbThread;
        this.inputOutputHandler = inputOutputHandler;
        // For example, port 8080 with 4 threads gives "ServerSocket:8080 (nb threads 4)";
        // ServiceManager.getServiceByName matches on this exact string.
        this.name = "ServerSocket:" + Integer.toString(port) + " (nb threads " + Integer.toString(nbThread) + ")";
    }

    public String getName() {
        return name;
    }

    /**
     * Always returns true, because binding happens later on the listener thread and a bind failure
     * is only logged by run.
     */
    public boolean start() {
        assert currentServerSocket == null;
        assert executorService == null;
        assert serverSocket == null;

        executorService = Executors.newFixedThreadPool(nbThread);
        // Set here, not in run(), so a stop() before the listener opens its socket is not undone.
        running = true;
        currentServerSocket = new Thread(this, "ServerSocketService");
        currentServerSocket.start();
        return true;
    }

    public boolean stop() {
        running = false;

        try {
            // Closing the listener makes the blocked accept() throw, which ends the loop through
            // the catch. Clearing running alone would leave the thread waiting for one more
            // connection. There is no listener when it has not opened yet or failed to bind.
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Stop server socket error {}", e.getMessage());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Stop server socket error", e);
                }
            }
        }

        currentServerSocket.interrupt();
        currentServerSocket = null;
        // shutdown refuses new tasks but lets connections that are already queued or running
        // finish; it does not wait for them.
        executorService.shutdown();
        executorService = null;
        return true;
    }

    public void run() {
        // try-with-resources closes the listener on any exit from the loop. Assigning the field
        // publishes the socket so that stop can close it.
        try (ServerSocket serverSocketLocal = new ServerSocket(port)) {
            serverSocket = serverSocketLocal;
            // After stop closes the socket, accept throws and the loop leaves through the catch
            // below, so a normal stop is also logged as an I/O error.
            while (running) {
                // accept blocks the listener thread. The SocketHandler constructor runs here, so
                // its start time covers both the wait in the pool queue and the processing.
                executorService.execute(new SocketHandler(serverSocketLocal.accept()));
            }
        } catch (IOException e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("I/O server socket error {}", e.getMessage());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("I/O server socket error", e);
                }
            }
        }

    }

    public String toString() {
        return getName();
    }

    /**
     * Per-connection task: runs the handler on the socket's streams, logs any failure, then closes
     * the socket and logs how long the request took.
     */
    private class SocketHandler implements Runnable {
        private final Socket socket;
        private final long tStart;

        public SocketHandler(Socket socket) {
            tStart = System.currentTimeMillis();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("New request from " + socket.getRemoteSocketAddress().toString());
            }
            this.socket = socket;
        }

        public void run() {
            // The nested resources close output first, then input. Closing either socket stream
            // closes the socket too, so the explicit close below then acts on an already closed
            // socket, which has no effect.
            try (InputStream input = socket.getInputStream()) {
                try (OutputStream output = socket.getOutputStream()) {
                    inputOutputHandler.process(input, output);
                }
            } catch (IOException e) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("I/O socket error {}", e.getMessage());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("I/O socket error", e);
                    }
                }
            } catch (Throwable t) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Process socket error {}", t.getMessage());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Process socket error", t);
                    }
                }
            }
            try {
                socket.close();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("End request from " + socket.getRemoteSocketAddress().toString()
                            + " (duration " + (System.currentTimeMillis() - tStart) + "ms)");
                }

            } catch (IOException e) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Close socket error {}", e.getMessage());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Close socket error", e);
                    }
                }
            }
        }

    }
}
