// Stand-in for Capacitor's Plugin, written from this project's callers: the base of a plug-in that
// BridgeActivity creates, hands the activity and loads.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    BridgeActivity bridge;

    public void load() {}

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.dispatch(this, eventName, data);
    }

    /** GRANTED when every permission under the alias is granted. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (bridge.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Any permission not yet granted gives PROMPT here; Capacitor can also answer
                // DENIED or PROMPT_WITH_RATIONALE.
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks the activity for the alias's permissions; the answer calls callbackName with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissions(alias), call, callbackName);
    }

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }
}
