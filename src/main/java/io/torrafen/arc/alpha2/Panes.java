package io.torrafen.arc.alpha2;

/**
 * Decides what the glass line says from the sign-in, place and company state.
 */
final class Panes {

    private Panes() {}

    /** What the glass should show right now. */
    static final class Out {
        /** The seat, then the place and the near count when known. */
        String line;
        /** The rim to draw, or RIM_PLAIN when nobody is near. */
        int rim = RIM_PLAIN;
        String place = null;
        /** Whether the glass reads as away from home. */
        boolean city;
    }

    /** Everything Out reads, decided by the caller and nothing else. */
    static final class In {
        boolean signedIn;
        /** Whether the near count may be shown. */
        boolean companyOn;
        boolean whatsOnOn;
        /** Whether the place may be shown. */
        boolean placeOn = true;
        String seat;
        /** The home's name; "home" is shown when it's blank. */
        String home;
        /** Whether the reading puts us at home; {@code null} while unknown. */
        Boolean atHome;
        /** The near count as shown. */
        String near;
    }

    /** The rim while nobody is near. */
    static final int RIM_PLAIN = 0;
    static final String CITY = "the city";

    static Out glass(In in, int rim) {
        Out out = new Out();
        // Signed out: a fixed prompt, the plain rim and no place.
        if (!in.signedIn) {
            out.city = true;
            out.line = "Say it.";
            return out;
        }
        // A hidden or unknown place reads as away from home.
        if (!in.placeOn || in.atHome == null) {
            out.place = null;
            out.city = true;
        } else {
            out.place = in.atHome ? (in.home == null || in.home.isEmpty() ? "home" : in.home) : CITY;
            out.city = !in.atHome;
        }
        // An empty count counts as unknown; only a known count draws the rim.
        boolean nearKnown = in.companyOn && in.near != null && !in.near.isEmpty();
        if (nearKnown) out.rim = rim;
        // For example, seat "Front", a blank home, at home and near "3" give "Front · home · 3
        // near".
        StringBuilder line = new StringBuilder(in.seat == null || in.seat.isEmpty() ? "Signed in" : in.seat);
        if (out.place != null) line.append(" · ").append(out.place);
        if (nearKnown) line.append(" · ").append(in.near).append(" near");
        out.line = line.toString();
        return out;
    }

    /**
     * Not at home when the reading isn't known; otherwise the reading itself.
     */
    static Boolean atHome(boolean known, Boolean reading) {
        // Never null: an unknown reading becomes FALSE.
        return known ? reading : Boolean.FALSE;
    }

    /**
     * Whether a reading taken at {@code readAtMillis} is still fresh: set, and under 90 seconds old.
     */
    static boolean near(long readAtMillis, long nowMillis) {
        // 0 means never read. Read at 10000, it is fresh at 99999 and stale at 100000.
        return readAtMillis > 0 && nowMillis - readAtMillis < 90000L;
    }
}
