/*
 * Covers several discovery helpers in isolation. ExceptionUtil walks an exception's cause chain to
 * find a type or a message. ExpiringMap drops entries after a fixed lifetime and reports each
 * dropped value to an optional listener. JSONUtil merges and converts, and ServiceNameBuilder and
 * Stopwatch are covered too. The ExpiringMap tests depend on real time, using a latch or sleeps
 * rather than a controllable clock.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.rmi.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class UtilitiesTest {

    @Test
    public void exceptionCausesAreFoundDownTheChain() {
        InterruptedException interrupted = new InterruptedException("stop");
        ConnectException refused = new ConnectException("Connection Refused");
        // Both chains are three deep, one ending in the interrupt and the other in the refused
        // connection. Each lookup must walk past the two wrappers above and must not find what
        // only the other chain holds.
        Exception chain = new RuntimeException(new IOException(interrupted));
        Exception other = new RuntimeException("top", new IllegalStateException(refused));

        assertTrue(ExceptionUtil.isInterruptedException(chain));
        assertSame(interrupted, ExceptionUtil.getInterruptedException(chain));
        assertFalse(ExceptionUtil.isInterruptedException(other));
        assertNull(ExceptionUtil.getInterruptedException(other));
        assertTrue(ExceptionUtil.isConnectException(other));
        assertSame(refused, ExceptionUtil.getConnectException(other));
        assertNull(ExceptionUtil.getConnectException(chain));
        assertTrue(ExceptionUtil.contains(other, IllegalStateException.class));
        assertFalse(ExceptionUtil.contains(chain, IllegalStateException.class));
        assertSame(interrupted, ExceptionUtil.getContained(chain, InterruptedException.class));
        // The message search matches regardless of case, since the stored text is capitalised
        // differently. The interrupt chain carries no message with the word, so it answers false.
        assertTrue(ExceptionUtil.containsMessage(other, "connection refused"));
        assertFalse(ExceptionUtil.containsMessage(chain, "refused"));
        // getActualCause unwraps an ExecutionException to its cause but returns any other
        // exception as it is, even one that has a cause.
        assertSame(interrupted, ExceptionUtil.getActualCause(new ExecutionException(interrupted)));
        assertSame(chain, ExceptionUtil.getActualCause(chain));
        assertTrue(ExceptionUtil.getExceptionString(chain).contains("InterruptedException: stop"));
    }

    @Test
    public void anExpiredEntryLeavesTheMapAndTheListenerHearsIt() throws Exception {
        final CountDownLatch purged = new CountDownLatch(1);
        final String[] heard = new String[1];
        // With a 50 ms lifetime the entry expires almost at once. The latch lets the test wait up
        // to five seconds for the purge instead of sleeping a fixed time. The listener receives
        // the value, not the key.
        ExpiringMap<String, String> map = new ExpiringMap<String, String>(50, element -> {
            heard[0] = element;
            purged.countDown();
        });
        map.put("key", "value");
        assertTrue(purged.await(5, TimeUnit.SECONDS));
        assertEquals("value", heard[0]);
        assertFalse(map.containsKey("key"));
    }

    @Test
    public void anEntryPutAgainLivesItsNewTimeAndPutsAnswerThePreviousValue() throws Exception {
        ExpiringMap<String, String> map = new ExpiringMap<String, String>(2000, null);
        assertNull(map.put("key", "first"));
        assertEquals("first", map.putIfAbsent("key", "other"));
        // Timeline: the first put, at 0 ms, would expire at 2000. The second put, at about 1000
        // ms, restarts the lifetime to about 3000, so the read at about 2500 still finds the new
        // value. putIfAbsent on a present key keeps the entry and answers the value already there.
        Thread.sleep(1000);
        assertEquals("first", map.put("key", "second"));
        Thread.sleep(1500);
        assertEquals("second", map.get("key"));
    }

    @Test
    public void aNegativeExpirationIsRefused() {
        try {
            // The constructor rejects a negative lifetime, and the message must equal the
            // CommonLogCode text exactly.
            new ExpiringMap<String, String>(-1, null);
            fail("not refused");
        } catch (IllegalArgumentException expected) {
            assertEquals(CommonLogCode.EXP_TIME_POS_MSG.message(), expected.getMessage());
        }
    }

    @Test
    public void jsonObjectsMergeAndBecomeMaps() {
        JSONObject first = new JSONObject("{\"a\":\"1\",\"b\":\"2\"}");
        JSONObject second = new JSONObject("{\"b\":\"3\",\"c\":\"4\"}");
        JSONObject merged = JSONUtil.mergeJSON(first, second);
        // Where both objects have a key, the second one's value wins: b is 2 in the first and 3 in
        // the second, and the merged map shows 3. mergeJsonOrdered must give the same entries, and
        // a null first object makes mergeJSON return null.
        assertEquals("{a=1, b=3, c=4}", JSONUtil.toObjMap(merged).toString());
        assertEquals(JSONUtil.toMap(merged), JSONUtil.toMap(JSONUtil.mergeJsonOrdered(first, second)));
        assertNull(JSONUtil.mergeJSON(null, new JSONObject()));
        assertEquals("4", JSONUtil.getStringProperty(second, "c"));
        // Missing properties give defaults instead of throwing: an empty string, -1 and false.
        assertEquals("", JSONUtil.getStringProperty(second, "z"));
        assertEquals(-1, JSONUtil.getIntProperty(second, "z"));
        assertFalse(JSONUtil.getBooleanProperty(second, "z"));
    }

    @Test
    public void stringsBecomeJsonArraysAndBack() {
        List<String> items = Arrays.asList("x", "y");
        JSONArray array = JSONUtil.toStringJsonArray(items);
        assertEquals(items, JSONUtil.fromStringJsonArray(array));
        assertEquals("x;y", JSONUtil.formatArray(array, ";"));
        // Conversion trims each string and drops blank and null items, so four inputs give a
        // two-item array.
        assertEquals("[\"a\",\"b\"]", JSONUtil.convertStringArrayToJsonArray(new String[] { " a ", "", null, "b" }).toString());
        // A null array or object converts to an empty list or map rather than null.
        assertEquals(Collections.emptyList(), JSONUtil.fromStringJsonArray(null));
        Map<String, String> none = JSONUtil.toMap(null);
        assertTrue(none.isEmpty());
    }

    @Test
    public void fullServiceNamesAreBuiltAndEmptyNamesRefused() throws Exception {
        // The full name joins the three parts directly, and null folder or type parts are left
        // out. A null service name throws NullPointerException.
        assertEquals("foldersvcMapServer", ServiceNameBuilder.buildFQServiceName("folder", "svc", "MapServer"));
        assertEquals("svc", ServiceNameBuilder.buildFQServiceName(null, "svc", null));
        ServiceNameBuilder.validateServiceName("svc");
        try {
            ServiceNameBuilder.validateServiceName("");
            fail("not refused");
        } catch (Exception expected) {
            assertEquals(CommonLogCode.INVALID_SVC_NAME.params(CommonLogCode.EMPTY_NAME.message()).message(),
                    expected.getMessage());
        }
        try {
            ServiceNameBuilder.buildFQServiceName("folder", null, null);
            fail("not refused");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void aStopwatchTimesAndAveragesWhatItStores() throws Exception {
        Stopwatch watch = new Stopwatch();
        watch.startMillis();
        Thread.sleep(20);
        watch.stopMillis();
        long elapsed = watch.elapsedTime();
        assertTrue(elapsed >= 20);
        assertTrue(watch.prettyElapsedTime().startsWith(String.valueOf(elapsed)));
        watch.storeElapsedTime("first");
        long sum = elapsed;
        int count = 1;
        // The loop runs at least once, since any sum divides by 1. It stops when the sum of stored
        // timings no longer divides evenly by their count: 21 plus a reading of 4 gives 25 over 2,
        // which is 12.5. The exact comparison, delta 0.0, means avgOfStoredValues must divide as a
        // double, not as integers.
        while (sum % count == 0) {
            watch.startNano();
            watch.stopNano();
            watch.storeElapsedTime("nano");
            sum += watch.elapsedTime();
            count++;
        }
        assertEquals((double) sum / count, watch.avgOfStoredValues(), 0.0);
        // reset clears both the current timing and the stored values, so the average of nothing is
        // 0.0.
        watch.reset();
        assertEquals(0, watch.elapsedTime());
        assertEquals(0.0, watch.avgOfStoredValues(), 0.0);
    }
}
