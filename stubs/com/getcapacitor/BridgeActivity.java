// Stand-in for Capacitor's BridgeActivity, the web runtime's host activity, written from this
// project's callers. It creates and loads the registered plug-ins, and plays the page's part:
// call() runs a plug-in method by the plug-in's name and the method's name with the page's options,
// and addListener() hears the events that a plug-in sends.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<Integer, Object[]> permissionCalls = new HashMap<>();
    private int lastRequestCode;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        registered.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : registered) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
            }
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The page's call: plug-in and method by name, with a JSON object of options. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : find(plugin, methodName, PluginMethod.class);
        if (method == null) {
            call.reject(pluginName + "." + methodName + "() is not implemented on android");
            return call;
        }
        // Runs the method at once on this thread, so the call is answered when call() returns.
        // Capacitor instead queues plug-in calls on its own background thread.
        invoke(plugin, method, call);
        return call;
    }

    /** The page's listener for one plug-in's event. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "." + eventName, k -> new ArrayList<>()).add(listener);
    }

    void dispatch(Plugin plugin, String eventName, JSObject data) {
        String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        List<Consumer<JSObject>> heard = listeners.get(name + "." + eventName);
        if (heard == null) return;
        for (Consumer<JSObject> listener : new ArrayList<>(heard)) listener.accept(data);
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = ++lastRequestCode;
        permissionCalls.put(requestCode, new Object[] {plugin, call, callbackName});
        // Asks through the activity with a numbered request code, whereas Capacitor's plug-ins
        // launch the request through an activity result launcher.
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Object[] pending = permissionCalls.remove(requestCode);
        if (pending == null) return;
        Plugin plugin = (Plugin) pending[0];
        Method callback = find(plugin, (String) pending[2], PermissionCallback.class);
        if (callback != null) invoke(plugin, callback, (PluginCall) pending[1]);
    }

    private static Method find(Plugin plugin, String name, Class<? extends java.lang.annotation.Annotation> marker) {
        for (Class<?> c = plugin.getClass(); c != Plugin.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(marker)) return method;
            }
        }
        return null;
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(method.getName() + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
