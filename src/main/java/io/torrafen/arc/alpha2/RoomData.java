/*
 * Keeps each room's widget.json in app-private storage under files/arc/<room>, seeding it from
 * bundled assets, and syncs those files with an ARC folder inside a user-picked document tree
 * through the Storage Access Framework. The read methods parse the JSON and pass it through
 * cleanAny, which rebuilds maps and lists and runs every string value through Words.shown. choose
 * returns the picker intent and chosen stores the picked tree in Prefs; sync needs that stored
 * tree and runs on one background thread. For each room it compares the local file's lastModified
 * with the folder copy's and pulls or pushes. Before overwriting either side it keeps the old copy
 * under a dated name. A 1000 ms timestamp written by sample marks an untouched stock copy, which
 * sync neither pushes nor backs up.
 */
package io.torrafen.arc.alpha2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Room files in private storage and their sync with a chosen folder. */
final class RoomData {

    /** The Prefs key under which the chosen folder's tree link is kept. */
    static final String TREE = "arc_tree";

    /**
     * Prefs key for the wall-clock time of the last sync that finished every room without an
     * exception.
     */
    static final String SYNCED = "arc_synced";

    /**
     * A single thread runs syncs one after another, so a second sync queues behind the first and
     * two runs never write the same files at once.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    /**
     * Sync result: error is null on success. pulled and pushed still count the rooms done before a
     * failure.
     */
    interface Done {
        void done(int pulled, int pushed, String error);
    }

    private RoomData() {
    }

    /**
     * The folder files/arc/<room>. industry also uses it with "work" as the room.
     */
    static File dir(Context c, String room) {
        return new File(new File(c.getFilesDir(), "arc"), room);
    }

    /** The room's widget.json under files/arc/<room>/. */
    static File file(Context c, String room) {
        return new File(dir(c, room), "widget.json");
    }

    /**
     * Reads the room's widget.json from private storage, copying the stock
     * file from assets first if there is none; falls back to the asset
     * itself, then to an empty room.
     */
    static Map<String, Object> read(Context c, String room) {
        File file = file(c, room);
        // If sample cannot copy the asset, no file exists, so FileInputStream throws and the asset
        // read below is tried.
        if (!file.exists()) sample(c, room);
        try (InputStream in = new FileInputStream(file)) {
            // Any exception from opening, reading, parsing or mapping falls through to reading the
            // asset directly.
            return clean(Arc.map(Json.parse(WeatherFeed.read(in))));
        } catch (Exception ignored) {
        }
        try (InputStream in = c.getAssets().open("arc/" + room + "/widget.json")) {
            return clean(Arc.map(Json.parse(WeatherFeed.read(in))));
        } catch (Exception e) {
            // The last fallback when the asset is also missing or unreadable: a map built by
            // Arc.body holding only the room name.
            return Arc.body("room", room);
        }
    }

    /** Passes every string in the room through Words.shown. */
    static Map<String, Object> clean(Map<String, Object> room) {
        // The cast holds because cleanAny returns a new LinkedHashMap for any Map. A null room is
        // neither a String, Map nor List, so it comes back as null.
        return (Map<String, Object>) cleanAny(room);
    }

