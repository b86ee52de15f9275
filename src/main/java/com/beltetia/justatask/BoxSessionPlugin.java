package com.beltetia.justatask;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Bridge to the native foreground session (see BoxSessionService). Start/pause/resume/update/
 * complete/stop drive the service; the service reports back through the "sync" and "done" events.
 * A running, unpaused session keeps the screen on.
 */
@CapacitorPlugin(
    name = "BoxSession",
    permissions = {
        @Permission(strings = {Manifest.permission.POST_NOTIFICATIONS}, alias = BoxSessionPlugin.NOTIFY),
    }
)
public class BoxSessionPlugin extends Plugin {

    static final String NOTIFY = "notifications";

    /** Registered instance, for the service's event callbacks. */
    private static BoxSessionPlugin instance;

    @Override
    public void load() {
        // The most recently loaded plugin receives service events. Until load runs, dispatched
        // events are dropped.
        instance = this;
    }

    /**
     * Called by {@link BoxSessionService} when the session ends. Clears keep-screen-on and fires the
     * "done" event.
     */
    static void dispatchEnded(long elapsedMs, boolean userEnded) {
        // Read once into a local so a later reassignment cannot change the target mid-call.
        BoxSessionPlugin plugin = instance;
        if (plugin == null) return;
        plugin.setKeepScreenOn(false);
        JSObject data = new JSObject();
        data.put("elapsedMs", elapsedMs);
        data.put("userEnded", userEnded);
        plugin.notifyListeners("done", data);
    }

    /**
     * Called by {@link BoxSessionService} when the pause state changes. Keeps the screen on only while
     * running and fires the "sync" event.
     */
    static void dispatchSync(boolean paused, long elapsedMs) {
        BoxSessionPlugin plugin = instance;
        if (plugin == null) return;
        // A paused session lets the screen sleep, and a running one keeps it on.
        plugin.setKeepScreenOn(!paused);
        JSObject data = new JSObject();
        data.put("paused", paused);
        data.put("elapsedMs", elapsedMs);
        plugin.notifyListeners("sync", data);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (needsNotificationPermission()) {
            // Notifications need permission on Android 13+. Request it, but start the session
            // whatever the answer.
            requestPermissionForAlias(NOTIFY, call, "startAfterPermission");
            return;
        }
        startSession(call);
    }

    @PermissionCallback
    private void startAfterPermission(PluginCall call) {
        startSession(call);
    }

    private boolean needsNotificationPermission() {
        // Below Android 13 notifications need no runtime permission, so the session starts
        // straight away.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState(NOTIFY) != PermissionState.GRANTED;
    }

    private void startSession(PluginCall call) {
        Integer paceMs = call.getInt("paceMs", 4000);
        // An explicit null still falls back to the default pace.
        if (paceMs == null) paceMs = 4000;
        // Defensive: reject paces outside 1s..30s.
        if (paceMs < 1000 || paceMs > 30000) {
            call.reject("paceMs out of range");
            return;
        }
        Integer endMs = call.getInt("endMs", null);
        Intent i = new Intent(getContext(), BoxSessionService.class);
        i.setAction("com.beltetia.justatask.SESSION_START");
        i.putExtra("paceMs", (int) paceMs);
        // A missing, zero or negative endMs leaves the extra out entirely.
        if (endMs != null && endMs > 0) i.putExtra("endMs", endMs);
        // Cue options ride the intent.
        i.putExtra("sound", Boolean.TRUE.equals(call.getBoolean("sound", false)));
        i.putExtra("vibrate", Boolean.TRUE.equals(call.getBoolean("vibrate", false)));
        i.putExtra("strength", strengthOf(call));
        i.putExtra("volume", volumeOf(call));
        // Gentle is on unless the caller passes an explicit false. Sound and vibrate are off
        // unless explicitly true.
        i.putExtra("gentle", !Boolean.FALSE.equals(call.getBoolean("gentle", true)));
        ContextCompat.startForegroundService(getContext(), i);
        // Set without waiting for the service to report back.
        setKeepScreenOn(true);
        call.resolve();
    }

