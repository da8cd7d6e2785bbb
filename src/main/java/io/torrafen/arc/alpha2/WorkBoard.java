/*
 * Builds the work board as a scroll view, fetching a server work map and rebuilding the whole view
 * tree from it. refresh fetches the map on the background executor and keeps it in the work field
 * on the UI thread. It also saves the site line and the clocked-in flag to preferences, then calls
 * draw. Each board button goes through flare, which posts an action, shows any non-OK reply and
 * calls refresh, so every tap ends in a full redraw. The doneOpen flag and the scroll position
 * carry across these rebuilds.
 */
package io.torrafen.arc.alpha2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Work board: the clock control, today's PIN clock-ins, today's open sites
 *  with Here/Done/Help, and a collapsible Done-today list. */
final class WorkBoard {
    // card colors for the open sites, cycled in order
    private static final int[] COLORS = { 0xff3c5a7a, 0xff6b4a3a, 0xff3f5f4c, 0xff5a4a6e };
    /**
     * Whether the Done-today list is expanded. It lives on the instance, so it survives each
     * redraw and refresh.
     */
    private boolean doneOpen;
    /**
     * The last successful work reply. It stays null until one arrives, and draw treats null as
     * still loading; a failed refresh keeps the previous map.
     */
    private Map<String, Object> work;
    final LauncherActivity L;
    final ScrollView view;

    WorkBoard(LauncherActivity launcherActivity) {
        L = launcherActivity;
        view = new ScrollView(L);
        // fillViewport stretches the body to the screen height even when the content is short.
        view.setFillViewport(true);
    }

    void refresh(boolean silent) {
        // With no map yet, this draws the loading state at once so the board is not blank while
        // the request runs.
        if (work == null) draw();
        Arc client = Prefs.arc(L);
        // Without a client nothing is fetched, and the board keeps whatever it last drew.
        if (client == null) return;
        LauncherActivity.BG.execute(() -> {
            Arc.Reply reply = null;
            // A network failure leaves reply null, so the UI step below only redraws from the
            // current map.
            try { reply = client.work(); } catch (IOException ignored) {}
            Arc.Reply result = reply;
            L.runOnUiThread(() -> {
                // Only an ok reply replaces the map, but draw runs in both cases.
                if (result != null && result.ok()) {
                    work = result.m;
                    Map<String, Object> line = Arc.map(work.get("line"));
                    // Stores the site line in the current language and whether a non-empty clock
                    // map is present, meaning clocked in.
                    Prefs.setWork(L, Arc.str(line, L.chosen.lang), !Arc.map(work.get("clock")).isEmpty());
                }
                draw();
            });
        });
    }

    private String t(String key) { return Words.t(L.chosen.lang, key); }

