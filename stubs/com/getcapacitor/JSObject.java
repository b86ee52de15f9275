// Stand-in for Capacitor's JSObject, written from this project's callers: a JSON object whose puts
// do not throw.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Here getString is JSONObject's and throws on a missing key, whereas Capacitor's returns null.
 */
public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // Only a blank key or a non-finite number is refused; the value is then left out.
        }
        return this;
    }
}
