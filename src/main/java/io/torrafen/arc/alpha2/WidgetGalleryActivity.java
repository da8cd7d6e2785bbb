package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the widgets view of OneHomeActivity, and reads the industry widget set.
 */
public class WidgetGalleryActivity extends Activity implements Look.World {

    @Override
    public int lookWorld() { return Look.OFFICE; }

    /** The industry set: the slugs from the index, then each def. A read failure keeps what was read. */
    static List<WidgetDef> all(Context ctx) {
        List<WidgetDef> out = new ArrayList<>();
        // The catch sits outside the loop, so one failing def also ends the read of every def
        // after it.
        try (InputStream idx = ctx.getAssets().open("widgets/industry/index.json")) {
            for (Object name : Arc.list(Arc.map(
                    Json.parse(WeatherFeed.read(idx))).get("widgets"))) {
                try (InputStream in = ctx.getAssets().open("widgets/industry/" + name + ".json")) {
                    out.add(WidgetDef.of(Arc.map(Json.parse(WeatherFeed.read(in)))));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // CLEAR_TOP with SINGLE_TOP reuses a running OneHomeActivity rather than stacking a second
        // one.
        startActivity(new Intent(this, OneHomeActivity.class)
                .putExtra("io.torrafen.arc.alpha2.ONE_OPEN", "widgets")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Finishes at once, so this activity never stays on the back stack.
        finish();
    }
}
