/*
 * Runs SQL on connections from a ConnectionFactory, either as plain strings on a fresh Statement
 * or through PreparedStatements built by createPreparedStatement. Small strategy objects decide
 * what happens once a statement exists: plain execute, update with handlers for generated keys and
 * row counts, query with a per-row handler, or a checked batch. Each execute method throws and
 * returns elapsed milliseconds, while each executeWithResult method logs and collects
 * SQLExceptions in a Result instead. A prepared statement is closed together with its connection
 * after one run, so each one is used once.
 */
package com.ixvovia.common.sql;

import com.ixvovia.common.sql.pool.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(SqlExecutor.class);

    private final ConnectionFactory connectionFactory;

    public SqlExecutor(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public PreparedStatement createPreparedStatement(String sql) throws SQLException {
        // Asks for generated keys so ExecuteUpdate's Handler can read them. The connection isn't
        // closed here: it travels with the statement and is closed when the statement is run
        // through execute or executeWithResult.
        PreparedStatement preparedStatement = connectionFactory.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        try {
            // Integer.MIN_VALUE is the fetch size MySQL's driver reads as a request to stream rows
            // one at a time.
            preparedStatement.setFetchSize(Integer.MIN_VALUE);
        } catch (SQLException e) {
            preparedStatement.close();
            throw new SQLException("Can't set Fetch size to our statement for request " + sql, e);
        }
        return preparedStatement;
    }

    public static class Result {

        /**
         * Empty on success; executeWithResult appends execution and close failures here.
         */
        private final List<SQLException> errors = new ArrayList<>();
        private long execTime;

        public List<SQLException> getErrors() {
            return errors;
        }

        public long getExecTime() {
            return this.execTime;
        }

    }

    interface StatementExecutor {
        public void execute(Statement s, String sql) throws SQLException;
    }

    interface PreparedStatementExecutor {
        public void execute(PreparedStatement s) throws SQLException;
    }

    public final static class ExecuteBatch implements PreparedStatementExecutor {
        public ExecuteBatch() {
        }

        /**
         * Every per-statement count must be 1 or 2; SUCCESS_NO_INFO is negative and so also fails.
         * E.g. counts {1,2,1} pass, while {1,0} throws on the second entry.
         */
        public void execute(PreparedStatement s) throws SQLException {
            int count = 0;
            for (int r : s.executeBatch()) {
                if (r == Statement.SUCCESS_NO_INFO) {
                    count = -1;
                }

                if (r < 0) {
                    throw new SQLException("Could not replace row");
                } else if (r != 1 && r != 2) {
                    throw new SQLException
                            ("Has replaced more than one (insert) or two (replace) rows: " +
                                    r);
                }
                if (count >= 0) {
                    count += r;
                }
            }
        }
    }

    public final static class ExecuteUpdate implements PreparedStatementExecutor {

        public interface HandlerRowsCount {
            public void handle(int s) throws SQLException;
        }

        public interface Handler {
            public void handle(ResultSet s) throws SQLException;
        }

        private final HandlerRowsCount handlerRowsCount;
        private final Handler handler;

        public ExecuteUpdate(Handler handler) {
            this.handler = handler;
            this.handlerRowsCount = null;
        }

        public ExecuteUpdate(HandlerRowsCount handlerRowsCount) {
            this.handlerRowsCount = handlerRowsCount;
            this.handler = null;
        }

        public ExecuteUpdate(Handler handler, HandlerRowsCount handlerRowsCount) {
            this.handlerRowsCount = handlerRowsCount;
            this.handler = handler;
        }

        public ExecuteUpdate() {
            this.handler = null;
            this.handlerRowsCount = null;
        }

        /**
         * Generated keys are handed to the Handler one row at a time before the row-count handler
         * gets the update count; either handler is skipped when null.
         */
        public void execute(PreparedStatement s) throws SQLException {
            int r = s.executeUpdate();
            if (handler != null) {
                ResultSet rs = s.getGeneratedKeys();
                while (rs.next()) {
                    handler.handle(rs);
                }
            }
            if (handlerRowsCount != null) {
                handlerRowsCount.handle(r);
            }
        }

    }

    public final static class ExecuteQuery implements PreparedStatementExecutor {

        public interface Handler {
            public void handle(ResultSet s) throws SQLException;
        }

        private final Handler handler;

        public ExecuteQuery(Handler handler) {
            this.handler = handler;
        }

        /**
         * The handler is called once per row and should only read the current row, since calling
         * next itself would skip rows.
         */
        public void execute(PreparedStatement s) throws SQLException {
            ResultSet r = s.executeQuery();
            while (r.next()) {
                handler.handle(r);
            }
        }

    }

    /**
     * The try-with-resources closes the statement's connection after execution, then the finally
     * closes the statement; failures from either step land in the Result, while exceptions other
     * than SQLException still propagate. execTime includes the closing.
     */
    public Result executeWithResult(PreparedStatement statement, PreparedStatementExecutor statementExecutor) {
        final long initTime = System.currentTimeMillis();
        final Result result = new Result();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Executing: " + statement);
        }
        try {
            try (Connection connection = statement.getConnection()) {
                statementExecutor.execute(statement);
            } catch (SQLException e) {
                SQLException sqlException = new SQLException("Sql error for this statement : " + statement, e);
                if (LOG.isErrorEnabled()) {
                    LOG.error("SQL error", sqlException);
                }
                result.errors.add(sqlException);
            }
        } finally {
            try {
                statement.close();
            } catch (SQLException e) {
                SQLException sqlException = new SQLException("Sql close statement error : " + statement, e);
                if (LOG.isErrorEnabled()) {
                    LOG.error("SQL close error", sqlException);
                }
                result.errors.add(sqlException);
            }
        }
        result.execTime = System.currentTimeMillis() - initTime;
        return result;
    }

    /**
     * Same steps as executeWithResult, but the caller receives the driver's exception from running
     * or closing, after a wrapped copy is logged.
     */
    public long execute(PreparedStatement statement, PreparedStatementExecutor statementExecutor) throws SQLException {
        final long initTime = System.currentTimeMillis();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Executing: " + statement);
        }
        try {
            try (Connection connection = statement.getConnection()) {
                statementExecutor.execute(statement);
            } catch (SQLException e) {
                SQLException sqlException = new SQLException("Sql error for this statement : " + statement, e);
                if (LOG.isErrorEnabled()) {
                    LOG.error("SQL error", sqlException);
                }
                throw e;
            }
        } finally {
            try {
                statement.close();
            } catch (SQLException e) {
                SQLException sqlException = new SQLException("Sql close statement error : " + statement, e);
                if (LOG.isErrorEnabled()) {
                    LOG.error("SQL close error", sqlException);
                }
                throw e;
            }
        }
        return System.currentTimeMillis() - initTime;
    }

    /**
     * Stateless, so the single shared EXECUTE_SQL instance serves every caller.
     */
    private final static class ExecuteSql implements StatementExecutor {

        @Override
        public void execute(Statement s, String sql) throws SQLException {
            s.execute(sql);
        }

    }


    public static SqlExecutor.ExecuteSql EXECUTE_SQL = new SqlExecutor.ExecuteSql();

    public final static class QuerySql implements StatementExecutor {

        public interface Handler {
            public void handle(ResultSet sql) throws SQLException;
        }

        private final Handler handler;

        public QuerySql(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void execute(Statement s, String sql) throws SQLException {
            // execute returns true only when the first result is a ResultSet; for updates the
            // handler is never called, and later results are not read.
            boolean execute = s.execute(sql);
            if (execute) {
                ResultSet resultSet = s.getResultSet();
                while (resultSet.next()) {
                    handler.handle(resultSet);
                }
            }
        }

    }

    /**
     * Each call gets its own connection and Statement, both closed on exit; a failure to obtain
     * the connection is also recorded in the Result rather than thrown.
     */
    public Result executeWithResult(String sql, StatementExecutor statementExecutor) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Executing: " + sql);
        }
        long initTime = System.currentTimeMillis();
        Result result = new Result();
        try (Connection connection = connectionFactory.getConnection();
             Statement s = connection.createStatement();) {
            statementExecutor.execute(s, sql);
        } catch (SQLException e) {
            SQLException sqlException = new SQLException("Sql error for this statement : " + sql, e);
            if (LOG.isErrorEnabled()) {
                LOG.error("SQL error", sqlException);
            }
            result.errors.add(sqlException);
        }
        result.execTime = System.currentTimeMillis() - initTime;
        return result;
    }

    /**
     * Like executeWithResult but throws, including when no connection can be obtained.
     */
    public long execute(String sql, StatementExecutor statementExecutor) throws SQLException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Executing: " + sql);
        }
        long initTime = System.currentTimeMillis();
        try (Connection connection = connectionFactory.getConnection();
             Statement s = connection.createStatement();) {
            statementExecutor.execute(s, sql);
        }
        return System.currentTimeMillis() - initTime;
    }

}
