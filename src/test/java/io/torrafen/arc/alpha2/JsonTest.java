package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class JsonTest {
    @Test
    public void roundTripKeepsOrderTypesAndSlashes() {
        String text = "{\"z\":1,\"a\":[2.5,true,null,\"x/y \\\"q\\\" \\u00e9\"],\"big\":99999999999999999999}";
        Map<String, Object> m = Arc.map(Json.parse(text));
        assertEquals(Arrays.asList("z", "a", "big"), new java.util.ArrayList<>(m.keySet()));
        assertEquals(1L, m.get("z"));
        List<Object> a = Arc.list(m.get("a"));
        assertEquals(2.5, a.get(0));
        assertEquals(Boolean.TRUE, a.get(1));
        assertNull(a.get(2));
        assertEquals("x/y \"q\" \u00e9", a.get(3));
        assertTrue(m.get("big") instanceof Double);
        String out = Json.write(m);
        assertTrue(out, out.startsWith("{\"z\":1,\"a\":[2.5,true,null,\"x/y \\\"q\\\""));
        assertEquals(m, Json.parse(out));
    }

    @Test
    public void writesNullsNumbersAndControlCharacters() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", null);
        m.put("n", 3);
        m.put("nan", Double.NaN);
        m.put("s", "a\nb\u0001");
        assertEquals("{\"id\":null,\"n\":3,\"nan\":null,\"s\":\"a\\nb\\u0001\"}", Json.write(m));
    }

    @Test
    public void badOrTruncatedInputThrows() {
        for (String bad : new String[]{"{\"a\":1", "[1,2", "{\"a\" 1}", "tru", "\"open", "{} x", "", "-"}) {
            try {
                Json.parse(bad);
                fail("parsed " + bad);
            } catch (RuntimeException expected) {
                // unchecked, as every caller expects
            }
        }
        assertEquals("x", Json.parse(" \"x\" "));
        assertEquals(Arrays.asList(), Json.parse("[]"));
    }
}
