/*
 * Clocks a worker in through a PIN check and a front-camera photo. names() loads the roster on
 * LauncherActivity.BG, and tapping a person opens pin(). clockin() then sends the PIN, and a reply
 * carrying a "shift" value stores it and launches shoot(). onActivityResult() shrinks the captured
 * file with small() and uploads it bound to that shift. The pending shift and name go into the
 * saved state, so a photo result can still be bound after the activity is recreated. Every step
 * reports progress and errors through the one status line, say.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Clocking a shift IN, on the kit: a name off the WORK list, the
 * person's PIN, and a photo from the FRONT camera. The PIN alone is not
 * enough: without the photo there is no clock-in, and a missing camera
 * is said out loud.
 */
public class ShiftActivity extends Activity implements Look.World {
    /**
     * Request code that ties onActivityResult to the capture started in shoot(); results with any
     * other code are ignored.
     */
    private static final int PHOTO = 31;

    private boolean es;
    private String name;            // the worker's name
    private String shift;           // the entry waiting for its photo
    private LinearLayout people;
    private TextView say;
    private Plain.Page page;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Restoring the pending shift here lets a photo that arrives after the activity was
        // recreated still be sent for the right entry.
        if (state != null) { shift = state.getString("shift"); name = state.getString("name"); }
        es = "es".equals(Prefs.chosen(this).lang);

        page = new Plain.Page(this,
                es ? "Marcar entrada con PIN" : "Clock in with your PIN",
                es ? "Sin teléfono: su PIN y una foto con la cámara frontal. El PIN solo no basta."
                   : "No phone needed: your PIN and a photo from the front camera. The PIN alone is not enough.");
        page.icon(R.drawable.o24_ic_clock);

        say = Ui.line(this, es ? "Buscando los nombres…" : "Finding the names…", true);
        page.add(say);
        people = Ui.column(this);
        page.add(people);
        page.add(Ui.handle(this, es ? "Cerrar" : "Close", v -> finish()));
        setContentView(page.scroll);

