package io.torrafen.arc.alpha2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The camera's photo files: private files under filesDir/scan (so a proof can be moved into
 * its work folder with renameTo), lent to the camera app as content:// URIs by Provider.
 */
public final class ScanFiles {
    static final String AUTHORITY = "io.torrafen.arc.alpha2.scan";

    private ScanFiles() {}

    /** The default shot, the one the code and card modes read. */
    static File file(Context c) { return file(c, "shot.jpg"); }

    static File file(Context c, String name) {
        File dir = new File(c.getFilesDir(), "scan");
        dir.mkdirs();
        return new File(dir, name);
    }

    /** The URI a camera app writes file(c, name) through; the caller grants it. */
    static Uri uri(Context c, String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    /** Serves only plain names in the scan folder, for reading and writing. */
    public static final class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            List<String> path = uri.getPathSegments();
            // One segment with no dot-name keeps the camera inside the scan folder.
            if (path.size() != 1 || path.get(0).startsWith(".")) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file(getContext(), path.get(0)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
