/*
 * Keeps registered services in insertion order and tracks which of them actually started, starting
 * and stopping them as a group. startServices starts every registered service once and marks the
 * manager started; services added after that are started at once, and removed ones are stopped. A
 * service counts as started only if its start returned true without throwing. stopAllServices
 * stops those in reverse start order and clears the started flag only when all of them stopped.
 * Mutating methods synchronize on the manager; the getters do not.
 */
package com.ixvovia.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceManager.class);

    /**
     * Every registered service in insertion order; duplicates are rejected by equals.
     */
    private final List<Service> allServices;
    /**
     * The services whose start returned true, in the order they started; stopping walks this order
     * backwards.
     */
    private final List<Service> startedServices;
    /**
     * Set by startServices even when some services fail to start, and cleared only once every
     * started service has stopped.
     */
    private boolean started;

    public ServiceManager() {
        allServices = new ArrayList<>();
        startedServices = new ArrayList<>();
        started = false;
    }


    public boolean isStarted() {
        return started;
    }

    /**
     * Read-only views over the live lists, so they reflect later changes; reading them is not
     * synchronized with the mutating methods.
     */
    public List<Service> getAllServices() {
        return Collections.unmodifiableList(allServices);
    }

    public List<Service> getStartedServices() {
        return Collections.unmodifiableList(startedServices);
    }

    public synchronized void addService(Service service) {
        if (service == null) {
            throw new NullPointerException("Add a null service");
        }
        // A duplicate is logged and ignored; it is not restarted.
        if (allServices.contains(service)) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Service {} is already added", service.getName());
            }
        } else {
            allServices.add(service);
            if (started) {
                startService(service);
            }
        }
    }

    public synchronized void removeService(Service service) {
        if (service == null) {
            throw new NullPointerException("Remove a null service");
        }
        // A registered service that never started only gets an info log from stopService. If its
        // stop fails, it stays in startedServices while gone from allServices, so stopAllServices
        // will try it again.
        if (allServices.remove(service)) {
            stopService(service);
        } else {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Removing service {} failed: service not found", service.getName());
            }
        }
    }


    public synchronized void startServices() {
        if (!started) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Service manager starting {} services", allServices.size());
            }
            for (Service service : allServices) {
                startService(service);
            }
            // Once set, another startServices call does nothing, so services that failed to start
            // are not retried.
            started = true;
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Service manager already started");
            }
        }
    }

    /**
     * A false return or any Throwable counts as failure. The service stays registered but is not
     * tracked as started, so stopAllServices never stops it.
     */
    private void startService(Service service) {
        boolean serviceStarted=false;
        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Starting service {}...", service.getName());
            }
            serviceStarted = service.start();
        } catch (Throwable t) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Starting service {} failed: {}", service.getName(), t.getMessage());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Starting service error", t);
                }
            }
        }

        if (serviceStarted) {
            startedServices.add(service);
        } else {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("The service {} is not started", service.getName());
            }
        }
    }


    public synchronized void stopAllServices() {
        if (started) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Service manager stopping {} services", allServices.size());
            }
            // With A, B and C started in that order, the stop order is C, B, A. Walking backwards
            // by index stays correct while stopService removes the current element. If B fails to
            // stop, it stays listed and the manager stays started, so a later call retries only B.
            for (int i = startedServices.size() - 1; i >= 0; i--) {
                stopService(startedServices.get(i));
            }
            if (startedServices.isEmpty()) {
                started = false;
            } else {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("All services have not been stopped.");
                }
            }
        }


    }

    private void stopService(Service service) {
        // Services missing from the started list, such as ones whose start failed, are skipped
        // with an info log instead of being stopped.
        if (startedServices.contains(service)) {
            boolean serviceStoped = false;
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Stopping service {}...", service.getName());
                }
                serviceStoped = service.stop();
            } catch (Throwable t) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Stopping service {} failed: {}", service.getName(), t.getMessage());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Stopping service error", t);
                    }
                }
            }
            if (serviceStoped) {
                startedServices.remove(service);
            } else {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("The service {} is not stopped", service.getName());
                }
            }
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Service {} is not started.", service.getName());
            }
        }
    }


    /**
     * Scans the registered services in order and compares against getName, so the first match
     * wins. A null name or no match returns null. This method is not synchronized.
     */
    public Service getServiceByName(String name) {
        if (name == null) {
            return null;
        }
        for (Service service : allServices) {
            if (name.equals(service.getName())) {
                return service;
            }
        }
        return null;
    }


}
