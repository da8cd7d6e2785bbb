package io.torrafen.arc.alpha2;

import android.app.Activity;

/** The sheet a card's code opens: the world it names, and the way in. */
final class ScanCardSheet {
    private ScanCardSheet() {}

    static void show(Activity a, String worldId) {
        WorldsRules.World w = WorldsRules.byId(WorldsPage.load(a), worldId);
        // A world this phone doesn't hold goes to the world screen, which says so.
        if (w == null) { WorldActivity.open(a, worldId, null); return; }
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(a);
        if (!w.stampWord().isEmpty())
            sheet.add(HoldMenu.k(a, w.stampWord()));
        sheet.add(HoldMenu.t(a, w.title, 18, HoldMenu.INK, Look.sansMedium()));
        if (w.line != null) sheet.add(HoldMenu.t(a, w.line, 13, HoldMenu.INK2, Look.sans()));
        // The card's scan is done once the world opens.
        sheet.add(HoldMenu.row(a, 0, w.color, "Step into " + w.title, null, false, v -> {
            sheet.dismiss();
            WorldActivity.open(a, w.id, null);
            a.finish();
        }));
        sheet.show(0.8f, 0);
    }
}
