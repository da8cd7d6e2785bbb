/*
 * Holds one industry widget's definition and the rules around it. The of method copies a parsed
 * map into the fields without validating anything, and check does the validating: it rebuilds a
 * WidgetDef from the same raw map and lists every problem it finds. The label, type, cut and
 * stateKey methods answer display questions from the ordered fields list. The placed method reads
 * a wall's room placements into Placed lists, moveTo edits those lists in place, and placedMap
 * turns them back into plain maps.
 */
package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One industry widget, read from widgets/industry/<slug>.json.
 */
final class WidgetDef {

    String slug;
    String sector;
    String naics;
    String title;
    String titleEs;
    String icon;
    String kind;              // proof | parcel | source | line | fields
    String folder;
    String status;            // one of the field keys, or null
    String alert;
    String note;
    final List<String> sizes = new ArrayList<>();
    final List<String> small = new ArrayList<>();
    final List<String> senses = new ArrayList<>();   // names from SENSES
    /**
     * The order of this list is the definition order, and cut's full size and stateKey's first
     * match both depend on it.
     */
    final List<String[]> fields = new ArrayList<>();  // {key, label, type}
    Map<String, Object> sample;

    /**
     * No entry is rejected here; any key that is absent is left as whatever Arc.str or Arc.map
     * give back, and check is where a bad def is caught.
     */
    static WidgetDef of(Map<String, Object> m) {
        WidgetDef w = new WidgetDef();
        w.slug = Arc.str(m, "slug");
        w.sector = Arc.str(m, "sector");
        w.naics = Arc.str(m, "naics");
        w.title = Arc.str(m, "title");
        w.titleEs = Arc.str(m, "title_es");
        w.icon = Arc.str(m, "icon");
        w.kind = Arc.str(m, "kind");
        w.folder = Arc.str(m, "folder");
        w.status = Arc.str(m, "status");
        w.note = Arc.str(m, "note");
        w.alert = Arc.str(m, "alert");
        // List entries that are not strings are skipped, so senses ["camera", 3] keeps only
        // "camera".
        for (Object s : Arc.list(m.get("senses"))) if (s instanceof String) w.senses.add((String) s);
        for (Object s : Arc.list(m.get("sizes"))) if (s instanceof String) w.sizes.add((String) s);
        for (Object s : Arc.list(m.get("small"))) if (s instanceof String) w.small.add((String) s);
        for (Object f : Arc.list(m.get("fields"))) {
            Map<String, Object> fm = Arc.map(f);
            w.fields.add(new String[]{Arc.str(fm, "key"), Arc.str(fm, "label"),
                    Arc.str(fm, "type")});
        }
        w.sample = Arc.map(m.get("sample"));
        return w;
    }

    String title(String lang) {
        // The English title is used whenever lang is not "es" or the Spanish title is null.
        return "es".equals(lang) && titleEs != null ? titleEs : title;
    }

    /** A field's label, by key. */
    String label(String key) {
        // With a repeated key the first field wins, and an unknown key comes back as itself, so
        // the raw key is shown.
        for (String[] f : fields) if (f[0].equals(key)) return f[1];
        return key;
    }

    String type(String key) {
        for (String[] f : fields) if (f[0].equals(key)) return f[2];
        // An unknown key is treated as plain text.
        return "text";
    }

    boolean proof() { return "proof".equals(kind); }

    // ---- the senses a widget can name ----

    static final String[] SENSES = {"camera", "nfc", "mic", "barometer", "thermo",
            "motion", "compass", "clock", "torch", "scan"};

    /** What each sense is called on a widget. */
    static final String[] SENSE_TAGS = {"Camera", "NFC", "Mic", "Barometer", "Thermo",
            "Motion", "Compass", "Clock", "Torch", "Scan"};

    /** What each sense does for you. */
    static final String[] SENSE_JOBS = {
            "take the photo (the photo is the record)",
            "tap the tag: place and time filled",
            "say it instead of typing",
            "the phone's own pressure reading",
            "the phone's own temperature, if it has one",
            "the walk or the stop starts it",
            "which way you face",
            "counts the days; no sensor",
            "light for a dark basement",
            "read a page or a QR card"};

    /**
     * Gives the position in SENSES, which indexes SENSE_TAGS and SENSE_JOBS at the same position;
     * -1 means the name is not a known sense.
     */
    static int sense(String s) {
        return java.util.Arrays.asList(SENSES).indexOf(s);
    }

