/*
 * Loads help tips from a bundled JSON asset on the first call and answers lookups by topic. tip()
 * reads the asset under the class lock, keeps the string entries of its "tips" object through
 * of(), and caches that map for every later call.
 */
package io.torrafen.arc.alpha2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Inline help strings, loaded once from the bundled help/tips.json. */
final class HelpTips {
    private static Map<String, String> tips;

    private HelpTips() {}

    /**
     * Non-string values are dropped; string entries keep the source map's iteration order.
     */
    static Map<String, String> of(Map<String, Object> manual) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : Arc.map(manual.get("tips")).entrySet()) {
            if (entry.getValue() instanceof String) result.put(entry.getKey(), (String) entry.getValue());
        }
        return result;
    }

    /**
     * True only for non-empty text without a newline, at most 90 characters, not ending in a
     * period.
     */
    static boolean oneLine(String text) {
        return text != null && !text.isEmpty() && text.indexOf('\n') < 0 && text.length() <= 90 && !text.endsWith(".");
    }

    static synchronized String tip(Context context, String topic) {
        if (tips == null) {
            try (InputStream input = context.getAssets().open("help/tips.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) > 0) bytes.write(buffer, 0, count);
                tips = of(Arc.map(Json.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8))));
            } catch (Exception failed) {
                // Any read or parse failure caches an empty map, so the asset is never retried and
                // lookups return null.
                tips = new LinkedHashMap<>();
            }
        }
        return topic == null ? null : tips.get(topic);
    }
}
