/*
 * Hosts home-screen widgets from other apps: it lists installed providers, takes a new id through
 * the system bind screen and the provider's setup screen, then creates, sizes and deletes the live
 * views. Whenever an activity result must arrive first, begin and configure leave the id in
 * pendingId, with the caller's slot key in pendingSlot. Results for the BIND and CONFIGURE request
 * codes have to be matched against those values. Views come back as HostView because the host's
 * onCreateView is overridden.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class Widgets {

    /**
     * Request codes for the bind and setup screens; HOST_ID identifies this host's widget ids to
     * the system.
     */
    static final int BIND = 61;
    static final int CONFIGURE = 62;
    static final int HOST_ID = 162;

    final Activity a;
    final AppWidgetManager manager;
    final AppWidgetHost host;
    /**
     * -1 means no id is waiting for a result.
     */
    int pendingId = -1;
    String pendingSlot;

    Widgets(Activity a) {
        this.a = a;
        manager = AppWidgetManager.getInstance(a);
        host = new AppWidgetHost(a.getApplicationContext(),
                HOST_ID) {
            @Override
            protected AppWidgetHostView onCreateView(
                    Context context, int appWidgetId,
                    AppWidgetProviderInfo appWidget) {
                return new HostView(context);
            }
        };
    }

    /**
     * Starts or stops the host receiving widget updates; runtime failures are swallowed, so
     * callers never see them.
     */
    void listen(boolean on) {
        try {
            if (on) host.startListening();
            else host.stopListening();
        } catch (RuntimeException ignored) {
        }
    }

    /** Installed providers of other apps, optionally filtered by
     *  label/package keywords, sorted by label. */
    List<AppWidgetProviderInfo> providers(String... keywords) {
        List<AppWidgetProviderInfo> out = new ArrayList<>();
        for (AppWidgetProviderInfo info
                : manager.getInstalledProviders()) {
            // Skips this app's own providers.
            if (a.getPackageName()
                    .equals(info.provider.getPackageName())) {
                continue;
            }
            if (keywords.length == 0) {
                out.add(info);
                continue;
            }
            // Matching runs over the label and package name, lower-cased with Locale.US. One
            // matching keyword is enough, and with no keywords every other-app provider is kept.
            String hay = (label(info) + " "
                    + info.provider.getPackageName())
                    .toLowerCase(Locale.US);
            for (String keyword : keywords) {
                if (hay.contains(keyword)) {
                    out.add(info);
                    break;
                }
            }
        }
        // Sorted by label, ignoring case.
        Collections.sort(out, (first, second) -> label(first)
                .compareToIgnoreCase(label(second)));
        return out;
    }

    /**
     * Falls back to the provider's class name when the label cannot be loaded.
     */
    String label(AppWidgetProviderInfo info) {
        try {
            return String.valueOf(info.loadLabel(
                    a.getPackageManager()));
        } catch (RuntimeException e) {
            return info.provider.getClassName();
        }
    }

    /**
     * The owning app's display name, or its package name when the lookup throws.
     */
    String appName(AppWidgetProviderInfo info) {
        try {
            return String.valueOf(a.getPackageManager()
                    .getApplicationLabel(a.getPackageManager()
                            .getApplicationInfo(
                                    info.provider.getPackageName(), 0)));
        } catch (Exception e) {
            return info.provider.getPackageName();
        }
    }

    /** Grid span (columns, rows) that fits the provider's minimum size,
     *  capped at 4 by 6. */
    static int[] span(AppWidgetProviderInfo info, int cellW, int cellH) {
        // Each span is the minimum size divided by the cell size, rounded up and at least 1; a
        // cell size below 1 counts as 1. For example, minWidth 250 on 80-wide cells gives
        // ceil(3.125) = 4 columns, and minHeight 400 on 60-high cells gives 7 rows, capped to 6.
        int cols = Math.max(1, (int) Math.ceil(info.minWidth
                / (double) Math.max(1, cellW)));
        int rows = Math.max(1, (int) Math.ceil(info.minHeight
                / (double) Math.max(1, cellH)));
        return new int[] { Math.min(4, cols), Math.min(6, rows) };
    }

    /** Allocates an id and walks the bind (and configure) handshake.
     *  When the system or the provider's setup screen must answer
     *  first, the id waits in {@link #pendingId} for the result
     *  callback. Returns the id when fully bound, else -1. */
    int begin(AppWidgetProviderInfo info, String slotKey) {
        int id = host.allocateAppWidgetId();
        // Set on every path, so the slot key is there whichever step ends up waiting for a result.
        pendingSlot = slotKey;
        boolean bound = false;
        try {
            // A thrown exception counts the same as a refusal and leads to the system bind screen.
            bound = manager.bindAppWidgetIdIfAllowed(id,
                    info.getProfile(), info.provider, null);
        } catch (RuntimeException ignored) {
        }
        if (!bound) {
            pendingId = id;
            // Asks the user through the system bind screen; the id stays in pendingId until the
            // BIND result arrives, and begin returns -1.
            Intent intent = new Intent(
                    AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER,
                            info.provider)
                    .putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE,
                            info.getProfile());
            try {
                a.startActivityForResult(intent, BIND);
            } catch (RuntimeException e) {
                // If the screen cannot start, the id is released and nothing is left pending.
                host.deleteAppWidgetId(id);
                pendingId = -1;
                Plain.note(a, "This phone didn't let the widget on.");
                return -1;
            }
            return -1;
        }
        // Bound at once: the id is returned only when no setup screen was started; otherwise it
        // waits for the CONFIGURE result.
        return configure(id) ? -1 : id;
    }

    /** Runs the provider's own setup screen when it has one; true
     *  means the screen was started. */
    boolean configure(int id) {
        AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
        // No provider info, or no configure activity, means there is nothing to run.
        if (info == null || info.configure == null) return false;
        pendingId = id;
        try {
            host.startAppWidgetConfigureActivityForResult(a,
                    id, 0, CONFIGURE, null);
        } catch (RuntimeException e) {
            // A failed launch clears pendingId and reports false, so begin then returns the id as
            // fully bound.
            pendingId = -1;
            return false;
        }
        return true;
    }

    /** The live view the provider draws, or null when the id is unknown. */
    AppWidgetHostView view(int id) {
        AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
        // An id with no provider info yields null rather than a view.
        if (info == null) return null;
        AppWidgetHostView view = host.createView(
                a.getApplicationContext(), id, info);
        view.setAppWidget(id, info);
        return view;
    }

    void delete(int id) {
        try {
            host.deleteAppWidgetId(id);
        } catch (RuntimeException ignored) {
        }
    }

    /** Sets the option hints providers lay out against, in dp. */
    void sized(AppWidgetHostView view, int widthDp, int heightDp) {
        // Min and max get the same values, so the provider sees one exact size in dp.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
                widthDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                widthDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                heightDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                heightDp);
        try {
            view.updateAppWidgetOptions(size);
        } catch (RuntimeException ignored) {
        }
    }

    /** Lets a hosted widget keep its taps; a long press runs
     *  {@link #onLong} and then takes over the gesture. */
    static final class HostView extends AppWidgetHostView {
        Runnable onLong;

        HostView(Context context) {
            super(context);
        }

        private float downX, downY;
        private boolean fired;
        /**
         * Runs after the long-press timeout. fired is set even when onLong is null, so the gesture
         * is still taken over.
         */
        private final Runnable longPressTask = () -> {
            fired = true;
            if (onLong != null) {
                performHapticFeedback(
                        HapticFeedbackConstants.LONG_PRESS);
                onLong.run();
            }
        };

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // A down starts the timer; moving beyond the touch slop cancels it, and an up, a
            // cancel or any other action cancels it too.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    fired = false;
                    postDelayed(longPressTask,
                            ViewConfiguration.getLongPressTimeout());
                    break;
                case MotionEvent.ACTION_MOVE:
                    float slop = ViewConfiguration
                            .get(getContext()).getScaledTouchSlop();
                    if (Math.hypot(event.getX() - downX,
                            event.getY() - downY) > slop) {
                        removeCallbacks(longPressTask);
                    }
                    break;
                default:
                    removeCallbacks(longPressTask);
                    break;
            }
            // Once fired, returning true takes the rest of the gesture from the widget's children,
            // which receive a cancel; until then the widget gets its taps.
            return fired;
        }
    }

    static ComponentName none() {
        return null;
    }
}
