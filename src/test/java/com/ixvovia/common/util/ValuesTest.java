/*
 * Checks value types by content: Path parsing, printing with a chosen separator, equality and
 * ordering. It also checks Pair and DateSpan equality with nulls and an optional third date, array
 * comparison that ignores order but not counts, and SQL mode strings.
 */
package com.ixvovia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class ValuesTest {

    @Test
    public void pathsParsePrintCompareAndOrder() {
        Path abc = Path.fromString("a/b/c", '/');
        assertEquals("a/b/c", abc.toString());
        assertEquals("a.b.c", abc.toString('.'));
        // A parent path plus a relative string must equal the parse of the whole string.
        assertEquals(abc, Path.fromString(Path.fromString("a", '/'), "b/c", '/'));
        assertNotEquals(abc, Path.fromString("x/b/c", '/'));
        // A proper suffix is not equal, so every segment counts.
        assertNotEquals(abc, Path.fromString("b/c", '/'));
        assertEquals(0, abc.compareTo(Path.fromString("a/b/c", '/')));
        Path a = new Path(null, "a");
        Path b = new Path(null, "b");
        // As checked here, a path named "a" orders after one named "b".
        assertTrue(a.compareTo(b) > 0);
        // A parent orders before its own child, and the child after the parent.
        assertTrue(b.compareTo(new Path(b, "c")) < 0);
        assertTrue(new Path(b, "c").compareTo(b) > 0);
    }

    @Test
    public void valuesCompareByContent() {
        assertEquals(new Pair<String, Integer>("a", null), new Pair<String, Integer>("a", null));
        assertEquals(new Pair<String, Integer>("a", null).hashCode(), new Pair<String, Integer>("a", null).hashCode());
        assertNotEquals(new Pair<String, Integer>("a", 1), new Pair<String, Integer>("a", 2));
        Date from = new Date(0);
        Date to = new Date(1000);
        assertEquals(new DateSpan(from, to), new DateSpan(new Date(0), new Date(1000)));
        assertNotEquals(new DateSpan(from, to), new DateSpan(from, to, to));
        assertEquals(new DateSpan(from, to, to), new DateSpan(from, to, new Date(1000)));
        // The arrays are compared as multisets: order is ignored, but each element's count must
        // match, as the next two checks show.
        assertTrue(CollectionUtils.equal(new String[] {"a", "a", "b"}, new String[] {"b", "a", "a"}));
        assertFalse(CollectionUtils.equal(new String[] {"a", "a", "b"}, new String[] {"a", "b", "b"}));
        assertFalse(CollectionUtils.equal(new String[] {"a"}, new String[] {"a", "a"}));
        assertEquals("IGNORE", EnumUtils.getSqlModeStr(EnumUtils.SqlMode.IGNORE));
        assertEquals("REPLACE", EnumUtils.getSqlModeStr(EnumUtils.SqlMode.REPLACE));
        // DUPLICATE maps to an empty string.
        assertEquals("", EnumUtils.getSqlModeStr(EnumUtils.SqlMode.DUPLICATE));
    }
}
