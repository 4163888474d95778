/*
 * Declares waiting for pending SQL work, then reading its execution time.
 */
package com.ixvovia.common.sql;

import java.sql.SQLException;

public interface WaitFor {

    public void waitFor() throws SQLException;

    public long getExecTime();

}
