/*
 * Drives the work board page and the PIN clock-in screen against the ARC from the Phone.StandIn
 * rule. Setup picks the HOME way with one_home off, so StartActivity leads to LauncherActivity,
 * and answers o2 so the work pages appear; board() then opens page w1. The tests clock in and out
 * and mark a site as here, needing help and done. They also run ShiftActivity's PIN-then-camera
 * path, including a recreated screen, a wrong PIN and a cancelled photo. Camera support and the
 * camera permission are set before each test.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The work board (page w1) and the PIN clock-in it opens, against the ARC. */
@RunWith(RobolectricTestRunner.class)
public class WorkBoardTest {
    /**
     * Gives each test its own ARC on a local port.
     */
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    @Before
    public void signIn() throws Exception {
        // With HOME chosen and one_home false, StartActivity routes to LauncherActivity, which
        // board() relies on.
        Prefs.setWay(Phone.context(), Prefs.HOME);
        Prefs.of(Phone.context()).edit().putBoolean("one_home", false).apply();
        // The seat took CCC's work vessel into its library: that is what brings the work pages.
        Prefs.arc(Phone.context()).answer("o2", true);
    }

    /**
     * Opens StartActivity, takes the LauncherActivity intent it starts, opens that, and taps
     * through to the work pages, asserting the page id w1.
     */
    private static LauncherActivity board() {
        LauncherActivity home = Phone.open(LauncherActivity.class,
                LauncherActivityTest.started(Phone.open(StartActivity.class), LauncherActivity.class));
        Phone.tap(home, "Work pages");
        assertEquals("w1", home.currentId());
        return home;
    }

    /** The card around the shown words: the nearest view above them that also shows the other words. */
    private static View around(Activity a, String words, String also) {
        // Climbs the parents of the found text until one also contains the other words. Buttons
        // are then tapped inside one card even when other cards repeat the same labels.
        View v = Phone.until(a, words);
        while (Phone.find(v, also) == null) v = (View) v.getParent();
        return v;
    }

    @Test
    public void clockInAndOutAndASiteIsHereNeedsHelpAndIsDone() {
        LauncherActivity home = board();
        Phone.until(home, "One tap. It goes to the board.");
        Phone.tap(home, "Clock in");
        Phone.until(home, "Clocked in · ");
        Phone.tap(home, "Clock out");
        Phone.until(home, "One tap. It goes to the board.");

        // Scoped to the Elm St card, so the identical buttons of other sites are not hit.
        Phone.tapExactly(around(home, "Elm St", "Need help"), "I'm here");
        Phone.until(home, "Here since ");
        Phone.tapExactly(around(home, "Elm St", "Need help"), "Need help");
        Phone.noted("Help is coming. A flare went to Aboard.");
        Phone.tapExactly(around(home, "Elm St", "Need help"), "Done");
        Phone.until(home, "Done today (1)");
    }

    /** Picks Ana, types her PIN and waits for the camera app the screen starts. */
    private static Intent pinThenCamera(ShiftActivity shift, String pin) {
        // Picks Ana, enters the PIN on the card and waits for the acceptance line. It then polls
        // for up to 15 s for an intent started for a result.
        Phone.tap(shift, "Ana");
        Phone.onCard(pin, "Next: the photo");
        Phone.until(shift, "Ana's PIN is right. Now the photo.");
        ShadowActivity.IntentForResult camera = null;
        for (long end = System.currentTimeMillis() + 15000; camera == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            camera = shadowOf(shift).getNextStartedActivityForResult();
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        return camera.intent;
    }

    @Before
    public void camera() {
        // Reports a camera on the device and grants CAMERA, so the capture step in ShiftActivity
        // is open to it.
        shadowOf(Phone.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void aPinClockInWithItsPhotoShowsOnTheBoard() throws Exception {
        // A controller rather than Phone.open, because the same screen is recreated later in the
        // test.
        ActivityController<ShiftActivity> screen = Robolectric.buildActivity(ShiftActivity.class).setup();
        Intent camera = pinThenCamera(screen.get(), "2468");
        // The phone turns while the camera app is up, so the screen is made again.
        ShiftActivity shift = screen.recreate().get();
        // The camera app answers: it wrote the photo where the screen lent it.
        try (FileOutputStream out = new FileOutputStream(ScanFiles.file(shift, "shift.jpg"))) {
            // A blank 640×480 JPEG is written to the file named through ScanFiles. Its content
            // does not matter, only that a photo exists there.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result goes to the recreated activity, so the chosen person and the PIN state must
        // survive recreation.
        shadowOf(shift).receiveResult(camera, Activity.RESULT_OK, null);
        Phone.until(shift, "Photo kept.");

        LauncherActivity home = board();
        // The first child of the row with that caption is the photo thumbnail. The loop waits up
        // to 15 s for its image to load.
        ImageView thumb = (ImageView) ((ViewGroup) Phone.until(home, "PIN + photo: clocked in")).getChildAt(0);
        for (long end = System.currentTimeMillis() + 15000; thumb.getDrawable() == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull("the photo never showed", thumb.getDrawable());
        Phone.until(home, "Ana · ");
    }

    @Test
    public void aWrongPinOpensNoCameraAndAPinWithoutItsPhotoIsNoClockIn() {
        ShiftActivity shift = Phone.open(ShiftActivity.class);
        Phone.tap(shift, "Ana");
        Phone.onCard("1111", "Next: the photo");
        Phone.until(shift, "That PIN isn't right.");
        // A wrong PIN starts nothing for a result.
        assertNull(shadowOf(shift).getNextStartedActivityForResult());

        // Cancelling the camera leaves a PIN without a photo, which the board lists as not clocked
        // in.
        shadowOf(shift).receiveResult(pinThenCamera(shift, "2468"), Activity.RESULT_CANCELED, null);
        Phone.until(shift, "No photo, no clock-in.");
        Phone.until(board(), "PIN only, no photo yet (not clocked in)");
    }
}