    /** The widget's known senses as tags: "Camera · NFC · Mic". */
    String senseTag() {
        StringBuilder b = new StringBuilder();
        for (String s : senses) {
            int i = sense(s);
            // Unknown senses are left out instead of raising an error, so ["camera", "x", "nfc"]
            // gives "Camera · NFC".
            if (i < 0) continue;
            if (b.length() > 0) b.append(" \u00b7 ");
            b.append(SENSE_TAGS[i]);
        }
        return b.toString();
    }

    /** The field keys a size shows. */
    List<String> cut(String size) {
        // A new list is built on every call, so a caller can change the result without touching
        // small.
        List<String> out = new ArrayList<>();
        if ("small".equals(size)) {
            out.addAll(small);
            return out;
        }
        if ("half".equals(size)) {
            if (proof()) {
                // photo, place, time, state, in that order.
                String[] order = {"photo", "place", "time", "state"};
                // Fields are gathered type by type, so fields typed state, photo and time come out
                // as photo, time, state. Name-typed fields are left out.
                for (String t : order) for (String[] f : fields)
                    if (t.equals(f[2]) && !out.contains(f[0])) out.add(f[0]);
            } else {
                // Example: small [a] with status b gives [a, b]; a status already in small is not
                // added a second time.
                out.addAll(small);
                if (status != null && !out.contains(status)) out.add(status);
            }
            return out;
        }
        // Any other size, including "full" or null, shows every field key in definition order.
        for (String[] f : fields) out.add(f[0]);
        return out;
    }

    /** A stamp's time of day, without a leading month/day. */
    static String clock(String when) {
        if (when == null) return "";
        // A date-first stamp, "6/24 09:15": the time the clock should show is the one after the date.
        int sp = when.indexOf(' ');
        // "6/24 09:15" becomes "09:15". "09:15 pm" stays whole because its first word is not a
        // month/day, and a stamp with no space also comes back unchanged.
        if (sp > 0 && when.substring(0, sp).matches("\\d{1,2}/\\d{1,2}")) {
            when = when.substring(sp + 1);
        }
        return when;
    }

    /** The field the status stamp reads: the `state` field, else the status key, else none. */
    String stateKey() {
        // A field typed state takes priority over the status key.
        for (String[] f : fields) if ("state".equals(f[2])) return f[0];
        return status;
    }

