package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Asks for one sense's permission behind Senses.reach: the reason first, then Android's own
 * question. Every way out answers the waiting caller once; backing out answers no.
 */
public class SenseAskActivity extends Activity {
    static final String EXTRA_SENSE = "io.torrafen.arc.alpha2.SENSE",
            EXTRA_WHY = "io.torrafen.arc.alpha2.SENSE_WHY", EXTRA_ID = "io.torrafen.arc.alpha2.SENSE_ID";

    private String id;
    private int request;
    private boolean answered, asking;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        id = getIntent().getStringExtra(EXTRA_SENSE);
        request = getIntent().getIntExtra(EXTRA_ID, 0);
        SenseRules.Sense sense = SenseRules.of(id);
        String permission = sense == null ? null : sense.permission(Build.VERSION.SDK_INT);
        if (permission == null) { done(sense != null && Senses.ready(this, id)); return; }
        // Recreated while Android's question is up: its answer comes to this instance.
        asking = state != null && state.getBoolean("asking");
        if (asking) return;
        String why = getIntent().getStringExtra(EXTRA_WHY);
        Dialog d = Plain.card(this, sense.name + "?", why, null, "Allow", () -> ask(permission),
                "Not now", () -> done(false));
        if (d != null) d.setOnCancelListener(x -> done(false));
    }

    private void ask(String permission) {
        asking = true;
        // Marked before the request, so a denial is remembered even if the answer never comes.
        Senses.markAsked(this, id);
        requestPermissions(new String[]{permission}, 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        // Granted without the hardware still answers false, as the USE path does.
        done(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED && Senses.has(this, id));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("asking", asking);
    }

    @Override protected void onDestroy() {
        if (!isChangingConfigurations()) done(false);
        super.onDestroy();
    }

    private void done(boolean granted) {
        if (!answered) {
            answered = true;
            Senses.answered(request, granted);
        }
        if (!isFinishing()) finish();
    }
}
