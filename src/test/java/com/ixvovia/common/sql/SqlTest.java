/*
 * Runs SqlExecutor, SqlPoolExecutor, SqlConnectionPool and SqlDataLoader against a live
 * MySQL-compatible server through one DbcpService shared by every test. Each test recreates its
 * own table, so generated ids start at 1 and rows reads the whole table back as
 * id|name|value|seconds strings for comparison. The SqlConnectionPool tests depend on timing: they
 * sleep long enough for idle connections to close, then check which connections are closed, still
 * serve statements or are kept by a pending statement, and that the pool's threads end after
 * close.
 */
package com.ixvovia.common.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvovia.common.sql.pool.ConnectionFactory;
import com.ixvovia.common.sql.pool.DbcpService;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the MariaDB server that .ci/run starts; -Ddb.host, -Ddb.user and -Ddb.password
 * choose another.
 */
public class SqlTest {
    /**
     * Each connection setting can be replaced by a system property; the database name is fixed.
     */
    static final String HOST = System.getProperty("db.host", "localhost");
    static final String USER = System.getProperty("db.user", "ixvovia");
    static final String PASSWORD = System.getProperty("db.password", "ixvovia");
    static final String DATABASE = "ixvovia_test";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static DbcpService service;
    private static SqlExecutor executor;

