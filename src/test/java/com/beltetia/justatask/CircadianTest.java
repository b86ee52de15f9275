/*
 * Tests the hooks end to end. setHooks first installs a morning hook at 07:00 and a persistent
 * night hook at 00:10 with a 30-minute rehearsal. Each test then fires alarms through the shadow
 * AlarmManager, reads notifications by id or the nag's foreground notification, and calls the
 * plug-ins through Page. Ids 41 and 42 are the morning and night reminders, 43 and 44 their nags,
 * and 48 the night rehearsal.
 */
package com.beltetia.justatask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Vibrator;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The morning and night hooks through the Circadian plug-in, the receiver and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CircadianTest {
    /**
     * The blank item is left out of the nag's list, as persistentHookNagsUntilTheListIsDone
     * checks.
     */
    private static final String HOOKS = "{pings: ["
        + "{id: 'morning', hour: 7, minute: 0, title: 'Morning', body: 'Rise'},"
        + "{id: 'night', hour: 0, minute: 10, title: 'Night', persist: true, items: ['teeth', ' ', 'lights'],"
        + " rehearse: 30, rehearseTitle: 'Soon'}]}";
    /**
     * The vibration pattern of the nag's alarm cue.
     */
    private static final long[] BURST = {0, 260, 120, 260, 120, 260, 420, 260, 120, 260};

    private Page page;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setHooks() {
        page = new Page();
        alarms = shadowOf(page.app.getSystemService(AlarmManager.class));
        notifications = page.app.getSystemService(NotificationManager.class);
        page.call("Circadian", "replace", HOOKS);
    }

    /**
     * Matches a scheduled alarm by its saved intent's action and id extra, and returns null when
     * none matches.
     */
    private ScheduledAlarm alarm(String action, String id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction()) && id.equals(intent.getStringExtra("id"))) return alarm;
        }
        return null;
    }

    private void fire(String action, String id) {
        // run lets the broadcast reach CircadianReceiver.
        alarms.fireAlarm(alarm(action, id));
        page.run();
    }

    private Notification posted(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private Notification nag() {
        CircadianNagService service = page.service(CircadianNagService.class);
        return service == null ? null : shadowOf(service).getLastForegroundNotification();
    }

    private static int[] hourMinute(long at) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(at);
        return new int[] {cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)};
    }

    @Test
    public void replaceArmsTheHooksAndTheRehearsal() {
        // The two hooks plus the night rehearsal make three alarms.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertArrayEquals(new int[] {7, 0}, hourMinute(alarm(CircadianAlarm.ACTION, "morning").triggerAtTime));
        // The night hook at 00:10 rehearses 30 minutes before, the evening before.
        assertArrayEquals(new int[] {23, 40},
            hourMinute(alarm(CircadianAlarm.ACTION_REHEARSE, "night").triggerAtTime));
    }

    @Test
    public void replaceKeepsNothingOfAnUnknownIdOrABadHour() {
        // Neither entry is kept, so the earlier morning hook is replaced by nothing and no
        // reminder or alarm is left for it.
        page.call("Circadian", "replace", "{pings: [{id: 'noon', hour: 7, minute: 0}, {id: 'morning', hour: 25, minute: 0}]}");
        fire(CircadianAlarm.ACTION, "morning");
        assertNull(posted(41));
        assertNull(alarm(CircadianAlarm.ACTION, "morning"));
    }

    @Test
    public void plainHookPostsItsReminderAndRearms() {
        long first = alarm(CircadianAlarm.ACTION, "morning").triggerAtTime;
        fire(CircadianAlarm.ACTION, "morning");
        assertEquals("Morning", posted(41).extras.getString(Notification.EXTRA_TITLE));
        // The clock has not moved, so the re-armed trigger equals the first one.
        assertEquals(first, alarm(CircadianAlarm.ACTION, "morning").triggerAtTime);
        // consumeOpen hands out the fired hook's id once, and after that returns empty.
        assertEquals("{\"id\":\"morning\"}", page.call("Circadian", "consumeOpen", "{}").getResult().toString());
        assertEquals("{\"id\":\"\"}", page.call("Circadian", "consumeOpen", "{}").getResult().toString());
    }

    @Test
    public void persistentHookNagsUntilTheListIsDone() {
        fire(CircadianAlarm.ACTION, "night");
        // A persistent hook nags instead of posting its reminder, 42.
        assertNull(posted(42));
        Notification nag = nag();
        assertEquals("teeth, lights", nag.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("night", shadowOf(nag.contentIntent).getSavedIntent().getStringExtra("id"));
        Vibrator vibrator = page.app.getSystemService(Vibrator.class);
        assertArrayEquals(BURST, shadowOf(vibrator).getPattern());
        // A preview between alarm cues changes the vibration pattern; 30 s later the repeat plays
        // the burst again.
        page.call("BoxSession", "preview", "{vibrate: true}");
        page.advance(30_000);
        assertArrayEquals(BURST, shadowOf(vibrator).getPattern());

        // Each progress note narrows the list, and an empty list ends the nag and stops the
        // service.
        page.call("Circadian", "noteProgress", "{id: 'night', remaining: ['lights'], persist: true}");
        assertEquals("lights", nag().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        page.call("Circadian", "noteProgress", "{id: 'night', remaining: [], persist: true}");
        assertNull(nag());
    }

    @Test
    public void nagRefusedFallsBackToThePlainReminder() {
        // This context throws on a foreground start, which is how a refused background start shows
        // up.
        Context refusing = new ContextWrapper(page.app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed from the background");
            }
        };
        CircadianAlarm.fire(refusing, "night");
        assertEquals("Night", posted(42).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void progressKeepsANagOnlyForTheOccurrenceThatStartedIt() {
        // Progress noted before the night hook fires starts no nag.
        page.call("Circadian", "noteProgress", "{id: 'night', remaining: ['teeth'], persist: true}");
        assertNull(shadowOf(page.app).peekNextStartedService());
    }

    @Test
    public void rehearsalPostsTheWalkthroughAndArmsTheNext() {
        fire(CircadianAlarm.ACTION_REHEARSE, "night");
        assertEquals("Soon", posted(48).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(alarm(CircadianAlarm.ACTION_REHEARSE, "night"));
        // Delivers the rehearsal's tap to the running activity, which fires open with the id
        // "rehearse.night".
        page.controller.newIntent(shadowOf(posted(48).contentIntent).getSavedIntent());
        assertEquals("Circadian.open {\"id\":\"rehearse.night\"}", page.events.get(0));
    }

    @Test
    public void tapOpensTheAppWithTheHooksOwnId() {
        // With persist off, the night hook posts reminder 42 instead of nagging.
        page.call("Circadian", "replace", HOOKS.replace("persist: true", "persist: false"));
        fire(CircadianAlarm.ACTION, "morning");
        fire(CircadianAlarm.ACTION, "night");
        Intent morningTap = shadowOf(posted(41).contentIntent).getSavedIntent();
        page.controller.newIntent(morningTap);
        assertEquals("[Circadian.open {\"id\":\"morning\"}]", page.events.toString());

        page.call("Circadian", "consumeOpen", "{}");
        // A fresh Page launched by the tap intent has no listener yet, so the id waits for
        // consumeOpen; the call at 949 cleared the earlier pending id.
        Page cold = new Page(morningTap);
        assertEquals("morning", cold.call("Circadian", "consumeOpen", "{}").getResult().opt("id"));
    }

    @Test
    public void stopTodayEndsTheNagAndCancelPostedTheReminder() {
        fire(CircadianAlarm.ACTION, "morning");
        fire(CircadianAlarm.ACTION, "night");
        page.call("Circadian", "stopToday", "{id: 'night'}");
        assertNull(nag());
        page.call("Circadian", "cancelPosted", "{id: 'morning'}");
        assertNull(posted(41));
    }

    @Test
    public void canExactFollowsTheAlarmAccess() {
        // The shadow denies exact alarms at first, and then follows setCanScheduleExactAlarms.
        assertEquals(false, page.call("Circadian", "canExact", "{}").getResult().opt("exact"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, page.call("Circadian", "canExact", "{}").getResult().opt("exact"));
    }

    @Test
    public void bootReArmsTheHooks() {
        AlarmManager manager = page.app.getSystemService(AlarmManager.class);
        // Cancels every alarm, since a reboot loses them all.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) manager.cancel(alarm.operation);
        page.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(page.app.getPackageName()));
        page.run();
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test
    public void nextTriggerIsTodayWhileAheadElseTomorrow() {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.MARCH, 10, 7, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long seven = cal.getTimeInMillis();
        // One ms before 07:00 gives today's 07:00, while exactly 07:00 gives tomorrow's.
        assertEquals(seven, CircadianAlarm.nextTrigger(seven - 1, 7, 0));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(cal.getTimeInMillis(), CircadianAlarm.nextTrigger(seven, 7, 0));
    }

    @Test
    public void todaysListIsTheStoredOneOnlyOnItsDay() throws Exception {
        JSONObject ping = new JSONObject()
            .put("items", new JSONArray("['a', 'b']"))
            .put("remaining", new JSONArray("['b']"))
            .put("day", CircadianAlarm.todayKey());
        assertEquals("[\"b\"]", CircadianAlarm.effectiveRemaining(ping).toString());
        // With a stale day, effectiveRemaining falls back to all the items.
        ping.put("day", "2020-01-01");
        assertEquals("[\"a\",\"b\"]", CircadianAlarm.effectiveRemaining(ping).toString());
    }
}
