/*
 * Pools MySQL connections, each paired with its own single-thread executor, and runs prepared
 * statements on them. A caller gets a statement from createPreparedStatement, which picks the
 * least-used connection, or from createPreparedStatementFromSpecificConnection; either one raises
 * that connection's use count. The caller then passes the statement and a StatementExecutor to
 * execute, which queues the work on the connection's executor and returns a WaitFor that blocks
 * until the work ends; the count drops once the work ends. An optional scheduled task closes
 * connections idle longer than the timeout, and close shuts every connection down.
 */
package com.ixvovia.common.sql;

import com.ixvovia.common.util.NamedThreadFactory;
import com.ixvovia.common.util.Scheduler;

import java.security.InvalidAlgorithmParameterException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public final class SqlConnectionPool {
    protected static final Logger LOG = LoggerFactory.getLogger(SqlConnectionPool.class);
    /**
     * Static, so ids are unique across every pool in the process; they only appear in toString and
     * trace logs.
     */
    private static int nextConnectionElementId = 0;

    private static synchronized int generateConnectionElementId() {
        return nextConnectionElementId++;
    }

    /**
     * Because each element has a single-thread executor, statements on one connection run one at a
     * time in submission order, while different connections run in parallel.
     */
    private final class ConnectionElement {
        public final int id;
        /**
         * Counts statements handed out on this connection that have not yet finished executing or
         * failed to prepare.
         */
        private Integer using = 0;
        /**
         * Starts at creation time, so a fresh connection that is never used still survives one
         * full timeout.
         */
        private Date lastEndOfUseTimestamp = new Date();
        public final Connection connection;
        public final ExecutorService executor;

        public ConnectionElement() throws SQLException {
            this.id = generateConnectionElementId();
            this.executor = Executors.newSingleThreadExecutor(threadFactory);
            this.connection = createConnection();
        }

        /**
         * Returns true when a statement is outstanding.
         */
        public boolean isUsed() {
            synchronized (this) {
                return (using != 0);
            }
        }

        /**
         * Read without the element's lock; getConnectionFree uses it only to compare loads.
         */
        public int nbUses() {
            return (using);
        }

        /**
         * The creation time until the first decUsing.
         */
        public Date getLastEndOfUseTimestamp() {
            return (lastEndOfUseTimestamp);
        }

        public void incUsing() {
            synchronized (this) {
                using++;
            }
        }

        public void decUsing() {
            synchronized (this) {
                // The idle timeout is measured from this moment.
                lastEndOfUseTimestamp = new Date();
                using--;
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace("Dec using :" + this);
            }
        }

        @Override
        public String toString() {
            return "ConnectionElement [id=" + id + ", " + (using != null ? "using=" + using + ", " : "") + (lastEndOfUseTimestamp != null ? "lastEndOfUseTimestamp=" + lastEndOfUseTimestamp + " " : "") + "]";
        }
    }

    private final ThreadFactory threadFactory = new NamedThreadFactory("SqlConnectionPool");
    private final String host;
    private final String user;
    private final String password;
    private final int maxNumberOfConnections;

    /**
     * Used in seconds by the idle comparison; the same number is handed to the scheduler.
     */
    private final static double AUTO_CLOSE_TIMEOUT_DEFAULT = 10;

    /**
     * Guarded by its own monitor in the lookups, the idle check and close, and by the pool's
     * monitor in initializeAllConnections and getConnectionFree.
     */
    private final List<ConnectionElement> connections = new LinkedList<ConnectionElement>();
    private final Scheduler scheduler;

    public SqlConnectionPool(final String host, final String user, final String password, final int maxNumberOfConnections) {
        this(host, user, password, maxNumberOfConnections, AUTO_CLOSE_TIMEOUT_DEFAULT);
    }

    public SqlConnectionPool(final String host, final String user, final String password, final int maxNumberOfConnections, final double autoCloseTimeout) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.maxNumberOfConnections = maxNumberOfConnections;
        if (LOG.isInfoEnabled()) {
            LOG.info("Pool is initialiaze with " + maxNumberOfConnections + " connections");
        }
        // A zero or negative timeout disables idle closing and leaves scheduler null, which close
        // checks for.
        if (autoCloseTimeout > 0) {
            scheduler = new Scheduler("SqlConnectionPoolScheduler", 1);
            scheduler.schedule(autoCloseTimeout, new Runnable() {
                @Override
                public void run() {
                    // Seconds with a fractional part: with a timeout of 10, last use at 1000.0 and
                    // now at 1010.5, the gap of 10.5 is at least 10, so an unused element is
                    // closed.
                    double now = System.currentTimeMillis() / 1000.0;
                    synchronized (connections) {
                        Iterator<ConnectionElement> i = connections.iterator();
                        while (i.hasNext()) {
                            ConnectionElement connectionElement = i.next();
                            if (!connectionElement.isUsed()) {
                                if ((now - (connectionElement.getLastEndOfUseTimestamp().getTime() / 1000.0)) >= autoCloseTimeout) {
                                    // Removed from the list first so no new statement picks it.
                                    // The close is queued on the element's executor so it runs
                                    // after tasks already queued there, and the executor is then
                                    // shut down once they finish.
                                    i.remove();
                                    final Connection connection = connectionElement.connection;
                                    connectionElement.executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                connection.close();
                                            } catch (SQLException ee) {
                                                // NOT usefull
                                            }
                                        }
                                    });
                                    connectionElement.executor.shutdown();
                                }
                            }
                        }
                    }
                }
            });
        } else {
            scheduler = null;
        }
    }

    /**
     * Repeated calls do nothing while the set is full. If opening a connection fails, elements
     * already added stay in the list; the next call, like one after the idle check removed
     * connections, adds only the missing ones.
     */
    public synchronized void initializeAllConnections() throws SQLException {
        try {
            for (int i = connections.size(); i < maxNumberOfConnections; ++i) {
                connections.add(new ConnectionElement());
            }
        } catch (SQLException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Can't initializeAllConnections : " + e);
            }
            throw e;
        }
    }

    /**
     * The URL names no default database; autoReconnect is passed both as a property and in the
     * URL.
     */
    private Connection createConnection() throws SQLException {
        final Properties connectionProperties = new Properties();
        connectionProperties.put("user", user);
        connectionProperties.put("password", password);
        connectionProperties.put("autoReconnect", "true");
        return DriverManager.getConnection("jdbc:mysql://" + host + "/?autoReconnect=true", connectionProperties);
    }


    /**
     * A position in the list, not the element id; removals and refills can shift which connection
     * sits at an index.
     */
    private ConnectionElement getConnectionFromConnection(final int connectionIndex) throws SQLException {
        synchronized (connections) {
            return (connections.get(connectionIndex));
        }
    }


    /**
     * Matches by identity and returns null once the idle check or close has removed the element.
     */
    private ConnectionElement getConnectionFromConnection(final Connection connection) {
        synchronized (connections) {
            final Iterator<ConnectionElement> iterator = connections.iterator();
            while (iterator.hasNext()) {
                final ConnectionElement e = iterator.next();
                if (e.connection == connection) return (e);
            }
        }
        return (null);
    }

    public PreparedStatement createPreparedStatementFromSpecificConnection(final String sql, final int connectionIndex) throws SQLException, InvalidAlgorithmParameterException {
        // Example: with 4 connections, index 4 is rejected and indexes 0 to 3 pass.
        if (maxNumberOfConnections <= connectionIndex) {
            throw new InvalidAlgorithmParameterException("connectionIndex ('" + connectionIndex + "' is superior to maxNumberOfConnections ('" + maxNumberOfConnections + "')");
        }
        // Refills the list so the requested position exists even after idle removals.
        initializeAllConnections();
        ConnectionElement currentConnectionElement = getConnectionFromConnection(connectionIndex);
        if (LOG.isTraceEnabled()) {
            LOG.trace("waitingThisConnectionToBeAvailable on " + currentConnectionElement);
        }
        // Raised before preparing so the idle check, which skips used elements, cannot close this
        // connection while the statement is outstanding.
        currentConnectionElement.incUsing();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Its now available");
        }
        try {
            return (initPrepareStatement(sql, currentConnectionElement));
        } catch (SQLException e) {
            // No statement reaches execute, so the count taken above is given back here.
            currentConnectionElement.decUsing();
            throw e;
        }
    }

    public PreparedStatement createPreparedStatement(final String sql) throws SQLException {
        initializeAllConnections();
        final ConnectionElement currentConnectionElement = getConnectionFree();
        currentConnectionElement.incUsing();
        try {
            return (initPrepareStatement(sql, currentConnectionElement));
        } catch (SQLException e) {
            // No statement reaches execute, so the count taken above is given back here.
            currentConnectionElement.decUsing();
            throw e;
        }
    }

    /**
     * Picks the first element with the lowest use count, and ties keep the earlier one: counts 2,
     * 0, 0 select the second. If maxNumberOfConnections is 0 the list stays empty and get(0)
     * throws.
     */
    private synchronized ConnectionElement getConnectionFree() throws SQLException {
        if (connections.size() == 0) {
            initializeAllConnections();
        }
        ConnectionElement currentConnectionElement = connections.get(0);
        int min = currentConnectionElement.nbUses();
        for (ConnectionElement e : connections) {
            if (min > e.nbUses()) {
                min = e.nbUses();
                currentConnectionElement = e;
            }
        }
        return (currentConnectionElement);
    }

    private PreparedStatement initPrepareStatement(final String sql, final ConnectionElement connectionElement) throws SQLException {
        // Generated keys are requested so ExecuteUpdate can hand them to its handler.
        PreparedStatement preparedStatement = connectionElement.connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
        try {
            // With the MySQL driver this fetch size makes result sets stream row by row instead of
            // being read fully into memory.
            preparedStatement.setFetchSize(Integer.MIN_VALUE);
        } catch (SQLException e) {
            preparedStatement.close();
            throw new SQLException("Can't set Fetch size to our statement for request " + sql, e);
        }
        // Wrapped together with this pool; the executors below unwrap it with getDelegate before
        // running it.
        return (new LoPreparedStatement(preparedStatement, this));
    }

    /**
     * One-shot completion signal: the connection's executor thread calls wake, and the caller
     * blocks in waitFor until then.
     */
    private final static class Lock implements WaitFor {
        private boolean awaken = false;
        private SQLException e;

        private Long execTime;

        public synchronized void wake(final SQLException e, final Long execTime) {
            awaken = true;
            this.execTime = execTime;
            this.e = e;
            notifyAll();
        }

        public void wake(final Long execTime) {
            wake(null, execTime);
        }

        @Override
        public synchronized void waitFor() throws SQLException {
            while (!awaken) {
                try {
                    // Interrupts are swallowed and the wait resumes, so only wake ends it; the
                    // thread's interrupt status is not restored.
                    wait();
                } catch (InterruptedException ie) {
                    /* next loop */
                }
            }
            // Every caller of waitFor gets the same exception instance thrown.
            if (e != null) {
                throw e;
            }
        }

        @Override
        public long getExecTime() {
            // Unboxed from a Long that stays null until wake, so calling this before completion
            // throws NullPointerException.
            return execTime;
        }
    }

    public interface StatementExecutor {
        void execute(final PreparedStatement statement) throws SQLException;
    }

    public final static class ExecuteBatch implements StatementExecutor {

        @Override
        public void execute(PreparedStatement statement) throws SQLException {
            try {
                if (statement instanceof LoPreparedStatement) {
                    // Unwrapped so the driver's statement runs the batch; the finally then closes
                    // that statement rather than the wrapper.
                    statement = ((LoPreparedStatement) statement).getDelegate();
                }
                int count = 0;
                final int[] updateCounts = statement.executeBatch();
                for (int r : updateCounts) {
                    /* a count for successfully executed operation, or */
                    /* SUCCESS_NO_INFO to indicate that the command was processed */
                    /* successfully but that the number of rows affected is unknown */
                    if (r == Statement.SUCCESS_NO_INFO) {
                        count = -1;
                    }
                    // Only counts of 1 or 2 pass. SUCCESS_NO_INFO and other negative values raise
                    // "Could not replace row", and 0 or anything above 2 raises the other error.
                    // Example: 1, 2, 1 passes; 1, 0 fails on the second entry.
                    if (r < 0) {
                        throw new SQLException("Could not replace row");
                    } else if (r == 1 || r == 2) {
                        /* insert/replace */
                        if (count >= 0) {
                            count += r;
                        }
                    } else {
                        throw new SQLException("Has replaced more than one (insert) or two (replace) rows: " + r);
                    }
                }
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Runs an update, then feeds each generated-key row to handler and the affected row count to
     * handlerRowsCount; either one may be null and is then skipped.
     */
    public final static class ExecuteUpdate implements StatementExecutor {
        public interface Handler {
            void handle(ResultSet resultSet) throws SQLException;
        }

        public interface HandlerRowsCount {
            void handle(int rowCount) throws SQLException;
        }

        private final HandlerRowsCount handlerRowsCount;
        private final Handler handler;

        public ExecuteUpdate(final Handler handler) {
            this.handler = handler;
            handlerRowsCount = null;
        }

        public ExecuteUpdate(final HandlerRowsCount handlerRowsCount) {
            this.handlerRowsCount = handlerRowsCount;
            handler = null;
        }

        public ExecuteUpdate(final Handler handler, final HandlerRowsCount handlerRowsCount) {
            this.handlerRowsCount = handlerRowsCount;
            this.handler = handler;
        }

        public ExecuteUpdate() {
            handler = null;
            handlerRowsCount = null;
        }

        @Override
        public void execute(PreparedStatement statement) throws SQLException {
            try {
                if (statement instanceof LoPreparedStatement) {
                    statement = ((LoPreparedStatement) statement).getDelegate();
                }
                final int row = statement.executeUpdate();
                if (handler != null) {
                    // Keys are only read when handler is set; each call sees the result set
                    // positioned on the next key row.
                    final ResultSet r = statement.getGeneratedKeys();
                    while (r.next()) {
                        handler.handle(r);
                    }
                }
                if (handlerRowsCount != null) {
                    handlerRowsCount.handle(row);
                }
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Runs a query and calls handler once per row, with the result set positioned on that row; the
     * statement is closed even if a handler throws.
     */
    public final static class ExecuteQuery implements StatementExecutor {
        public interface Handler {
            void handle(ResultSet resultSet) throws SQLException;
        }

        private final Handler handler;

        public ExecuteQuery(final Handler handler) {
            this.handler = handler;
        }

        @Override
        public void execute(PreparedStatement statement) throws SQLException {
            try {
                if (statement instanceof LoPreparedStatement) {
                    statement = ((LoPreparedStatement) statement).getDelegate();
                }
                final ResultSet r = statement.executeQuery();
                while (r.next()) {
                    handler.handle(r);
                }
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Returns at once; the statement runs on its connection's executor, behind earlier statements
     * on that connection.
     */
    public WaitFor execute(final PreparedStatement statement, final StatementExecutor statementExecutor) throws SQLException {
        final Lock lock = new Lock();
        final ConnectionElement connectionElement = getConnectionFromConnection(statement.getConnection());
        // Null when the idle check or close removed the connection's element before this call.
        if (connectionElement == null) {
            throw new SQLException("Statement connection has been closed, are you too slow to use this statement?");
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Ask Executing: " + statement + " ON connectionElement = " + connectionElement.id);
        }
        connectionElement.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Executing: " + statement);
                }
                final long initTime = System.currentTimeMillis();
                try {
                    statementExecutor.execute(statement);
                    // The waiter is woken before decUsing runs in finally, so right after waitFor
                    // returns the connection may still count as used.
                    lock.wake(System.currentTimeMillis() - initTime);
                } catch (SQLException e) {
                    // This wrapper, which carries the statement text and has the driver's
                    // exception as its cause, is what waitFor rethrows.
                    final SQLException sqlException = new SQLException("Sql error for this statement : " + statement, e);
                    if (LOG.isErrorEnabled()) {
                        LOG.error("SQL error", sqlException);
                    }
                    lock.wake(sqlException, System.currentTimeMillis() - initTime);
                } finally {
                    connectionElement.decUsing();
                }
            }
        });
        return (lock);
    }

    /**
     * Each close is queued behind that connection's pending statements before its executor shuts
     * down, and the list is then emptied; the scheduler is closed last. Later statement requests
     * would open new connections through initializeAllConnections.
     */
    public synchronized void close() {
        synchronized (connections) {
            for (ConnectionElement e : connections) {
                final Connection connection = e.connection;
                e.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            if (LOG.isErrorEnabled()) {
                                LOG.error("SQL error", e);
                            }
                        }
                    }
                });
                e.executor.shutdown();
            }
            connections.clear();
        }
        if (scheduler != null) {
            scheduler.close();
        }
    }
}
