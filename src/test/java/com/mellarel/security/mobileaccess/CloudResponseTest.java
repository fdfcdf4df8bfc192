/*
 * Tests two cloud-response helpers. One is an operator lifted onto an observable of JSON HTTP
 * responses: it passes success codes and one listed extra code, and turns any other status into an
 * InvalidHttpStatusCodeException that carries the body's message. The other is a JSON wrapper
 * whose chained lookups give null or false instead of throwing. The lift helper reads its list
 * right after subscribe, so it relies on delivery finishing inside that call.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellarel.rx.Observable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudResponseTest {

    /**
     * Puts either the passed status code or the emitted throwable into one list, so a caller tells
     * them apart by the element's type.
     */
    private static List<Object> lift(int status, JSONObject body) {
        List<Object> out = new ArrayList<>();
        Observable.just(new JsonHttpResponse(URI.create("https://127.0.0.1/x"), status, body, null))
                .lift(new ExpectSuccessStatusCodeOr<>(404))
                .subscribe(r -> out.add(r.getStatusCode()), out::add);
        return out;
    }

    @Test
    public void expectSuccessStatusCodeOrPassesSuccessAndListedCodes() throws Exception {
        assertEquals(List.of(204), lift(204, null));
        // 404 is not a success code; it gets through only because lift lists it in the operator.
        assertEquals(List.of(404), lift(404, null));

        // 409 is neither kind, so the first element is the exception, with its message taken from
        // the body's "message" field.
        List<Object> refused = lift(409, new JSONObject().put("message", "already registered"));
        InvalidHttpStatusCodeException e = (InvalidHttpStatusCodeException) refused.get(0);
        assertEquals(409, e.getStatusCode());
        assertEquals("already registered", e.getMessage());
    }

    @Test
    public void jsonWrapperReadsNestedValuesAndReportsAbsentOnes() {
        JSONWrapper json = new JSONWrapper(
                "{\"register\":{\"href\":\"https://127.0.0.1/r\"},\"facilityId\":7,\"requests\":[[{\"uv\":512}]]}");
        assertEquals(URI.create("https://127.0.0.1/r"), json.get("register").get("href").asURI());
        assertEquals(Integer.valueOf(7), json.get("facilityId").asInteger());
        // Arrays are indexed by position, so requests[0][0].uv reads 512.
        assertEquals(Integer.valueOf(512), json.get("requests").get(0).get(0).get("uv").asInteger());
        assertEquals(1, json.get("requests").asCollection().size());

        // A lookup through an absent key keeps chaining without throwing, and exists reports false
        // at the end.
        assertFalse(json.get("confirm").get("href").exists());
        assertNull(json.get("confirm").get("href").asString());
        // A number read as a string gives null; 7 is not turned into "7".
        assertNull(json.get("facilityId").asString());
        assertNull(json.get("requests").get(3).asInteger());
        assertEquals("", json.get("facilityName").asStringOrDefault(""));
        // Text that does not parse still yields a wrapper, and lookups on it give null.
        assertTrue(new JSONWrapper("not json").get("x").get() == null);
    }
}
