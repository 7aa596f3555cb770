/*
 * Home-screen widget that shows the current streak, best count and a seven-day strip, all read
 * from StreakStore. Every refresh path goes through render: system updates, size changes, the
 * refreshAll call made when the app pushes new data, and broadcasts for midnight, clock, time zone
 * and boot. Each render computes the streak once, builds compact or full RemoteViews for every
 * widget id, then re-arms a single alarm for 00:01 local time. The alarm is cancelled when the
 * last widget is removed.
 */
package com.beltatia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class StreakWidgetProvider extends AppWidgetProvider {

    static final String ACTION_MIDNIGHT = "com.beltatia.app.WIDGET_MIDNIGHT";

    // Below this min height (dp) the static-layout fallback path uses the
    // compact layout; the responsive path picks sizes itself.
    static final int COMPACT_BELOW_DP = 104;

    /**
     * Slot i shows the day i − 6 relative to today, so index 6 is today; this matches
     * StreakStore's week arrays.
     */
    private static final int[] DOTS = {
            R.id.dot0, R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5, R.id.dot6
    };
    private static final int[] LABELS = {
            R.id.lbl0, R.id.lbl1, R.id.lbl2, R.id.lbl3, R.id.lbl4, R.id.lbl5, R.id.lbl6
    };

    // Re-renders every placed widget through the same render() path onUpdate uses.
    static void refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, StreakWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        // When no widget is placed, nothing is rendered and no midnight alarm is armed.
        if (ids != null && ids.length > 0) render(ctx, mgr, ids);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        render(ctx, mgr, ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle newOptions) {
        // A resize re-renders only that widget, so the pre-API 31 path can choose a new layout
        // from its new min height.
        render(ctx, mgr, new int[]{id});
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Called first so the base class still dispatches the standard update, options and disable
        // broadcasts to the methods above.
        super.onReceive(ctx, intent);
        String action = intent.getAction();
        // A day change, clock edit or time-zone change shifts which date is today. Boot is
        // included because AlarmManager alarms do not survive a reboot, and refreshAll re-arms the
        // alarm through render.
        if (ACTION_MIDNIGHT.equals(action) ||
                Intent.ACTION_TIME_CHANGED.equals(action) ||
                Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||
                Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            refreshAll(ctx);
        }
    }

    @Override
    public void onDisabled(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(midnightIntent(ctx));
    }

    private static PendingIntent midnightIntent(Context ctx) {
        // Fixed request code 1 with the same explicit intent and action, so scheduling and
        // cancelling refer to one PendingIntent.
        return PendingIntent.getBroadcast(ctx, 1,
                new Intent(ctx, StreakWidgetProvider.class).setAction(ACTION_MIDNIGHT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Schedules a refresh at 00:01 local time tomorrow. Re-scheduling the
    // same PendingIntent replaces any prior alarm.
    private static void scheduleMidnight(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Moves one day ahead, then sets the time: for example, 14:20 on the 5th becomes 00:01:00
        // on the 6th.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);
        // RTC (not RTC_WAKEUP): fires when the device is next awake.
        am.set(AlarmManager.RTC, next.getTimeInMillis(), midnightIntent(ctx));
    }

    static void render(Context ctx, AppWidgetManager mgr, int[] ids) {
        StreakStore.Streak s = StreakStore.compute(ctx);
        for (int id : ids) {
            RemoteViews views;
            // From API 31 (S), RemoteViews can carry a size-to-layout map, and the launcher picks
            // the entry that fits the widget's current size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Responsive layouts: the launcher picks compact or full by size.
                Map<SizeF, RemoteViews> map = new HashMap<>();
                // Sizes are in dp: the compact layout is for at least 180×50 and the full layout
                // for at least 200×104.
                map.put(new SizeF(180f, 50f), build(ctx, s, true));
                map.put(new SizeF(200f, 104f), build(ctx, s, false));
                views = new RemoteViews(map);
            } else {
                Bundle options = mgr.getAppWidgetOptions(id);
                // A missing bundle falls back to 110, which selects the full layout.
                int minHeight = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) : 110;
                // A min height of 0 is treated as unknown and also gets the full layout; for
                // example, 90 dp gives compact and 104 dp gives full.
                boolean compact = minHeight > 0 && minHeight < COMPACT_BELOW_DP;
                views = build(ctx, s, compact);
            }
            mgr.updateAppWidget(id, views);
        }
        // Runs after every render, replacing any earlier alarm, so exactly one pending midnight
        // refresh exists.
        scheduleMidnight(ctx);
    }

    private static RemoteViews build(Context ctx, StreakStore.Streak s, boolean compact) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(),
                compact ? R.layout.widget_streak_compact : R.layout.widget_streak);

        views.setTextViewText(R.id.count, String.valueOf(s.count));
        views.setTextViewText(R.id.countLabel, "day streak");
        views.setTextViewText(R.id.best, "Best " + s.best);

        // The compact layout has no hint or day labels, so those views are set only in the full
        // layout.
        if (!compact) {
            String hint = !s.hasData ? "Open Beltatia to start"
                    : s.todayDone ? "You're in for today"
                    : s.count > 0 ? "Log today to keep it" : "Log today to start";
            views.setTextViewText(R.id.hint, hint);
        }

        for (int i = 0; i < 7; i++) {
            boolean isToday = (i == 6);
            // A logged day always shows as on; today without a log gets its own drawable; any
            // other day shows as off.
            int bg = s.week[i] ? R.drawable.widget_dot_on
                    : isToday ? R.drawable.widget_dot_today : R.drawable.widget_dot_off;
            views.setInt(DOTS[i], "setBackgroundResource", bg);
            if (!compact) {
                views.setTextViewText(LABELS[i], s.weekLabels[i]);
                // Opaque ARGB colors: today's label is brighter than those of the other six days.
                views.setTextColor(LABELS[i], isToday ? 0xFFECE8E4 : 0xFF9C9792);
            }
        }

        Intent launch = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 differs from the midnight broadcast's 1, and CLEAR_TOP brings an existing
        // MainActivity to the front instead of stacking another one.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widgetRoot, pi);

        return views;
    }
}
