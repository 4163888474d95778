package com.ixvovia.common.service;

/**
 * Lifecycle contract used by ServiceManager. Returning false from start() or stop() marks that
 * step as failed.
 */
public interface Service {
    /**
     * Get service name or description depending on the implementation.
     *
     * @return the name of the service.
     */
    String getName();

    /**
     * Start the process of the service.
     *
     * @return true if all is ok
     */
    boolean start();

    /**
     * Stop the process of the service.
     *
     * @return true if all is ok
     */
    boolean stop();
}
