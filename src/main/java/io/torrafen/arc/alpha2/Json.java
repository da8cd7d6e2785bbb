/*
 * Turns JSON text into plain Java values and writes such values back out as JSON text. Parsing
 * runs down one string with a shared cursor: value() chooses a branch by the next non-space
 * character, and each branch moves the cursor past what it reads, calling value() again for nested
 * items. parse() then lets only whitespace remain after the value. Writing recurses through maps
 * and lists, and any object that is not a string, boolean, number, map or list is written as its
 * toString() in quotes.
 */
package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON codec in plain Java: objects are LinkedHashMaps (file order kept), arrays ArrayLists,
 * whole numbers Longs and fractions Doubles. Bad input throws IllegalArgumentException.
 */
final class Json {
    private final String s;
    /**
     * Index of the next unread character; every reading method moves it forward and bad() reports
     * it.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        // A null text throws the same exception as bad input, not a NullPointerException.
        if (text == null) throw new IllegalArgumentException("no JSON");
        Json p = new Json(text);
        Object v = p.value();
        p.space();
        // For example "1 2" reads 1, skips the space, stops with i at 2 of 3, and throws "trailing
        // text".
        if (p.i < text.length()) throw p.bad("trailing text");
        return v;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object v) {
        if (v == null) {
            out.append("null");
        } else if (v instanceof String) {
            quote(out, (String) v);
        } else if (v instanceof Boolean) {
            out.append(v);
        } else if (v instanceof Number) {
            // The double is used only to spot NaN and infinities; the digits come from
            // v.toString(), so a Long keeps every digit.
            double d = ((Number) v).doubleValue();
            // NaN and infinities have no JSON form; they are written as null.
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : v.toString());
        } else if (v instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys go through String.valueOf, so a null key is written as the quoted text
                // "null".
                quote(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (v instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) out.append(',');
                first = false;
                write(out, o);
            }
            out.append(']');
        } else {
            // Any other object becomes a JSON string and reads back as a String, not as its own
            // type.
            quote(out, v.toString());
        }
    }

    /** '/' is left as it is: stored text is searched for paths. */
    private static void quote(StringBuilder out, String str) {
        out.append('"');
        for (int k = 0; k < str.length(); k++) {
            char c = str.charAt(k);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    private IllegalArgumentException bad(String why) {
        return new IllegalArgumentException("bad JSON at " + i + ": " + why);
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char next() {
        space();
        if (i >= s.length()) throw bad("ends early");
        return s.charAt(i);
    }

    private Object value() {
        char c = next();
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        throw bad("unexpected '" + c + "'");
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Steps past the '{'; next() skips whitespace without consuming the character it returns.
        i++;
        if (next() == '}') { i++; return m; }
        while (true) {
            if (next() != '"') throw bad("key expected");
            String key = string();
            if (next() != ':') throw bad("':' expected");
            i++;
            // A repeated key replaces the earlier value, and the LinkedHashMap keeps that key at
            // its first position.
            m.put(key, value());
            char c = next();
            // The separator is consumed before it is checked, so a bad one is reported at the
            // index just after it.
            i++;
            if (c == '}') return m;
            if (c != ',') throw bad("',' or '}' expected");
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        i++;
        if (next() == ']') { i++; return list; }
        while (true) {
            list.add(value());
            char c = next();
            i++;
            if (c == ']') return list;
            if (c != ',') throw bad("',' or ']' expected");
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++;
        while (true) {
            if (i >= s.length()) throw bad("string not closed");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (i >= s.length()) throw bad("string not closed");
            // Escapes with no case below fall to the default, which keeps the escaped character
            // itself, so \" gives " and \/ gives /.
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    if (i + 4 > s.length()) throw bad("short \\u escape");
                    try {
                        // Exactly four hex digits make one char; a character outside the BMP
                        // arrives as two such escapes, one per surrogate.
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException x) {
                        throw bad("bad \\u escape");
                    }
                    i += 4;
                    break;
                default: b.append(e);
            }
        }
    }

    private Number number() {
        int start = i;
        boolean whole = true;
        if (s.charAt(i) == '-') i++;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A '-' counts as part of an exponent only after the first character, so "-12" stays
            // whole, while "1e-5" or "1.5" is parsed as a Double.
            if (c == '.' || c == 'e' || c == 'E' || c == '+' || (c == '-' && i > start)) whole = false;
            else if (c < '0' || c > '9') break;
            i++;
        }
        String n = s.substring(start, i);
        try {
            if (whole) {
                try {
                    // "9223372036854775808" is one past Long.MAX_VALUE, so it falls through and
                    // becomes the Double 9.223372036854776E18.
                    return Long.parseLong(n);
                } catch (NumberFormatException tooLarge) {
                    // Past a long's range the number is kept as a double.
                }
            }
            return Double.parseDouble(n);
        } catch (NumberFormatException x) {
            // A lone "-" or a malformed run such as "1.2.3" fails both parses and is reported as a
            // bad number.
            throw bad("bad number " + n);
        }
    }
}
