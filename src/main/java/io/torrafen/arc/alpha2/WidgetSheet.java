/*
 * Builds a bottom sheet of settings for one widget definition, reading its room and size from the
 * Host's placed map and its switches from Prefs. Each choice either edits that map and calls
 * placedChanged, or writes a preference. Most choices then dismiss the sheet and call show again,
 * so the whole sheet is rebuilt from the new state. The room row and the move action hand over to
 * pickRoom, which closes this sheet and lists the Host's rooms. Sense switches go through
 * WidgetSheetSense.Use.it, which answers through a callback before the sheet is redrawn.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WidgetSheet {

    /**
     * Supplies the state the sheet reads and the actions it triggers; placed maps a room key to
     * the widgets in that room, and placedChanged is called after every edit of that map.
     */
    interface Host {
        List<String> rooms();
        String roomTitle(String room);
        String lang();
        int navInset();
        Map<String, List<WidgetDef.Placed>> placed();
        void placedChanged();
        void syncRooms();
        void toDock(String room, String widgetSlug);
    }

    /**
     * Labels for the size chips, paired by index with OneRules.SIZES.
     */
    static final String[] SIZE_WORDS = {"Full 2×2", "Half 2×1", "Small 1×1"};
    /**
     * Prefix of the per-widget alert switch key; the slug is appended to it.
     */
    static final String PREF_ALERT = "o26_walert_";
    /**
     * Prefix of the per-widget, per-sense switch key; show appends the slug, an underscore and the
     * sense tag.
     */
    static final String PREF_SENSE = "o26_wsense_";

    private WidgetSheet() {}

    /**
     * Scans rooms in the map's iteration order and returns the key of the first room whose list
     * holds this slug, or null when the widget is in no room.
     */
    static String roomOf(Map<String, List<WidgetDef.Placed>> placed,
                         String slug) {
        for (Map.Entry<String, List<WidgetDef.Placed>> entry
                : placed.entrySet()) {
            for (WidgetDef.Placed item : entry.getValue()) {
                if (item.slug.equals(slug)) return entry.getKey();
            }
        }
        return null;
    }

    static void show(Activity activity, WidgetDef def, Host host) {
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(activity);
        Map<String, List<WidgetDef.Placed>> placed = host.placed();
        String room = roomOf(placed, def.slug);
        // The loop does not stop at the first match, so if a room lists the slug twice, the last
        // entry is the one the sheet edits.
        WidgetDef.Placed item = null;
        if (room != null) {
            for (WidgetDef.Placed it : placed.get(room)) {
                if (it.slug.equals(def.slug)) item = it;
            }
        }

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView name = HoldMenu.t(activity, def.title(host.lang()),
                18, HoldMenu.INK, Look.sansMedium());
        Plain.heading(name);
        titles.addView(name);
        // The subtitle names the room folder when the widget is placed. For example, sector "Home"
        // in room kitchen gives "Home · reads the kitchen folder"; an unplaced widget shows the
        // definition's own folder instead.
        TextView sector = HoldMenu.t(activity, def.sector + " · "
                + "reads " + (room == null ? def.folder
                : "the " + room + " folder"), 12, HoldMenu.INK2, Look.sans());
        sector.setPadding(0, Plain.dp(activity, 4), 0, 0);
        titles.addView(sector);
        head.addView(titles, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(HoldMenu.ic(activity, Tile.drawable(activity,
                def.icon), -13742198, 30, 9), new LinearLayout.LayoutParams(
                Plain.dp(activity, 30), Plain.dp(activity, 30)));
        sheet.add(head);

        sheet.add(HoldMenu.k(activity, "Size"));
        LinearLayout sizes = new LinearLayout(activity);
        // An unplaced widget shows "half" as its size, but the chips cannot change it until it is
        // in a room.
        String current = item == null ? "half" : item.size;
        for (int i = 0; i < 3; i++) {
            String value = OneRules.SIZES[i];
            boolean on = value.equals(current);
            TextView chip = HoldMenu.t(activity, SIZE_WORDS[i], 12,
                    HoldMenu.INK, Look.sans());
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Plain.dp(activity, 6), Plain.dp(activity, 9),
                    Plain.dp(activity, 6), Plain.dp(activity, 9));
            chip.setBackground(HoldMenu.choice(activity, on, 10));
            chip.setSelected(on);
            // Copied into an effectively final local so the click lambda can capture it.
            WidgetDef.Placed held = item;
            chip.setOnClickListener(v -> {
                if (held == null) {
                    Plain.note(activity,
                            "Put it in a room first (Room, below).");
                    return;
                }
                // Edits the Placed object inside the host's map directly; placedChanged then tells
                // the host the map changed, and reopening the sheet moves the highlight to the new
                // chip.
                held.size = value;
                host.placedChanged();
                sheet.dismiss();
                show(activity, def, host);
            });
            chip.setOnLongClickListener(v -> {
                Plain.note(activity, HelpTips.tip(activity,
                        "widget.size"));
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Weight 1 splits the row into equal thirds, and every chip after the first gets an
            // 8dp gap on its left.
            if (i > 0) lp.leftMargin = Plain.dp(activity, 8);
            sizes.addView(chip, lp);
        }
        sheet.add(sizes);

        sheet.add(HoldMenu.k(activity, "Where it lives"));
        String where = room == null ? "Not in a room ›"
                : host.roomTitle(room) + " ›";
        String held = room;
        sheet.add(HoldMenu.row(activity, R.drawable.o25_ic_folder,
                HoldMenu.IC_NAVY, "Room", where, false, v ->
                pickRoom(activity, def, held, host, sheet)));
        // Where the widget's data comes from, and when it was last synced.
        long synced = RoomData.lastSync(activity);
        // A missing Rooms tree means example data, and a lastSync of 0 means never synced.
        // Otherwise the time is shown in US 12-hour form, e.g. a sync at 14:05 reads "synced 2:05
        // PM". Tapping the row closes the sheet and asks the host to sync.
        String dataNote = RoomData.tree(activity) == null
                ? "Example · no Rooms folder ›"
                : "Folder · " + (synced == 0 ? "not synced yet"
                : "synced " + new SimpleDateFormat("h:mm a",
                        Locale.US).format(
                        new Date(synced))) + " ›";
        sheet.add(HoldMenu.row(activity, R.drawable.o24_ic_history,
                0xFF2B7A57, "Data", dataNote, false,
                v -> {
                    sheet.dismiss();
                    host.syncRooms();
                }));

        // The header appears only when the definition lists at least one sense.
        if (!def.senses.isEmpty()) {
            sheet.add(HoldMenu.k(activity, "Sense"));
        }
        for (String tag : def.senses) {
            // Tags for which WidgetDef.sense returns a negative index get no row; a valid index
            // picks the label from SENSE_TAGS and SENSE_JOBS.
            int job = WidgetDef.sense(tag);
            if (job < 0) continue;
            // Key form is prefix, slug, underscore, tag, e.g. slug plant and tag mic give
            // "o26_wsense_plant_mic"; a missing key reads as off.
            String key = PREF_SENSE + def.slug + "_" + tag;
            boolean allowed = Prefs.of(activity).getBoolean(key, false);
            // One-element holder, so the row built by HoldMenu.row can be given its long-press
            // help handler after construction.
            final LinearLayout[] rowRef = new LinearLayout[1];
            rowRef[0] = HoldMenu.row(activity, senseIcon(tag),
                    HoldMenu.IC_FOREST, WidgetDef.SENSE_TAGS[job] + " · "
                            + WidgetDef.SENSE_JOBS[job],
                    HoldMenu.toggle(activity, allowed),
                    false, v -> {
                // Reads the stored value at tap time rather than the allowed value from build
                // time; a switch that is on is turned off at once, with no prompt.
                if (Prefs.of(activity).getBoolean(key, false)) {
                    Prefs.of(activity).edit().putBoolean(key, false)
                            .apply();
                    sheet.dismiss();
                    show(activity, def, host);
                    return;
                }
                // Turning a sense on asks WidgetSheetSense to reach the sensor, with a one-line
                // reason. The answer is stored as the switch value, so a refusal leaves it off,
                // and the sheet is rebuilt either way.
                WidgetSheetSense.Use.it.reach(activity, tag,
                        def.title(host.lang()) + ": "
                                + WidgetDef.SENSE_JOBS[job] + ".",
                        ok -> {
                            Prefs.of(activity).edit()
                                    .putBoolean(key, ok).apply();
                            if (!ok) {
                                Plain.note(activity,
                                        "Not allowed. The widget still "
                                                + "works by typing.");
                            }
                            sheet.dismiss();
                            show(activity, def, host);
                        });
            });
            rowRef[0].setOnLongClickListener(v -> {
                Plain.note(activity, HelpTips.tip(activity,
                        "widget.sense"));
                return true;
            });
            sheet.add(rowRef[0]);
        }

        // Alerts default to on; the switch flips them.
        if (def.alert != null) {
            String aKey = PREF_ALERT + def.slug;
            // Unlike the sense switches, a missing alert key reads as on.
            boolean on = Prefs.of(activity).getBoolean(aKey, true);
            sheet.add(HoldMenu.row(activity, R.drawable.o24_ic_bell,
                    0xFF7A4A2A, def.alert,
                    HoldMenu.toggle(activity, on), false, v -> {
                        // Writes the opposite of the value read when this sheet was built; the
                        // rebuild that follows makes the next tap read the new value.
                        Prefs.of(activity).edit().putBoolean(aKey, !on)
                                .apply();
                        sheet.dismiss();
                        show(activity, def, host);
                    }));
        }

        // Only definitions whose proof() is true get the photo action; the room passed on is null
        // when the widget is unplaced.
        if (def.proof()) {
            String home = held;
            sheet.add(HoldMenu.row(activity, R.drawable.o25_ic_camera,
                    HoldMenu.IC, "Take the photo now", "›", false, v -> {
                        sheet.dismiss();
                        WidgetSheetSense.Use.it.photo(activity, def.slug, home);
                    }));
        }

        sheet.add(HoldMenu.k(activity, "Also"));
        final String oldRoom = held;
        sheet.add(HoldMenu.row(activity, 0, 0,
                "Move to another room", "›", false,
                v -> pickRoom(activity, def, oldRoom, host, sheet)));
        sheet.add(HoldMenu.row(activity, 0, 0,
                "Put in the dock as a folder", "›", false, v -> {
                    sheet.dismiss();
                    // The dock folder belongs to a room, so an unplaced widget only gets a note;
                    // the sheet closes in both cases.
                    if (oldRoom == null) {
                        Plain.note(activity, "Put it in a room first; "
                                + "the dock folder is the room's.");
                    } else {
                        host.toDock(oldRoom, def.slug);
                    }
                }));
        // Shown only for placed widgets. moveTo with a null target takes the widget out of its
        // room, and the note tells the user it is still in the drawer.
        if (oldRoom != null) {
            sheet.add(HoldMenu.row(activity, 0, 0,
                    "Take off the room", "›", true, v -> {
                        WidgetDef.moveTo(placed, def.slug, oldRoom, null);
                        host.placedChanged();
                        sheet.dismiss();
                        Plain.note(activity, def.title(host.lang())
                                + " is off " + host.roomTitle(oldRoom)
                                + ". The drawer's Widgets tab still "
                                + "has it.");
                    }));
        }

        sheet.show(0.78f, host.navInset());
    }

    /**
     * Closes the calling sheet first, then lists the rooms. Picking one moves the widget from
     * current, which may be null, to that room and leaves the sheet closed without reopening show.
     */
    private static void pickRoom(Activity activity, WidgetDef def,
                                 String current, Host host,
                                 HoldMenu.Sheet back) {
        back.dismiss();
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(activity);
        TextView head = HoldMenu.t(activity, "Which room holds "
                + def.title(host.lang()) + "?", 18, HoldMenu.INK,
                Look.sansMedium());
        Plain.heading(head);
        sheet.add(head);
        // Iterates a copy of the host's room list rather than the live list.
        for (String room : new ArrayList<>(host.rooms())) {
            sheet.add(HoldMenu.row(activity,
                    Tile.drawable(activity,
                            RoomSpec.of(RoomData.spec(activity,
                                    room)).icon),
                    HoldMenu.IC_NAVY, host.roomTitle(room),
                    room.equals(current) ? "here now" : "›", false, v -> {
                        WidgetDef.moveTo(host.placed(), def.slug,
                                current, room);
                        host.placedChanged();
                        sheet.dismiss();
                        Plain.note(activity, def.title(host.lang())
                                + " is in " + host.roomTitle(room)
                                + ".");
                    }));
        }
        sheet.show(0.7f, host.navInset());
    }

    /**
     * Maps a sense tag to its row icon; any tag not listed gets the generic target icon.
     */
    static int senseIcon(String tag) {
        switch (tag) {
            case "clock": return R.drawable.o24_ic_clock;
            case "torch": return R.drawable.o24_ic_flame;
            case "camera": return R.drawable.o25_ic_camera;
            case "motion": return R.drawable.o26_ic_sense_footprints;
            case "barometer": return R.drawable.o25_ic_gauge;
            case "thermo": return R.drawable.o25_ic_thermometer;
            case "compass": return R.drawable.o26_ic_sense_compass;
            case "scan": return R.drawable.o26_ic_sense_scan_qr_code;
            case "mic": return R.drawable.o26_ic_sense_mic;
            case "nfc": return R.drawable.o26_ic_sense_nfc;
            default: return R.drawable.o25_ic_target;
        }
    }
}
