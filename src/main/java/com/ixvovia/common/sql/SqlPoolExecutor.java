/*
 * Adds a fixed-size thread pool to SqlExecutor so statements run in the background. Each task
 * calls executeWithResult, so SQL failures arrive in the Result from the Future rather than as
 * thrown exceptions.
 */
package com.ixvovia.common.sql;

import com.ixvovia.common.sql.pool.ConnectionFactory;
import com.ixvovia.common.util.NamedThreadFactory;

import java.sql.PreparedStatement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public final class SqlPoolExecutor extends SqlExecutor {

    private final ThreadFactory threadFactory = new NamedThreadFactory("SqlPoolExecutor");
    private final ExecutorService executor;

    public SqlPoolExecutor(ConnectionFactory connectionFactory, int maxNumberOfExecutors) {
        super(connectionFactory);
        // newFixedThreadPool rejects a size below 1; extra tasks wait in its queue.
        executor = Executors.newFixedThreadPool(maxNumberOfExecutors, threadFactory);
    }

    /**
     * The task closes the statement and its connection, so the caller must not reuse them.
     */
    public Future<Result> executeDelay(final PreparedStatement s, final PreparedStatementExecutor statementExecutor) {
        return executor.submit(new Callable<Result>() {
            @Override
            public Result call() {
                return executeWithResult(s, statementExecutor);
            }
        });
    }

    public Future<Result> executeDelay(final String sql, final StatementExecutor statementExecutor) {
        return executor.submit(new Callable<Result>() {
            @Override
            public Result call() {
                return executeWithResult(sql, statementExecutor);
            }
        });
    }

}
