package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Square-code reader and proof camera.
 *
 * <p>Without a mode it reads the PC's sign-in code. With {@link #EXTRA_MODE} =
 * {@link #MODE_CARD} it reads a card's code and opens the world it names. With
 * {@link #MODE_PROOF} it takes a photo of work done and keeps it under the
 * work's folder.</p>
 *
 * <p>The photo comes from any camera app and is decoded by {@link QrRead}.</p>
 */
public class ScanActivity extends Activity implements Look.World {

    static final String EXTRA_TEXT = "io.torrafen.arc.alpha2.SCANNED";
    static final String EXTRA_MODE = "io.torrafen.arc.alpha2.SCAN_MODE";

    /** The default: read the square code the PC shows for signing in. */
    static final String MODE_PC = "pc";

    /** Read a card's square code and open the world it names. */
    static final String MODE_CARD = "card";

    /** Take the proof photo for a piece of work; it reads nothing. */
    static final String MODE_PROOF = "proof";

    /** The work's slug the proof photo is kept under. */
    static final String EXTRA_SLUG = "io.torrafen.arc.alpha2.SCAN_SLUG";

    /** Where the proof photo was kept. */
    static final String EXTRA_PHOTO = "io.torrafen.arc.alpha2.SCAN_PHOTO";

    private static final int SHOOT = 21;

    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private Sea wait;
    private String mode = MODE_PC;
    private String slug;

    @Override
    public int lookWorld() { return Look.homeOrWork(this); }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        String asked = getIntent().getStringExtra(EXTRA_MODE);
        // Any other or missing mode stays MODE_PC.
        if (MODE_CARD.equals(asked) || MODE_PROOF.equals(asked)) mode = asked;

        slug = getIntent().getStringExtra(EXTRA_SLUG);
        // The slug must be 1 to 48 lowercase letters, digits or hyphens, so it stays one folder
        // name with no slashes or dots. Finishing here returns the default RESULT_CANCELED.
        if (MODE_PROOF.equals(mode)
                && (slug == null || !slug.matches("[a-z0-9-]{1,48}"))) {
            // A proof photo needs a valid work slug to be kept under.
            finish();
            return;
        }

        Plain.Page page;
        if (MODE_CARD.equals(mode)) {
            page = new Plain.Page(this, "Scan a card",
                    "A card is a door: its square code opens a world.");
            page.icon(R.drawable.o26_ic_sense_scan_qr_code);
            page.words("The phone's camera opens. Hold it over the card's square code, let the code fill most of the picture, and take one photo.");
            page.add(Plain.button(this, "Open the camera", 1, v -> shoot()));
            page.add(Plain.button(this, "Not now", 0, v -> finish()));
        } else if (MODE_PROOF.equals(mode)) {
            page = new Plain.Page(this, "Take the proof photo",
                    "The photo is the record. It goes into ARC/work/" + slug + "/.");
            page.icon(R.drawable.o25_ic_camera);
            page.words("The phone's camera opens. Take one photo of the work done.");
            page.add(Plain.button(this, "Open the camera", 1, v -> shoot()));
            page.add(Plain.button(this, "Not now", 0, v -> {
                setResult(RESULT_CANCELED);
                finish();
            }));
        } else {
            page = new Plain.Page(this, "Scan the square code",
                    "On the PC: your seat \u2192 Sign in on another device.");
            page.icon(R.drawable.o24_ic_scan_line);
            page.words("The phone's camera opens. Hold the phone square to the PC's screen, let the code fill most of the picture, and take one photo.");
            page.add(Plain.button(this, "Open the camera", 1, v -> shoot()));
            page.add(Plain.button(this, "Type it instead", 0, v -> {
                setResult(RESULT_CANCELED);
                finish();
            }));
        }

        wait = new Sea(this, 3, "Reading the square code");
        wait.onRetry(this::shoot);
        page.add(wait);

        setContentView(page.scroll);

        // On first open, go straight to the camera.
        if (state == null) shoot();
    }

    /** Asks for the camera, then opens it. */
    private void shoot() {
        Senses.reach(this, "camera",
                MODE_PROOF.equals(mode)
                        ? "The camera takes the proof photo: the photo is the record."
                        : MODE_CARD.equals(mode)
                        ? "The camera reads the card's square code."
                        : "The camera reads the PC's square code.", granted -> {
            if (granted) {
                camera();
            } else {
                cameraOff();
            }
        });
    }

    private void cameraOff() {
        wait.show();
        wait.fail(Senses.on(this, "camera")
                ? "The camera isn't allowed. Turn it on in The phone's senses."
                : "The camera is off in The phone's senses.");
    }

    /**
     * Proof photos and code photos use separate files, so one mode never reads the other's shot.
     */
    private String shotName() {
        return MODE_PROOF.equals(mode)
                ? "proof.jpg" : "shot.jpg";
    }

    /** Opens the camera app, which writes its photo to the shot file. */
    private void camera() {
        File old = ScanFiles.file(this, shotName());
        if (old.exists()) old.delete();   // a stale frame must not be read by mistake

        // Passing false asks for the back lens.
        Intent shot = facing(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT,
                        ScanFiles.uri(this, shotName()))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION), false);
        try {
            startActivityForResult(shot, SHOOT);
        } catch (android.content.ActivityNotFoundException
                | SecurityException none) {
            wait.show();
            wait.fail("This phone has no camera app to lend. Type the code instead.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled camera leaves the page as it was, so the user can try again.
        if (request != SHOOT || result != RESULT_OK) return;

        if (MODE_PROOF.equals(mode)) {
            proof();
            return;
        }

        wait.show();
        BG.execute(() -> {
            // Try the photo at 1280, then 800, then 1800 pixels on its long side.
            String text = read(ScanFiles.file(this), 1280);
            // Each try decodes the file afresh. The first size that yields text wins.
            if (text == null) text = read(ScanFiles.file(this), 800);
            if (text == null) text = read(ScanFiles.file(this), 1800);

            final String got = text;
            runOnUiThread(() -> {
                if (got == null) {
                    wait.fail("I couldn't read the code in that photo. Closer, straight on, and steady: try again.");
                    return;
                }
                if (MODE_CARD.equals(mode)) {
                    card(got);
                    return;
                }
                wait.done("Read it.");
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, got));
                // The short delay lets "Read it." show before the screen closes.
                Plain.later(this::finish, 400);
            });
        });
    }

    /** Keep the proof photo in its work folder and hand the path back. */
    private void proof() {
        File shot = ScanFiles.file(this, "proof.jpg");
        // An empty file counts as no photo, the same as a missing one.
        if (!shot.exists() || shot.length() == 0) {
            wait.show();
            wait.fail("The camera gave no photo. Try again.");
            return;
        }

        File dir = new File(RoomData.dir(this, "work"), slug);
        Calendar at = Calendar.getInstance();
        // Calendar months start at 0, hence the +1. The name reads photo-YYYYMMDD-HHMMSS.jpg.
        String name = String.format(Locale.US, "photo-%04d%02d%02d-%02d%02d%02d.jpg",
                at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1,
                at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY),
                at.get(Calendar.MINUTE), at.get(Calendar.SECOND));
        File keep = new File(dir, name);

        // The folder is created only when missing. renameTo moves the shot, so proof.jpg is gone
        // once kept.
        boolean kept = (dir.isDirectory() || dir.mkdirs()) && shot.renameTo(keep);
        if (!kept) {
            wait.show();
            wait.fail("The photo couldn't be kept. Try again.");
            return;
        }

        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_PHOTO, keep.getPath()));
        Plain.note(this, "Kept in ARC/work/" + slug + "/");
        finish();
    }

    /** Puts the front or back lens choice into the extras camera apps may read. */
    static Intent facing(Intent shot, boolean front) {
        // front=true gives 1, 1, 0, true, true. front=false gives 0, 0, 1, false, false.
        return shot
                .putExtra("android.intent.extras.CAMERA_FACING", front ? 1 : 0)
                .putExtra("android.intent.extras.LENS_FACING_FRONT", front ? 1 : 0)
                .putExtra("android.intent.extras.LENS_FACING_BACK", front ? 0 : 1)
                .putExtra("android.intent.extra.USE_FRONT_CAMERA", front)
                .putExtra("com.google.assistant.extra.USE_FRONT_CAMERA", front);
    }

    /** Decode the photo at about {@code side} pixels and read its square code. */
    static String read(File shot, int side) {
        if (!shot.exists() || shot.length() == 0) return null;

        BitmapFactory.Options peek = new BitmapFactory.Options();
        peek.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shot.getPath(), peek);
        int longest = Math.max(peek.outWidth, peek.outHeight);
        // A file that isn't a decodable image leaves the bounds at -1 or 0, so it ends here.
        if (longest <= 0) return null;

        // Let the decoder drop pixels by powers of two while the long side stays at least side.
        int sample = 1;
        while (longest / (sample * 2) >= side) sample *= 2;

        BitmapFactory.Options load = new BitmapFactory.Options();
        load.inSampleSize = sample;
        Bitmap photo;
        try { photo = BitmapFactory.decodeFile(shot.getPath(), load); }
        catch (OutOfMemoryError e) { return null; }
        if (photo == null) return null;

        // Capped at 1 so small photos are never enlarged. Continuing the example, 1280/2000 = 0.64
        // brings 2000 px down to 1280.
        float scale = Math.min(1f, (float) side / Math.max(photo.getWidth(), photo.getHeight()));
        if (scale < 1f) {
            Bitmap smaller = Bitmap.createScaledBitmap(photo,
                    Math.round(photo.getWidth() * scale),
                    Math.round(photo.getHeight() * scale), true);
            // createScaledBitmap can hand back the same bitmap, which must not be recycled while
            // in use.
            if (smaller != photo) photo.recycle();
            photo = smaller;
        }

        int w = photo.getWidth(), h = photo.getHeight();
        int[] px = new int[w * h];
        photo.getPixels(px, 0, w, 0, 0, w, h);
        // The pixels are copied out, so the bitmap can be freed before decoding.
        photo.recycle();

        // Integer luminance: about 0.30 R + 0.59 G + 0.11 B.
        for (int i = 0; i < px.length; i++) {
            int r = (px[i] >> 16) & 0xFF, g = (px[i] >> 8) & 0xFF, b = px[i] & 0xFF;
            // 77+150+29 = 256, so the shift keeps results in 0..255. White gives 255×256>>8 = 255.
            // Alpha is dropped.
            px[i] = (77 * r + 150 * g + 29 * b) >> 8;
        }
        return QrRead.read(px, w, h);
    }

    /** Opens the world a card's code names, or says it names none. */
    private void card(String text) {
        String id = SenseRules.worldId(text);
        // The wait stays shown with the failure, and its retry opens the camera again.
        if (id == null) {
            wait.fail("That card's code isn't a Triolume world. Try another card.");
            return;
        }
        wait.done("Read it.");
        ScanCardSheet.show(this, id);
    }
}
