/*
 * Declares how the widget sheet reaches a sensor and takes a proof photo; Use.it is the shared
 * instance the sheet calls. Fallback handles the contacts permission itself. Its reach stores the
 * callback in pending and requests the permission, and answered must then be given the activity's
 * permission result for that callback to run. Other senses and photos go to SenseWidgetHook.
 */
package io.torrafen.arc.alpha2;

import android.Manifest;
import android.app.Activity;

interface WidgetSheetSense {

    /**
     * Request code for the permission request; answered checks results against it.
     */
    int ASK = 94;

    interface Then { void then(boolean allowed); }

    void reach(Activity activity, String tag, String reason, Then then);
    void photo(Activity activity, String slug, String room);

    final class Use {
        static WidgetSheetSense it = new SenseWidgetHook();
        private Use() {}
    }

    final class Fallback implements WidgetSheetSense {
        /**
         * Holds a single waiting callback; a second request made before an answer replaces the
         * first.
         */
        static Then pending;

        static String permission(String sense) {
            if ("contacts".equals(sense)) {
                return Manifest.permission.READ_CONTACTS;
            }
            return null;
        }

        @Override
        public void reach(Activity activity, String sense,
                          String reason, Then then) {
            if (!"contacts".equals(sense)) {
                new SenseWidgetHook().reach(activity, sense, reason,
                        then);
                return;
            }
            String need = permission(sense);
            if (need != null && activity.checkSelfPermission(need)
                    != android.content.pm.PackageManager
                            .PERMISSION_GRANTED) {
                pending = then;
                if (reason != null) Plain.note(activity, reason);
                activity.requestPermissions(new String[]{need}, ASK);
                return;
            }
            then.then(true);
        }

        @Override
        public void photo(Activity activity, String slug,
                          String room) {
            new SenseWidgetHook().photo(activity, slug, room);
        }

        /**
         * Ignores other request codes and any answer that has no waiting callback. pending is
         * cleared before the call, so each answer runs the callback once; an empty grants array
         * counts as refused.
         */
        static void answered(int code, int[] grants) {
            if (code != ASK) return;
            Then then = pending;
            if (then == null) return;
            pending = null;
            then.then(grants.length > 0
                    && grants[0] == android.content.pm.PackageManager
                            .PERMISSION_GRANTED);
        }
    }
}
