package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The phone's door (fixed ports, as the code has them: TLS 8448 and the UDP knock 47475, reached on
 * loopback) and the watch that pairs with it and talks through it to the ARC.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorServiceTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();
    /**
     * Kept so stop can destroy the service the test built; it stays null when a test fails before
     * openDoor.
     */
    private ServiceController<DoorService> door;
    /**
     * A single background thread for the watch side, since WatchLink.pair blocks until the phone's
     * person answers on the main thread.
     */
    private final ExecutorService watch = Executors.newSingleThreadExecutor();

    @Before
    public void signInOnWifi() throws Exception {
        // Gives the active network a Wi-Fi transport in Robolectric's shadow, which the first
        // test's "Open on this Wi-Fi" line depends on.
        ConnectivityManager cm = Phone.context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @After
    public void stop() {
        if (door != null) door.destroy();
        // PhoneDoor's core, its registered flag and its "front" stream are static and outlive one
        // test, so each is reset here.
        PhoneDoor.closeCore();
        PhoneDoor.registered = false;
        PhoneDoor.stream(Phone.context()).release("front");
        // shutdownNow interrupts a pairing call still waiting on the watch thread.
        watch.shutdownNow();
    }

    private static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The same 20 ms polling as the screen helpers; done is checked once more after the loop,
        // so the assertion reflects the final state.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("never: " + what, done.getAsBoolean());
    }

    /** The view whose whole text is the words (the card's own line also says "Yes"). */
    private static View button(View v, String words) {
        // Unlike the press helper in DeviceInActivityTest, visibility and clickability aren't
        // checked here; contentEquals compares the CharSequence as it stands.
        if (v instanceof TextView && words.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View in = button(((ViewGroup) v).getChildAt(i), words);
                if (in != null) return in;
            }
        }
        return null;
    }

    /** The Here bay in front opens the door service, as any door screen does; the door opens. */
    private ActivityController<BayActivity> openDoor() throws Exception {
        ActivityController<BayActivity> here = Robolectric.buildActivity(BayActivity.class,
                new Intent(Phone.context(), BayActivity.class).putExtra(BayActivity.EXTRA_BAY, 3)).setup();
        // Robolectric records a started service without running it, so the test takes the intent
        // the bay sent and builds the service from it itself.
        Intent start = shadowOf(here.get()).getNextStartedService();
        assertEquals(DoorService.class.getName(), start.getComponent().getClassName());
        // startCommand with flags 0 and start id 1.
        door = Robolectric.buildService(DoorService.class, start).create().startCommand(0, 1);
        // The door counts as open only once PhoneDoor.registered turns true.
        until("the door is on the ARC's board", () -> PhoneDoor.registered);
        return here;
    }

    /** The watch knocks (here on loopback alone) and finds the phone. */
    private static WatchLink.Phone knock() throws Exception {
        // Knocks on loopback alone, on the knock port, waiting up to 3000 ms; exactly one phone
        // must answer.
        List<WatchLink.Phone> found = WatchLink.knock(List.of(InetAddress.getLoopbackAddress()), PhoneDoorCore.KNOCK, 3000);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The watch asks to pair; the phone's card shows the six digits and its person answers. */
    private WatchLink.Answer pair(WatchLink.Phone phone, String shown, String answer) throws Exception {
        // Runs on the watch thread because pair blocks, while the test thread below keeps idling
        // the looper for the dialog.
        Future<WatchLink.Answer> pairing = watch.submit(() -> WatchLink.pair(phone, "Pixel Watch"));
        until("the phone asks", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Phone.find(card, "Pair Pixel Watch?"));
        assertNotNull(Phone.find(card, shown));
        button(card, answer).performClick();
        // Clicking the answer releases the pending pair call, whose result is awaited for up to 15
        // s.
        return pairing.get(15, TimeUnit.SECONDS);
    }

    @Test
    public void theDoorOpensOnWifiAndAPairedWatchSaysThroughItToTheArc() throws Exception {
        ActivityController<BayActivity> here = openDoor();
        // Pause and resume put the bay through its resume again, after the door has registered.
        here.pause().resume();
        Phone.until(here.get(), "Open on this Wi-Fi: the ARC can wake this phone");
        String code = PhoneDoor.code(Phone.context());
        // The six-digit code is shown as two groups of three, for example "123456" as "123 456".
        String shown = code.substring(0, 3) + " " + code.substring(3);
        Phone.until(here.get(), "the watch will show " + shown);

        WatchLink.Phone phone = knock();
        assertEquals(PhoneDoorCore.PORT, phone.port);
        WatchLink.Answer paired = pair(phone, shown, "Yes");
        // paired.say is the failure message if pairing wasn't ok.
        assertTrue(paired.say, paired.ok);

        // What it says goes through the phone to the ARC; its IO comes from the phone.
        assertEquals("The ARC heard: lights on.", WatchLink.say(phone, paired.token, "lights on").say);
        WatchLink.Answer io = WatchLink.io(phone, paired.token);
        assertTrue(io.say, io.say.startsWith("Signed in as "));
        assertTrue(io.lines.toString(), io.lines.contains("The door is open on this Wi-Fi"));
        here.pause().resume();
        Phone.until(here.get(), "Paired: Pixel Watch");
    }

    @Test
    public void aWatchThePhoneSaidNoToGetsNoTokenAndNoVerbs() throws Exception {
        openDoor();
        WatchLink.Phone phone = knock();
        // Pinned to another phone's certificate, the watch gets no answer from this door.
        try {
            // The pin is the hash of a single byte, which can't match this door's certificate, so
            // the TLS handshake must fail.
            WatchLink.call(phone.ip, phone.port, Door.sha256(new byte[] {1}), null, "GET", "/app/hello", null, 4000);
            throw new AssertionError("another phone's pin reached this door");
        } catch (SSLHandshakeException expected) {
        }
        String code = PhoneDoor.code(Phone.context());
        WatchLink.Answer refused = pair(phone, code.substring(0, 3) + " " + code.substring(3), "No");
        assertEquals("The phone didn't say yes.", refused.say);
        assertEquals(null, refused.token);
        try {
            // A token the door never issued must be refused with 401.
            WatchLink.io(phone, "0".repeat(64));
            throw new AssertionError("an unknown token was served");
        } catch (WatchLink.Refused r) {
            assertEquals(401, r.code);
        }
        // The refused watch was not kept.
        assertTrue(PhoneDoor.watches(Phone.context()).isEmpty());
    }
}
