/*
 * Holds a foreground service while persistent hooks still have items left. start sends a hook's
 * ping as JSON, and onStartCommand stores it in nags by id and redraws. The first start also
 * begins a loop that plays the alarm cue every 30 seconds. stop posts end to the main handler,
 * which drops that id and cancels its notification. Once nags is empty, end also stops the loop
 * and the service.
 */
package com.beltetia.justatask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nag of a persistent hook whose list is not done yet: in the foreground, one ongoing
 * notification a hook id listing what is left, and the alarm cue repeated until every nag is stopped.
 */
public class CircadianNagService extends Service {

    private static final String EXTRA_PING = "ping";
    private static final String CHANNEL_ID = "box.nag";
    private static final long REPEAT_MS = 30_000;

    /** The live service of this process, if any. */
    private static CircadianNagService live;

    /**
     * Keyed by hook id, so a second start for the same hook replaces its ping in place: its list
     * is refreshed and no notification is added. Insertion order decides which nag holds the
     * foreground.
     */
    private final Map<String, JSONObject> nags = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat = this::repeat;
    /**
     * Keeps later starts from launching a second repeat chain.
     */
    private boolean repeating;

    /** Starts the hook's nag, or refreshes its list; false when the foreground start is refused. */
    static boolean start(Context context, JSONObject ping) {
        Intent intent = new Intent(context, CircadianNagService.class);
        // The ping travels as a JSON string, and onStartCommand parses it back.
        intent.putExtra(EXTRA_PING, ping.toString());
        try {
            ContextCompat.startForegroundService(context, intent);
            return true;
        } catch (IllegalStateException | SecurityException e) {
            // Android 12+ refuses a foreground start from the background.
            return false;
        }
    }

    /** Ends the hook's nag; the service stops with its last one. */
    static void stop(Context context, String id) {
        // Runs end on the main handler, the same thread as onStartCommand and repeat, so nags is
        // only ever touched there.
        CircadianNagService service = live;
        // Nothing to stop when no nag runs in this process.
        if (service != null) service.handler.post(() -> service.end(id));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            JSONObject ping = new JSONObject(intent.getStringExtra(EXTRA_PING));
            nags.put(ping.optString("id"), ping);
        } catch (JSONException ignored) {
            // Only start() sends this service its hook.
        }
        // show runs even when parsing failed, so every start still calls startForeground.
        show();
        if (!repeating) {
            repeating = true;
            repeat();
        }
        // A killed service is not recreated, because nags lives only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        Cue.release();
        if (live == this) live = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void repeat() {
        // The first call plays at once, and each later call plays REPEAT_MS after the previous
        // one.
        Cue.alarm(this, 2);
        handler.postDelayed(repeat, REPEAT_MS);
    }

    private void end(String id) {
        // An unknown or already ended id changes nothing, so a repeated stop does no harm.
        if (nags.remove(id) == null) return;
        if (nags.isEmpty()) {
            handler.removeCallbacksAndMessages(null);
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else {
            show();
        }
        // Cancelled last, which covers a nag that was posted beside the foreground one and that
        // stopForeground did not remove.
        getSystemService(NotificationManager.class).cancel(notificationId(id));
    }

    /** The first nag holds the foreground; any other is posted beside it. */
    private void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Routine nags", NotificationManager.IMPORTANCE_LOW));
        }
        boolean first = true;
        for (JSONObject ping : nags.values()) {
            String id = ping.optString("id");
            // Every nag after the first is posted with notify under its own id, next to the
            // foreground one.
            if (first) startForeground(notificationId(id), build(ping));
            else getSystemService(NotificationManager.class).notify(notificationId(id), build(ping));
            first = false;
        }
    }

    private Notification build(JSONObject ping) {
        String id = ping.optString("id");
        // As CircadianTest shows, this is the stored remaining list on its own day and the full
        // items list otherwise.
        JSONArray remaining = CircadianAlarm.effectiveRemaining(ping);
        List<String> items = new ArrayList<>();
        NotificationCompat.InboxStyle list = new NotificationCompat.InboxStyle();
        for (int i = 0; i < remaining.length(); i++) {
            items.add(remaining.optString(i));
            list.addLine(remaining.optString(i));
        }

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(CircadianAlarm.EXTRA_ID, id);
        PendingIntent tap = PendingIntent.getActivity(
                this,
                "night".equals(id) ? 46 : 45,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_box)
                .setContentTitle(ping.optString("title", "Just a Task"))
                .setContentText(TextUtils.join(", ", items))
                .setStyle(list)
                .setContentIntent(tap)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .build();
    }

    private static int notificationId(String id) {
        // Distinct from the hook's reminder (41/42) and its rehearsal (47/48).
        return "night".equals(id) ? 44 : 43;
    }
}
