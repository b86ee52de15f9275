/*
 * Plays the README example end to end and prints each call's outcome and the events heard. It
 * asserts nothing, so it fails only when something throws, such as a plug-in method, which
 * BridgeActivity rethrows wrapped.
 */
package com.beltetia.justatask;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): launches MainActivity in Robolectric and calls the plug-ins as the
 * web page does, printing what each call resolved or rejected and the events heard.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private Page page;

    private void call(String plugin, String method, String options) {
        PluginCall call = page.call(plugin, method, options);
        // A call that is still pending prints as null.
        System.out.println(plugin + "." + method + "(" + options + ") -> "
            + (call.getError() != null ? "rejected: " + call.getError() : call.getResult()));
    }

    @Test
    public void run() {
        page = new Page();
        // Granted before any call, so a plug-in that checks POST_NOTIFICATIONS finds it granted.
        shadowOf(page.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("BoxSession", "version", "{}");
        call("BoxSession", "start", "{paceMs: 500}");
        call("BoxSession", "start", "{paceMs: 1000, endMs: 3500, vibrate: true}");
        // Time moves only through advance. The two advances total 3500 ms, the endMs given to the
        // second start.
        page.advance(1500);
        call("BoxSession", "pause", "{}");
        call("BoxSession", "state", "{}");
        call("BoxSession", "resume", "{}");
        page.advance(2000);
        call("BoxSession", "state", "{}");

        call("Circadian", "replace", "{pings: [{id: 'morning', hour: 7, minute: 0, title: 'Morning'}]}");
        System.out.println("alarms set: " + shadowOf(page.app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        call("Circadian", "canExact", "{}");
        System.out.println("events: " + page.events);
    }
}