        names();
    }

    /** The roster: the ARC's WORK function. */
    private void names() {
        Arc arc = Prefs.arc(this);
        if (arc == null) { say.setText(es ? "Este kit no tiene sesión." : "This kit isn't signed in."); return; }
        // The ARC calls run on the background executor, and each outcome is posted back with
        // runOnUiThread, since views are only touched on the UI thread.
        LauncherActivity.BG.execute(() -> {
            Arc.Reply r;
            try { r = arc.work(); }
            catch (IOException e) { runOnUiThread(() -> say.setText(e.getMessage())); return; }
            runOnUiThread(() -> {
                // A refusal without its own message falls back to a fixed English line.
                if (!r.ok()) { say.setText(r.say() != null ? r.say() : "The ARC said no."); return; }
                say.setText(es ? "¿Quién marca entrada?" : "Who is clocking in?");
                people.removeAllViews();
                // Each entry under "people" becomes one row, and a tap hands that entry's id and
                // displayed name to pin().
                for (Object o : Arc.list(r.m.get("people"))) {
                    Map p = Arc.map(o);
                    String id = Arc.str(p, "id"), nm = Arc.str(p, "name");
                    people.addView(Plain.row(this, R.drawable.o24_ic_user_round, "", nm,
                            Arc.str(p, "role"), v -> pin(id, nm)), Ui.wide(this, 6));
                }
            });
        });
    }

    /** Asks the chosen worker for their PIN. */
    private void pin(String id, String nm) {
        EditText input = Plain.field(this, "PIN", 18);
        // The PIN is read and trimmed only when the confirm button is pressed; no length check is
        // made here, so the ARC decides whether it is valid.
        Plain.card(this, nm, es ? "Su PIN de cuatro dígitos" : "Your four-digit PIN", input,
                es ? "Siguiente: la foto" : "Next: the photo",
                () -> clockin(id, nm, input.getText().toString().trim()),
                es ? "Ahora no" : "Not now", null);
    }

    private void clockin(String id, String nm, String pin) {
        Arc arc = Prefs.arc(this);
        if (arc == null) return;
        say.setText(es ? "Revisando el PIN…" : "Checking the PIN…");
        LauncherActivity.BG.execute(() -> {
            Arc.Reply r;
            try { r = arc.shiftClockin(id, pin); }
            catch (IOException e) { runOnUiThread(() -> say.setText(e.getMessage())); return; }
            runOnUiThread(() -> {
                say.setText(r.say() != null ? r.say() : (r.ok() ? "" : "The ARC said no."));
                // A reply without a "shift" value stops here, so no photo is asked for unless the
                // PIN was accepted.
                if (!r.ok() || r.str("shift") == null) return;
                shift = r.str("shift");
                name = nm;
                // The photo right after the PIN: no clock-in without it.
                people.removeAllViews();
                // The roster is replaced by a retake button, so a cancelled or failed capture can
                // be tried again without entering the PIN again.
                people.addView(Plain.button(this, es ? "Tomar la foto (cámara frontal)"
                        : "Take the photo (front camera)", 1, v -> shoot()));
                shoot();
            });
        });
    }

    /** FRONT camera; the camera sense is asked for when the photo is
     *  taken. */
    private void shoot() {
        File out = ScanFiles.file(this, "shift.jpg");
        // Removing the previous file keeps an old photo from being uploaded if the camera app
        // writes nothing this time.
        if (out.exists()) out.delete();
        Intent i = ScanActivity.facing(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, ScanFiles.uri(this, "shift.jpg"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                true);
        // The capture intent is launched only when the camera sense comes back allowed; a refusal
        // is reported and the shift stays pending.
        Senses.reach(this, "camera", es ? "La cámara toma la foto de entrada."
                : "The camera takes the clock-in photo.", ok -> {
            if (!ok) { say.setText(es ? "Sin cámara no hay foto, y sin foto no hay entrada."
                    : "No camera, no photo: no clock-in without the photo."); return; }
            try { startActivityForResult(i, PHOTO); }
            catch (ActivityNotFoundException | SecurityException e) {
                say.setText(es ? "Este kit no tiene cámara: no se puede marcar sin la foto."
                        : "This kit has no camera app: no clock-in without the photo.");
            }
        });
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != PHOTO) return;
        if (result != RESULT_OK) { say.setText(es ? "Sin foto no hay entrada. El PIN solo no basta: tome la foto."
                : "No photo, no clock-in. The PIN alone is not enough: take the photo."); return; }
        Arc arc = Prefs.arc(this);
        if (arc == null || shift == null) return;
        say.setText(es ? "Enviando la foto…" : "Sending the photo…");
        // The background task captures this copy of the shift rather than the field.
        String bind = shift;
        LauncherActivity.BG.execute(() -> {
            byte[] jpg = small(ScanFiles.file(this, "shift.jpg"), 1280);
            String said;
            boolean ok = false;
            if (jpg == null) {
                said = es ? "No se pudo leer la foto. Tómela otra vez." : "The photo couldn't be read. Take it again.";
            } else try {
                Arc.Reply r = arc.shiftPhoto(bind, jpg);
                ok = r.ok();
                said = r.say() != null ? r.say() : (ok ? "Clocked in." : "The ARC said no.");
            } catch (IOException e) { said = e.getMessage(); }
            // The file is deleted whatever the outcome, so any retry needs a fresh photo.
            ScanFiles.file(this, "shift.jpg").delete();
            String msg = said; boolean good = ok;
            runOnUiThread(() -> {
                say.setText(msg);
                // On success the list is cleared and the screen closes after 2500 ms, leaving the
                // confirmation readable.
                if (good) { people.removeAllViews(); Plain.later(this::finish, 2500); }
            });
        });
    }

    /** Decode DOWN then scale: the long side ends at most longSide, sent
     *  as JPEG at quality 80. */
    static byte[] small(File f, int longSide) {
        // A missing or empty file returns null, which the caller reports as an unreadable photo.
        if (!f.exists() || f.length() == 0) return null;
        BitmapFactory.Options bo = new BitmapFactory.Options();
        // This first pass reads only the dimensions, without allocating the pixels.
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), bo);
        int side = Math.max(bo.outWidth, bo.outHeight);
        // The long side is not above zero when the bounds pass could not read the file as an
        // image.
        if (side <= 0) return null;
        // The sample doubles while the halved long side still reaches longSide. For example, at
        // 4000 px and 1280 it becomes 2 (2000 ≥ 1280) and stops before 4 (1000 < 1280).
        int sample = 1;
        while (side / (sample * 2) >= longSide) sample *= 2;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(f.getPath(), opt);
        if (b == null) return null;
        // k is capped at 1, so images are never scaled up. In the 4000 px case the decoded 2000 px
        // side gives k = 0.64, which ends at exactly 1280.
        float k = Math.min(1f, (float) longSide / Math.max(b.getWidth(), b.getHeight()));
        if (k < 1f) b = Bitmap.createScaledBitmap(b,
                Math.round(b.getWidth() * k), Math.round(b.getHeight() * k), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * Keeps the pending shift and name across recreation, for example while the camera app is in
     * front.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("shift", shift);
        out.putString("name", name);
    }

    @Override public int lookWorld() { return Look.OFFICE; }
}
