/*
 * Drives SettingsActivity against the server from the Phone.StandIn rule: signing out and back in,
 * the phone's door switch, the home row, and choosing a rooms folder through the documents picker.
 * press, type and started are borrowed from DeviceInActivityTest. For the folder test, Folder is a
 * documents provider over real files whose document ids are file paths, and the AskedAsNow shadow
 * passes Robolectric's older provider query on to the Bundle form that DocumentsProvider answers.
 * The chosen folder is synced once OneHomeActivity starts, and the test waits for that through
 * RoomData.lastSync.
 */
package io.torrafen.arc.alpha2;

import static io.torrafen.arc.alpha2.DeviceInActivityTest.press;
import static io.torrafen.arc.alpha2.DeviceInActivityTest.started;
import static io.torrafen.arc.alpha2.DeviceInActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    @Test
    public void keysSignOutAndInAgainAndThePhonesDoor() throws Exception {
        SettingsActivity s = Phone.open(SettingsActivity.class);
        Phone.until(s, "Key: Owner · owner");          // the ARC names the key and its role
        Phone.tap(s, "Sign out");
        // The Sign out row only asks; pressing the dialog's own Sign out button is what signs the
        // phone out.
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sign out");
        assertFalse(Prefs.signedIn(Phone.context()));

        Phone.tap(s, "Sign in again");
        Intent in = Phone.next(s);
        // Sign in again opens DeviceInActivity in UNLOCK mode; typing into its first field and
        // pressing Open my ARC leads on to StartActivity.
        assertEquals(DeviceInActivity.UNLOCK, in.getStringExtra(DeviceInActivity.EXTRA_MODE));
        DeviceInActivity unlock = Phone.open(DeviceInActivity.class, in);
        type(Phone.root(unlock), 0, "123456");
        press(Phone.root(unlock), "Open my ARC");
        assertEquals(StartActivity.class.getName(), started(unlock).getComponent().getClassName());
        // A newly opened Settings shows the signed-in rows again, including the row for signing in
        // another device.
        s = Phone.open(SettingsActivity.class);
        Phone.until(s, "Sign in on another device");

        Phone.tap(s, "On: the ARC can wake this phone");
        // The door row's label states the current setting, and each tap flips PhoneDoor.on.
        assertFalse(PhoneDoor.on(s));
        Phone.tap(s, "Off · tap to turn it on");
        assertTrue(PhoneDoor.on(s));
        Phone.until(s, "On: the ARC can wake this phone");
    }

    @Test
    public void theHomeRowTurnsTheOneHomeOffForTheClassicPages() {
        // Starts from the One home way, so the row offers the classic pages.
        Prefs.setWay(Phone.context(), Prefs.HOME);
        SettingsActivity s = Phone.open(SettingsActivity.class);
        Phone.tap(s, "Your home · tap for the classic pages");
        Phone.until(s, "Your home · tap for the One home");
        // Settings pressed home, which the classic pages now answer; the app's start opens them too.
        ResolveInfo home = s.getPackageManager().resolveActivity(Phone.next(s), 0);
        // targetActivity is set only on an activity-alias, so the home intent resolves to an alias
        // that points at LauncherActivity.
        assertEquals(LauncherActivity.class.getName(), home.activityInfo.targetActivity);
        // After the change of way, StartActivity must start LauncherActivity.
        LauncherActivityTest.started(Phone.open(StartActivity.class), LauncherActivity.class);
    }

    /** A folder on a documents provider of the phone: the one the picker hands back, on a real directory. */
    public static class Folder extends DocumentsProvider {
        /**
         * The tree Uri below is built with this same authority, and the provider is registered
         * under it by hand.
         */
        static final String AUTHORITY = "io.torrafen.arc.alpha2.test.folder";

        @Override public boolean onCreate() { return true; }

        @Override public Cursor queryRoots(String[] projection) { return null; }

        /**
         * Document ids are file paths, so a File is built straight from the id.
         */
        @Override public Cursor queryDocument(String id, String[] projection) {
            return rows(projection, new File(id));
        }

        @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            // The children are the entries of the directory named by the parent's id.
            return rows(projection, new File(parentId).listFiles());
        }

        @Override public boolean isChildDocument(String parentId, String id) {
            // A child is any path under the parent's path followed by a slash, at any depth;
            // "a/bc" is not a child of "a/b", because it does not start with "a/b/".
            return id.startsWith(parentId + "/");
        }

        /**
         * Makes a folder for the directory MIME type and an empty file for any other type, and
         * returns the new path as the document id.
         */
        @Override public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            File made = new File(parentId, name);
            try {
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? made.mkdir() : made.createNewFile()) return made.getPath();
            } catch (IOException e) {
                // not made
            }
            // A name that already exists or cannot be made ends in FileNotFoundException, the
            // exception createDocument declares.
            throw new FileNotFoundException(made.getPath());
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // parseMode turns mode strings such as "r", "w" or "rw" into ParcelFileDescriptor mode
            // bits.
            return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
        }

        private static Cursor rows(String[] projection, File... files) {
            MatrixCursor c = new MatrixCursor(projection);
            // MatrixCursor's add(column, value) skips any column not in the projection, so each
            // row fills only the columns that were asked for.
            for (File f : files) c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath())
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
            return c;
        }
    }

    /** Robolectric's resolver asks a provider the way before Android O; a documents provider
     *  answers only the way the platform asks it now. */
    @Implements(DocumentsProvider.class)
    public static class AskedAsNow extends ShadowContentProvider {
        /**
         * The real provider behind this shadow, so the query reaches Folder's own code.
         */
        @RealObject DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null Bundle drops selection and sort order; Folder's queries ignore both anyway.
            return provider.query(uri, projection, (Bundle) null, null);
        }
    }

    @Test
    @Config(shadows = AskedAsNow.class)
    public void theRoomsFolderChosenHereSyncsWhenTheHomeComesBack() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = Folder.AUTHORITY;
        // Exported, URI-grantable and guarded by MANAGE_DOCUMENTS, the way a documents provider is
        // declared.
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Folder.class).create(info);
        File picked = new File(Phone.context().getCacheDir(), "Phone files");
        // A room file already placed under ARC/finance lets the test see that the sync reads what
        // the folder already holds.
        File theirs = new File(picked, "ARC/finance/widget.json");
        theirs.getParentFile().mkdirs();
        Files.writeString(theirs.toPath(), "{\"room\": \"finance\", \"plan\": \"$9,999\"}");

        SettingsActivity s = Phone.open(SettingsActivity.class);
        Phone.tap(s, "None yet · tap to choose one");
        ShadowActivity.IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker's answer is a tree Uri whose document id is the chosen folder's path.
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(Folder.AUTHORITY, picked.getPath())));

        // Setting up OneHomeActivity stands for the home coming back, which starts the sync.
        Robolectric.buildActivity(OneHomeActivity.class).setup();
        long end = System.currentTimeMillis() + 15000;
        // The sync finishes off the main thread, so the loop idles the looper until RoomData
        // records a sync time or 15 s have passed.
        while (RoomData.lastSync(s) == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The finance room read back carries the plan value from the folder, and each room in
        // OneRules.ROOMS must now have its own folder under ARC.
        assertEquals("$9,999", RoomData.read(s, "finance").get("plan"));
        for (String room : OneRules.ROOMS) assertTrue(room, new File(picked, "ARC/" + room).isDirectory());
    }
}
