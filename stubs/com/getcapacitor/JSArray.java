// Stand-in for Capacitor's JSArray, written from this project's callers: a JSON array.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lacks Capacitor's from() and toList().
 */
public class JSArray extends JSONArray {
    public JSArray() {}

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
