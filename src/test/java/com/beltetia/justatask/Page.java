/*
 * Plays the web page and Android around MainActivity under Robolectric. The constructor sets up
 * the activity and records three plug-in events. Both call and advance end in run, so a test
 * always sees the main looper idle and every started service handed its intent. Services are kept
 * one controller per class name, created on first start and destroyed once they stop themselves.
 */
package com.beltetia.justatask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts MainActivity and plays the web page's part (calls by plug-in and method name, events
 * heard as "Plugin.event {data}") and Android's (started services get their intents, services that
 * stop themselves are destroyed, the clock advances).
 */
final class Page {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Entries read like "BoxSession.done {...}", in the order heard. Only the three events
     * registered in the constructor are kept.
     */
    final List<String> events = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * This counter is shared by all services and raised before each delivery, so start ids run 1,
     * 2, 3 across them.
     */
    private int startId;

    Page() {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    Page(Intent launch) {
        // Frames take no time, so that a call from the page adds none to a session.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // setup() takes the activity through create, start and resume, so the plug-ins are loaded
        // before listeners are added. Events sent during startup are not recorded.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        for (String event : new String[] {"BoxSession.sync", "BoxSession.done", "Circadian.open"}) {
            String[] name = event.split("\\.");
            activity.addListener(name[0], name[1], data -> events.add(event + " " + data));
        }
    }

    PluginCall call(String plugin, String method, String options) {
        try {
            // Malformed options become an IllegalArgumentException carrying their text. The call
            // is returned after run(), so its answer is in place unless the plug-in answers later.
            PluginCall call = activity.call(plugin, method, new JSObject(options));
            run();
            return call;
        } catch (JSONException e) {
            throw new IllegalArgumentException(options, e);
        }
    }

    /** Hands each started service its intent, runs what is due and destroys the stopped services. */
    @SuppressWarnings("unchecked")
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A service started while another handles its intent joins this loop, because each
        // delivery is followed by an idle.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // A reused controller gets the new intent for this start, not the first one.
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Destroyed services leave the map, so a later start creates a new instance, and service()
        // returns null until then.
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    void advance(long ms) {
        // idleFor moves the looper's clock forward by ms and runs the tasks due in that span.
        // run() then delivers the service starts those tasks caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }
}
