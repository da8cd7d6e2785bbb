/*
 * Drives ScanActivity in card mode, default mode and proof mode through photograph(), which plays
 * the camera app. photograph() idles the looper, takes the capture intent the activity started,
 * writes a 600×600 JPEG through the content Uri in EXTRA_OUTPUT, and answers RESULT_OK; the JPEG
 * is blank or holds a 400×400 QR code made with zxing. The @Before step grants the camera
 * permission and the camera feature so the activity can go on to start a capture. Native graphics
 * mode makes Bitmap drawing and JPEG compression produce real pixels for the activity to read a
 * code from.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanActivityTest {

    @Before
    public void aPhoneWithACamera() {
        Application app = (Application) Phone.context();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @Test
    public void aCardsCodeOpensTheWorldItNames() throws Exception {
        ScanActivity scan = Phone.open(ScanActivity.class, new Intent(Phone.context(), ScanActivity.class)
                .putExtra(ScanActivity.EXTRA_MODE, ScanActivity.MODE_CARD));
        // The world id is the last path segment of the card's code, glass-garden here, and the
        // button names that world by its title.
        photograph(scan, "triolume://world/glass-garden");
        Phone.tap(scan, "Step into The Glass Garden");
        Intent world = Phone.next(scan);
        assertEquals(WorldActivity.class.getName(), world.getComponent().getClassName());
        assertEquals("glass-garden", world.getStringExtra(WorldActivity.EXTRA_ID));
        // Stepping in starts WorldActivity with EXTRA_ID set and closes the scanner.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aPhotoWithNoCodeSaysSoAndTryAgainReadsThePcsCode() throws Exception {
        ScanActivity scan = Phone.open(ScanActivity.class);
        // A blank photo holds no code, so the activity offers Try again, and that starts a second
        // capture for the next photograph() to answer.
        photograph(scan, null);
        Phone.until(scan, "I couldn't read the code in that photo.");
        Phone.tap(scan, "Try again");
        // A PC's code does not open anything; it goes back to the caller as EXTRA_TEXT with
        // RESULT_OK.
        photograph(scan, "ARC-7K2P-QX91");
        // The code is read on a background thread; the screen closes 400 ms after it is read.
        for (long end = System.currentTimeMillis() + 15000; !scan.isFinishing() && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("ARC-7K2P-QX91", shadowOf(scan).getResultIntent().getStringExtra(ScanActivity.EXTRA_TEXT));
    }

    @Test
    public void aProofPhotoIsKeptInItsWorkFolder() throws Exception {
        ScanActivity scan = Phone.open(ScanActivity.class, new Intent(Phone.context(), ScanActivity.class)
                .putExtra(ScanActivity.EXTRA_MODE, ScanActivity.MODE_PROOF)
                .putExtra(ScanActivity.EXTRA_SLUG, "fix-the-gate"));
        // Proof mode needs no code, so a blank photo is enough, and the result is already set when
        // photograph() returns.
        photograph(scan, null);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        File kept = new File(shadowOf(scan).getResultIntent().getStringExtra(ScanActivity.EXTRA_PHOTO));
        // Kept photos go in files/arc/work/<slug>, named photo- followed by eight digits, a dash,
        // six digits and .jpg, and they must not be empty.
        assertEquals(new File(Phone.context().getFilesDir(), "arc/work/fix-the-gate"), kept.getParentFile());
        assertTrue(kept.getName().matches("photo-\\d{8}-\\d{6}\\.jpg") && kept.length() > 0);
        // No proof.jpg is left among the scanner's files once the photo is kept.
        assertFalse(ScanFiles.file(scan, "proof.jpg").exists());

        // A slug that isn't one plain folder name keeps nothing and opens no camera.
        ScanActivity outside = Phone.open(ScanActivity.class, new Intent(Phone.context(), ScanActivity.class)
                .putExtra(ScanActivity.EXTRA_MODE, ScanActivity.MODE_PROOF)
                .putExtra(ScanActivity.EXTRA_SLUG, "../rooms"));
        // "../rooms" would resolve to files/arc/rooms, beside the work folder rather than inside
        // it.
        assertTrue(outside.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(outside).getResultCode());
        assertNull(shadowOf(outside).getNextStartedActivityForResult());
    }

    /** Plays the camera app: takes the capture intent, writes a photo (holding a QR of text, or none)
     *  to its EXTRA_OUTPUT through the provider, and answers RESULT_OK. */
    private static void photograph(Activity a, String text) throws Exception {
        ShadowLooper.idleMainLooper();   // the camera sense's answer is posted, then the camera opens
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        // The activity must ask for an image capture and give a content Uri for the output, not a
        // file path.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        // A white 600-pixel square with the QR placed at offset 100 leaves a 100-pixel white
        // margin on each side of the 400-pixel code: 100 + 400 + 100 = 600.
        Bitmap photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++)
                for (int x = 0; x < 400; x++) if (qr.get(x, y)) photo.setPixel(100 + x, 100 + y, Color.BLACK);
        }
        // Written on the lent descriptor; closing the ParcelFileDescriptor itself needs java.io opened.
        try (OutputStream o = new FileOutputStream(a.getContentResolver().openFileDescriptor(out, "w").getFileDescriptor())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // RESULT_OK comes with no data intent, because the activity reads the photo from the Uri
        // it supplied itself.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
    }
}
