package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Entry point: routes to the first screen for the sign-in state, device and chosen way. */
public class StartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!"".isEmpty()) {
            startActivity(new Intent().setClassName(this, "io.torrafen.arc.alpha2.DayActivity"));
            finish();
            return;
        }

        Intent target;
        // Sign-in is checked before device. A signed-out TV or kit gets first run, and any other
        // device the one-home screen.
        if (!Prefs.signedIn(this) && !Plain.tv(this) && !Plain.kitCcc(this)) {
            target = new Intent(this, OneHomeActivity.class);
        } else if (!Prefs.signedIn(this)) {
            target = new Intent(this, FirstRunActivity.class);
        } else if (Plain.tv(this)) {
            target = new Intent(this, TvActivity.class);
        } else if (!Prefs.waysDone(this) && !Plain.kitCcc(this)) {
            // Ways not set up yet: resume first run at its ways step.
            target = new Intent(this, FirstRunActivity.class)
                    .putExtra("io.torrafen.arc.alpha2.STEP", 3);
        } else if (!"home".equals(Prefs.way(this)) || !Prefs.waysDone(this)) {
            // On a kit, Board opens over Glass.
            if (Plain.kitCcc(this)) {
                // Board sits on top of Glass in the back stack, so Back returns to Glass.
                startActivities(new Intent[]{new Intent(this, GlassActivity.class),
                        new Intent(this, BoardActivity.class)});
                finish();
                return;
            }
            target = new Intent(this, GlassActivity.class);
        } else if (Ways.one(this)) {
            target = new Intent(this, OneHomeActivity.class);
        } else {
            target = new Intent(this, LauncherActivity.class);
        }
        startActivity(target);
        // Finished so Back never returns to this router.
        finish();
    }
}
