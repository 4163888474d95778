/*
 * Checks JSON conversion in both directions: JsonFactory turning plain objects into text and
 * streams and back, the typed getters of JSONTools and MyJSONObject refusing values of the wrong
 * type, and the lookup of JSONAlreadyImportedObjects by class and id. A refused value must surface
 * as BadValueException or JSONException, which the refused helper asserts.
 */
package com.ixvovia.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.text.SimpleDateFormat;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class JsonTest {
    public static final class Point {
        String name;
        int x;
    }

    @Test
    public void jsonFactoryRoundTrips() throws Exception {
        JsonFactory<Point> factory = new JsonFactory<>(Point.class);
        Point p = new Point();
        p.name = "a";
        p.x = 3;
        // The expected text fixes the field order as name, then x.
        assertEquals("{\"name\":\"a\",\"x\":3}", factory.toJson(p));
        assertEquals(3, factory.fromJson(factory.toJsonStream(p)).x);
        // The reader path accepts lenient JSON: an unquoted key and a single-quoted string.
        assertEquals("b", factory.fromJson(new StringReader("{name:'b'}")).name);
        assertEquals(4, factory.fromJson("{\"x\":4}").x);
        try {
            factory.toJson(null);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            factory.fromJson((String) null);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    public static final class Ratio {
        double value = Double.NaN;
    }

    /**
     * NaN has no JSON number form, so the writing side fails; the timeout turns a reader left
     * waiting forever into a test failure.
     */
    @Test(timeout = 10000)
    public void streamEndsWhenConversionFails() {
        JsonFactory<Ratio> factory = new JsonFactory<>(Ratio.class);
        try {
            factory.fromJson(factory.toJsonStream(new Ratio()));
            fail();
        } catch (RuntimeException expected) {
        }
    }

    /**
     * Unlike Runnable, this lets the lambdas below throw checked exceptions.
     */
    private interface Read {
        Object read() throws Exception;
    }

    /**
     * Passes only when the read throws BadValueException or JSONException; a returned value or any
     * other exception fails the test.
     */
    private static void refused(Read read) throws Exception {
        try {
            read.read();
            fail();
        } catch (BadValueException | JSONException expected) {
        }
    }

    @Test
    public void typedReadsRefuseWrongValues() throws Exception {
        // 3000000000 is above Integer.MAX_VALUE 2147483647, so big fits a long but not an int.
        JSONObject o = (JSONObject) new JSONParser().parse(
                "{\"s\":\"x\",\"i\":3,\"big\":3000000000,\"d\":1.5,\"o\":{},\"a\":[1],\"n\":null,\"date\":\"2026-03-10 12:00:00\",\"bad\":\"2026-13-10 12:00:00\"}");
        assertEquals("x", JSONTools.getString(o, "s"));
        assertEquals(3, JSONTools.getInt(o, "i"));
        assertEquals(3000000000L, JSONTools.getLong(o, "big"));
        // An integral number widens to double.
        assertEquals(3.0, JSONTools.getDouble(o, "i"), 0.0);
        assertTrue(JSONTools.getJSONObject(o, "o").isEmpty());
        assertEquals(1, JSONTools.getJSONArray(o, "a").size());
        // A key whose value is null counts as contained but not as not-null, and getString refuses
        // it.
        assertTrue(JSONTools.containsKey(o, "n"));
        assertFalse(JSONTools.valueNotNull(o, "n"));
        refused(() -> JSONTools.getString(o, "n"));
        refused(() -> JSONTools.getString(o, "i"));
        refused(() -> JSONTools.getInt(o, "big"));
        // getLong refuses 1.5 rather than truncating it.
        refused(() -> JSONTools.getLong(o, "d"));

        assertEquals(3, MyJSONObject.getValue(o, "i", Integer.class));
        assertEquals(3.0, MyJSONObject.getValue(o, "i", Double.class));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-10 12:00:00"), MyJSONObject.getValue(o, "date", java.util.Date.class));
        assertEquals("def", MyJSONObject.getValue(o, "missing", String.class, "def"));
        assertEquals(1L, MyJSONObject.getValue((JSONArray) o.get("a"), 0, Long.class));
        assertTrue(MyJSONObject.isDefine(o, "n"));
        // The array has one element, so index 1 is undefined: the overload with a default returns
        // 7 and the one without is refused.
        assertFalse(MyJSONObject.isDefine(o.get("a"), 1));
        assertEquals(7L, MyJSONObject.getValue((JSONArray) o.get("a"), 1, Long.class, 7L));
        refused(() -> MyJSONObject.getValue((JSONArray) o.get("a"), 1, Long.class));
        refused(() -> MyJSONObject.getValue(o, "missing", String.class));
        refused(() -> MyJSONObject.getValue(o, "s", Integer.class));
        // A month of 13 is refused rather than rolled over.
        refused(() -> MyJSONObject.getValue(o, "bad", java.util.Date.class));
    }

    @Test
    public void importedObjectsAreFoundByTypeAndId() {
        // Objects are keyed by class and id together, so id 1 asked for under String finds
        // nothing.
        JSONAlreadyImportedObjects imported = new JSONAlreadyImportedObjects();
        Object first = new Object();
        imported.addObject(Object.class, 1L, first);
        assertSame(first, imported.getObject(Object.class, 1L));
        assertNull(imported.getObject(Object.class, 2L));
        assertNull(imported.getObject(String.class, 1L));
    }
}
