/*
 * Maps an SqlMode to the keyword placed in a statement: IGNORE and REPLACE give their own names
 * and DUPLICATE gives an empty string. A null mode throws at the switch.
 */
package com.ixvovia.common.util;

public class EnumUtils {
    public static enum SqlMode {
        IGNORE, REPLACE, DUPLICATE
    }

    public static String getSqlModeStr(SqlMode mode) {
        String m = "";
        switch (mode) {
            case IGNORE:
                m = "IGNORE";
                break;

            case REPLACE:
                m = "REPLACE";
                break;

            case DUPLICATE:
            default:
                m = "";
                break;
        }

        return m;
    }
}
