package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorldActivityTest {

    @Before
    public void noSheetLeftOpen() {
        HoldMenu.Sheet.dismissOpen();
    }

    @Test
    public void aWorldFromTheOneHomeOpensWithItsDoorAndBackGoesHome() {
        List<String> left = new ArrayList<>(List.of("glass-garden", "night-library"));
        WorldsPage.setLeft(Phone.context(), left);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        WorldActivity.open(home, "glass-garden", null);
        WorldActivity world = Phone.open(WorldActivity.class, Phone.next(home));
        Phone.until(world, "The Glass Garden \u00b7 ");
        assertEquals(List.of("night-library"), WorldsPage.left(world));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // the world opens first, then its door
        Phone.tap(world, "Enter");
        assertEquals("Enter opens here when this world's door is on the ship.", ShadowToast.getTextOfLatestToast());
        world.onBackPressed();   // the open door sheet takes the first back
        assertNull(Phone.find(Phone.root(world), "The garden door"));
        assertFalse(world.isFinishing());
        world.onBackPressed();
        assertTrue(world.isFinishing());
    }

    @Test
    public void aTriolumeLinkOpensItsWorldAndAnUnknownOneDoesNot() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("triolume://world/night-library"));
        assertEquals(WorldActivity.class.getName(),
                Phone.context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        WorldActivity world = Phone.open(WorldActivity.class, new Intent(link).setClass(Phone.context(), WorldActivity.class));
        Phone.until(world, "The Night Library \u00b7 ");
        assertFalse(world.isFinishing());

        WorldActivity none = Phone.open(WorldActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("triolume://world/nowhere")).setClass(Phone.context(), WorldActivity.class));
        assertTrue(none.isFinishing());
        assertEquals("That key doesn't open here.", ShadowToast.getTextOfLatestToast());
    }
}
