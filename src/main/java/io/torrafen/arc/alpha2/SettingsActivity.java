/*
 * Builds the settings page anew on every resume. fill() clears the rows below the header and adds
 * the sections in order; it stops early on a TV, and with a SETTINGS_AT value it shows only the
 * city or dock width. Taps write prefs and call fill() again, so each row shows the saved state.
 * Calls to the ARC run on the single BG worker, and their results are posted back with
 * runOnUiThread. The folder picker and the Company permission answer only record state; the
 * onResume that follows redraws.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings: keys, look and panes, words, and on a phone the home (One or classic), the One home's
 * door, dock width, city, put-away rooms, rooms folder and senses. SETTINGS_AT ("city" or "width")
 * opens that section alone.
 */
public class SettingsActivity extends Activity implements Look.World {

    /**
     * Extra naming the single section to open; any other value opens the full page.
     */
    static final String EXTRA_AT = "io.torrafen.arc.alpha2.SETTINGS_AT";
    /**
     * Request codes, told apart in onActivityResult and onRequestPermissionsResult.
     */
    private static final int FOLDER = 52, COMPANY = 53;

    /** One background worker for the whole process. */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private Plain.Page page;
    private String at;
    private boolean picking;   // the paired devices show under Company

    @Override public int lookWorld() { return Look.homeOrWork(this); }

    /** Whether the saved language wins over the device's: only on a test (debug) build. */
    static boolean testBuild(Context c) {
        // True for a debug build or for any build type other than "release".
        return BuildConfig.DEBUG || !"release".equals(BuildConfig.BUILD_TYPE);
    }

