// Stand-in for Capacitor's PluginCall, written from this project's callers: one call from the page,
// its options and its answer. getResult and getError are the page's side: what the call resolved
// (an empty object for a bare resolve) or the message it was rejected with; null while pending.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any number is cut to an int here, so 2.9 gives 2; Capacitor's getInt gives the default
        // for a value that is not an Integer.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return defaultValue;
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public void reject(String message) {
        error = message;
    }

    public JSObject getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
