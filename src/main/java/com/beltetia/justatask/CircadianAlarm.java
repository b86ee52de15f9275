package com.beltetia.justatask;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exact alarms for the fixed daily "hooks": MORNING and NIGHT. The hooks and their
 * alarms are stored on the device, in shared preferences.
 *
 * One-shot alarms are re-armed for the next occurrence (when the hook fires and
 * whenever the set is replaced).
 */
final class CircadianAlarm {

    static final String ACTION = "com.beltetia.justatask.CIRCADIAN";
    static final String ACTION_REHEARSE = "com.beltetia.justatask.CIRCADIAN_REHEARSE";
    static final String EXTRA_REHEARSE = "rehearse";
    static final String EXTRA_ID = "id";

    private static final String CHANNEL_ID = "box.circadian";
    private static final String PREFS = "box.circadian";
    private static final String KEY_PINGS = "pings";
    private static final String KEY_OPEN = "open";
    private static final int MAX_LABELS = 24;

    private CircadianAlarm() {}

    /**
     * Replace the stored set with the (sanitized) incoming hooks and arm them all.
     * Only the two allow-listed hooks with validated fields are kept.
     */
    static void replace(Context context, JSONArray pings) {
        // Duplicate ids are not collapsed here; find and write act on the first match only.
        JSONArray clean = new JSONArray();
        for (int i = 0; i < pings.length(); i++) {
            JSONObject ping = keep(pings.optJSONObject(i));
            if (ping != null) clean.put(ping);
        }
        prefs(context).edit().putString(KEY_PINGS, clean.toString()).apply();
        // apply() updates the in-memory preferences at once, so armAll reads the new set before it
        // reaches disk.
        armAll(context);
    }

    static void armAll(Context context) {
        JSONArray pings = read(context);
        for (int i = 0; i < pings.length(); i++) {
            JSONObject ping = pings.optJSONObject(i);
            if (ping == null) continue;
            String id = ping.optString("id");
            boolean enabled = ping.optBoolean("enabled", false);

            // One-shot family: arm the next occurrence, or disarm if the hook is off.
            if (enabled) schedule(context, ping);
            else cancel(context, id);

            // Its rehearsal: armed only while the hook is on and has a lead time.
            if (enabled && ping.optInt("rehearse", 0) > 0) scheduleRehearsal(context, ping);
            else cancelRehearsal(context, id);

            // Heal a live nag whose service was lost. Only if THIS occurrence actually
            // fired — a hook armed earlier and never run stays quiet.
            syncNag(context, ping);
        }
    }

    /**
     * Alarm fired: arm the next occurrence FIRST, then post (so a failed post still
     * leaves the schedule armed). Persistent hooks with an unsealed list start a nag service.
     */
    static void fire(Context context, String id) {
        JSONObject ping = find(context, id);
        // A disabled or unknown hook is not re-armed here.
        if (ping == null || !ping.optBoolean("enabled", false)) return;
        schedule(context, ping);

        // Remember which hook fired so the app can pick it up once.
        markOpen(context, id);

        if (!ping.optBoolean("persist", false)) {
            post(context, ping);
            return;
        }
        JSONArray remaining = effectiveRemaining(ping);
        // The list was already cleared today, so the hook stays quiet and any nag still running is
        // stopped.
        if (remaining.length() == 0) {
            // Already done for today.
            clearFired(context, id);
            CircadianNagService.stop(context, id);
            return;
        }
        try {
            // Today's list and day are stored so that later effectiveRemaining and syncNag calls
            // keep this list instead of reverting to items.
            ping.put("remaining", remaining);
            ping.put("day", todayKey());
        } catch (JSONException ignored) { return; }
        write(context, ping);
        // If we cannot nag, fall back to a plain one-shot so the hook is never silently lost.
        if (!CircadianNagService.start(context, ping)) {
            post(context, ping);
            return;
        }
        // Tie the nag to the occurrence it started for; syncNag keys off this.
        prefs(context).edit().putString(firedKey(id), firedStamp(ping)).apply();
    }

    // ── rehearsal ──────────────────────────────────────────────────────────

