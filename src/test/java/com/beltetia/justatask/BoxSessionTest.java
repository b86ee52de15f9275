/*
 * Each test calls plug-in methods through page.call with JSON arguments, moves time with
 * page.advance, and checks the foreground notification, the vibrator and page.events. page.events
 * lists the page events in order as "Plugin.event json". The shadow vibrator's last pulse length
 * shows which cue kind played, so pulses sampled one pace apart trace the cycle of cues.
 */
package com.beltetia.justatask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The BoxSession plug-in's session through the bridge. Cues are told apart by their vibration: at
 * strength 2, not gentle, kinds 0, 1, 2, 3 pulse 200, 100, 340 and 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxSessionTest {
    /**
     * The pulse lengths given in the class comment hold only with these options.
     */
    private static final String CUES = "vibrate: true, strength: 2, gentle: false";
    /**
     * The vibration pattern that the completion chime leaves behind.
     */
    private static final long[] CHIME = {0, 90, 80, 90, 80, 280};

    private Page page;
    private ShadowVibrator vibrator;

    @Before
    public void grantNotifications() {
        page = new Page();
        shadowOf(page.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        vibrator = shadowOf(page.app.getSystemService(Vibrator.class));
    }

    /**
     * Reads the last pulse before each advance, so entry i is the cue that played at i * paceMs.
     */
    private List<Long> pulses(int paces, long paceMs) {
        List<Long> pulses = new ArrayList<>();
        for (int i = 0; i < paces; i++) {
            pulses.add(vibrator.getMilliseconds());
            page.advance(paceMs);
        }
        return pulses;
    }

    private BoxSessionService service() {
        return page.service(BoxSessionService.class);
    }

    /**
     * A running, unpaused session keeps the screen on, as these tests check before and after each
     * pause and end.
     */
    private boolean screenKeptOn() {
        return (page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Action 0 is Pause or Resume and action 1 is Stop, in the order show adds them; run lets the
     * sent intent reach the service.
     */
    private void tap(int action) throws PendingIntent.CanceledException {
        shadowOf(service()).getLastForegroundNotification().actions[action].actionIntent.send();
        page.run();
    }

    @Test
    public void pacedSessionCuesEachSideThenEndsAtEndMs() {
        page.call("BoxSession", "start", "{paceMs: 1000, endMs: 3500, " + CUES + "}");
        Notification shown = shadowOf(service()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_box, shown.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(screenKeptOn());

        // Cues at 0, 1000, 2000 and 3000 play kinds 0 to 3, and the end at 3500 then plays the
        // chime and reports 3500.
        assertEquals(List.of(200L, 100L, 340L, 100L), pulses(4, 1000));
        assertArrayEquals(CHIME, vibrator.getPattern());
        assertEquals(List.of("BoxSession.done {\"elapsedMs\":3500,\"userEnded\":false}"), page.events);
        assertNull(service());
        assertTrue(!screenKeptOn());
    }

    @Test
    public void startAsksForNotificationsThenStartsWhateverTheAnswer() {
        // With notifications denied, start waits on the permission request and resolves only after
        // the answer, even when the answer is a denial.
        shadowOf(page.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PluginCall call = page.call("BoxSession", "start", "{paceMs: 1000}");
        assertNull(call.getResult());
        assertNull(service());
        int request = shadowOf(page.activity).getLastRequestedPermission().requestCode;
        page.activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.POST_NOTIFICATIONS},
            new int[] {PackageManager.PERMISSION_DENIED});
        page.run();
        assertNotNull(call.getResult());
        assertTrue(BoxSessionService.isRunning());
    }

    @Test
    public void paceOutsideOneToThirtySecondsIsRejected() {
        // The plug-in rejects this pace with an error and starts no service.
        PluginCall call = page.call("BoxSession", "start", "{paceMs: 500}");
        assertEquals("paceMs out of range", call.getError());
        assertNull(service());
    }

    @Test
    public void updateChangesTheNextCues() {
        // update without a session still resolves and starts nothing.
        assertNotNull(page.call("BoxSession", "update", "{strength: 0}").getResult());
        assertNull(service());

        page.call("BoxSession", "start", "{paceMs: 1000, vibrate: true, strength: 0, gentle: false}");
        // At strength 0, cue 0 pulses 60 ms; after the update, the cue at 1000 ms (kind 1) pulses
        // 100 ms.
        assertEquals(60, vibrator.getMilliseconds());
        page.call("BoxSession", "update", "{" + CUES + "}");
        page.advance(1000);
        assertEquals(100, vibrator.getMilliseconds());
    }

    @Test
    public void pauseAndResumeFromThePageAndTheNotification() throws Exception {
        page.call("BoxSession", "start", "{paceMs: 1000, " + CUES + "}");
        // The pause comes at 1500 ms, after cues 0 and 1, and ten paused seconds play nothing, so
        // the last pulse stays at cue 1's 100 ms.
        page.advance(1500);
        page.call("BoxSession", "pause", "{}");
        assertEquals(R.drawable.ic_stat_play,
            shadowOf(service()).getLastForegroundNotification().actions[0].getIcon().getResId());
        page.advance(10_000);
        assertEquals(100, vibrator.getMilliseconds());
        assertTrue(!screenKeptOn());

        // Resumes from the notification; 500 ms later elapsed reaches 2000 and cue 2 pulses 340
        // ms.
        tap(0);
        assertEquals(R.drawable.ic_stat_pause,
            shadowOf(service()).getLastForegroundNotification().actions[0].getIcon().getResId());
        page.advance(500);
        assertEquals(340, vibrator.getMilliseconds());
        // Pausing from the notification at 2000 and resuming from the page sends one sync for each
        // change, each carrying the elapsed time at that moment.
        tap(0);
        page.call("BoxSession", "resume", "{}");
        assertEquals(List.of(
            "BoxSession.sync {\"paused\":true,\"elapsedMs\":1500}",
            "BoxSession.sync {\"paused\":false,\"elapsedMs\":1500}",
            "BoxSession.sync {\"paused\":true,\"elapsedMs\":2000}",
            "BoxSession.sync {\"paused\":false,\"elapsedMs\":2000}"), page.events);
    }

    @Test
    public void completeEndsWithTheChimeAndStopsOnceItHasPlayed() {
        page.call("BoxSession", "start", "{paceMs: 1000, sound: true}");
        // complete at 1200 ms reports done at once, but the service lives on until the chime has
        // played.
        page.advance(1200);
        page.call("BoxSession", "complete", "{}");
        assertEquals(List.of("BoxSession.done {\"elapsedMs\":1200,\"userEnded\":false}"), page.events);
        assertNotNull(service());
        page.advance(1200);
        assertNull(service());
        // The chime's audio focus is given back, so other apps' audio comes back up.
        ShadowAudioManager audio = shadowOf(page.app.getSystemService(AudioManager.class));
        assertEquals(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void stopFromThePageAndFromTheNotification() throws Exception {
        page.call("BoxSession", "start", "{paceMs: 1000, " + CUES + "}");
        page.advance(2500);
        // stop resolves with the elapsed time and plays no chime, so the last pulse is still cue
        // 2's.
        assertEquals("{\"elapsedMs\":2500}", page.call("BoxSession", "stop", "{}").getResult().toString());
        assertNull(service());
        assertEquals(340, vibrator.getMilliseconds());

        // The second session runs without CUES, and tap(1) presses Stop.
        page.call("BoxSession", "start", "{paceMs: 1000}");
        page.advance(700);
        tap(1);
        assertNull(service());
        assertEquals(List.of(
            "BoxSession.done {\"elapsedMs\":2500,\"userEnded\":true}",
            "BoxSession.done {\"elapsedMs\":700,\"userEnded\":true}"), page.events);
    }

    @Test
    public void stateOutlivesTheServiceAndRestartsIt() {
        page.call("BoxSession", "start", "{paceMs: 1000, " + CUES + "}");
        page.advance(2500);
        // Destroying the service loses its fields. state then reads the record and, as the
        // assertion below shows, a running service is back, restored from that record.
        page.services.remove(BoxSessionService.class.getName()).destroy();

        assertEquals("{\"running\":true,\"paused\":false,\"ended\":false,\"userEnded\":false,\"elapsedMs\":2500}",
            page.call("BoxSession", "state", "{}").getResult().toString());
        assertTrue(BoxSessionService.isRunning());
        page.advance(500);
        // Restored at 2500 ms with cues 3, kind 3 is due at 3000 and kind 0 at 4000.
        assertEquals(List.of(100L, 200L), pulses(2, 1000));
    }

    @Test
    public void recoveryKeepsThePauseAndTheEnd() {
        page.call("BoxSession", "start", "{paceMs: 1000, endMs: 3000, " + CUES + "}");
        page.advance(1500);
        page.call("BoxSession", "pause", "{}");
        page.services.remove(BoxSessionService.class.getName()).destroy();
        // Five seconds pass without a service, and the paused record adds nothing to elapsed time.
        page.advance(5000);

        assertEquals(true, page.call("BoxSession", "state", "{}").getResult().opt("paused"));
        page.advance(5000);
        // Still 1500, because the restored session stays paused.
        assertEquals(1500L, BoxSessionService.elapsedMs());
        page.call("BoxSession", "resume", "{}");
        // Resuming at 1500 ms with an end at 3000 finishes 1500 ms later and records the session
        // as ended.
        page.advance(1500);
        assertEquals("BoxSession.done {\"elapsedMs\":3000,\"userEnded\":false}", page.events.get(page.events.size() - 1));
        assertEquals("{\"running\":false,\"paused\":false,\"ended\":true,\"userEnded\":false,\"elapsedMs\":3000}",
            page.call("BoxSession", "state", "{}").getResult().toString());
    }

    @Test
    public void previewPlaysOneCueWithoutASession() {
        // A preview plays a single cue, 120 ms at strength 1, and starts no service.
        page.call("BoxSession", "preview", "{vibrate: true, strength: 1, gentle: false}");
        assertEquals(120, vibrator.getMilliseconds());
        assertNull(service());
    }

    @Test
    public void hapticVibratesTheClampedWaveform() {
        page.call("BoxSession", "haptic", "{pattern: [100, -5, 9000], amps: [90]}");
        // The assertion shows a leading 0 added, the negative step made 0, and 9000 clamped to
        // 2000.
        assertArrayEquals(new long[] {0, 100, 0, 2000}, vibrator.getPattern());
    }
}