    /** Pushes new cue options to a running session. */
    @PluginMethod
    public void update(PluginCall call) {
        JSObject ret = new JSObject();
        if (!BoxSessionService.isRunning()) {
            call.resolve(ret);
            return;
        }
        Intent i = new Intent(getContext(), BoxSessionService.class);
        i.setAction("com.beltetia.justatask.SESSION_UPDATE");
        i.putExtra("sound", Boolean.TRUE.equals(call.getBoolean("sound", false)));
        i.putExtra("vibrate", Boolean.TRUE.equals(call.getBoolean("vibrate", false)));
        i.putExtra("strength", strengthOf(call));
        i.putExtra("volume", volumeOf(call));
        i.putExtra("gentle", !Boolean.FALSE.equals(call.getBoolean("gentle", true)));
        // The service is already running here, so a plain startService is enough.
        getContext().startService(i);
        call.resolve(ret);
    }

    /** Pause from the in-app control path. */
    @PluginMethod
    public void pause(PluginCall call) {
        if (BoxSessionService.isRunning()) {
            Intent i = new Intent(getContext(), BoxSessionService.class);
            i.setAction("com.beltetia.justatask.SESSION_PAUSE");
            getContext().startService(i);
        }
        // Unlike resume, this leaves keep-screen-on alone. Only dispatchSync with paused=true,
        // stop or dispatchEnded clear it.
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        if (BoxSessionService.isRunning()) {
            Intent i = new Intent(getContext(), BoxSessionService.class);
            i.setAction("com.beltetia.justatask.SESSION_RESUME");
            getContext().startService(i);
            setKeepScreenOn(true);
        }
        call.resolve();
    }

    /** Plays a single cue with the given options; no session involved. */
    @PluginMethod
    public void preview(PluginCall call) {
        Cue.play(getContext(), 0, strengthOf(call), volumeOf(call),
            Boolean.TRUE.equals(call.getBoolean("sound", false)),
            Boolean.TRUE.equals(call.getBoolean("vibrate", false)),
            !Boolean.FALSE.equals(call.getBoolean("gentle", true)),
            0);
        call.resolve();
    }

