/*
 * Defines a source of JDBC connections and the per-driver settings a pool needs: the driver class
 * to load, how to build a server URL from a host, and a query that validates pooled connections.
 */
package com.ixvovia.common.sql.pool;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionFactory {
    public static enum Driver {
        MYSQL {
            @Override
            public String getClassName() {
                return "com.mysql.jdbc.Driver";
            }

            @Override
            public String getValidationQuery() {
                return "SELECT 1";
            }

            @Override
            public String getUrl(String host) {
                return "jdbc:mysql://" + host + "/";
            }
        };

        abstract public String getClassName();

        abstract public String getUrl(String host);

        abstract public String getValidationQuery();
    }

    public Connection getConnection() throws SQLException;
}
