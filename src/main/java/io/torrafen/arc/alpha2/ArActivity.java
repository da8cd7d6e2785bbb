/*
 * Shows the back camera's live picture with a transparent Labels view on top, which draws building
 * labels where the rotation sensor says they lie. onCreate builds both views and asks Senses for
 * the camera and compass. camera() opens the first back-facing lens only once permission, a ready
 * texture and no open device coincide, and preview() then starts a repeating preview into that
 * texture. onSensorChanged feeds heading and pitch into Labels and redraws it, while Labels asks
 * ArRules where labels fall and which one a tap hits. onPause closes the camera and stops the
 * sensor, and onResume restarts both.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Point at downtown: the camera's picture with the city's buildings labelled where the compass
 *  says they stand. A tap on a label goes to the home's door sheets through {@link #doors}. */
public class ArActivity extends Activity implements SensorEventListener {

    /** Where a tapped label goes: the building's door, else the line as a note. */
    interface Doors { void open(Activity act, String door, String orOpen); }

    /** Set by the last created home; does nothing until then. */
    static Doors doors = (act, door, orOpen) -> {};

    /**
     * The preview's target; camera() waits until its SurfaceTexture is available.
     */
    private TextureView picture;
    private Labels labels;
    /**
     * The open device, or null; set only in onOpened, it keeps camera() from opening a second one.
     */
    private CameraDevice cam;
    /**
     * False until Senses grants the camera, so camera() does nothing before then.
     */
    private boolean cameraOk;
    /**
     * Set in onPause so that an onOpened arriving afterwards closes the device instead of keeping
     * it.
     */
    private boolean paused;
    /**
     * The 3x3 rotation matrix, reused for each sensor event.
     */
    private final float[] rot = new float[9];

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The bearing math assumes the camera looks out of a phone held upright.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        picture = new TextureView(this);
        picture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // The grant may come before the texture exists; this call covers that order, and the
            // grant callback covers the other.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { camera(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
        });
        root.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        String city = SkyRenderer.cityName(this);
        // The labels stand on Des Moines' riverfront; another city gets the hint alone.
        labels = new Labels(this, ArRules.CITY.equals(city)
                ? ArRules.pick(ArRules.read(DoorSheet.list(this)), ArRules.LABELS)
                : new ArrayList<>());
        root.addView(labels, new FrameLayout.LayoutParams(-1, -1));
        // The hint line comes from ArRules for the current city and shows even when there are no
        // labels.
        TextView hint = HoldMenu.tip(this, ArRules.hint(city));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hp.topMargin = Plain.dp(this, 40);
        hp.leftMargin = hp.rightMargin = Plain.dp(this, 16);
        root.addView(hint, hp);
        setContentView(root);
        // The grant sets cameraOk and tries to open; camera() returns early if the texture is not
        // ready yet.
        Senses.reach(this, SenseRules.CAMERA, "The camera shows what the labels point at.", ok -> {
            cameraOk = ok;
            camera();
        });
        Senses.reach(this, SenseRules.COMPASS, "The compass turns the labels with the phone.", ok -> {
            if (!ok) Plain.note(this, "The compass is off in The phone's senses.");
            else compass(true);
        });
    }

    @Override protected void onResume() {
        super.onResume();
        paused = false;
        // Both calls re-check their own conditions, so resuming without permission opens nothing.
        compass(true);
        camera();
    }

    @Override protected void onPause() {
        paused = true;
        compass(false);
        // Closing and nulling cam here lets the next onResume open the camera again.
        if (cam != null) cam.close();
        cam = null;
        super.onPause();
    }

    private void compass(boolean on) {
        SensorManager sm = getSystemService(SensorManager.class);
        if (sm == null) return;
        // Always unregisters first, so the repeated calls from the grant and from onResume never
        // register twice. It registers again only when asked, when the sensor exists and when the
        // compass is ready.
        sm.unregisterListener(this);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (on && s != null && Senses.ready(this, SenseRules.COMPASS))
            sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        // The matrix's third column is the phone's Z axis in east, north, up parts. For example, a
        // camera aimed due east gives -rot[2] = 1 and -rot[5] = 0, so the bearing is atan2(1, 0) =
        // 90 degrees.
        SensorManager.getRotationMatrixFromVector(rot, e.values);
        // The back camera looks along the phone's -Z: its east and north parts give the
        // bearing, its up part the pitch.
        float bearing = (float) Math.toDegrees(Math.atan2(-rot[2], -rot[5]));
        // The heading is eased toward each new bearing by SenseRules.smooth with 0.2. It starts as
        // NaN, and Labels draws nothing until the first reading.
        labels.heading = SenseRules.smooth(labels.heading, bearing, 0.2f);
        // The clamp keeps asin inside [-1, 1], where rounding just past 1 would give NaN; pitch is
        // 0 when the camera looks level.
        labels.pitch = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -rot[8]))));
        labels.invalidate();
    }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) {}

    /** Opens the back camera into the picture once it is allowed, shown and not yet open. */
    private void camera() {
        if (!cameraOk || cam != null || !picture.isAvailable() || isFinishing()) return;
        CameraManager m = getSystemService(CameraManager.class);
        try {
            // Only the first back-facing camera is used, since the loop returns right after
            // opening it.
            for (String id : m.getCameraIdList()) {
                CameraCharacteristics ch = m.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                // The horizontal view angle is 2·atan(short side / (2·focal length)). For example,
                // a 3.6 mm side with a 4 mm lens gives 2·atan(0.45) ≈ 48.5 degrees; without either
                // value it stays 60.
                float[] focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                SizeF sensor = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                // Upright, the screen's width holds the sensor's short side.
                if (focal != null && focal.length > 0 && sensor != null)
                    labels.hfov = Math.toDegrees(2 * Math.atan(sensor.getHeight() / (2 * focal[0])));
                // Starts from 1280x720 and takes the largest-area output size no wider than 1920.
                // For example, with 1920x1080 and 4032x3024 offered, 1920x1080 wins.
                Size size = new Size(1280, 720);
                for (Size s : ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        .getOutputSizes(SurfaceTexture.class))
                    if (s.getWidth() <= 1920 && s.getWidth() * s.getHeight() > size.getWidth() * size.getHeight())
                        size = s;
                Size chosen = size;
                m.openCamera(id, new CameraDevice.StateCallback() {
                    @Override public void onOpened(CameraDevice d) {
                        // The device can open after a pause or finish; it is closed then rather
                        // than left held.
                        if (isFinishing() || paused || !picture.isAvailable()) { d.close(); return; }
                        cam = d;
                        preview(d, chosen);
                    }
                    // cam is cleared only when it is this device, so a newer open is left alone.
                    @Override public void onDisconnected(CameraDevice d) { d.close(); if (cam == d) cam = null; }
                    @Override public void onError(CameraDevice d, int error) { d.close(); if (cam == d) cam = null; }
                }, null);
                return;
            }
        } catch (CameraAccessException | RuntimeException ignored) {
            // without a camera the labels stand on black
        }
    }

    private void preview(CameraDevice d, Size size) {
        try {
            SurfaceTexture st = picture.getSurfaceTexture();
            // The buffer takes the chosen size so the preview streams at that resolution; the view
            // scales it.
            st.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface surface = new Surface(st);
            CaptureRequest.Builder rb = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            rb.addTarget(surface);
            d.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    // The repeating request keeps frames coming until the session or device
                    // closes.
                    try { s.setRepeatingRequest(rb.build(), null, null); }
                    catch (CameraAccessException | RuntimeException ignored) {}
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) {}
            }, null);
        } catch (CameraAccessException | RuntimeException ignored) {
        }
    }

    /** The labels, placed by ArRules across the view and staggered into rows over the horizon. */
    private final class Labels extends View {
        /**
         * Fixed at creation; outside the city it is empty, so nothing is drawn or hit.
         */
        final List<ArRules.Building> anchors;
        /**
         * Each anchor's box width, measured once: its label's text width plus 16 dp.
         */
        final double[] boxW;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float d = getResources().getDisplayMetrics().density;
        final float boxH = 28 * d, gap = 6 * d;
        /**
         * NaN until the first sensor reading; onDraw skips drawing while it is NaN.
         */
        float heading = Float.NaN;
        /**
         * The view angle defaults to 60 degrees until camera() measures the lens.
         */
        double pitch, hfov = 60;
        /**
         * The last draw's placements, kept so that onTouchEvent tests taps against what is on
         * screen.
         */
        List<ArRules.Placed> placed = new ArrayList<>();

        Labels(Context c, List<ArRules.Building> anchors) {
            super(c);
            this.anchors = anchors;
            p.setTypeface(Look.sansMedium());
            p.setTextSize(13 * d);
            p.setTextAlign(Paint.Align.CENTER);
            boxW = new double[anchors.size()];
            for (int i = 0; i < boxW.length; i++)
                boxW[i] = p.measureText(anchors.get(i).label()) + 16 * d;
        }

        @Override protected void onDraw(Canvas g) {
            if (Float.isNaN(heading)) return;
            int w = getWidth(), h = getHeight();
            // The picture fills the view, so its vertical view follows from the width's.
            double vfov = Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(hfov / 2)) * h / w));
            // The horizon is where elevation 0 falls at the current pitch; if that is NaN it falls
            // back to mid-height.
            double horizon = ArRules.screenY(0, pitch, vfov, h);
            if (Double.isNaN(horizon)) horizon = h / 2.0;
            placed = ArRules.place(anchors, heading, hfov, w, boxW, gap, 4);
            for (ArRules.Placed at : placed) {
                // Every label rests on the horizon, and rows stack upward from it.
                at.y = horizon;
                float bw = (float) boxW[anchors.indexOf(at.b)] / 2;
                // top = horizon − (row + 1)·(boxH + gap). For example, at density 2 (box 56, gap
                // 12), row 1's top is 136 px above the horizon.
                float x = (float) at.x, top = (float) (at.y - (at.row + 1) * (boxH + gap));
                p.setColor(at.b.door ? 0xE62B7A57 : 0xD91C202C);
                g.drawRoundRect(x - bw, top, x + bw, top + boxH, 8 * d, 8 * d, p);
                p.setColor(0xFFFFFFFF);
                // The baseline is the box's middle plus 5 dp, which roughly centres the text.
                g.drawText(at.b.label(), x, top + boxH / 2 + 5 * d, p);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Every event is consumed so the view keeps the gesture; only ACTION_UP is tested for
            // a hit.
            if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
            ArRules.Building b = ArRules.hit(placed, boxW, anchors, e.getX(), e.getY(), boxH, gap);
            // The building's id goes to the door sheets, with the label and its rounded bearing as
            // the fallback note.
            if (b != null) doors.open(ArActivity.this, b.id,
                    b.label() + " · " + Math.round(ArRules.bearing(b)) + "°");
            return true;
        }
    }
}
