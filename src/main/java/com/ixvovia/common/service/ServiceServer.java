/*
 * Runs a ServiceManager as a long-lived process. It starts the services, registers a JVM shutdown
 * hook that stops them, and then blocks the calling thread on this instance's monitor. The hook
 * notifies that monitor after stopping the services, which lets startAndWaitingTheEnd return; an
 * interrupt during the wait also ends it.
 */
package com.ixvovia.common.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceServer.class);

    public static void startAndWaitingTheEnd(final ServiceManager serviceManager) {
        new ServiceServer().run(serviceManager);
    }

    private ServiceServer() {

    }

    private void run(final ServiceManager serviceManager) {
        serviceManager.startServices();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                serviceManager.stopAllServices();
                // Notifying only after stopAllServices means the waiting thread wakes once the
                // services have been asked to stop.
                synchronized (ServiceServer.this) {
                    ServiceServer.this.notifyAll();
                }
                LOGGER.info("Server stopped");
            }
        });

        LOGGER.info("Server running");


        // Block until the shutdown hook notifies this instance
        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


}