    private void draw() {
        LinearLayout body = Ui.column(L);
        int hpad = Plain.dp(L, 16);
        // The top padding adds the activity's top inset so the title clears the system bar.
        body.setPadding(hpad, L.topInset + Plain.dp(L, 14), hpad, Plain.dp(L, 24));

        LinearLayout titleRow = new LinearLayout(L);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView header = Plain.title(L, t("sites"), 28);
        Plain.heading(header);
        // Zero width with weight 1 gives the title the leftover width, which pushes the two
        // language chips to the right edge.
        titleRow.addView(header, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String lang = L.chosen.lang;
        titleRow.addView(Ui.chip(L, "EN", "en".equals(lang), v -> L.language("en")));
        titleRow.addView(new View(L), new LinearLayout.LayoutParams(Plain.dp(L, 6), 1));
        titleRow.addView(Ui.chip(L, "ES", "es".equals(lang), v -> L.language("es")));
        body.addView(titleRow);

        if (L.chosen.on("where"))
            body.addView(L.whereLineView(true), Ui.wide(L, 12));

        // --- the clock control wears its state ---
        Map<String, Object> clock = work == null ? null : Arc.map(work.get("clock"));
        // An empty clock map counts as clocked out, the same test refresh saves to preferences.
        // Before the first reply, clock is null, which also counts as out.
        boolean inside = clock != null && !clock.isEmpty();
        String inLine = inside
            ? t("clockedIn") + " · " + time(Arc.str(clock, "t")) + " · " + Arc.str(clock, "site_name")
            : t("tapIn");
        // Both the label and the action follow inside: a tap sends clockout while clocked in and
        // clockin otherwise.
        body.addView(Tiles.clockTile(L, inside, t(inside ? "clockOut" : "clockIn"), inLine,
            v -> flare(inside ? "clockout" : "clockin", null)), Ui.wide(L, 14));

        // PIN clock-in without a phone
        boolean es = "es".equals(lang);
        if (Plain.kitCcc(L))
            body.addView(Ui.act(L,
                es ? "Marcar con mi PIN (sin teléfono)" : "Clock in with my PIN (no phone)", false,
                v -> L.startActivity(new Intent(L, ShiftActivity.class))), Ui.wide(L, 10));

        // today's PIN clock-ins
        List<?> shifts = work == null ? new ArrayList<>() : Arc.list(work.get("shifts"));
        // Before the first reply the list is empty, so the clock-ins section only appears once the
        // map has entries.
        if (!shifts.isEmpty()) {
            body.addView(Ui.sec(L, es ? "Entradas de hoy (PIN + foto)" : "Clock-ins today (PIN + photo)", null),
                Ui.wide(L, 12));
            for (Object entry : shifts)
                body.addView(shiftRow(Arc.map(entry), es), Ui.wide(L, 6));
        }

        if (work == null) {
            body.addView(Ui.line(L, t("asking") + "…", true), Ui.wide(L, 14));
        } else {
            List<Map<String, Object>> open = new ArrayList<>(), done = new ArrayList<>();
            // A site with any done value goes to the done list unless it is flagged cleared, and
            // cleared sites are dropped entirely; every other site is open.
            for (Object entry : Arc.list(work.get("sites"))) {
                Map<String, Object> site = Arc.map(entry);
                if (Arc.str(site, "done") != null) {
                    if (!Arc.yes(site, "cleared")) done.add(site);   // cleared sites leave the board
                } else open.add(site);
            }
            // This also shows when every site is done and cleared, because both lists end up
            // empty.
            if (open.isEmpty() && done.isEmpty()) body.addView(Ui.line(L, t("noSites"), true), Ui.wide(L, 14));
            int index = 0;
            for (Map<String, Object> site : open) {
                String sid = Arc.str(site, "job"), here = Arc.str(site, "here");
                // The color index wraps, so the fifth open site reuses the first color (4 % 4 =
                // 0). The three callbacks capture the site's job id, and the last argument marks
                // whether Here was already reported.
                body.addView(Tiles.siteCard(L, lang, t("photo"), COLORS[index++ % COLORS.length],
                    Arc.str(site, "name"), Arc.str(site, "address") + " · " + Arc.str(site, "crew"),
                    Arc.str(site, "from") + " – " + Arc.str(site, "to"),
                    here == null ? null : t("hereAt") + " " + time(here),
                    v -> flare("here", sid), v -> flare("done", sid), v -> flare("help", sid),
                    here != null), Ui.wide(L, 12));
            }
            if (!done.isEmpty()) {   // done sites collapse behind a toggle
                LinearLayout section = Ui.panel(L);
                LinearLayout toggle = new LinearLayout(L);
                toggle.setGravity(Gravity.CENTER_VERTICAL);
                toggle.setMinimumHeight(Plain.dp(L, 48));
                // The arrow shows the current expand state, and the count covers the uncleared
                // done sites.
                toggle.addView(Plain.text(L, (doneOpen ? "▾ " : "▸ ") + t("doneToday") + " (" + done.size() + ")",
                    16, -5326648, Plain.uiBold(L)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Clear sends a single action with no site id.
                toggle.addView(Tiles.act(L, t("clear"), false, v -> flare("clear", null)));
                // Expanding or collapsing is local: it flips the flag and redraws without a server
                // call.
                toggle.setOnClickListener(v -> { doneOpen = !doneOpen; draw(); });
                toggle.setFocusable(true);
                section.addView(toggle);
                if (doneOpen) for (Map<String, Object> site : done)
                    section.addView(Ui.line(L, Arc.str(site, "name") + " · " + Arc.str(site, "address"), true));
                body.addView(section, Ui.wide(L, 12));
            }
            // This line follows the site content whenever a map is present.
            body.addView(Ui.line(L, t("fake"), true), Ui.wide(L, 16));
        }
        int keep = view.getScrollY();                 // keep the scroll position across redraws
        view.removeAllViews();
        view.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll is applied now and again after layout, because the new body may not be
        // measured yet, which can clamp the first scrollTo.
        view.scrollTo(0, keep);
        view.post(() -> view.scrollTo(0, keep));
    }

    /** One clock-in row: a photo thumbnail for confirmed rows, and a line
     *  saying whether the clock-in counted. */
    private View shiftRow(Map<String, Object> shift, boolean es) {
        LinearLayout row = new LinearLayout(L);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView thumb = new ImageView(L);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(Plain.bg(-14865081, 0, 0, 10, L));
        thumb.setClipToOutline(true);
        int ts = Plain.dp(L, 56);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ts, ts);
        tp.rightMargin = Plain.dp(L, 12);
        row.addView(thumb, tp);
        // Only the exact state "confirmed" counts as clocked in. It picks the status text and
        // color and allows the photo to load.
        boolean confirmed = "confirmed".equals(Arc.str(shift, "state"));
        String line1 = Arc.str(shift, "name") + " · " + time(Arc.str(shift, "t"))
            + (Arc.str(shift, "site_name") != null ? " · " + Arc.str(shift, "site_name") : "");
        String line2;
        if (confirmed) line2 = es ? "PIN + foto: entrada marcada" : "PIN + photo: clocked in";
        else line2 = es ? "Solo PIN: sin foto (no marcado)" : "PIN only, no photo yet (not clocked in)";
        LinearLayout col = Ui.column(L);
        col.addView(Plain.text(L, line1, 16, -789000, Plain.uiBold(L)));
        col.addView(Plain.text(L, line2, 14, confirmed ? -10500982 : -5326648, Plain.ui(L)));
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The content description joins both lines so a screen reader announces the row as one
        // item.
        row.setContentDescription(line1 + ". " + line2);
        String photo = Arc.str(shift, "photo");
        Arc client = Prefs.arc(L);
        // Otherwise the thumbnail keeps only its rounded background.
        if (confirmed && photo != null && client != null)
            LauncherActivity.BG.execute(() -> {
                byte[] bytes = null;
                try { bytes = client.bytes(photo); } catch (IOException ignored) {}
                // A failed download also leaves the plain background.
                if (bytes == null) return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 decodes at a quarter of the width and height, so a 2000×1500
                // photo becomes 500×375.
                options.inSampleSize = 4;   // thumbnail-sized
                Bitmap shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (shot != null) L.runOnUiThread(() -> thumb.setImageBitmap(shot));
            });
        return row;
    }

    /** Sends a work action to the server, shows any reply other than OK, then refreshes. */
    void flare(String action, String site) {
        Arc client = Prefs.arc(L);
        if (client == null) return;
        LauncherActivity.BG.execute(() -> {
            String message;
            try {
                // This blocking call runs on the background executor, never on the UI thread.
                Arc.Reply reply = client.workFlare(action, site);
                // A successful help action shows a localized confirmation. Any other action shows
                // the server's own message.
                message = "help".equals(action) && reply.ok() ? t("helpSent") : reply.say();
            } catch (IOException e) { message = e.getMessage(); }
            String result = message;
            L.runOnUiThread(() -> {
                // A null message or exactly "OK" shows nothing.
                if (result != null && !"OK".equals(result)) Plain.note(L, result);
                // The board refreshes whether or not the action succeeded.
                refresh(true);
            });
        });
    }

    private String time(String stamp) {
        // The stamp must be at least 16 characters: the hour comes from positions 11–12 and the
        // minutes from 14–15. For hour 14 and minute 5 this gives "2:05 PM" in English and "2:05
        // p. m." in Spanish. Hour 0 becomes 12 AM.
        if (stamp == null || stamp.length() < 16) return "";
        try {
            int hh = Integer.parseInt(stamp.substring(11, 13)), mm = Integer.parseInt(stamp.substring(14, 16));
            int h12 = hh % 12 == 0 ? 12 : hh % 12;
            return h12 + ":" + (mm < 10 ? "0" : "") + mm + ("es".equals(L.chosen.lang) ? (hh < 12 ? " a. m." : " p. m.") : (hh < 12 ? " AM" : " PM"));
        } catch (RuntimeException ignored) { return stamp; }
    }
}
