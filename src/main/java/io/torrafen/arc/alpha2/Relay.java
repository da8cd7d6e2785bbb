package io.torrafen.arc.alpha2;

import java.io.IOException;

/**
 * Sends a line to the ARC and phrases the answer, or the failure, as plain text.
 */
final class Relay {
    private Relay() {
    }

    static String say(Arc arc, String conversation, String text) {
        return say(arc, conversation, text, null);
    }

    /** As {@link #say}, but hands the call's {@link Arc.Reply} back in {@code out[0]}. Null-safe. */
    static String say(Arc arc, String conversation, String text, Arc.Reply[] out) {
        // With no Arc or no token, the sign-in hint is returned without any call to the ARC.
        if (arc == null || arc.token == null) {
            return "Sign in on the phone first: Example Launcher, Where is the ARC?";
        }
        try {
            Arc.Reply r = arc.say(conversation, text);
            // out[0] is filled only when a reply arrives. On a failure it is left as it was.
            if (out != null && out.length > 0) out[0] = r;
            // A 401 is checked before the reply's text, so the sign-in-again message always wins.
            if (r.code == 401) {
                return "The phone's key isn't known to the ARC any more. Sign the phone in again.";
            }
            String speak = r.say();
            if (speak != null && !speak.isEmpty()) return speak;
            // Empty spoken text falls back on whether the reply was ok.
            return r.ok() ? "Done." : "The ARC said no.";
        } catch (Arc.Unreachable u) {
            return u.trust
                    ? "The phone doesn't trust that ARC's certificate."
                    : "The phone can't reach the ARC. Is the PC on?";
        } catch (IOException e) {
            return "The phone can't reach the ARC. Is the PC on?";
        }
    }
}