    /** Schedule the next rehearsal at (hook − rehearse) minutes, wrapped around midnight. */
    private static void scheduleRehearsal(Context context, JSONObject ping) {
        int hour = ping.optInt("hour", -1);
        int minute = ping.optInt("minute", -1);
        int lead = ping.optInt("rehearse", 0);
        if (hour < 0 || minute < 0 || lead <= 0) return;
        // Java's % keeps the sign of the left operand, so a day is added and % taken again. A hook
        // at 00:10 with a 30-minute lead gives -20, then 1420, which is 23:40 the evening before.
        int total = ((hour * 60 + minute - lead) % (24 * 60) + (24 * 60)) % (24 * 60);
        arm(context, nextTrigger(System.currentTimeMillis(), total / 60, total % 60),
                rehearsalPending(context, ping.optString("id")));
    }

    private static void cancelRehearsal(Context context, String id) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null && !id.isEmpty()) {
            manager.cancel(rehearsalPending(context, id));
        }
    }

    private static PendingIntent rehearsalPending(Context context, String id) {
        Intent intent = new Intent(context, CircadianReceiver.class);
        intent.setAction(ACTION_REHEARSE);
        intent.putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(
                context,
                "night".equals(id) ? 34 : 33,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The rehearsal fired: arm the next one, then post the walkthrough if there is
     * anything left to rehearse.
     */
    static void rehearse(Context context, String id) {
        JSONObject ping = find(context, id);
        if (ping == null || !ping.optBoolean("enabled", false)) return;
        if (ping.optInt("rehearse", 0) <= 0) return;

        scheduleRehearsal(context, ping);

        // The next rehearsal is already armed even when nothing is left; only the notification is
        // skipped.
        if (effectiveRemaining(ping).length() == 0) return;

        ensureChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // keep() stores a missing title as "", so an empty one takes the default.
        String title = ping.optString("rehearseTitle");
        if (title.isEmpty()) title = "Rehearse your list";
        String body = ping.optString("rehearseBody", "");

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(EXTRA_ID, id);
        open.putExtra(EXTRA_REHEARSE, true);
        // Request codes 50/51 give each hook's rehearsal tap its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the other hook's extras.
        PendingIntent tap = PendingIntent.getActivity(
                context,
                "night".equals(id) ? 51 : 50,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_box)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body + "\n\nTap to walk through it."))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        // A notification id distinct from the hook's (41/42).
        manager.notify("night".equals(id) ? 48 : 47, notification);
    }

    /**
     * UI told us today's remaining list (live or just-sealed). An EMPTY list, a
     * non-persistent hook or a disabled hook stops the nag.
     */
    static void noteProgress(Context context, String id, JSONArray remaining, boolean persist) {
        // Only the two known hooks are accepted; any other id is ignored.
        if (!"morning".equals(id) && !"night".equals(id)) return;
        JSONObject ping = find(context, id);
        if (ping == null) return;
        // Labels get the same blank-drop, 24-item and 80-character limits as on replace.
        JSONArray clean = cleanLabels(remaining);
        try {
            ping.put("remaining", clean);
            ping.put("persist", persist);
            ping.put("day", todayKey());
        } catch (JSONException ignored) { return; }
        write(context, ping);

        if (!persist || clean.length() == 0 || !ping.optBoolean("enabled", false)) {
            clearFired(context, id);
            CircadianNagService.stop(context, id);
            return;
        }
        // Keep the nag up ONLY for the occurrence that started it.
        if (firedStamp(ping).equals(prefs(context).getString(firedKey(id), ""))) {
            CircadianNagService.start(context, ping);
        }
    }

    /** The id last marked open, returned once and then cleared. */
    static String consumeOpen(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_OPEN, "");
        // The key is removed only when something was pending, which avoids an empty write.
        if (id != null && !id.isEmpty()) {
            prefs.edit().remove(KEY_OPEN).apply();
        }
        return id == null ? "" : id;
    }

    /** Remember the hook (or rehearsal) id for a later consumeOpen; other ids are ignored. */
    static void markOpen(Context context, String id) {
        // The rehearse.* ids are accepted alongside the hook ids, so a rehearsal open can be
        // recorded separately.
        if (!("morning".equals(id) || "night".equals(id)
                || "rehearse.morning".equals(id) || "rehearse.night".equals(id))) return;
        prefs(context).edit().putString(KEY_OPEN, id).apply();
    }

    static void cancelPosted(Context context, String id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(notificationId(id));
    }

    /** True when this process can schedule exact alarms; false toward the safe inexact path. */
    static boolean canExact(Context context) {
        // Before Android 12, exact alarms need no special access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return manager != null && manager.canScheduleExactAlarms();
    }

    /** "YYYY-MM-DD" in local time. */
    static String todayKey() {
        Calendar now = Calendar.getInstance();
        // Locale.US keeps ASCII digits, so day keys and stamps compare equal whatever the device
        // locale. Calendar months are zero-based, so March (2) prints as "03".
        return String.format(Locale.US, "%04d-%02d-%02d",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * What the nag should hold: the stored remaining list if it belongs to today,
     * otherwise the full original items.
     */
    static JSONArray effectiveRemaining(JSONObject ping) {
        JSONArray items = cleanLabels(ping.optJSONArray("items"));
        // A stored list from an earlier day is ignored, so each day starts from the full items
        // with no reset step.
        if (!todayKey().equals(ping.optString("day")) || !ping.has("remaining")) {
            return items; // fresh day (or never synced): the originals are today's list
        }
        return cleanLabels(ping.optJSONArray("remaining"));
    }

    /**
     * If this hook was already "fired" for TODAY's occurrence and should still be nagging, make sure
     * the nag is actually running; otherwise stop it.
     */
    private static void syncNag(Context context, JSONObject ping) {
        String id = ping.optString("id");
        boolean stillDue = ping.optBoolean("enabled", false)
                && ping.optBoolean("persist", false)
                && firedStamp(ping).equals(prefs(context).getString(firedKey(id), ""))
                && effectiveRemaining(ping).length() > 0;
        if (stillDue) {
            CircadianNagService.start(context, ping);
        } else {
            CircadianNagService.stop(context, id);
        }
    }

    private static void schedule(Context context, JSONObject ping) {
        String id = ping.optString("id");
        int hour = ping.optInt("hour", -1);
        int minute = ping.optInt("minute", -1);
        // A missing or out-of-range time returns without cancelling, so any alarm already armed
        // stays in place.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return;
        arm(context, nextTrigger(System.currentTimeMillis(), hour, minute), pending(context, id));
    }

    /** Exact arming when allowed, inexact otherwise; shared by one-shots and rehearsals. */
    private static void arm(Context context, long triggerAt, PendingIntent pending) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        try {
            if (canExact(context)) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            }
        } catch (SecurityException e) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        }
    }

    private static void cancel(Context context, String id) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null && !id.isEmpty()) {
            manager.cancel(pending(context, id));
        }
    }

    /**
     * The next occurrence of hour:minute after `now` (local time): today if the
     * moment is still ahead, otherwise tomorrow. Advances by a calendar day rather
     * than by 24 hours.
     */
    static long nextTrigger(long now, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Because of <=, a trigger exactly at now, or an alarm delivered a few seconds into its
        // minute, rolls to tomorrow. This way fire() arms the next day and not the same minute
        // again.
        if (cal.getTimeInMillis() <= now) {
            // Adding a calendar day keeps 07:00 at 07:00 across a DST change, where adding 24
            // hours would shift it by an hour.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis();
    }

    private static void post(Context context, JSONObject ping) {
        ensureChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId(ping.optString("id")), build(context, ping));
        }
    }

    private static Notification build(Context context, JSONObject ping) {
        String title = ping.optString("title", "Just a Task");
        String body = ping.optString("body", "");

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(EXTRA_ID, ping.optString("id")); // which hook was tapped
        // Each hook's tap gets its own request code, as the rehearsal taps do, so FLAG_UPDATE_CURRENT
        // does not overwrite the other hook's extras.
        PendingIntent tap = PendingIntent.getActivity(
                context,
                "night".equals(ping.optString("id")) ? 41 : 40,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_box)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    private static void ensureChannel(Context context) {
        // Channels exist only from Android 8. Creating an existing channel again leaves its
        // importance as the user set it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Routine reminders",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Morning and bedtime routine reminders");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private static void write(Context context, JSONObject updated) {
        // Only an existing entry with the same id is replaced. An unknown id is not appended, and
        // the set is saved back unchanged.
        JSONArray pings = read(context);
        String id = updated.optString("id");
        for (int i = 0; i < pings.length(); i++) {
            JSONObject ping = pings.optJSONObject(i);
            if (ping != null && id.equals(ping.optString("id"))) {
                // If the put fails, nothing is saved.
                try { pings.put(i, updated); } catch (JSONException ignored) { return; }
                break;
            }
        }
        prefs(context).edit().putString(KEY_PINGS, pings.toString()).apply();
    }

    /** Explicit stop of today's occurrence: forget that it fired and stop its nag. */
    static void stopToday(Context context, String id) {
        clearFired(context, id);
        CircadianNagService.stop(context, id);
    }

    /**
     * The stamp ties the nag to both the day and the hook time, so editing hour or minute makes
     * the stored stamp stale and syncNag then stops the nag. Minutes are not zero-padded: 7:05
     * gives "YYYY-MM-DD@7:5".
     */
    private static String firedStamp(JSONObject ping) {
        return todayKey() + "@" + ping.optInt("hour", -1) + ":" + ping.optInt("minute", -1);
    }

    private static void clearFired(Context context, String id) {
        prefs(context).edit().remove(firedKey(id)).apply();
    }

    private static String firedKey(String id) { return "fired." + id; }

    private static JSONObject find(Context context, String id) {
        JSONArray pings = read(context);
        for (int i = 0; i < pings.length(); i++) {
            JSONObject ping = pings.optJSONObject(i);
            if (ping != null && id.equals(ping.optString("id"))) return ping;
        }
        return null;
    }

    private static JSONArray read(Context context) {
        // Missing or unparsable data reads as an empty set, so armAll arms nothing and find
        // returns null.
        String raw = prefs(context).getString(KEY_PINGS, "[]");
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Build a clean replacement from only allow-listed fields, or null to drop. Only
     * the known "morning"/"night" ids with a valid hour and minute are kept.
     */
    private static JSONObject keep(JSONObject ping) {
        if (ping == null) return null;
        String id = ping.optString("id");
        if (!"morning".equals(id) && !"night".equals(id)) return null;

        int hour = ping.optInt("hour", -1);
        int minute = ping.optInt("minute", -1);
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return null;

        JSONObject clean = new JSONObject();
        try {
            clean.put("id", id);
            // A missing "enabled" counts as on here, while every reader of the stored set defaults
            // it to false.
            clean.put("enabled", ping.optBoolean("enabled", true));
            clean.put("hour", hour);
            clean.put("minute", minute);
            clean.put("title", ping.optString("title", id));
            clean.put("body", ping.optString("body", ""));
            clean.put("persist", ping.optBoolean("persist", false));
            // Rehearsal config: clamped lead time (0 = off) + the wording of its cue.
            clean.put("rehearse", Math.max(0, Math.min(120, ping.optInt("rehearse", 0))));
            clean.put("rehearseTitle", ping.optString("rehearseTitle", ""));
            clean.put("rehearseBody", ping.optString("rehearseBody", ""));
            // Day-scoped live state: only a well-formed YYYY-MM-DD survives. Anything else resets to
            // "", so effectiveRemaining falls back to the full `items` list.
            String day = ping.optString("day");
            // Only the shape is checked. "9999-99-99" passes but never equals todayKey(), so it
            // also falls back to items.
            clean.put("day", day.matches("\\d{4}-\\d{2}-\\d{2}") ? day : "");
            JSONArray items = cleanLabels(ping.optJSONArray("items"));
            clean.put("items", items);
            // A missing "remaining" starts from the full items. A "remaining" that is present but
            // not an array becomes an empty list, which reads as done for that day.
            clean.put("remaining", ping.has("remaining") ? cleanLabels(ping.optJSONArray("remaining")) : items);
        } catch (JSONException e) {
            return null;
        }
        return clean;
    }

    private static JSONArray cleanLabels(JSONArray source) {
        JSONArray out = new JSONArray();
        if (source == null) return out;
        // The 24-label cap counts only kept labels, so blank entries do not use up slots. Labels
        // are trimmed before the 80-character cut.
        for (int i = 0; i < source.length() && out.length() < MAX_LABELS; i++) {
            String label = source.optString(i, "").trim();
            if (label.isEmpty()) continue;
            if (label.length() > 80) label = label.substring(0, 80);
            out.put(label);
        }
        return out;
    }

    private static PendingIntent pending(Context context, String id) {
        // The alarm is matched by component, action and request code. The id extra is refreshed by
        // FLAG_UPDATE_CURRENT, not compared.
        Intent intent = new Intent(context, CircadianReceiver.class);
        intent.setAction(ACTION);
        intent.putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(
                context,
                requestCode(id),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static int requestCode(String id) {
        // Any id other than "night" maps to the morning codes; keep() lets only those two ids in.
        return "night".equals(id) ? 32 : 31;
    }

    private static int notificationId(String id) {
        return "night".equals(id) ? 42 : 41;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
