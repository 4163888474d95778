/*
 * Tests Hache, a string map built from comma-separated key=value text, and HacheUtils.hache, which
 * turns such text into a 64-bit id that does not depend on pair order. It also checks how
 * normalize and compute react to empty, unsorted and null input through dedicated exceptions.
 */
package com.ixvovia.hache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

public class HacheTest {

    @Test
    public void mapHoldsNormalizedPairs() throws Exception {
        Hache hache = new Hache("b=2,a=1");
        // Pairs are stored sorted by key and printed with a leading comma.
        assertEquals(",a=1,b=2", hache.toString());
        assertEquals(HacheUtils.hache("a=1,b=2"), hache.toId());
        assertNull(hache.put("c", "3"));
        assertEquals("3", hache.get("c"));
        assertTrue(hache.containsKey("a"));
        assertTrue(hache.containsValue("2"));
        assertEquals("2", hache.remove("b"));
        assertFalse(hache.containsKey("b"));
        assertEquals(",a=1,c=3", hache.toString());
        // The key ",d" is stored as "d", so a leading comma is dropped.
        hache.putAll(Map.of(",d", "4"));
        assertEquals("4", hache.get("d"));
        try {
            // A comma inside a key is rejected.
            hache.put("a,b", "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void idIgnoresOrderAndRefusesBadIds() {
        // 64-bit FNV-1a of the UTF-8 bytes of ",a=1,b=2"
        assertEquals(3668611968446240757L, HacheUtils.hache("b=2,a=1"));
        // Empty segments and a leading comma do not change the id.
        assertEquals(HacheUtils.hache("a=1,b=2"), HacheUtils.hache(",b=2,,a=1"));
        try {
            HacheUtils.hache(null);
            fail();
        } catch (NullPointerException expected) {
        }
        // The malformed inputs are: no "=", an empty key, an empty value, two "=" signs, and a
        // repeated key. Each fails with a RuntimeException whose cause is IllegalException.
        for (String invalid : new String[] {"a", "=1", "a=", "a=1=2", "a=1,a=2"}) {
            try {
                HacheUtils.hache(invalid);
                fail(invalid);
            } catch (RuntimeException expected) {
                assertTrue(expected.getCause() instanceof IllegalException);
            }
        }
    }

    @Test
    public void nativeCallsRefuseWhatTheyCannotTake() throws Exception {
        assertEquals("", Hache.normalize(""));
        try {
            // compute refuses text whose pairs are not in sorted order.
            Hache.compute("b=2,a=1");
            fail();
        } catch (NoNormException expected) {
        }
        try {
            // Null input gives HacheFailException here, whereas HacheUtils.hache(null) throws
            // NullPointerException.
            Hache.compute(null);
            fail();
        } catch (HacheFailException expected) {
        }
        try {
            Hache.normalize(null);
            fail();
        } catch (HacheFailException expected) {
        }
    }
}
