package com.ixvovia.common.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private StringUtils() {
    }

    /**
     * Splits on every separator. Empty pieces are dropped, so "a//b" and "/a/b" give {a, b}.
     */
    public static String[] split(final String s, final char separator) {
        final List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                if (i > start) {
                    parts.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Appends s with each double quote written twice, as a quoted CSV field needs.
     */
    public static void appendDuplicateDoubleQuote(final StringBuilder b, final String s) {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '"') {
                b.append('"');
            }
            b.append(c);
        }
    }
}
