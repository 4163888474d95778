/*
 * Loads rows into a MySQL table by writing them to a temporary CSV file and running one LOAD DATA
 * INFILE statement on it. prepare creates the file and builds the statement; Prepared then hands
 * out one Line per row and keeps only the newest in memory, writing the previous one when the next
 * is requested. A finish method must be called last: it writes the pending row, closes the file,
 * runs the load and deletes the file.
 */
package com.ixvovia.common.sql;

import com.ixvovia.common.util.FileUtils;
import com.ixvovia.common.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Future;

public final class SqlDataLoader {

    private static final String PREFIX_TMP_FILE = "sqlLoadData_";

    private final File tempDirectory;
    /**
     * When true, LOCAL makes the client read the file and send it, so the server doesn't need
     * access to the path.
     */
    private final boolean local;
    private final boolean replace;

    public SqlDataLoader(File tempDirectory, boolean local, boolean replace) {
        this.tempDirectory = tempDirectory;
        this.local = local;
        this.replace = replace;
    }

    public static final class Prepared {

        public static final class Line {

            private final StringBuilder lineBuilder;
            /**
             * Stays true until the first value, so appendComma puts a comma before every value but
             * the first; e.g. addInt(1).addNull().addString("a") gives 1,NULL,"a".
             */
            private boolean first = true;

            public Line(int length) {
                // The capacity hint is the previous row's written length, so rows of similar size
                // rarely make the builder grow.
                this.lineBuilder = new StringBuilder(length + 16);
            }

            private void appendComma() {
                if (!first) {
                    lineBuilder.append(',');
                } else {
                    first = false;
                }
            }

            public Line addInt(int i) {
                appendComma();
                lineBuilder.append(i);
                return this;
            }

            public Line addLong(long l) {
                appendComma();
                lineBuilder.append(l);
                return this;
            }

            /**
             * Stored as whole unix seconds for FROM_UNIXTIME in the SET clause; e.g. 1500 ms since
             * the epoch becomes 1. A null date becomes NULL.
             */
            public Line addTimestamp(Date timestamp) {
                appendComma();
                if (timestamp == null) {
                    lineBuilder.append("NULL");
                } else {
                    lineBuilder.append(timestamp.getTime() / 1000);
                }
                return this;
            }

            /**
             * Has no null case; integer division truncates, so 1999 ms gives 1 and -1500 ms gives
             * -1.
             */
            public Line addTimestamp(long timemillis) {
                addLong(timemillis / 1000);
                return this;
            }

            public Line addFloat(float f) {
                appendComma();
                if (Float.isNaN(f)) {
                    lineBuilder.append("NULL");
                } else {
                    lineBuilder.append(f);
                }
                return this;
            }

            public Line addDouble(double d) {
                appendComma();
                if (Double.isNaN(d)) {
                    lineBuilder.append("NULL");
                } else {
                    lineBuilder.append(d);
                }
                return this;
            }

            /**
             * Values are enclosed in double quotes to match OPTIONALLY ENCLOSED BY, so commas and
             * newlines inside them don't split the field. Backslashes are doubled, since LOAD DATA
             * reads them as escapes. A null value stays an unquoted NULL, which is different from
             * the quoted string "NULL".
             */
            public Line addString(String s) {
                appendComma();
                if (s == null) {
                    lineBuilder.append("NULL");
                } else {
                    lineBuilder.append('"');
                    StringUtils.appendDuplicateDoubleQuote(lineBuilder, s.replace("\\", "\\\\"));
                    lineBuilder.append('"');
                }
                return this;
            }

            public Line addNull() {
                appendComma();
                lineBuilder.append("NULL");
                return this;
            }

            /**
             * Adds the newline that LINES TERMINATED BY expects and returns the length including
             * it, which addLine uses to size the next Line.
             */
            private int write(Writer buffered) throws IOException {
                lineBuilder.append("\n");
                buffered.write(lineBuilder.toString());
                return lineBuilder.length();
            }

        }

        private final File file;
        private final String sql;
        private final Writer writer;
        /**
         * A Line can be written to only until the next addLine or finish; values added to it after
         * that are never written.
         */
        private Line lastLine = null;
        private int numberOfLines = 0;

        public Prepared(File file, String sql, int length) throws IOException {
            this.file = file;
            this.sql = sql;
            // If the file can't be opened, it is deleted before rethrowing, so a failed
            // construction leaves no temp file.
            try {
                this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StringUtils.UTF8));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        }

