package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The one home, signed out, driven by touch: the sky and its menu, the rooms, the worlds, the
 *  A-Z drawer, the dock's O and an NFC tag. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OneHomeActivityTest {
    private ActivityController<OneHomeActivity> run;
    private OneHomeActivity home;
    private View root;

    @Before
    public void fresh() {
        Apps.forget();
        HoldMenu.dismissOpen();
        HoldMenu.Sheet.dismissOpen();
    }

    private void open() {
        run = Robolectric.buildActivity(OneHomeActivity.class).setup();
        home = run.get();
        root = Phone.root(home);
    }

    @Test
    public void theSkyMenuReachesEachOfItsScreens() {
        open();
        String[][] rows = {
                {"City", SettingsActivity.class.getName(), "city"},
                {"Dock width", SettingsActivity.class.getName(), "width"},
                {"Your door", SettingsActivity.class.getName(), null},
                {"The phone's senses", SensesActivity.class.getName(), null},
                {"Point at downtown", ArActivity.class.getName(), null}};
        for (String[] row : rows) {
            holdSky();
            tapTop(row[0]);
            Intent went = Phone.next(home);
            assertEquals(row[0], row[1], went.getComponent().getClassName());
            assertEquals(row[2], went.getStringExtra("io.torrafen.arc.alpha2.SETTINGS_AT"));
        }
        holdSky();
        tapTop("Set the live sky as wallpaper");
        Intent live = Phone.next(home);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, live.getAction());
        assertEquals(SkyWallpaperService.class.getName(), ((ComponentName) live.getParcelableExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)).getClassName());

        // Pace and depth step on and the menu comes back with the next choice bracketed.
        holdSky();
        String pace = detail("Pace");
        tapTop("Pace");
        assertTrue(!pace.equals(detail("Pace")));
        tapTop("Depth");
        assertEquals("still", Prefs.of(home).getString("o26_sky_depth", null)); // Full wraps to Still
    }

    /** A first start seeds Calm (the Slow stop); a later start brings back the pace stored before. */
    @Test
    public void theAppsStartSeedsThePaceOrBringsTheStoredOneBack() {
        open();
        holdSky();
        assertTrue(detail("Pace"), detail("Pace").contains("[Calm]"));
        home.getSharedPreferences("triolume", 0).edit().putInt("pace", 2).commit();
        home.getApplication().onCreate();
        HoldMenu.dismissOpen();
        holdSky();
        assertTrue(detail("Pace"), detail("Pace").contains("[Lively]"));
        HoldMenu.dismissOpen();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tiles measure their text as a phone does
    public void theRoomsPageOpensArrangesSizesRenamesAndPutsAway() {
        advanced();
        open();
        nextPage();
        settle();
        // A tile one row high holds its three glance lines: Finance's next bill is inside it.
        ViewGroup money = (ViewGroup) tile("Finance");
        android.widget.TextView bill = (android.widget.TextView) money.getChildAt(money.getChildCount() - 1);
        assertEquals("Next: Rent Jul 1", bill.getText().toString());
        assertTrue(bill.getHeight() >= bill.getPaddingTop() + bill.getLayout().getHeight());
        // Music's stock data shows its practice face until USB audio is plugged in.
        assertNotNull(Phone.find(tile("Music"), "Practice face"));
        shadowOf(home.getSystemService(AudioManager.class)).setInputDevices(java.util.List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()));
        run.pause().resume();
        assertNotNull(Phone.find(tile("Music"), "Studio face"));
        assertNotNull(Phone.find(tile("Music"), "Recording: take 3"));
        Phone.tap(home, "Finance");
        RoomPage finance = page();
        assertEquals("finance", finance.room);
        home.onBackPressed();
        assertNull(page());

        // Hold a tile: its menu; Size steps it to the next size and arranging begins.
        hold(tile("Finance"));
        tapTop("Size");
        assertTrue(Prefs.of(home).getString(OneHomeActivity.PREF_ARRANGE, "")
                .contains("\"finance\":\"2x2\""));
        // While arranging, a tile dragged onto another takes its place.
        drag(tile("Home"), tile("Weather"));
        assertEquals("home", home.shownRooms().get(0));
        home.onBackPressed(); // arranging ends

        hold(tile("Music"));
        tapTop("Rename");
        find(top(), EditText.class).setText("Studio");
        tapTop("Keep this name");
        assertNotNull(tile("Studio"));
        home.onBackPressed(); // the hold lifted the tile: arranging ends

        hold(tile("Studio"));
        tapTop("Data");
        assertEquals("Choose the rooms' folder first: Settings, Rooms folder.",
                ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        hold(tile("Studio"));
        tapTop("Put the room away");
        assertTrue(!home.shownRooms().contains("music"));
        assertNull(Phone.find(root, "Studio"));
    }

    /** Settings' "Put away" brings a room back to the home that stayed open behind it. */
    @Test
    public void aRoomPutAwayComesBackFromSettings() {
        advanced();
        open();
        nextPage();
        hold(tile("Music"));
        tapTop("Put the room away");
        run.pause().stop();
        SettingsActivity settings = Phone.open(SettingsActivity.class);
        Phone.tap(settings, "Tap to bring it back");
        run.restart().start().resume();
        assertTrue(home.shownRooms().contains("music"));
        assertNotNull(tile("Music"));
    }

    @Test
    public void aRoomTakesAnAppAndAWidget() {
        install("com.example.fake");
        open();
        nextPage();
        Phone.tap(home, "Finance");
        tapIn(page(), "Add");
        tapTop("An app");
        tapTop("com.example.fake");
        assertEquals("com.example.fake is in Finance.", ShadowToast.getTextOfLatestToast());
        assertNotNull(Phone.find(page(), "com.example.fake"));
        tapIn(page(), "Add");
        tapTop("A Triolume widget");
        tapTop("Parts count");
        assertNotNull(Phone.find(page(), "Parts count"));
        // Edit mode dims the dock; Done writes the layout with the app in it.
        tapIn(page(), "Edit");
        assertEquals(0.4f, Phone.find(root, "The dock").getAlpha(), 0);
        tapIn(page(), "Done");
        assertTrue(read(new java.io.File(home.getFilesDir(), "one/layout.json"))
                .contains("com.example.fake/com.example.fake.Main"));
    }

    /** Every room has its stock spec and data, in the shapes RoomSpec checks. */
    @Test
    public void everyRoomHasItsStockSpecAndData() {
        for (String id : RoomSpec.ORDER) {
            java.util.Map<String, Object> spec = RoomData.spec(Phone.context(), id);
            assertEquals(id, java.util.List.of(), RoomSpec.check(spec, id));
            assertEquals(id, java.util.List.of(), RoomSpec.checkData(RoomData.read(Phone.context(), id),
                    id, Arc.str(spec, "tile")));
        }
    }

    @Test
    public void theWorldsPageEntersSharesAndTakesKeys() {
        open();
        nextPage();
        nextPage();
        Phone.tap(home, "The Glass Garden");
        assertEquals("glass-garden", Phone.next(home).getStringExtra(WorldActivity.EXTRA_ID));

        hold(Phone.find(root, "The Night Library"));
        tapTop("Share a key");
        Intent share = Phone.next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The Night Library: triolume://world/night-library",
                share.getStringExtra(Intent.EXTRA_TEXT));

        Phone.tap(home, "Enter a key");
        find(top(), EditText.class).setText("triolume://world/night-library");
        tapTop("Open the world");
        assertEquals("night-library", Phone.next(home).getStringExtra(WorldActivity.EXTRA_ID));
        Phone.tap(home, "Enter a key");
        tapTop("Scan a QR card");
        Intent scan = Phone.next(home);
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("card", scan.getStringExtra(ScanActivity.EXTRA_MODE));
    }

    @Test
    public void theDrawerOpensHidesAndMovesApps() {
        install("com.example.fake");
        install("com.example.other");
        open();
        swipeUp();
        Phone.until(home, "All apps \u00b7 A to Z");
        DrawerView drawer = find(root, DrawerView.class);
        Phone.tap(home, "com.example.fake"); // handed to the launcher service; the drawer closes
        assertEquals(View.GONE, drawer.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast()); // no "That app didn't open."

        swipeUp();
        hold(Phone.find(drawer, "com.example.other"));
        tapTop("Hide from the drawer");
        assertNull(Phone.find(drawer, "com.example.other"));
        hold(Phone.find(drawer, "com.example.fake"));
        tapTop("Put in a room");
        tapTop("Home");
        assertEquals("com.example.fake is in Home.", ShadowToast.getTextOfLatestToast());
        assertTrue(home.roomApps().get("home").contains("com.example.fake/com.example.fake.Main"));

        // "Move in the dock", then a touch on an empty seat puts the app there.
        swipeUp();
        hold(Phone.find(drawer, "com.example.fake"));
        tapTop("Move in the dock");
        hold(Phone.find(root, "An empty seat in the dock"));
        assertTrue(java.util.Arrays.asList(HomeLayout.fromJson(Prefs.of(home).getString(OneHomeActivity.DOCK,
                null)).dock).contains("com.example.fake/com.example.fake.Main"));
    }

    @Test
    public void holdingASeatOfTheDialAssignsIt() {
        advanced();
        open();
        View o = Phone.find(root, "The O.");
        hold(o); // the dial opens, and stays open when the finger lifts on the O
        hold(dialSeat(o, 2).x, dialSeat(o, 2).y); // a held seat asks what it opens
        tapTop("Say it");
        assertEquals("say", DrawerRules.strings(Json.parse(
                Prefs.of(home).getString(OneHomeActivity.PREF_DIAL, null))).get(2));
        // Tapped, the seat becomes what the O opens, and the O opens it.
        hold(o);
        android.graphics.PointF seat = dialSeat(o, 2);
        long t = SystemClock.uptimeMillis();
        settle();
        touch(MotionEvent.ACTION_DOWN, seat.x, seat.y, t);
        touch(MotionEvent.ACTION_UP, seat.x, seat.y, t); // a tap
        ShadowLooper.idleMainLooper();
        assertEquals("say", Prefs.of(home).getString("o26_o_opens", null));
        assertEquals(SayActivity.class.getName(), Phone.next(home).getComponent().getClassName());
    }

    @Test
    public void anNfcTagOpensItsWorldOrMarksItsPlace() {
        open();
        run.newIntent(tag(NdefRecord.createUri("triolume://world/glass-garden")));
        assertEquals("glass-garden", Phone.next(home).getStringExtra(WorldActivity.EXTRA_ID));
        run.newIntent(tag(NdefRecord.createTextRecord("en", "triolume://tag?place=Kitchen")));
        assertEquals("Here: Kitchen", ShadowToast.getTextOfLatestToast());
        assertEquals("Kitchen", home.getSharedPreferences(Senses.FILE, Context.MODE_PRIVATE)
                .getString("tag_place", null));
    }

    /** Robolectric keeps no trigger sensors: this one holds who waits for the phone to move. */
    @Implements(className = "android.hardware.SystemSensorManager")
    public static class Moves extends ShadowSensorManager {
        static TriggerEventListener waiting;

        @Implementation
        protected boolean requestTriggerSensorImpl(TriggerEventListener listener, Sensor sensor) {
            waiting = listener;
            return true;
        }
    }

    @Test
    @Config(shadows = Moves.class)
    public void theSkyHoldsStillWhileARideLastsAndLetsGoAfter() {
        Context c = Phone.context();
        shadowOf((Application) c).grantPermissions(SenseRules.P_MOTION);
        SensorManager sm = c.getSystemService(SensorManager.class);
        Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(steps);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        open();
        stepsSoFar(sm, steps, 1000);
        // The phone moves and takes no steps: it rides.
        Moves.waiting.onTrigger(ReflectionHelpers.callConstructor(TriggerEvent.class, ClassParameter.from(int.class, 1)));
        assertEquals(SkyScene.STILL, SkyScene.maxPace());
        stepsSoFar(sm, steps, 1030); // it walks: the ride is over
        assertEquals(SkyScene.FULL, SkyScene.maxPace());
        run.pause();
    }

    // ---- the phone ----

    private static void advanced() {
        Prefs.of(Phone.context()).edit().putString("o26_door", "advanced").apply();
    }

    /** A launchable app on the phone, as the package manager and the launcher see it. Under
     *  Robolectric the launcher labels it with its package name. */
    private static void install(String pkg) {
        Context c = Phone.context();
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo ai = shadowOf(c.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(cn, main);
        UserHandle me = Process.myUserHandle();
        Object internal = new LauncherActivityInfoInternal(ai, null, me);
        shadowOf(c.getSystemService(LauncherApps.class)).addActivity(me, ReflectionHelpers.callConstructor(
                LauncherActivityInfo.class, ClassParameter.from(Context.class, c),
                ClassParameter.from(LauncherActivityInfoInternal.class, internal)));
    }

    private static void stepsSoFar(SensorManager sm, Sensor steps, float total) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(steps, new float[] {total}).build(), steps);
    }

    private static Intent tag(NdefRecord record) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(record)});
    }

    private static String read(java.io.File f) {
        try { return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"); }
        catch (java.io.IOException e) { return ""; }
    }

    /** The open room's page, or null. */
    private RoomPage page() {
        return find(root, RoomPage.class);
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T in = find(((ViewGroup) v).getChildAt(i), type);
                if (in != null) return in;
            }
        return null;
    }

    /** A room's tile on the rooms page. */
    private View tile(String words) {
        View v = Phone.find(find(root, RoomPage.Grid.class), words);
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        return v;
    }

    /** Where seat i of the O's dial is drawn, as the dial places it around the O. */
    private android.graphics.PointF dialSeat(View o, int i) {
        int[] at = new int[2];
        o.getLocationOnScreen(at);
        float d = home.getResources().getDisplayMetrics().density;
        float cx = at[0] + o.getWidth() / 2f, cy = Math.min(at[1] + o.getHeight() / 2f,
                home.getResources().getDisplayMetrics().heightPixels
                        - (DockRules.DIAL_RADIUS_DP + DockRules.DIAL_SEAT_DP / 2f) * d);
        double a = Math.toRadians(DockRules.dialAngle(i));
        return new android.graphics.PointF(cx + (float) Math.cos(a) * DockRules.DIAL_RADIUS_DP * d,
                cy + (float) Math.sin(a) * DockRules.DIAL_RADIUS_DP * d);
    }

    // ---- hands ----

    /** A hold on the sky's middle just above the dock: at the horizon the sun and the moon stand
     *  east or west, never there, so the sky gives the hold to its menu. */
    private void holdSky() {
        float[] dock = mid(Phone.find(root, "The dock"));
        hold(root.getWidth() / 2f, dock[1] - Dock.height(home) / 2f - 48);
        assertNotNull("no menu", top());
    }

    private void touch(int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    private void hold(float x, float y) {
        settle();
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, x, y, t);
        ShadowLooper.idleMainLooper();
    }

    private void hold(View v) {
        float[] m = mid(v);
        hold(m[0], m[1]);
    }

    private void swipe(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x0, y0, t);
        for (int i = 1; i <= 8; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, t);
        }
        touch(MotionEvent.ACTION_UP, x1, y1, t);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private void drag(View from, View to) {
        float[] a = mid(from), b = mid(to);
        swipe(a[0], a[1], b[0], b[1]);
    }

    /** A swipe up the sky: the drawer. */
    private void swipeUp() {
        swipe(root.getWidth() / 2f, root.getHeight() * 0.6f, root.getWidth() / 2f, root.getHeight() * 0.2f);
    }

    /** A swipe to the left: the pager's next page. */
    private void nextPage() {
        swipe(root.getWidth() * 0.8f, root.getHeight() * 0.5f, root.getWidth() * 0.2f, root.getHeight() * 0.5f);
    }

    /** A view's middle on the screen, once a frame has laid out views just built. */
    private static float[] mid(View v) {
        settle();
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return new float[]{xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f};
    }

    private static void settle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The topmost overlay (a menu, a sheet or the dial), or null when only the home shows. */
    private View top() {
        ViewGroup content = home.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last == content.getChildAt(0) ? null : last;
    }

    private void tapTop(String words) {
        tapIn(top(), words);
    }

    /** Taps the row or cell in scope that shows the words. */
    private static void tapIn(View scope, String words) {
        View v = row(scope, words);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View row(View scope, String words) {
        View v = scope == null ? null : Phone.find(scope, words);
        assertNotNull("not shown: " + words + (scope == null ? "" : "\n" + String.join("\n", Phone.texts(scope))), v);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    /** A menu row's words and detail, as it says them. */
    private String detail(String words) {
        return String.valueOf(row(top(), words).getContentDescription());
    }
}