    /**
     * A wall's placement: { room: [{slug,size}] } narrowed to known rooms, invalid slugs dropped.
     */
    static Map<String, List<Placed>> placed(Map<String, Object> wall) {
        // The LinkedHashMap keeps the wall's room order, so passing the result through placedMap
        // gives the rooms back in the same order.
        Map<String, List<Placed>> rooms = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : wall.entrySet()) {
            // A room that RoomSpec does not recognise is dropped together with all its widgets.
            if (RoomSpec.room(e.getKey()) < 0) continue;
            List<Placed> ps = new ArrayList<>();
            for (Object o : Arc.list(e.getValue())) {
                String slug = Arc.str(Arc.map(o), "slug");
                // Only lowercase letters, digits and hyphens are accepted; an entry with a bad
                // slug is dropped, and Placed corrects an invalid size.
                if (slug == null || !slug.matches("[a-z0-9-]+")) continue;
                ps.add(new Placed(slug, Arc.str(Arc.map(o), "size")));
            }
            rooms.put(e.getKey(), ps);
        }
        return rooms;
    }

    static Map<String, Object> placedMap(Map<String, List<Placed>> rooms) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<Placed>> e : rooms.entrySet()) {
            List<Object> ps = new ArrayList<>();
            // Each Placed becomes a slug/size map again, the reverse of what placed does.
            for (Placed p : e.getValue()) ps.add(Arc.body("slug", p.slug, "size", p.size));
            out.put(e.getKey(), ps);
        }
        return out;
    }

    /** Move one slug between rooms, or to nowhere when to is null. */
    static void moveTo(Map<String, List<Placed>> rooms, String slug, String from, String to) {
        Placed took = null;
        List<Placed> src = rooms.get(from);
        if (src != null) {
            for (Iterator<Placed> it = src.iterator(); it.hasNext(); ) {
                Placed p = it.next();
                // Every copy of the slug is taken out of the source room; took holds the last one
                // removed, so its size moves with it.
                if (p.slug.equals(slug)) { took = p; it.remove(); }
            }
        }
        // A null destination turns the move into a plain removal.
        if (to == null) return;
        List<Placed> dst = rooms.computeIfAbsent(to, k -> new ArrayList<>());
        // If the destination already holds the slug, nothing is added. When from equals to, the
        // slug was just removed from that same list, so it is added back at the end.
        for (Placed p : dst) if (p.slug.equals(slug)) return;
        // A slug that was not found in the source room arrives with size "half".
        dst.add(took != null ? took : new Placed(slug, "half"));
    }

    static final class Placed {
        final String slug;
        String size;
        Placed(String slug, String size) {
            this.slug = slug;
            // A size that is not in OneRules.SIZES, null included, becomes "half".
            this.size = Arrays.asList(OneRules.SIZES).contains(size) ? size : "half";
        }
    }

    /** The problems with a widget def; empty when it is sound. */
    static List<String> check(Map<String, Object> def, String slug) {
        // Every problem is collected instead of stopping at the first one, and an empty list means
        // the def passed.
        List<String> bad = new ArrayList<>();
        WidgetDef w = WidgetDef.of(def);
        // The slug has to equal the expected slug passed in and must also match the same slug
        // pattern that placed uses.
        if (w.slug == null || !w.slug.equals(slug) || !w.slug.matches("[a-z0-9-]+")) bad.add("slug must be " + slug);
        for (String k : new String[]{"sector", "naics", "title", "title_es", "status"}) {
            // These are read from the raw map, and an empty string counts as missing.
            if (Arc.str(def, k) == null || Arc.str(def, k).isEmpty()) bad.add(k);
        }
        if (w.icon == null || !w.icon.matches("o2[45]_ic_[a-z0-9_]+")) bad.add("icon");
        if (!Arrays.asList(KINDS).contains(w.kind)) bad.add("kind");
        // The sizes list must equal OneRules.SIZES exactly, with the same entries in the same
        // order.
        if (!w.sizes.equals(java.util.Arrays.asList(OneRules.SIZES))) bad.add("sizes must be full, half, small");
        if (w.folder == null || !w.folder.equals("ARC/work/" + w.slug + "/")) bad.add("folder must be ARC/work/" + w.slug + "/");
        if (w.fields.isEmpty()) bad.add("fields");
        List<String> keys = new ArrayList<>();
        for (String[] f : w.fields) {
            if (f[0] == null || f[1] == null || !Arrays.asList(TYPES).contains(f[2])) bad.add("field " + f[0]);
            // A key that repeats is reported once for each extra copy.
            if (keys.contains(f[0])) bad.add("field twice " + f[0]);
            keys.add(f[0]);
            // The sample must hold an entry for every field key.
            if (w.sample == null || !w.sample.containsKey(f[0])) bad.add("sample lacks " + f[0]);
        }
        // Small must list one or two keys, and each of them must be a field key.
        if (w.small.isEmpty() || w.small.size() > 2 || !keys.containsAll(w.small))
            bad.add("small (one or two field keys)");
        if (w.status != null && !keys.contains(w.status)) bad.add("status must be a field");
        if (w.proof()) {
            // A proof widget needs at least one field of each PROOF type, and each missing type is
            // reported separately.
            for (String t : PROOF) {
                boolean any = false;
                for (String[] f : w.fields) if (t.equals(f[2])) any = true;
                if (!any) bad.add("proof tile lacks a " + t + " field");
            }
        }
        if ("source".equals(w.kind)) {
            for (String k : new String[]{"claim", "find", "reading", "other", "open", "sure"})
                if (!keys.contains(k)) bad.add("source lacks " + k);
        }
        if ("line".equals(w.kind)) {
            Object items = w.sample == null ? null : w.sample.get("items");
            if (Arc.list(items).isEmpty()) bad.add("line sample needs items");
        }
        // At least one sense, each known; a proof widget needs the camera.
        if (w.senses.isEmpty()) bad.add("senses (at least one)");
        for (String s : w.senses) if (sense(s) < 0) bad.add("sense " + s);
        if (w.proof() && !w.senses.contains("camera")) bad.add("a proof widget's sense includes the camera");
        if ("parcel".equals(w.kind)) {
            Object layers = w.sample == null ? null : w.sample.get("layers");
            // A parcel sample needs exactly four layers; three or five both fail.
            if (Arc.list(layers).size() != 4) bad.add("parcel sample needs four layers");
        }
        return bad;
    }

    static final String[] KINDS = {"proof", "parcel", "source", "line", "fields"};
    static final String[] TYPES = {"text", "number", "time", "photo", "place", "name", "level", "state"};
    /**
     * The types a proof widget must include. Cut's half order uses photo, place, time and state
     * instead, without name.
     */
    static final String[] PROOF = {"photo", "time", "name", "place"};
}