    /**
     * Asks a running service to complete the session. Resolves immediately without waiting for the
     * service.
     */
    @PluginMethod
    public void complete(PluginCall call) {
        if (BoxSessionService.isRunning()) {
            Intent i = new Intent(getContext(), BoxSessionService.class);
            i.setAction("com.beltetia.justatask.SESSION_COMPLETE");
            getContext().startService(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Read before the stop intent is sent, so the returned value is the elapsed time up to
        // this call.
        long elapsed = BoxSessionService.elapsedMs();
        if (BoxSessionService.isRunning()) {
            Intent i = new Intent(getContext(), BoxSessionService.class);
            i.setAction("com.beltetia.justatask.SESSION_STOP");
            getContext().startService(i);
        }
        // Cleared here as well as in dispatchEnded, so the screen is released even when no service
        // was running.
        setKeepScreenOn(false);
        JSObject ret = new JSObject();
        ret.put("elapsedMs", elapsed);
        call.resolve(ret);
    }

    /** The installed versionName and versionCode. */
    @PluginMethod
    public void version(PluginCall call) {
        JSObject ret = new JSObject();
        String name = "";
        long code = 0;
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            if (info.versionName != null) name = info.versionName;
            // getLongVersionCode exists only from API 28; older releases fall back to the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                code = info.getLongVersionCode();
            } else {
                code = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        ret.put("name", name);
        ret.put("code", code);
        call.resolve(ret);
    }

    /**
     * Current session state. If a session is recorded as running but its service is not, the service
     * is restarted.
     */
    @PluginMethod
    public void state(PluginCall call) {
        BoxSessionService.Peek p = BoxSessionService.peek(getContext());
        // The recorded state says running but this process has no live service, so it is restarted
        // with a heartbeat. The reply still carries the recorded state.
        if (p.running && !BoxSessionService.isRunning()) {
            Intent i = new Intent(getContext(), BoxSessionService.class);
            i.setAction("com.beltetia.justatask.SESSION_HEARTBEAT");
            ContextCompat.startForegroundService(getContext(), i);
        }
        JSObject ret = new JSObject();
        ret.put("running", p.running);
        ret.put("paused", p.paused);
        ret.put("ended", p.ended);
        ret.put("userEnded", p.userEnded);
        ret.put("elapsedMs", p.elapsedMs);
        call.resolve(ret);
    }

    /** Whether the OS exempts the app from battery optimizations. */
    @PluginMethod
    public void battery(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ignored", batteryIgnored());
        call.resolve(ret);
    }

    /** Opens the battery optimization settings page unless the app is already exempt. */
    @PluginMethod
    public void requestBattery(PluginCall call) {
        if (!batteryIgnored()) {
            try {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // Required when the context starting the activity is not itself an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (RuntimeException ignored) {
                // No settings screen to open; nothing to do.
            }
        }
        call.resolve();
    }

    /**
     * Plays a caller-chosen vibration. pattern = alternating pause/buzz durations in ms (up to 40,
     * each clamped to 0..2000), amps = amplitudes for the buzz slots (clamped to 1..255, default 180).
     */
    @PluginMethod
    public void haptic(PluginCall call) {
        JSArray pattern = call.getArray("pattern", new JSArray());
        JSArray amps = call.getArray("amps", new JSArray());
        int n = Math.min(pattern.length(), 40);
        // Slot 0 is a zero-length silent lead-in, so the pattern is shifted one place. Entries
        // past 40 are dropped. An empty pattern still yields the one-slot arrays {0} and {0}.
        long[] timings = new long[n + 1];
        int[] patternAmps = new int[n + 1];
        for (int i = 0; i < n; i++) {
            // Out-of-range values are clamped rather than rejected: -5 becomes 0 and 9000 becomes
            // 2000.
            timings[i + 1] = Math.max(0, Math.min(2000, pattern.optLong(i, 0)));
            // Even indices of pattern are buzz slots and take amps[i / 2], default 180; odd
            // indices are silent. For example, pattern [100, 50, 200] with amps [90] gives timings
            // [0, 100, 50, 200] and amplitudes [0, 90, 0, 180].
            patternAmps[i + 1] = (i % 2 == 0) ? Math.max(1, Math.min(255, amps.optInt(i / 2, 180))) : 0;
        }
        Cue.haptic(getContext(), timings, patternAmps, call.getBoolean("strong", false));
        call.resolve();
    }

    /**
     * Shows the Play Store in-app review sheet. Always resolves, whether or not the sheet was shown.
     */
    @PluginMethod
    public void askReview(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve();
            return;
        }
        ReviewManager manager = ReviewManagerFactory.create(getContext());
        // Each path resolves exactly once. The caller cannot tell whether the sheet was shown.
        manager.requestReviewFlow().addOnCompleteListener(request -> {
            if (!request.isSuccessful()) {
                call.resolve();
                return;
            }
            manager.launchReviewFlow(activity, request.getResult())
                .addOnCompleteListener(launch -> call.resolve());
        });
    }

    /**
     * Sets the status and navigation bar color. dark=false gives dark bar icons (for a light color),
     * dark=true gives light ones.
     */
    @PluginMethod
    public void bars(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve();
            return;
        }
        final String color = call.getString("color", "#e6dcff");
        final boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        // Window and insets changes must run on the UI thread, so the call resolves from there.
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            try {
                int c = Color.parseColor(color);
                window.setStatusBarColor(c);
                window.setNavigationBarColor(c);
            } catch (IllegalArgumentException ignored) {
                // A bad color string must never throw on the UI thread.
            }
            WindowInsetsControllerCompat ctl =
                WindowCompat.getInsetsController(window, window.getDecorView());
            // Icon appearance is applied even when the color string was rejected and the bar
            // colors were left as they were.
            ctl.setAppearanceLightStatusBars(!dark);
            ctl.setAppearanceLightNavigationBars(!dark);
            call.resolve();
        });
    }

    private boolean batteryIgnored() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // With no PowerManager the app is treated as exempt, so requestBattery opens nothing.
        return pm == null || pm.isIgnoringBatteryOptimizations(getContext().getPackageName()); // null pm: don't nag
    }

    /** Strength clamped to 0..2; missing stays at 2. */
    private static int strengthOf(PluginCall call) {
        Integer s = call.getInt("strength", 2);
        if (s == null) s = 2;
        return Math.max(0, Math.min(2, s));
    }

    private static int volumeOf(PluginCall call) {
        Integer v = call.getInt("volume", 100);
        if (v == null) v = 100;
        // For example, 150 becomes 100 and -5 becomes 0. A missing value means 100.
        return Math.max(0, Math.min(100, v));
    }

    private void setKeepScreenOn(boolean on) {
        Activity activity = getActivity();
        if (activity == null) return;
        // Flag changes go through the UI thread. With no attached activity this does nothing.
        activity.runOnUiThread(() -> {
            if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }
}
