package io.torrafen.arc.alpha2;

import android.app.Application;

/**
 * The app's process: every start passes here once (the launcher's icon, a home press, the live
 * wallpaper, a link), so the stored pace is loaded, or seeded on a first run, before any screen.
 */
public class Alpha2App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Pace.init(this);
    }
}
