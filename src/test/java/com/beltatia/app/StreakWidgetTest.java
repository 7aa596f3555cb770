/*
 * Robolectric tests for StreakWidgetProvider and StreakStore. They cover placing a widget, the
 * layout chosen by Android version and widget height, the midnight alarm and the broadcasts that
 * re-render, and the rules for the run and the best. Tests write days straight into StreakStore as
 * JSON arrays of day strings built from offsets. They then read the rendered views through the
 * AppWidgetManager shadow. Dots are identified by the drawable resource each was created from,
 * ordered from six days ago to today.
 */
package com.beltatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

// The home-screen widget, its day-change refresh and the streak rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class StreakWidgetTest {
    /**
     * The drawable resources a dot can come from: a logged day, an unlogged day, and the slot for
     * today.
     */
    private static final int ON = R.drawable.widget_dot_on, OFF = R.drawable.widget_dot_off,
            TODAY = R.drawable.widget_dot_today;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's widget manager, used to place widgets and read the views they render.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void placedWidgetShowsRunBestAndWeekAndOpensTheApp() {
        // Days −1, −2 and −4 with best 7: the run is 2, counted back from yesterday and broken at
        // −3, and the best stays 7.
        StreakStore.save(app, days(-1, -2, -4), 7);
        // Android 12+ gets the responsive pair; with no size given Robolectric shows the compact one.
        View view = widgets.getViewFor(widgets.createWidget(StreakWidgetProvider.class, R.layout.widget_streak));

        assertEquals("2", text(view, R.id.count));
        assertEquals("day streak", text(view, R.id.countLabel));
        assertEquals("Best 7", text(view, R.id.best));
        assertNull(view.findViewById(R.id.hint));
        // Dot i shows day i − 6, so index 2 is day −4, indexes 4 and 5 are days −2 and −1, and
        // index 6 is today, drawn as TODAY even though it is unlogged.
        assertArrayEquals(new int[] {OFF, OFF, ON, OFF, ON, ON, TODAY}, dots(view));

        // Clicking the root must start MainActivity through the widget's pending intent.
        view.findViewById(R.id.widgetRoot).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void belowAndroid12TheFullLayoutHasHintAndLabelsUnlessTheWidgetIsShort() {
        // SDK_INT is forced to 30 so the provider takes the path for Android before 12, and the
        // finally block sets it back to 35 for the tests that run later.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            int id = widgets.createWidget(StreakWidgetProvider.class, R.layout.widget_streak);
            assertEquals("Open Beltatia to start", text(widgets.getViewFor(id), R.id.hint));
            // Logging today, only yesterday, or only three days ago gives the three hint states in
            // turn.
            String[][] hints = {
                {days(0), "You're in for today"}, {days(-1), "Log today to keep it"}, {days(-3), "Log today to start"}
            };
            for (String[] hint : hints) {
                StreakStore.save(app, hint[0], 0);
                StreakWidgetProvider.refreshAll(app);
                assertEquals(hint[1], text(widgets.getViewFor(id), R.id.hint));
            }
            View view = widgets.getViewFor(id);
            // After the last save only day −3 is logged, so only dot 3 is ON.
            assertArrayEquals(new int[] {OFF, OFF, OFF, ON, OFF, OFF, TODAY}, dots(view));
            TextView today = view.findViewById(R.id.lbl6);
            // Label 6 belongs to today and takes the bright colour, while label 5 keeps the dim
            // one.
            assertEquals(StreakStore.compute(app).weekLabels[6], today.getText().toString());
            assertEquals(0xFFECE8E4, today.getCurrentTextColor());
            assertEquals(0xFF9C9792, ((TextView) view.findViewById(R.id.lbl5)).getCurrentTextColor());

            Bundle shortWidget = new Bundle();
            // A minimum height of 60 dp marks the widget as short, so the refreshed layout drops
            // the hint.
            shortWidget.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60);
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, shortWidget);
            StreakWidgetProvider.refreshAll(app);
            assertNull(widgets.getViewFor(id).findViewById(R.id.hint));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void renderArmsMidnightAlarmAndDayChangesReRenderUntilDisabled() {
        int id = widgets.createWidget(StreakWidgetProvider.class, R.layout.widget_streak);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Rendering on placement has already scheduled the alarm: it must be RTC, which does not
        // wake the device, set for 00:01 tomorrow in local time.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC, alarm.getType());
        // Hour and minute are joined without zero padding, which gives "0:1".
        assertEquals(MainActivityTest.day(1) + " 0:1", StreakStore.ymd(at) + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        // The alarm's pending intent must reach the provider with ACTION_MIDNIGHT.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StreakWidgetProvider.ACTION_MIDNIGHT, fired.getAction());
        assertEquals(StreakWidgetProvider.class.getName(), fired.getComponent().getClassName());

        String[] actions = {StreakWidgetProvider.ACTION_MIDNIGHT, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_BOOT_COMPLETED};
        int[] logged = new int[actions.length];
        for (int i = 0; i < actions.length; i++) {
            // Each action re-renders with one more day saved since: the run grows to i + 1.
            logged[i] = -i;
            StreakStore.save(app, days(logged), 0);
            // The broadcast is limited to the app's own package, and idling the looper delivers it
            // before the count is read.
            app.sendBroadcast(new Intent(actions[i]).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(actions[i], String.valueOf(i + 1), text(widgets.getViewFor(id), R.id.count));
        }

        // Disabling must cancel the midnight alarm, leaving none scheduled.
        new StreakWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void runCountsFromTodayOrYesterdayAndBestNeverFalls() {
        // Days 0, −1, −2 and −4 give a run of 3 counted from today, and the best rises from the
        // saved 1 to 3 because it never stays below the run.
        StreakStore.save(app, days(0, -1, -2, -4), 1);
        StreakStore.Streak s = StreakStore.compute(app);
        assertEquals(3, s.count);
        assertEquals(3, s.best);
        assertTrue(s.todayDone);

        // Saving best 4 after 10 keeps 10, so the best never falls even when the caller sends a
        // smaller value.
        StreakStore.save(app, days(-1, -2), 10);
        StreakStore.save(app, days(-1, -2), 4);
        s = StreakStore.compute(app);
        assertEquals(2, s.count);
        assertEquals(10, s.best);

        // A JSON array missing its closing bracket yields a run of 0 rather than an exception.
        StreakStore.save(app, "[\"" + MainActivityTest.day(0) + "\"", 0);
        assertEquals(0, StreakStore.compute(app).count);
    }

    /**
     * Builds the JSON array of day strings for the given offsets, keeping their order.
     */
    private static String days(int... offsets) {
        JSONArray days = new JSONArray();
        for (int offset : offsets) days.put(MainActivityTest.day(offset));
        return days.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int[] dots(View view) {
        int[] dots = new int[7];
        int[] ids = {R.id.dot0, R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5, R.id.dot6};
        // Robolectric records the resource each background drawable was created from, and that id
        // names the dot's state.
        for (int i = 0; i < 7; i++) dots[i] = shadowOf(view.findViewById(ids[i]).getBackground()).getCreatedFromResId();
        return dots;
    }
}
