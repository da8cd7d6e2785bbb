package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Tags tapped while the home is in front come to it: a world's tag opens the world, a place tag marks where the phone is. */
final class NfcDispatch {
    private NfcDispatch() {}

    /** Only while the NFC sense is ready; the mutable intent lets Android add the tag. */
    static void enable(Activity a) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(a);
        if (nfc == null || !Senses.ready(a, SenseRules.NFC)) return;
        PendingIntent pi = PendingIntent.getActivity(a, 0,
                new Intent(a, a.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);
        try { nfc.enableForegroundDispatch(a, pi, null, null); }
        catch (RuntimeException ignored) {}
    }

    /** Called before super.onPause, while the activity may still give the dispatch up. */
    static void disable(Activity a) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(a);
        if (nfc == null) return;
        try { nfc.disableForegroundDispatch(a); }
        catch (RuntimeException ignored) {}
    }

    /** True for every NFC intent, ours or not, so a tap is never taken for a home press. */
    static boolean handle(Activity a, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) return false;
        Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (msgs != null) for (Parcelable m : msgs) {
            if (!(m instanceof NdefMessage)) continue;
            for (NdefRecord r : ((NdefMessage) m).getRecords()) {
                String p = payload(r);
                String world = SenseRules.worldId(p);
                if (world != null) { WorldActivity.open(a, world, null); return true; }
                String place = SenseRules.tagPlace(p);
                if (place != null) {
                    Senses.tagged(a, place, System.currentTimeMillis());
                    Plain.note(a, "Here: " + place);
                    return true;
                }
            }
        }
        Plain.note(a, "That tag isn't a Triolume tag.");
        return true;
    }

    /** A URI record as its URI, a text record as its text, anything else null. */
    private static String payload(NdefRecord r) {
        Uri u = r.toUri();
        if (u != null) return u.toString();
        if (r.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(r.getType(), NdefRecord.RTD_TEXT)) return null;
        byte[] b = r.getPayload();
        if (b == null || b.length == 0) return null;
        // The status byte: bit 7 says UTF-16, the low six bits the language code's length.
        int skip = 1 + (b[0] & 0x3F);
        if (skip > b.length) return null;
        return new String(b, skip, b.length - skip,
                (b[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
    }
}
