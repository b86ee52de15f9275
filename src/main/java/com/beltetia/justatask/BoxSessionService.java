/*
 * Runs a paced cue session in the foreground. START resets the state and calls tick, and each tick
 * plays the cue that is due and then posts itself for the next cue or for the end. PAUSE, RESUME,
 * COMPLETE and STOP change that state through setPaused and finish. While unpaused, elapsed time
 * is elapsedBase plus the clock time since resumedAt, so each change first folds the running span
 * into elapsedBase. After each change record writes every field to preferences, where peek reads
 * them and restore rebuilds a service that lost its fields.
 */
package com.beltetia.justatask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * The foreground box-breathing session that BoxSessionPlugin drives. One cue a pace, its kind
 * cycling through the four sides of the box; paused time counts neither cues nor elapsed time. The
 * session's state is recorded in shared preferences at each change, so that it outlives the
 * process and a HEARTBEAT can carry it on.
 */
public class BoxSessionService extends Service {

    /**
     * START carries the pace, the end and the cue options as extras, and UPDATE carries only the
     * cue options; onStartCommand reads no extras for the other actions.
     */
    static final String START = "com.beltetia.justatask.SESSION_START";
    static final String UPDATE = "com.beltetia.justatask.SESSION_UPDATE";
    static final String PAUSE = "com.beltetia.justatask.SESSION_PAUSE";
    static final String RESUME = "com.beltetia.justatask.SESSION_RESUME";
    static final String COMPLETE = "com.beltetia.justatask.SESSION_COMPLETE";
    static final String STOP = "com.beltetia.justatask.SESSION_STOP";
    static final String HEARTBEAT = "com.beltetia.justatask.SESSION_HEARTBEAT";

    private static final String PREFS = "box.session";
    private static final String CHANNEL_ID = "box.session";
    /**
     * Every show passes this same id to startForeground, so each call replaces the ongoing
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 7;

    /** The recorded session state, as BoxSessionPlugin.state reports it. */
    static final class Peek {
        boolean running;
        boolean paused;
        /**
         * Only finish writes ended as true, and it also decides userEnded; every other record
         * writes both as false.
         */
        boolean ended;
        boolean userEnded;
        long elapsedMs;
    }

    /** The live service of this process, if any. */
    private static BoxSessionService live;

    /**
     * All ticks, the delayed stop and the pause changes run on the main thread. Removing this
     * handler's callbacks is how begin, setPaused, finish and onDestroy cancel pending work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final Runnable stopNow = this::stopNow;

    /**
     * Set by begin or restore and cleared by finish. While false, onStartCommand must restore from
     * preferences before it can handle any action other than START.
     */
    private boolean active;
    private int paceMs;
    /**
     * A value of zero or less means the session has no end, since tick only checks the end when
     * endMs > 0.
     */
    private int endMs;
    private boolean sound;
    private boolean vibrate;
    private int strength;
    private int volume;
    private boolean gentle;
    private boolean paused;
    // Elapsed time up to resumedAt (SystemClock.elapsedRealtime), and the cues played so far.
    private long elapsedBase;
    private long resumedAt;
    /**
     * Also the index of the next cue: cue n is due at n * paceMs, and cues % 4 picks its kind.
     */
    private int cues;

    static boolean isRunning() {
        BoxSessionService service = live;
        return service != null && service.active;
    }

    /**
     * Reads only the live service and returns 0 without one; unlike peek, it never consults
     * preferences.
     */
    static long elapsedMs() {
        BoxSessionService service = live;
        return service != null && service.active ? service.elapsed() : 0;
    }

