/*
 * Routes broadcasts to CircadianAlarm by action: boot re-arms every hook, and the alarm and
 * rehearsal actions fire or rehearse the hook named by the id extra.
 */
package com.beltetia.justatask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the hooks' alarms and rehearsals, and re-arms them all after a reboot. */
public class CircadianReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String id = intent.getStringExtra(CircadianAlarm.EXTRA_ID);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Alarms do not survive a reboot.
            CircadianAlarm.armAll(context);
        } else if (id == null) {
            return;
        } else if (CircadianAlarm.ACTION.equals(action)) {
            CircadianAlarm.fire(context, id);
        } else if (CircadianAlarm.ACTION_REHEARSE.equals(action)) {
            CircadianAlarm.rehearse(context, id);
        }
    }
}
