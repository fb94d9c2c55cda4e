/*
 * Checks that QueryString turns nested maps and lists into bracketed, percent-encoded keys, and
 * that params reads such a query back out of a URL.
 */
package com.beldafen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class QueryStringTest {

    @Test
    public void nestedParamsRoundTrip() {
        Map<String, Object> inner = new LinkedHashMap<String, Object>();
        inner.put("c", 1);
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("b", inner);
        params.put("a", Arrays.asList("x", "y"));

        String qs = QueryString.createQueryString(params);
        // Keys come out as a, then b, though b was put in first; each list item repeats its key
        // with an empty bracket pair.
        assertEquals("a%5B%5D=x&a%5B%5D=y&b%5Bc%5D=1", qs);

        Map<String, Object> back = QueryString.params("http://host/path?" + qs);
        assertEquals(Arrays.asList("x", "y"), back.get("a"));
        // Parsed values are strings: the integer 1 comes back as "1".
        assertEquals("1", ((Map) back.get("b")).get("c"));
    }

    @Test
    public void urlWithoutQueryGivesNull() {
        // A URL with no query gives null, while a null map encodes to the empty string.
        assertNull(QueryString.params("http://host/path"));
        assertEquals("", QueryString.createQueryString(null));
    }
}
