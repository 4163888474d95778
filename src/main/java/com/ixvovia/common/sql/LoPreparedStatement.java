package com.ixvovia.common.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.DelegatingPreparedStatement;

/**
 * Statement handed out by a SqlConnectionPool. getConnection is the wrapped statement's own
 * connection, which the pool uses to find where to run it.
 */
public final class LoPreparedStatement extends DelegatingPreparedStatement {
    public LoPreparedStatement(final PreparedStatement statement, final SqlConnectionPool pool) throws SQLException {
        super(new DelegatingConnection(statement.getConnection()), statement);
    }

    @Override
    public PreparedStatement getDelegate() {
        return (PreparedStatement) super.getDelegate();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getDelegate().getConnection();
    }
}
