package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The first run: where the ARC is, signing in, and on a phone the way Arc sits on it (EXTRA_STEP 3).
 * Every step ends in StartActivity, which routes onward. Rows and buttons take D-pad focus.
 */
public class FirstRunActivity extends Activity implements Look.World {

    static final String EXTRA_STEP = "io.torrafen.arc.alpha2.STEP";
    private static final int SCAN = 72;

    /** One background worker for the whole process. */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private boolean chosen;   // a way was chosen; going on waits for the system screen it opened
    private boolean left;     // an activity was started over this one

    @Override public int lookWorld() { return Look.homeOrWork(this); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!Prefs.signedIn(this)) { if (Prefs.hasWhere(this)) signIn(); else where(); }
        else if (getIntent().getIntExtra(EXTRA_STEP, 0) == 3) ways();
        else open();
    }

    private Plain.Page show(String title, String line, int icon) {
        Plain.Page p = new Plain.Page(this, title, line).icon(icon);
        setContentView(p.scroll);
        return p;
    }

    /* ---- where the ARC is, and signing in ------------------------------- */

    private void where() {
        Plain.Page p = show("Where is the ARC?", "Its name or address, or the square code the PC shows",
                R.drawable.o24_ic_server);
        EditText f = Plain.field(this, "host or host:port", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (Prefs.hasWhere(this)) f.setText(Link.address(Prefs.host(this), Prefs.port(this)));
        p.add(f);
        p.add(Plain.button(this, "Go on", 1, v -> read(f.getText().toString())));
        scan(p);
    }

    private void signIn() {
        Plain.Page p = show("Sign in", "The ARC at " + Link.address(Prefs.host(this), Prefs.port(this)),
                R.drawable.o24_ic_key_round);
        p.words("On a device that's in: Settings \u2192 Keys \u2192 Sign in on another device. Type the code it shows.");
        EditText f = Plain.field(this, "ABC-123", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        p.add(f);
        p.add(Plain.button(this, "Sign in with the code", 1, v -> read(f.getText().toString())));
        scan(p);
        p.add(Plain.row(this, R.drawable.o24_ic_user_round, "", "Other ways in",
                "Your PIN, the owner's code, or permission to come aboard",
                v -> { startActivity(DeviceInActivity.start(this)); finish(); }));
        p.add(Plain.row(this, R.drawable.o24_ic_server, "", "Where is the ARC?", "Another address", v -> where()));
    }

    /** The PC's square code, on a device with a camera. */
    private void scan(Plain.Page p) {
        if (Plain.tv(this)) return;
        p.add(Plain.row(this, R.drawable.o24_ic_scan_line, "", "Scan the PC's square code",
                "On the PC: your seat \u2192 Sign in on another device",
                v -> startActivityForResult(new Intent(this, ScanActivity.class)
                        .putExtra(ScanActivity.EXTRA_MODE, ScanActivity.MODE_PC), SCAN)));
    }

    /** A host, a code, or both (a URL off the square code). */
    private void read(String s) {
        Link.Read r = Link.parse(s);
        if (r.hasHost()) Prefs.setWhere(this, r.host, r.port);
        if (r.hasCode() && Prefs.hasWhere(this)) take(r.code);
        else if (r.hasHost()) signIn();
        else if (r.hasCode()) Plain.note(this, "Say where the ARC is first, then the code.");
        else Plain.note(this, "That isn't an address or a code.");
    }

    private void take(String code) {
        Plain.note(this, "Signing in\u2026");
        Arc c = new Arc(Prefs.host(this), Prefs.port(this), null);
        String name = PhoneDoor.name(this) + " (Northwind)";
        BG.execute(() -> {
            Arc.Reply r = null;
            String err = null;
            try {
                r = c.take(code, name);
                if (!r.ok() || r.str("token") == null) err = r.say() != null ? r.say()
                        : r.code == 429 ? "Too many tries. Wait a few minutes." : "That code didn't open.";
            } catch (IOException e) { err = e.getMessage() != null ? e.getMessage() : e.toString(); }
            Arc.Reply seat = r;
            String problem = err;
            runOnUiThread(() -> { if (problem != null) Plain.note(this, problem); else signedIn(seat); });
        });
    }

    /** Kept as DeviceInActivity keeps a sign-in; the profile fetch may fail. */
    private void signedIn(Arc.Reply r) {
        Prefs.keepDevice(this, r.device, Arc.str(r.map("seat"), "label"));
        Prefs.signIn(this, r.str("token"), r.map("seat"));
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            try { Arc.Reply me = arc.me(); if (me.ok()) Prefs.saveMe(this, me.m); }
            catch (IOException ignored) { }
            runOnUiThread(this::open);
        });
    }

    /** Clearing the task keeps Back from returning to the first run. */
    private void open() {
        if (isFinishing()) return;
        startActivity(new Intent(this, StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /* ---- the ways (EXTRA_STEP 3) --------------------------------------- */

    private void ways() {
        Plain.Page p = show("How should Arc sit on this phone?", null, R.drawable.o24_ic_smartphone);
        String[][] ways = {
                {Prefs.KEEP, "Keep the phone as it is", "Arc opens from its icon"},
                {Prefs.WALLPAPER, "Arc's live wallpaper", "The sky behind your own home screen"},
                {Prefs.HOME, "Arc as the home screen", "Home opens Arc"}};
        int[] icons = {R.drawable.o24_ic_smartphone, R.drawable.o24_ic_image, R.drawable.o24_ic_house};
        for (int i = 0; i < ways.length; i++) {
            String way = ways[i][0];
            p.add(Plain.row(this, icons[i], "", ways[i][1], ways[i][2], v -> choose(way)));
        }
    }

    /** Ways.apply saves the way (and ways_done); going on waits for any screen it opened. */
    private void choose(String way) {
        // Keep after the wallpaper way shows Ways' card for the old wallpaper: no going on under it.
        boolean card = Prefs.KEEP.equals(way) && Prefs.WALLPAPER.equals(Prefs.way(this)) && Ways.skyIsWallpaper(this);
        left = false;
        Ways.apply(this, way);
        chosen = true;
        if (!left && !card) open();
    }

    // Every start goes through here; only one that went through counts as leaving.
    @Override public void startActivityForResult(Intent intent, int req, Bundle options) {
        super.startActivityForResult(intent, req, options);
        left = true;
    }

    @Override protected void onResume() {
        super.onResume();
        if (chosen) open();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The home role's answer, yes or no: the way is saved either way.
        if (req == Ways.ASK_HOME) open();
        else if (req == SCAN && res == RESULT_OK && data != null) read(data.getStringExtra(ScanActivity.EXTRA_TEXT));
    }
}