        /**
         * Returns 0 when no row is pending, i.e. before the first addLine or once the last row is
         * written.
         */
        private int writeLastLine() throws IOException {
            final int length;
            if (lastLine == null) {
                length = 0;
            } else {
                length = lastLine.write(writer);
                lastLine = null;
            }
            return length;
        }

        public int getNumberOfLines() {
            return numberOfLines;
        }

        public Line addLine() throws IOException {
            // Writing the previous row first keeps file order equal to the order rows were added.
            int length = writeLastLine();
            this.lastLine = new Line(length);
            numberOfLines++;

            return lastLine;
        }

        public void finish(Connection connection) throws IOException, SQLException {
            writeLastLine();
            // Closing flushes the buffer, so the file is complete before LOAD DATA reads it. The
            // file is deleted even if the load fails; the connection stays open for the caller.
            writer.close();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.execute();
            } finally {
                file.delete();
            }
        }

        public void finish(SqlExecutor executor) throws IOException, SQLException {
            writeLastLine();
            writer.close();
            try {
                executor.execute(sql, SqlExecutor.EXECUTE_SQL);
            } finally {
                file.delete();
            }
        }

        /**
         * The load runs on a pool thread, which then removes the temp file. SQL errors come back in
         * the Result's error list instead of being thrown here.
         */
        public Future<SqlExecutor.Result> finishDelayed(SqlPoolExecutor executor) throws IOException, SQLException {
            writeLastLine();
            writer.close();
            // Prepared on the calling thread; the pool task closes the statement and its
            // connection after running.
            PreparedStatement ps = executor.createPreparedStatement(sql);
            return executor.executeDelay(ps, statement -> {
                try {
                    new SqlExecutor.ExecuteUpdate().execute(statement);
                } finally {
                    file.delete();
                }
            });
        }
    }

    public Prepared prepare(String database, String table, String[] fields, boolean[] isTimestamp) throws IOException, SQLException {
        // The backticks added by the other overload turn this into `db`.`table`; e.g. shop and
        // orders become `shop`.`orders`.
        return prepare(database + "`.`" + table, fields, isTimestamp);
    }

    public Prepared prepare(String table, String[] fields, boolean[] isTimestamp) throws IOException, SQLException {

        File file = FileUtils.createNewFile(tempDirectory, PREFIX_TMP_FILE, ".csv");
        file.deleteOnExit();
        StringBuilder b = new StringBuilder("LOAD DATA ");
        if (local) {
            b.append("LOCAL ");
        }
        // Backslashes and single quotes in the path are escaped so the string literal reads it as
        // written.
        b.append("INFILE '").append(file.getAbsolutePath().replace("\\", "\\\\").replace("'", "\\'"));
        if (replace) {
            b.append("' REPLACE INTO TABLE `");
        } else {
            b.append("' INTO TABLE `");
        }

        // In SQL this reads '\"' and '\n', matching the quotes from addString and the newline from
        // Line.write.
        b.append(table).append("` FIELDS TERMINATED BY ',' OPTIONALLY ENCLOSED BY '\\\"' LINES TERMINATED BY '\\n' (");

        boolean hasTimestamp = false;

        // Timestamp columns are read as unix seconds into @t variables and converted in the SET clause
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                b.append(",");
            }
            // isTimestamp is indexed alongside fields, so it needs at least fields.length entries;
            // this column order is the order values must be added to each Line.
            if (isTimestamp[i]) {
                hasTimestamp = true;
                b.append("@t").append(i);
            } else {
                b.append("`").append(fields[i]).append("`");
            }
        }

        b.append(")");

        // With fields {id, created, name} and only created a timestamp, the list is
        // (`id`,@t1,`name`) and this adds SET `created`=FROM_UNIXTIME(@t1).
        if (hasTimestamp) {
            b.append(" SET ");
            int k = 0;
            for (int i = 0; i < fields.length; i++) {
                if (isTimestamp[i]) {
                    if (k > 0) {
                        b.append(",");
                    }
                    b.append("`").append(fields[i]).append("`=FROM_UNIXTIME(@t").append(i).append(")");
                    k++;
                }
            }
        }
        return new Prepared(file, b.toString(), fields.length);
    }

}