    /**
     * One service serves the whole class and is stopped once after every test has run.
     */
    @BeforeClass
    public static void startService() {
        service = new DbcpService(ConnectionFactory.Driver.MYSQL, HOST, DATABASE, USER, PASSWORD, 4);
        service.start();
        executor = new SqlExecutor(service);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    /**
     * Dropping and recreating empties the table and resets AUTO_INCREMENT, which the assertions of
     * key 1 and ids counted from 1 depend on.
     */
    private static void createTable(String table) throws SQLException {
        executor.execute("DROP TABLE IF EXISTS " + table, SqlExecutor.EXECUTE_SQL);
        executor.execute("CREATE TABLE " + table + " (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), value DOUBLE, ts DATETIME)", SqlExecutor.EXECUTE_SQL);
    }

    private static List<String> rows(String table) throws SQLException {
        final List<String> rows = new ArrayList<>();
        // UNIX_TIMESTAMP turns ts into whole seconds, and a SQL NULL read through getObject prints
        // as null, so a row holding only a name reads 1|a|null|null.
        executor.execute("SELECT id, name, value, UNIX_TIMESTAMP(ts) FROM " + table + " ORDER BY id", new SqlExecutor.QuerySql(
                r -> rows.add(r.getInt(1) + "|" + r.getString(2) + "|" + r.getObject(3) + "|" + r.getObject(4))));
        return rows;
    }

    @Test
    public void dbcpServiceRunsStatementsAndPlainSql() throws Exception {
        createTable("q1");
        final List<Long> keys = new ArrayList<>();
        final int[] count = new int[1];
        PreparedStatement insert = executor.createPreparedStatement("INSERT INTO q1 (name) VALUES (?)");
        insert.setString(1, "a");
        // The first consumer receives the generated keys, the second the update count.
        executor.execute(insert, new SqlExecutor.ExecuteUpdate(r -> keys.add(r.getLong(1)), n -> count[0] = n));
        assertEquals(List.of(1L), keys);
        assertEquals(1, count[0]);

        // The batch inserts b and c as ids 2 and 3, so the query for ids above 1 returns exactly
        // those.
        PreparedStatement batch = executor.createPreparedStatement("INSERT INTO q1 (name) VALUES (?)");
        for (String name : new String[] {"b", "c"}) {
            batch.setString(1, name);
            batch.addBatch();
        }
        executor.execute(batch, new SqlExecutor.ExecuteBatch());

        final List<String> names = new ArrayList<>();
        PreparedStatement query = executor.createPreparedStatement("SELECT name FROM q1 WHERE id > ? ORDER BY id");
        query.setInt(1, 1);
        executor.execute(query, new SqlExecutor.ExecuteQuery(r -> names.add(r.getString(1))));
        assertEquals(List.of("b", "c"), names);
        assertEquals(3, rows("q1").size());
    }

    @Test
    public void errorsAreCollectedOrThrown() throws Exception {
        // executeWithResult collects a syntax error or a missing table into the result instead of
        // throwing, while execute throws SQLException for the same failure.
        SqlExecutor.Result result = executor.executeWithResult("SELEC 1", SqlExecutor.EXECUTE_SQL);
        assertEquals(1, result.getErrors().size());
        result = executor.executeWithResult(executor.createPreparedStatement("INSERT INTO missing_table VALUES (1)"), new SqlExecutor.ExecuteUpdate());
        assertEquals(1, result.getErrors().size());
        try {
            executor.execute(executor.createPreparedStatement("INSERT INTO missing_table VALUES (1)"), new SqlExecutor.ExecuteUpdate());
            fail();
        } catch (SQLException expected) {
        }
        // A service that was never started refuses to hand out connections.
        DbcpService stopped = new DbcpService(ConnectionFactory.Driver.MYSQL, HOST, DATABASE, USER, PASSWORD, 1);
        try {
            stopped.getConnection();
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void poolExecutorRunsLater() throws Exception {
        createTable("q2");
        SqlPoolExecutor pool = new SqlPoolExecutor(service, 2);
        // executeDelay runs the work later and get waits for its result; errors are reported in
        // that result, as the misspelled SELEC shows.
        assertTrue(pool.executeDelay("INSERT INTO q2 (name) VALUES ('a')", SqlExecutor.EXECUTE_SQL).get().getErrors().isEmpty());
        PreparedStatement insert = pool.createPreparedStatement("INSERT INTO q2 (name) VALUES (?)");
        insert.setString(1, "b");
        assertTrue(pool.executeDelay(insert, new SqlExecutor.ExecuteUpdate()).get().getErrors().isEmpty());
        assertEquals(1, pool.executeDelay("SELEC 1", SqlExecutor.EXECUTE_SQL).get().getErrors().size());
        assertEquals(List.of("1|a|null|null", "2|b|null|null"), rows("q2"));
    }

    @Test
    public void connectionPoolRunsAndClosesIdleConnections() throws Exception {
        createTable("q3");
        // This pool is given no database, so every statement names DATABASE.q3 in full.
        SqlConnectionPool pool = new SqlConnectionPool(HOST, USER, PASSWORD, 2, 1.0);
        final String insertSql = "INSERT INTO " + DATABASE + ".q3 (name) VALUES (?)";
        PreparedStatement insert = pool.createPreparedStatement(insertSql);
        insert.setString(1, "a");
        final List<Long> keys = new ArrayList<>();
        pool.execute(insert, new SqlConnectionPool.ExecuteUpdate((ResultSet r) -> keys.add(r.getLong(1)))).waitFor();
        assertEquals(List.of(1L), keys);

        PreparedStatement batch = pool.createPreparedStatementFromSpecificConnection(insertSql, 1);
        batch.setString(1, "b");
        batch.addBatch();
        pool.execute(batch, new SqlConnectionPool.ExecuteBatch()).waitFor();
        try {
            // Connection indexes run from 0 to count - 1, so with two connections index 2 throws
            // InvalidAlgorithmParameterException.
            pool.createPreparedStatementFromSpecificConnection(insertSql, 2);
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
        }
        final List<String> names = new ArrayList<>();
        pool.execute(pool.createPreparedStatement("SELECT name FROM " + DATABASE + ".q3 ORDER BY id"),
                new SqlConnectionPool.ExecuteQuery(r -> names.add(r.getString(1)))).waitFor();
        assertEquals(List.of("a", "b"), names);
        try {
            // A failing statement surfaces as SQLException from execute and waitFor.
            pool.execute(pool.createPreparedStatement("INSERT INTO " + DATABASE + ".missing_table VALUES (1)"), new SqlConnectionPool.ExecuteUpdate()).waitFor();
            fail();
        } catch (SQLException expected) {
        }

        // A statement outstanding on connection 0 keeps it open; idle connection 1 is closed.
        PreparedStatement pending = pool.createPreparedStatementFromSpecificConnection(insertSql, 0);
        pending.setString(1, "c");
        Connection busy = pending.getConnection();
        PreparedStatement done = pool.createPreparedStatementFromSpecificConnection("DO 1", 1);
        Connection idle = done.getConnection();
        pool.execute(done, new SqlConnectionPool.ExecuteUpdate()).waitFor();
        // 3.5 seconds is long enough for the idle check to close connection 1 after its only
        // statement has run.
        Thread.sleep(3500);
        assertTrue(idle.isClosed());
        assertFalse(busy.isClosed());
        pool.execute(pending, new SqlConnectionPool.ExecuteUpdate()).waitFor();
        Thread.sleep(3500);
        // Once the pending statement has run, connection 0 is idle too and closes after the next
        // wait.
        assertTrue(busy.isClosed());
        // With both connections closed the pool still runs a new statement, bringing the table to
        // four rows: a, b, c and d.
        PreparedStatement again = pool.createPreparedStatement(insertSql);
        again.setString(1, "d");
        pool.execute(again, new SqlConnectionPool.ExecuteUpdate()).waitFor();
        assertEquals(4, rows("q3").size());

        // A statement prepared before close can no longer be executed afterwards.
        PreparedStatement late = pool.createPreparedStatement(insertSql);
        pool.close();
        try {
            pool.execute(late, new SqlConnectionPool.ExecuteUpdate());
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void connectionPoolRefillsAfterIdleCheckAndEndsItsThreads() throws Exception {
        SqlConnectionPool pool = new SqlConnectionPool(HOST, USER, PASSWORD, 3, 1.0);
        PreparedStatement first = pool.createPreparedStatement("DO 1");
        Connection closed = first.getConnection();
        pool.execute(first, new SqlConnectionPool.ExecuteUpdate()).waitFor();
        // Waiting lets the idle check close the connection that ran first.
        Thread.sleep(2500);
        assertTrue(closed.isClosed());
        // Statements sent to connection 2 still run after idle connections were closed.
        assertEquals(List.of(7), selectOnLastConnection(pool));

        // Connection 0 stays busy while the idle ones are closed.
        PreparedStatement pending = pool.createPreparedStatementFromSpecificConnection("DO 1", 0);
        Thread.sleep(2500);
        assertEquals(List.of(7), selectOnLastConnection(pool));
        pool.execute(pending, new SqlConnectionPool.ExecuteUpdate()).waitFor();

        pool.close();
        long end = System.currentTimeMillis() + 5000;
        // close must end the pool threads; they get up to 5 seconds.
        while (poolThreadsAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(poolThreadsAlive());
    }

    private static List<Integer> selectOnLastConnection(SqlConnectionPool pool) throws Exception {
        final List<Integer> values = new ArrayList<>();
        pool.execute(pool.createPreparedStatementFromSpecificConnection("SELECT 7", 2),
                new SqlConnectionPool.ExecuteQuery(r -> values.add(r.getInt(1)))).waitFor();
        return values;
    }

    /**
     * Pool threads are found by the >SqlConnectionPool# prefix of their names.
     */
    private static boolean poolThreadsAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().startsWith(">SqlConnectionPool#"));
    }

    @Test
    public void dataLoaderLoadsCsvThroughEachFinish() throws Exception {
        createTable("q4");
        final String[] fields = {"id", "name", "value", "ts"};
        final boolean[] isTimestamp = {false, false, false, true};
        SqlDataLoader loader = new SqlDataLoader(folder.getRoot(), true, false);
        // Each line takes its values in the order of fields, and isTimestamp marks ts as the one
        // timestamp column.
        SqlDataLoader.Prepared prepared = loader.prepare(DATABASE, "q4", fields, isTimestamp);
        // A comma, a double quote and a backslash in one string must survive the load; the
        // timestamp is given in milliseconds and reads back as 1000000000 seconds.
        prepared.addLine().addInt(1).addString("a,\"b\"\\c").addDouble(1.5).addTimestamp(new Date(1000000000000L));
        // A null string, NaN and a null timestamp all load as SQL NULL.
        prepared.addLine().addInt(2).addString(null).addDouble(Double.NaN).addTimestamp(null);
        assertEquals(2, prepared.getNumberOfLines());
        try (Connection connection = service.getConnection()) {
            // Loading can finish through a plain connection, an SqlExecutor or, with
            // finishDelayed, an SqlPoolExecutor.
            prepared.finish(connection);
        }
        prepared = loader.prepare(DATABASE, "q4", fields, isTimestamp);
        prepared.addLine().addInt(3).addString("c").addNull().addTimestamp(2000000000000L);
        prepared.finish(executor);
        // No temporary file is left in the folder once loading has finished.
        assertEquals(0, folder.getRoot().list().length);
        prepared = loader.prepare(DATABASE, "q4", fields, isTimestamp);
        prepared.addLine().addLong(4).addString("d").addFloat(Float.NaN).addNull();
        assertTrue(prepared.finishDelayed(new SqlPoolExecutor(service, 1)).get().getErrors().isEmpty());
        assertEquals(0, folder.getRoot().list().length);
        assertEquals(List.of("1|a,\"b\"\\c|1.5|1000000000", "2|null|null|null", "3|c|null|2000000000", "4|d|null|null"), rows("q4"));

        // A directory whose name contains a backslash must still work as the temporary location.
        File backslashed = folder.newFolder("tmp\\dir");
        prepared = new SqlDataLoader(backslashed, true, true).prepare(DATABASE, "q4", fields, isTimestamp);
        prepared.addLine().addInt(1).addString("e").addDouble(2.5).addNull();
        prepared.finish(executor);
        // The table was not recreated, so id 1 must now hold e and 2.5 instead of its earlier
        // values.
        assertEquals("1|e|2.5|null", rows("q4").get(0));
    }
}
