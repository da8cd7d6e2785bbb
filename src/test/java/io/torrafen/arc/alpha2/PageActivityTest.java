/*
 * Checks that PageActivity keeps a page's WebView alive while other pages are opened on top of it.
 * The activity starts on vessel "a", then new intents bring b, c, d and a again. The test expects
 * the WebView shown at the end to be the same object as the first one, and never destroyed.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The hosted page's window and the pages it keeps. */
@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {
    private static Intent page(String vessel) {
        // The vessel name fills the URL's last segment and two other string arguments, so each
        // page differs only by that name.
        return PageActivity.open(Phone.context(), "https://vessels.example/vessel/" + vessel, vessel, null, vessel);
    }

    private static WebView shown(PageActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // This assumes the content's first child is a group with the WebView as its first child;
        // another layout would cast wrongly here.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void backToTheOldestOfThreeKeptPagesFindsItKept() {
        ActivityController<PageActivity> run = Robolectric.buildActivity(PageActivity.class, page("a")).setup();
        ShadowLooper.idleMainLooper();
        WebView a = shown(run.get());
        // Three other pages come between the two visits to "a", so "a" is the oldest kept page
        // when it is asked for again.
        for (String vessel : new String[] {"b", "c", "d", "a"}) run.newIntent(page(vessel));
        ShadowLooper.idleMainLooper();
        assertSame(a, shown(run.get()));
        assertFalse(shadowOf(a).wasDestroyCalled());
    }
}