    @SuppressWarnings("unchecked")
    private static Object cleanAny(Object node) {
        // Only values are cleaned; map keys are copied as they are.
        if (node instanceof String) return Words.shown((String) node);
        if (node instanceof Map) {
            // Builds new containers instead of editing in place, and LinkedHashMap keeps the key
            // order. For example {"title":"x","tags":["a",1]} becomes title shown("x") and tags
            // [shown("a"), 1].
            LinkedHashMap<String, Object> fixed = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                fixed.put(entry.getKey(), cleanAny(entry.getValue()));
            }
            return fixed;
        }
        if (node instanceof List) {
            ArrayList<Object> fixed = new ArrayList<>();
            for (Object item : (List<Object>) node) fixed.add(cleanAny(item));
            return fixed;
        }
        // Numbers, booleans and null pass through unchanged.
        return node;
    }

    /** Puts the stock room into private storage so there is a file to edit. */
    static void sample(Context c, String room) {
        File file = file(c, room);
        File parent = file.getParentFile();
        // If the folder cannot be made, nothing is written; read then falls back to the asset.
        if (parent != null && !parent.exists() && !parent.mkdirs()) return;
        // The asset opens before the output, so a missing asset throws before FileOutputStream can
        // create an empty widget.json.
        try (InputStream in = c.getAssets().open("arc/" + room + "/widget.json");
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException ignored) {
            return;
        }
        // Marks the copy as stock, so sync never pushes it.
        file.setLastModified(1000L);
    }

    /** The room's spec from assets/rooms/<room>.json, or a generic half-size one if missing. */
    static Map<String, Object> spec(Context c, String room) {
        try (InputStream in = c.getAssets().open("rooms/" + room + ".json")) {
            return Arc.map(Json.parse(WeatherFeed.read(in)));
        } catch (Exception e) {
            // Fallback spec used when the asset is missing or fails to parse.
            return Arc.body("id", room, "title", room,
                    "size", "half", "tile", "generic");
        }
    }

    /** The chosen folder, or null if none has been chosen. */
    static Uri tree(Context c) {
        // chosen stores the tree as a URI string.
        String raw = Prefs.of(c).getString(TREE, null);
        return raw == null ? null : Uri.parse(raw);
    }

    /** The system folder picker. */
    static Intent choose() {
        // The persistable flag is what lets chosen take a grant that outlasts a restart.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /** Remembers the folder across restarts. */
    static void chosen(Context c, Uri tree) {
        if (tree == null) return;
        try {
            // Throws if the picker offered no persistable grant. That error is swallowed and the
            // tree is still stored, so the access failure surfaces later in sync's error message.
            c.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (RuntimeException ignored) {
        }
        Prefs.of(c).edit().putString(TREE, tree.toString()).apply();
    }

    static long lastSync(Context c) {
        // 0 means no sync has completed yet.
        return Prefs.of(c).getLong(SYNCED, 0L);
    }

    /**
     * Syncs every room's widget.json with ARC/<room>/ in the chosen folder,
     * in the direction OneRules.syncWay picks; the file about to be replaced
     * is kept beside it under a dated name. Runs off the calling thread; the
     * callback is posted through Plain with the pulled and pushed counts and
     * an error, or null. With no folder chosen yet the callback only says so.
     */
    static void sync(Context c, Done done) {
        // The application context lets the background task run without holding on to an Activity.
        Context app = c.getApplicationContext();
        Uri tree = tree(app);
        if (tree == null) {
            // Here the callback runs at once on the calling thread, not through Plain.
            if (done != null) done.done(0, 0, "No folder chosen yet: Settings, Rooms folder.");
            return;
        }
        BACKGROUND.execute(() -> {
            int pulled = 0;
            int pushed = 0;
            String error = null;
            try {
                ContentResolver resolve = app.getContentResolver();
                String root = DocumentsContract.getTreeDocumentId(tree);
                // If the picked folder is itself named ARC, it is used as the root. Otherwise, or
                // when name returns null, an ARC child is found or made.
                if (!"ARC".equals(name(resolve, tree, root))) {
                    root = child(resolve, tree, root, "ARC", true);
                }
                TimeZone zone = TimeZone.getDefault();
                // An exception in any room ends the loop. Later rooms are skipped and SYNCED is
                // not updated.
                for (String room : OneRules.ROOMS) {
                    // The room's folder is created even when nothing ends up pushed into it.
                    String there = child(resolve, tree, root, room, true);
                    String[] file = find(resolve, tree, there, "widget.json");
                    File slot = file(app, room);
                    // If sample fails, the file stays missing and lastModified returns 0.
                    if (!slot.exists()) sample(app, room);
                    long ours = slot.lastModified();
                    // theirs is 0 when the folder has no widget.json. find also reports 0 when the
                    // provider gives no modified time.
                    long theirs = file == null ? 0L : Long.parseLong(file[1]);
                    // Any value other than PULL or PUSH leaves both copies as they are.
                    int way = OneRules.syncWay(ours, theirs);
                    // PULL pulls the folder's file to the phone, PUSH pushes the phone's file.
                    if (way == OneRules.PULL) {
                        // The phone's file is kept beside it under a dated name first.
                        File kept = new File(slot.getParentFile(), OneRules.keptName(ours, zone));
                        // No backup when ours is at most 1000, meaning a stock copy or a missing
                        // file, or when a kept file of that name already exists. A failed rename
                        // aborts the sync instead of overwriting unsaved edits.
                        if (ours > 1000L && !kept.exists() && !slot.renameTo(kept)) {
                            throw new IOException("could not keep the phone's older " + room);
                        }
                        try (InputStream in = resolve.openInputStream(DocumentsContract
                                     .buildDocumentUriUsingTree(tree, file[0]));
                             OutputStream out = new FileOutputStream(slot)) {
                            copy(in, out);
                        }
                        // Gives the local copy the folder's timestamp, so the two times match
                        // after the pull.
                        slot.setLastModified(theirs);
                        pulled++;
                    } else if (way == OneRules.PUSH && ours > 1000L) {
                        if (file != null) {
                            // The folder's file is kept beside it under a dated name,
                            // then ours overwrites it.
                            Uri theirFile = DocumentsContract.buildDocumentUriUsingTree(tree, file[0]);
                            String keptName = OneRules.keptName(theirs, zone);
                            // The backup is made only once per dated name. A second push of the
                            // same folder version does not copy it again.
                            if (find(resolve, tree, there, keptName) == null) {
                                Uri kept = DocumentsContract.createDocument(resolve,
                                        DocumentsContract.buildDocumentUriUsingTree(tree, there),
                                        "application/json", keptName);
                                // If the provider cannot create the backup, it is skipped and the
                                // push still overwrites.
                                if (kept != null) {
                                    try (InputStream in = resolve.openInputStream(theirFile);
                                         OutputStream out = resolve.openOutputStream(kept, "w")) {
                                        copy(in, out);
                                    }
                                }
                            }
                            // "wt" truncates, so a shorter local file leaves no stale tail from
                            // the longer folder copy.
                            try (InputStream in = new FileInputStream(slot);
                                 OutputStream out = resolve.openOutputStream(theirFile, "wt")) {
                                copy(in, out);
                            }
                        } else {
                            Uri made = DocumentsContract.createDocument(resolve,
                                    DocumentsContract.buildDocumentUriUsingTree(tree, there),
                                    "application/json", "widget.json");
                            if (made == null) throw new IOException("could not write ARC/" + room + "/widget.json");
                            try (InputStream in = new FileInputStream(slot);
                                 OutputStream out = resolve.openOutputStream(made, "wt")) {
                                copy(in, out);
                            }
                        }
                        pushed++;
                    }
                }
                // Only reached when every room finished without an exception.
                Prefs.of(app).edit().putLong(SYNCED, System.currentTimeMillis()).apply();
            } catch (Exception e) {
                // Some exceptions carry no message, so the class name is shown instead.
                error = "The rooms didn't sync (" + (e.getMessage() == null
                        ? e.getClass().getSimpleName() : e.getMessage()) + ").";
            }
            if (done != null) {
                // Effectively final copies, because the lambda cannot capture the reassigned
                // locals.
                int d = pulled, s = pushed;
                String msg = error;
                Plain.post(() -> done.done(d, s, msg));
            }
        });
    }

    /**
     * Returns the document's display name, or null on an empty cursor or a runtime failure from
     * the provider.
     */
    private static String name(ContentResolver resolve, Uri tree, String id) {
        try {
            try (android.database.Cursor c = resolve.query(
                    DocumentsContract.buildDocumentUriUsingTree(tree, id),
                    new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
                    null, null, null)) {
                if (c != null && c.moveToFirst()) return c.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** {documentId, lastModifiedMillis} for a direct child, or null. */
    private static String[] find(ContentResolver resolve, Uri tree, String parentId, String name) {
        // Scans the direct children in provider order and returns the first exact display-name
        // match. Query exceptions are not caught here and reach sync's handler.
        try (android.database.Cursor c = resolve.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId),
                new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (name.equals(c.getString(1))) {
                    return new String[] { c.getString(0),
                            String.valueOf(c.isNull(2) ? 0L : c.getLong(2)) };
                }
            }
        }
        return null;
    }

    private static String child(ContentResolver resolve, Uri tree, String parentId, String name,
                                boolean create) throws IOException {
        String[] found = find(resolve, tree, parentId, name);
        if (found != null) return found[0];
        // Every call in the shown code passes true.
        if (!create) return null;
        Uri made = DocumentsContract.createDocument(resolve,
                DocumentsContract.buildDocumentUriUsingTree(tree, parentId),
                DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (made == null) throw new IOException("could not make " + name);
        // The new folder's document id, used as the parent for the next lookups.
        return DocumentsContract.getDocumentId(made);
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // ContentResolver.openInputStream and openOutputStream can return null, and that is
        // reported as a failed open.
        if (in == null || out == null) throw new IOException("the file didn't open");
        // Copies until read returns -1 at end of stream; the buffer is never empty, so read
        // returns 0 only if the stream itself misbehaves.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** Writes the room's widget.json as JSON. */
    static void write(Context c, String room, Map<String, Object> data) throws IOException {
        File file = file(c, room);
        File parent = file.getParentFile();
        // Unlike sample, a missing folder is an error here, so a failed save is not silently lost.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("no room folder");
        }
        // No timestamp is set, so the file gets the current time. That is above 1000, which makes
        // an edited room eligible for pushing.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(Json.write(data).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads files/arc/work/<room>/widget.json, or an empty map if it is missing or unreadable. */
    static Map<String, Object> industry(Context c, String room) {
        // Lives at files/arc/work/<room>/widget.json and is never seeded from assets.
        File file = new File(new File(dir(c, "work"), room), "widget.json");
        if (!file.exists()) return new LinkedHashMap<>();
        try (InputStream in = new FileInputStream(file)) {
            return clean(Arc.map(Json.parse(WeatherFeed.read(in))));
        } catch (Exception e) {
            // Parse or read errors give the same empty map as a missing file.
            return new LinkedHashMap<>();
        }
    }
}
