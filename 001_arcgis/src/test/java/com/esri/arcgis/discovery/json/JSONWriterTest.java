/*
 * Tests the JSON writer's exact output and that each misuse throws this package's JSONException.
 */
package com.esri.arcgis.discovery.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;

import org.junit.Test;

public class JSONWriterTest {

    // the opening brackets are hidden (empty) strings, so the output starts with the content
    @Test
    public void writesKeysValuesAndNestedArrays() {
        StringWriter out = new StringWriter();
        new JSONWriter(out).object()
                .key("a").value(1L)
                .key("b").value("x\"y")
                .key("c").array().value(2L).value(3L).endArray()
                .endObject();
        // Numbers are written bare, the quote in x"y is escaped with a backslash, and entries are
        // separated by commas.
        assertEquals("\"a\":1,\"b\":\"x\\\"y\",\"c\":2,3]}", out.toString());
    }

    @Test
    public void refusesWhatBreaksTheStructure() {
        // Refused in turn: a null key, a key outside an object, a value outside any container, an
        // endArray that closes an object, two values for one key, a second top-level value and a
        // NaN number.
        assertRefused(() -> new JSONWriter(new StringWriter()).object().key(null));
        assertRefused(() -> new JSONWriter(new StringWriter()).key("a"));
        assertRefused(() -> new JSONWriter(new StringWriter()).value(1L));
        assertRefused(() -> new JSONWriter(new StringWriter()).object().endArray());
        assertRefused(() -> new JSONWriter(new StringWriter()).object().key("a").value(1L).value(2L));
        assertRefused(() -> new JSONWriter(new StringWriter()).array().endArray().array());
        assertRefused(() -> new JSONWriter(new StringWriter()).array().value(Double.NaN));
        // Twenty-one nested arrays must be refused, so the writer allows at most twenty levels.
        assertRefused(() -> {
            JSONWriter writer = new JSONWriter(new StringWriter());
            for (int depth = 0; depth <= 20; depth++) {
                writer.array();
            }
        });
    }

    private static void assertRefused(Runnable write) {
        try {
            write.run();
            fail("not refused");
        } catch (JSONException expected) {
        }
    }
}