    static Peek peek(Context context) {
        SharedPreferences prefs = prefs(context);
        Peek p = new Peek();
        p.running = prefs.getBoolean("running", false);
        p.paused = prefs.getBoolean("paused", false);
        p.ended = prefs.getBoolean("ended", false);
        p.userEnded = prefs.getBoolean("userEnded", false);
        p.elapsedMs = prefs.getLong("elapsedMs", 0);
        // A running, unpaused session counts on from its record. After a reboot the clock starts
        // again below the record, and nothing is added.
        if (p.running && !p.paused) {
            // Example: 2500 ms recorded at clock 10000 and read at clock 10600 reports 3100 ms.
            p.elapsedMs += Math.max(0, SystemClock.elapsedRealtime() - prefs.getLong("at", 0));
        }
        return p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart comes back with no intent, and carries the recorded session on.
        String action = intent == null ? HEARTBEAT : intent.getAction();
        // START is tested before the restore check, so a new session always replaces whatever was
        // recorded.
        if (START.equals(action)) {
            begin(intent);
        } else if (!active && !restore()) {
            // Nothing is recorded running, so there is nothing to carry on.
            stopNow();
            return START_NOT_STICKY;
        }
        // START and HEARTBEAT match none of these branches, so a HEARTBEAT's only effect is the
        // restore above.
        if (UPDATE.equals(action)) {
            options(intent);
            record(false, false);
        } else if (PAUSE.equals(action)) {
            setPaused(true);
        } else if (RESUME.equals(action)) {
            setPaused(false);
        } else if (COMPLETE.equals(action)) {
            finish(false);
        } else if (STOP.equals(action)) {
            finish(true);
        }
        // The system recreates a sticky service after killing it and delivers a null intent, which
        // becomes a HEARTBEAT.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        Cue.release();
        // Clears live only if no newer instance has already replaced it.
        if (live == this) live = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void begin(Intent intent) {
        // Drops the ticks and any pending stop left from an earlier session, so only one tick
        // chain runs.
        handler.removeCallbacksAndMessages(null);
        paceMs = intent.getIntExtra("paceMs", 4000);
        endMs = intent.getIntExtra("endMs", 0);
        options(intent);
        active = true;
        paused = false;
        elapsedBase = 0;
        resumedAt = SystemClock.elapsedRealtime();
        cues = 0;
        show();
        record(false, false);
        // With elapsed 0 and cues 0, this first tick plays cue 0 at once and schedules the next
        // tick paceMs later.
        tick();
    }

    /**
     * Each missing extra falls back to its default, so an UPDATE that leaves out a key resets that
     * option instead of keeping it.
     */
    private void options(Intent intent) {
        sound = intent.getBooleanExtra("sound", false);
        vibrate = intent.getBooleanExtra("vibrate", false);
        strength = intent.getIntExtra("strength", 2);
        volume = intent.getIntExtra("volume", 100);
        gentle = intent.getBooleanExtra("gentle", true);
    }

    /** Takes the recorded session back, if one is recorded running. */
    private boolean restore() {
        // Going through peek means an unpaused session's elapsed time already includes the time
        // since its last record.
        Peek p = peek(this);
        if (!p.running) return false;
        SharedPreferences prefs = prefs(this);
        paceMs = prefs.getInt("paceMs", 4000);
        endMs = prefs.getInt("endMs", 0);
        sound = prefs.getBoolean("sound", false);
        vibrate = prefs.getBoolean("vibrate", false);
        strength = prefs.getInt("strength", 2);
        volume = prefs.getInt("volume", 100);
        gentle = prefs.getBoolean("gentle", true);
        active = true;
        paused = p.paused;
        elapsedBase = p.elapsedMs;
        resumedAt = SystemClock.elapsedRealtime();
        // The cues at 0, paceMs, 2 * paceMs ... up to the elapsed time have played.
        cues = (int) (elapsedBase / paceMs) + 1;
        show();
        // After a reboot the old at mark lies above the restarted clock, so rewriting the record
        // here lets later peeks count from now.
        record(false, false);
        // A paused session waits for RESUME, and setPaused restarts the ticking then.
        if (!paused) tick();
        return true;
    }

    private long elapsed() {
        // Example: elapsedBase 1500, resumed at clock 20000 and read at 20400, gives 1900.
        return paused ? elapsedBase : elapsedBase + SystemClock.elapsedRealtime() - resumedAt;
    }

    /** Plays the cue that is due, ends the session at endMs, and waits for whichever comes next. */
    private void tick() {
        long elapsed = elapsed();
        if (endMs > 0 && elapsed >= endMs) {
            finish(false);
            return;
        }
        // At most one cue plays per tick, and the delay below lands the next tick on that cue's
        // due time.
        if (elapsed >= (long) cues * paceMs) {
            Cue.play(this, cues % 4, strength, volume, sound, vibrate, gentle, elapsed);
            cues++;
        }
        // Example: with pace 1000 and end 3500, the tick after cue 3 at 3000 waits min(4000, 3500)
        // - 3000 = 500 ms and then finishes.
        long next = (long) cues * paceMs;
        if (endMs > 0) next = Math.min(next, endMs);
        handler.postDelayed(tick, next - elapsed);
    }

    private void setPaused(boolean pause) {
        // A repeated PAUSE or RESUME returns here, so it sends no duplicate sync event.
        if (pause == paused) return;
        // The fold must come before paused flips, because elapsed() reads paused.
        elapsedBase = elapsed();
        resumedAt = SystemClock.elapsedRealtime();
        paused = pause;
        handler.removeCallbacks(tick);
        // Example: resuming at 1500 ms with pace 1000 and cues 2 plays nothing at once and ticks
        // 500 ms later for cue 2.
        if (!pause) tick();
        show();
        record(false, false);
        BoxSessionPlugin.dispatchSync(paused, elapsedBase);
    }

    /** Ends the session: a completed one with the done chime, then the service stops. */
    private void finish(boolean userEnded) {
        // Taken before paused is cleared, since elapsed() depends on it.
        long elapsed = elapsed();
        handler.removeCallbacks(tick);
        active = false;
        paused = false;
        elapsedBase = elapsed;
        resumedAt = SystemClock.elapsedRealtime();
        record(true, userEnded);
        // A user stop skips the chime and stops at once. A completion waits for the duration
        // Cue.done returns before stopNow runs.
        long chimeMs = userEnded ? 0 : Cue.done(this, sound, vibrate, volume);
        BoxSessionPlugin.dispatchEnded(elapsed, userEnded);
        handler.postDelayed(stopNow, chimeMs);
    }

    private void stopNow() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void record(boolean ended, boolean userEnded) {
        // Every field is written in one edit, so restore always reads one consistent session. The
        // elapsedMs and at pair is what peek counts on from.
        prefs(this).edit()
            .putBoolean("running", active)
            .putBoolean("paused", paused)
            .putBoolean("ended", ended)
            .putBoolean("userEnded", userEnded)
            .putLong("elapsedMs", elapsed())
            .putLong("at", SystemClock.elapsedRealtime())
            .putInt("paceMs", paceMs)
            .putInt("endMs", endMs)
            .putBoolean("sound", sound)
            .putBoolean("vibrate", vibrate)
            .putInt("strength", strength)
            .putInt("volume", volume)
            .putBoolean("gentle", gentle)
            .apply();
    }

    /** The ongoing notification: a tap opens the app, with Pause or Resume, and Stop. */
    private void show() {
        // Notification channels exist only from API 26; creating the same id on every call still
        // leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Breathing session", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_box)
            .setContentTitle("Box breathing")
            .setContentText(paused ? "Paused" : "Breathing")
            .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(paused ? R.drawable.ic_stat_play : R.drawable.ic_stat_pause,
                paused ? "Resume" : "Pause", serviceIntent(paused ? RESUME : PAUSE, flags))
            .addAction(R.drawable.ic_stat_stop, "Stop", serviceIntent(STOP, flags))
            .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private PendingIntent serviceIntent(String action, int flags) {
        Intent intent = new Intent(this, BoxSessionService.class).setAction(action);
        // Both actions use request code 1, but their intents differ by action, so Pause/Resume and
        // Stop get separate PendingIntents.
        return PendingIntent.getService(this, 1, intent, flags);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
