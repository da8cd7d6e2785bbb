package io.torrafen.arc.alpha2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The phone's secrets (the seat and device tokens, the door's TLS key, the wake secret), each in its
 * own private file under no-backup storage, never in the prefs XML. Null when absent.
 */
final class Keys {
    private Keys() {
    }

    private static File file(Context c, String name) {
        File dir = new File(c.getNoBackupFilesDir(), "keys");
        dir.mkdirs();
        // Names such as "phonedoor:key" become safe file names.
        return new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    static synchronized String get(Context c, String name) {
        File f = file(c, name);
        if (!f.isFile()) return null;
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** A null value forgets the name. */
    static synchronized void put(Context c, String name, String value) {
        if (value == null) {
            forget(c, name);
            return;
        }
        File f = file(c, name);
        File tmp = new File(f.getPath() + ".new");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        tmp.renameTo(f);
    }

    static synchronized boolean has(Context c, String name) {
        return file(c, name).isFile();
    }

    static synchronized void forget(Context c, String name) {
        file(c, name).delete();
    }
}