    static void senses(Activity a) { a.startActivity(SensesActivity.open(a)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        at = getIntent().getStringExtra(EXTRA_AT);
        // Unknown values fall back to the full page, so fill() never meets an odd section name.
        if (!"city".equals(at) && !"width".equals(at)) at = null;
        // The single-section pages get their own title and no subtitle.
        page = new Plain.Page(this, at == null ? "Settings" : "city".equals(at) ? "City" : "Dock width",
                at == null ? "Look, panes, keys, words" : null);
        page.icon(R.drawable.o24_ic_settings);
        setContentView(page.scroll);
    }

    // Filled on every resume, so what sign-in, invite or a system picker changed shows on return.
    @Override protected void onResume() { super.onResume(); fill(); }

    private void fill() {
        // Rows go before anything is added, so refilling never doubles them.
        page.clearAfterHeader();
        if ("city".equals(at)) { city(); return; }
        if ("width".equals(at)) { width(door()); return; }
        keys();
        look();
        words();
        // A TV gets keys, look and words only.
        if (Plain.tv(this)) return;
        home();
        String door = door();
        yourDoor(door);
        width(door);
        city();
        putAway();
        head("Rooms folder");
        Uri tree = RoomData.tree(this);
        // The row shows the chosen tree's last path segment; the picker's result is handled in
        // onActivityResult.
        page.add(Plain.row(this, R.drawable.o25_ic_folder, "", "Rooms folder",
                tree == null ? "None yet · tap to choose one" : tree.getLastPathSegment(), v -> {
                    // Starting the picker throws a RuntimeException when no activity can handle
                    // it, and a note is shown instead.
                    try { startActivityForResult(RoomData.choose(), FOLDER); }
                    catch (RuntimeException e) { Plain.note(this, "This phone has no folder picker."); }
                }));
        head("The phone's senses");
        page.add(Plain.row(this, R.drawable.o24_ic_eye, "", "The phone's senses",
                "One switch per sense · GPS is off by design", v -> senses(this)));
    }

    /** A section heading, left out when the page is that one section. */
    private void head(String h) { if (at == null) page.heading(h); }

    /**
     * Text looked up by key through Beta1Ui.
     */
    private String t(String k) { return Beta1Ui.t(this, k); }

    /** The door as OneHome reads it: a live key always picks Full. */
    private String door() {
        // The saved door is read with the work key, from Look.work and the saved me.
        return DoorsRules.door(Prefs.of(this).getString(DoorsRules.PREF_DOOR, null),
                OneRules.workKey(Look.work(this), Prefs.me(this)));
    }

    private String roomTitle(String id) {
        return RoomSpec.of(RoomData.spec(this, id)).title(Beta1Ui.lang(this));
    }

    /* ---- keys ----------------------------------------------------------- */

    private void keys() {
        head("Keys");
        Arc arc = Prefs.arc(this);
        page.add(Plain.row(this, R.drawable.o24_ic_server, "", "Where is the ARC?",
                arc == null ? "Not set" : Link.address(arc.host, arc.port), v -> where()));
        // Signed out, the page offers sign-in; signed in, the key row and its actions, with the
        // key checked against the ARC.
        if (!Prefs.signedIn(this)) {
            page.add(Plain.row(this, R.drawable.o24_ic_key_round, "",
                    Prefs.hasDevice(this) ? "Sign in again" : "Sign in",
                    "A code from a device that's in, or your PIN",
                    v -> startActivity(DeviceInActivity.start(this))));
        } else {
            View key = page.add(Plain.row(this, R.drawable.o24_ic_key_round, "",
                    Prefs.seatLabel(this) == null ? "Your key" : Prefs.seatLabel(this),
                    DoorsRules.keyLine(Prefs.me(this)), null));
            check(arc, key);
            page.add(Plain.row(this, R.drawable.o24_ic_smartphone, "", t("b1s.showTitle"),
                    t("b1s.showRowLine"), v -> inMode(DeviceInActivity.SHOW)));
            page.add(Plain.row(this, R.drawable.o24_ic_key_round, "", t("b1s.changeTitle"), null,
                    v -> inMode(DeviceInActivity.CHANGE)));
            page.add(Plain.row(this, R.drawable.o24_ic_users, "", t("b1.invite"), t("b1.inviteRowLine"),
                    v -> startActivity(new Intent(this, InviteActivity.class))));
            // Sign-out goes through a confirming card; "Not now" does nothing.
            page.add(Plain.row(this, R.drawable.o24_ic_log_out, "", "Sign out", "This device forgets its key",
                    v -> Plain.card(this, "Sign out?", "Coming back takes a code from a device that's in, or your PIN.",
                            null, "Sign out", () -> signOut(arc), "Not now", null)));
        }
        if (Plain.tv(this)) return;
        // Captured at fill time; the tap writes the flipped value and redraws.
        boolean on = PhoneDoor.on(this);
        page.add(Plain.row(this, R.drawable.o24_ic_wifi, "", "This phone's door",
                on ? "On: the ARC can wake this phone on Wi-Fi · tap to turn it off" : "Off · tap to turn it on",
                v -> { PhoneDoor.setOn(this, !on); fill(); }));
        List<String> watches = PhoneDoor.watches(this);
        // The row appears only while some watch is paired.
        if (!watches.isEmpty()) page.add(Plain.row(this, R.drawable.o24_ic_unlink, "", "Forget the watches",
                "Paired: " + String.join(", ", watches), v -> { PhoneDoor.forgetWatches(this); fill(); }));
    }

    private void inMode(String mode) {
        startActivity(new Intent(this, DeviceInActivity.class).putExtra(DeviceInActivity.EXTRA_MODE, mode));
    }

    /** Does the ARC still know this key? Asked out loud here (the glass asks quietly). */
    private void check(Arc arc, View row) {
        // Runs on BG and answers on the UI thread; the row keeps its saved key line until then.
        BG.execute(() -> {
            String line = null;
            boolean gone = false;
            try {
                Arc.Reply r = arc.me();
                // A 401, or signed_in:false: the ARC doesn't know the key, as GlassActivity reads it.
                gone = r.code == 401 || (r.code == 200 && Boolean.FALSE.equals(r.m.get("signed_in")));
                if (gone) line = "The ARC doesn't know this key any more · tap to sign in again";
                else if (r.ok()) { Prefs.saveMe(this, r.m); line = DoorsRules.keyLine(r.m); }
            } catch (IOException e) { line = e.getMessage(); }
            // Copied into finals for the UI-thread lambda.
            String out = line;
            boolean dead = gone;
            runOnUiThread(() -> {
                Plain.retext(row, out);
                // Only a key the ARC no longer knows makes the row tappable, signing out and
                // opening sign-in.
                if (dead) {
                    row.setFocusable(true);
                    row.setOnClickListener(v -> { Prefs.signOut(this); startActivity(DeviceInActivity.start(this)); });
                }
            });
        });
    }

    /** The phone forgets the seat at once; the ARC is told after, best-effort. */
    private void signOut(Arc arc) {
        // The page redraws at once without waiting; a failed call to the ARC is ignored.
        Prefs.signOut(this);
        BG.execute(() -> { try { arc.signOut(); } catch (IOException ignored) { } });
        fill();
    }

    /** A typed host, host:port or [v6]:port (or a pasted URL). */
    private void where() {
        EditText f = Plain.field(this, "host or host:port", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (Prefs.hasWhere(this)) f.setText(Link.address(Prefs.host(this), Prefs.port(this)));
        Plain.card(this, "Where is the ARC?", "Its name or address, with :port when it isn't the usual one.",
                f, "Keep it", () -> {
                    // A read without a host keeps the old address and shows a note.
                    Link.Read r = Link.address(f.getText().toString());
                    if (!r.hasHost()) { Plain.note(this, "That isn't an address."); return; }
                    Prefs.setWhere(this, r.host, r.port);
                    fill();
                }, "Not now", null);
    }

    /* ---- look, panes, words --------------------------------------------- */

    private void look() {
        head("Look");
        // Each tap saves the next mode, wrapping: with three modes, index 2 saves MODES[0].
        int i = Arrays.asList(LookTable.MODES).indexOf(LookTable.saved(this));
        page.add(Plain.row(this, R.drawable.o24_ic_palette, "", "The Look Table: " + LookTable.MODE_NAMES[i],
                LookTable.MODE_LINES[i] + " · tap for the next",
                v -> { LookTable.save(this, LookTable.MODES[(i + 1) % LookTable.MODES.length]); fill(); }));
        head("Look · Panes");
        boolean place = Prefs.placeOn(this), simple = Prefs.simple(this);
        page.add(Plain.row(this, R.drawable.o24_ic_house, "", "The Place pane",
                place ? "On: home is where the ARC answers" : "Off · tap to turn it on",
                v -> { Prefs.set(this, "place_on", !place); fill(); }));
        page.add(Plain.row(this, R.drawable.o24_ic_bluetooth, "", "Company",
                Prefs.companyOn(this) ? "On: " + Prefs.companyName(this) + " · tap to turn it off"
                        : "Off · tap to pick a paired device", v -> company()));
        // Only while picking; the row shows d[1] over d[0], and a tap saves it and ends picking.
        if (picking) for (String[] d : Company.paired(this)) {
            page.add(Plain.row(this, 0, "\u00b7", d[1], d[0],
                    v -> { Prefs.setCompany(this, d[0], d[1], d[1]); picking = false; fill(); }));
        }
        page.add(Plain.row(this, R.drawable.o24_ic_eye, "", "Simple",
                simple ? "On: the words show at rest on the glass" : "Off · tap to turn it on",
                v -> { Prefs.set(this, "simple", !simple); fill(); }));
    }

    private void company() {
        // A tap while Company is on turns it off.
        if (Prefs.companyOn(this)) { Prefs.setCompany(this, null, null, null); picking = false; fill(); return; }
        if (!Company.possible()) { Plain.note(this, "Company needs Android 12 or later."); return; }
        // Without permission the request goes up and the answer decides picking.
        if (!Company.allowed(this)) { requestPermissions(Company.needs(), COMPANY); return; }
        // Picking still turns on, so the list is simply empty.
        if (Company.paired(this).isEmpty()) Plain.note(this, "Nothing is paired with this phone yet.");
        picking = true;
        fill();
    }

    // onResume follows the permission card and fills the page.
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        // Picking turns on only if the permission is now held.
        if (req == COMPANY) picking = Company.allowed(this);
    }

    private void words() {
        head("Words");
        LauncherRules.Chosen ch = Prefs.chosen(this);
        boolean es = "es".equals(ch.lang);
        page.add(Plain.row(this, R.drawable.o24_ic_languages, "", es ? "Español" : "English",
                es ? "Toca para English" : "Tap for Español", v -> {
                    // The language flips in the saved choice first, so the page and any upload use
                    // the new value.
                    ch.lang = es ? "en" : "es";
                    Prefs.setChosen(this, ch);
                    Arc arc = Prefs.arc(this);
                    // Only the language goes up; null switches are left out of the body.
                    if (Prefs.signedIn(this)) BG.execute(() -> {
                        try { arc.setPages(null, null, ch.lang); } catch (IOException ignored) { }
                    });
                    fill();
                }));
    }

    /* ---- the One home: door, width, city, put away --------------------- */

    /** Which home the home way opens: the One home or the classic pages. */
    private void home() {
        head("Home");
        boolean one = Ways.one(this);
        page.add(Plain.row(this, R.drawable.o24_ic_layout_grid, "", one ? "One home" : "Classic pages",
                one ? "Your home · tap for the classic pages" : "Your home · tap for the One home",
                v -> { Ways.setOne(this, !one); fill(); }));
    }

    private void yourDoor(String door) {
        head("Your door");
        for (int i = 0; i < DoorsRules.DOORS.length; i++) {
            String d = DoorsRules.DOORS[i];
            // A filled circle marks the current door; a tap saves that door.
            page.add(Plain.row(this, 0, d.equals(door) ? "\u25cf" : "\u25cb", DoorsRules.DOOR_NAMES[i],
                    DoorsRules.DOOR_LINES[i], v -> {
                        Prefs.of(this).edit().putString(DoorsRules.PREF_DOOR, d).apply();
                        fill();
                    }));
        }
        // The one-room row exists only for Beginner.
        if (!DoorsRules.BEGINNER.equals(door)) return;
        // Beginner's one room: any room but the two it always has and work, which needs a key.
        List<String> ids = new ArrayList<>(Arrays.asList(RoomSpec.ORDER));
        ids.removeAll(Arrays.asList(RoomSpec.WEATHER, RoomSpec.HOME, RoomSpec.WORK));
        // An unset room reads as "finance".
        String room = Prefs.of(this).getString(DoorsRules.PREF_ONE_ROOM, "finance");
        page.add(Plain.row(this, R.drawable.o24_ic_door_open, "", "The one room: " + roomTitle(room),
                "Beside Weather and Home · tap for the next", v -> {
                    Prefs.of(this).edit().putString(DoorsRules.PREF_ONE_ROOM,
                            ids.get((ids.indexOf(room) + 1) % ids.size())).apply();
                    fill();
                }));
    }

    private void width(String door) {
        head("Dock width");
        // The saved width, 2 when unset, goes through DoorsRules.width for this door.
        int w = DoorsRules.width(Prefs.of(this).getInt(DoorsRules.PREF_WIDTH, 2), door);
        for (int n = DoorsRules.minWidth(door); n <= DoorsRules.maxWidth(door); n++) {
            // A final copy of n for the lambda.
            int k = n;
            page.add(Plain.row(this, 0, n == w ? "\u25cf" : "\u25cb", DoorsRules.widthName(n), null, v -> {
                Prefs.of(this).edit().putInt(DoorsRules.PREF_WIDTH, k).apply();
                fill();
            }));
        }
        if (DoorsRules.BEGINNER.equals(door)) page.line("Beginner is 2 + O + 2. Your door: Advanced lets you choose.");
    }

    private void city() {
        head("City");
        // The current city's row gets the filled circle; a tap saves that city.
        String now = SkyRenderer.cityName(this);
        for (String[] c : SkyScene.CITIES) {
            page.add(Plain.row(this, 0, c[0].equals(now) ? "\u25cf" : "\u25cb", c[0], null,
                    v -> { SkyRenderer.setCity(this, c[0]); fill(); }));
        }
    }

    /** Rooms put away on the One home; a tap brings one back. */
    private void putAway() {
        head("Put away");
        Object saved;
        // Unparsable JSON falls back to null.
        try { saved = Json.parse(Prefs.of(this).getString(OneHomeActivity.PREF_ARRANGE, "{}")); }
        catch (RuntimeException e) { saved = null; }
        RoomSpec.Arrange a = RoomSpec.Arrange.of(Arc.map(saved));
        if (a.away.isEmpty()) page.line("Nothing is put away.");
        for (String id : a.away) {
            // A room's own name wins over its spec title.
            page.add(Plain.row(this, 0, "", a.name.containsKey(id) ? a.name.get(id) : roomTitle(id),
                    "Tap to bring it back", v -> {
                        // The room comes off the away list and the whole arrangement is saved
                        // back.
                        a.away.remove(id);
                        Prefs.of(this).edit().putString(OneHomeActivity.PREF_ARRANGE, Json.write(a.toMap())).apply();
                        fill();
                    }));
        }
    }

    // onResume follows the picker and fills the page.
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only an OK result carrying data records the folder.
        if (req == FOLDER && res == RESULT_OK && data != null) RoomData.chosen(this, data.getData());
    }
}
