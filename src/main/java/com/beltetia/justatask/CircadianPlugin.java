/*
 * Exposes CircadianAlarm to the page. Each method reads its arguments with defaults, passes them
 * to CircadianAlarm with the plug-in's context and resolves at once. The static instance set in
 * load is the only route dispatchOpen has to the page's listeners.
 */
package com.beltetia.justatask;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge to the morning and night hooks (see CircadianAlarm). A tapped hook or rehearsal reaches the
 * page through the "open" event, or through consumeOpen when the page was not listening yet.
 */
@CapacitorPlugin(name = "Circadian")
public class CircadianPlugin extends Plugin {

    /** Registered instance, for MainActivity's open events. */
    private static CircadianPlugin instance;

    @Override
    public void load() {
        // Holds the most recently loaded plug-in; until load runs, dispatchOpen does nothing.
        instance = this;
    }

    /** Called by MainActivity when a hook's notification opened it. Fires the "open" event. */
    static void dispatchOpen(String id) {
        CircadianPlugin plugin = instance;
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("id", id);
        plugin.notifyListeners("open", data);
    }

    @PluginMethod
    public void replace(PluginCall call) {
        CircadianAlarm.replace(getContext(), call.getArray("pings", new JSArray()));
        call.resolve();
    }

    @PluginMethod
    public void noteProgress(PluginCall call) {
        // A missing id becomes "", missing remaining becomes an empty array, and persist counts
        // only when it is exactly true.
        CircadianAlarm.noteProgress(getContext(), call.getString("id", ""),
            call.getArray("remaining", new JSArray()),
            Boolean.TRUE.equals(call.getBoolean("persist", false)));
        call.resolve();
    }

    @PluginMethod
    public void consumeOpen(PluginCall call) {
        JSObject ret = new JSObject();
        // The id is empty when nothing is pending, and as CircadianTest shows, a second call after
        // a tap also returns empty.
        ret.put("id", CircadianAlarm.consumeOpen(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void stopToday(PluginCall call) {
        CircadianAlarm.stopToday(getContext(), call.getString("id", ""));
        call.resolve();
    }

    @PluginMethod
    public void cancelPosted(PluginCall call) {
        CircadianAlarm.cancelPosted(getContext(), call.getString("id", ""));
        call.resolve();
    }

    @PluginMethod
    public void canExact(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("exact", CircadianAlarm.canExact(getContext()));
        call.resolve(ret);
    }
}
