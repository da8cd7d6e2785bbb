package io.torrafen.arc.alpha2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way a launcher does, in Robolectric as its host: the launcher intent, then each
 * activity that the screens start, printing what the screen in front shows and drawing it to
 * target/start.png. Settings: -Darc=host:port (where the ARC is; the phone trusts res/raw/alpha2_ca)
 * and -Downer=<owner code> with -Dpin=<PIN> to sign in with the ARC stand-in's owner code.
 *
 *   mvn -q test -Dtest=StartApp [-Darc=127.0.0.1:8444 -Downer=XXXX-XXXX-XXXX -Dpin=123456]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        try (InputStream ca = c.getResources().openRawResource(R.raw.alpha2_ca)) {
            Arc.tls = ArcStandInTrust.trusting(ca);
        }
        String where = System.getProperty("arc");
        if (where != null && !where.isEmpty()) {
            Link.Read r = Link.parse(where);
            Prefs.setWhere(c, r.host, r.port);
            String owner = System.getProperty("owner");
            if (owner != null && !owner.isEmpty()) Phone.signIn(owner, System.getProperty("pin", "123456"));
        }
        System.out.println(run(c));
    }

    /** Launches the app and follows the started activities; returns what the front screen shows. */
    static String run(Context c) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
        List<ResolveInfo> found = c.getPackageManager().queryIntentActivities(launch, 0);
        Intent next = launch.setClassName(c, found.get(0).activityInfo.name);
        Activity front = null;
        for (int hops = 0; next != null && hops < 8; hops++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(type, next).setup().get();
            ShadowLooper.idleMainLooper();
            if (!a.isFinishing()) front = a;
            next = shadowOf(a).getNextStartedActivity();
            if (next != null && next.getComponent() == null) next = null;
        }
        View root = front.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        return front.getClass().getSimpleName() + " (target/start.png):\n" + String.join("\n", Phone.texts(root));
    }
}
