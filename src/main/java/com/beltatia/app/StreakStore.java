package com.beltatia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

// Streak math that runs natively so the widget works with the app closed.
// The web app pushes the full active-day set (yyyy-MM-dd, local) + best count
// through the BeltatiaWidget Capacitor plugin; this computes the current
// consecutive run (today kept if done, else continue from yesterday).
final class StreakStore {
    static final String PREFS = "beltatia_widget";

    private StreakStore() {}

    // Called by BeltatiaWidgetPlugin when the web app pushes fresh data.
    static void save(Context ctx, String activeJson, int best) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putString("active", activeJson);
        // Best only ever rises: a lower pushed value leaves the stored one in place.
        e.putInt("best", Math.max(best, p.getInt("best", 0)));
        e.putBoolean("hasData", true);
        e.putLong("updatedAt", System.currentTimeMillis());
        // apply() writes to disk asynchronously. A compute() right after still sees the new values
        // through the in-memory preferences.
        e.apply();
    }

    static String ymd(Calendar c) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formats in the calendar's own zone, so the key is the local date of c.
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }

    static final class Streak {
        int count, best;
        boolean todayDone, hasData;
        boolean[] week = new boolean[7];
        String[] weekLabels = new String[7];
    }

    static Streak compute(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> active = new HashSet<>();
        try {
            // Absent or malformed JSON leaves the set empty, which gives a zero streak.
            JSONArray arr = new JSONArray(p.getString("active", "[]"));
            for (int i = 0; i < arr.length(); i++) active.add(arr.optString(i));
        } catch (Exception ignored) {}

        Streak s = new Streak();
        s.hasData = p.getBoolean("hasData", false);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 12); // mid-day dodges any DST edge
        s.todayDone = active.contains(ymd(today));

        Calendar cursor = (Calendar) today.clone();
        // An unlogged today does not break the run. For example, with yesterday and the day before
        // logged but not today, the count is 2.
        if (!s.todayDone) cursor.add(Calendar.DAY_OF_MONTH, -1);
        int count = 0;
        // The 3660-day cap bounds the walk.
        while (active.contains(ymd(cursor)) && count < 3660) {
            count += 1;
            cursor.add(Calendar.DAY_OF_MONTH, -1);
        }
        s.count = count;
        s.best = Math.max(p.getInt("best", 0), count);

        // "EEEEE" is the narrow weekday name in the device locale.
        SimpleDateFormat df = new SimpleDateFormat("EEEEE", Locale.getDefault());
        for (int i = 0; i < 7; i++) {
            Calendar d = (Calendar) today.clone();
            // Index 0 is six days ago and index 6 is today.
            d.add(Calendar.DAY_OF_MONTH, i - 6);
            s.week[i] = active.contains(ymd(d));
            s.weekLabels[i] = df.format(d.getTime());
        }
        return s;
    }
}
