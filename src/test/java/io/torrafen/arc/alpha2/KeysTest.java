/*
 * Checks that Keys stores, reports, returns and forgets secrets by name on Robolectric's
 * application context, and that a stored secret doesn't appear among the values of the "alpha2"
 * shared preferences.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The seat key that signing in rests on: kept apart from the prefs, gone once forgotten. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    @Test
    public void aSecretIsKeptUntilForgottenOrPutAsNull() {
        Context c = RuntimeEnvironment.getApplication();
        // Nothing is stored yet, so get returns null.
        assertNull(Keys.get(c, "seat"));
        Keys.put(c, "seat", "token-1");
        Keys.put(c, "phonedoor:key", "k");
        assertTrue(Keys.has(c, "seat"));
        assertEquals("token-1", Keys.get(c, "seat"));
        assertEquals("k", Keys.get(c, "phonedoor:key"));
        // Scans every value in the "alpha2" prefs file for the token.
        assertFalse(c.getSharedPreferences("alpha2", Context.MODE_PRIVATE).getAll().containsValue("token-1"));
        Keys.forget(c, "seat");
        assertFalse(Keys.has(c, "seat"));
        // Putting null clears the entry as forget does.
        Keys.put(c, "phonedoor:key", null);
        assertNull(Keys.get(c, "phonedoor:key"));
    }
}
