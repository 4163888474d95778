/*
 * Wraps a DBCP BasicDataSource as a lifecycle service that hands out pooled connections. The
 * constructor configures the pool from a Driver, host and credentials. start must succeed before
 * getConnection is used, because getConnection otherwise logs and throws. stop closes the pool and
 * clears the started flag.
 */
package com.ixvovia.common.sql.pool;

import com.ixvovia.common.service.Service;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbcpService implements Service, ConnectionFactory {
    final private static Logger LOGGER = LoggerFactory.getLogger(DbcpService.class);

    private final BasicDataSource ds;
    private boolean started = false;

    public DbcpService(Driver driver, String host, String database, String user, String password, int maxConnections) {
        this.ds = new BasicDataSource();

        this.ds.setDriverClassName(driver.getClassName());
        this.ds.setUsername(user);
        this.ds.setPassword(password);
        this.ds.setUrl(driver.getUrl(host));
        // One connection is opened when the pool first initialises, and at most maxConnections are
        // active at once.
        this.ds.setInitialSize(1);
        this.ds.setMaxActive(maxConnections);
        this.ds.setValidationQuery(driver.getValidationQuery());
        // With a null database no default catalog is set, so connections use whatever database the
        // server gives them.
        if (database != null) {
            this.ds.setDefaultCatalog(database);
        }
    }

    @Override
    public String getName() {
        return this.ds.getUrl() + this.ds.getDefaultCatalog();
    }

    @Override
    public boolean start() {
        // Nothing is opened here; only the flag checked by getConnection is set. A data source
        // closed by stop cannot reopen, so a restart reports failure.
        this.started = !this.ds.isClosed();
        return this.started;
    }

    @Override
    public boolean stop() {
        try {
            this.ds.close();
        } catch (SQLException e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Stop of '{}' failed", getName(), e);
            }
        }
        // The flag is cleared even when close failed, so getConnection refuses from then on.
        this.started = false;
        return true;
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (this.started) {
            return this.ds.getConnection();
        } else {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Connection pool '{}' not started", getName());
            }
            throw new SQLException("Connection pool '" + getName() + "' not started");
        }
    }

    /**
     * Returns the pool itself, which skips the started check made by getConnection.
     */
    public DataSource getDataSource() {
        return this.ds;
    }
}
