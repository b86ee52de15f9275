/*
 * Each test builds its own Page, so nothing carries over, and checks what a BoxSession call
 * resolved or what Robolectric's shadows recorded once Page.call has idled the main looper.
 */
package com.beltetia.justatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowInsetsController;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, and the BoxSession calls that need no session. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePluginsAndAnswersVersion() {
        Page page = new Page();
        assertTrue(page.activity.getPlugin("BoxSession") instanceof BoxSessionPlugin);
        assertTrue(page.activity.getPlugin("Circadian") instanceof CircadianPlugin);
        assertTrue(page.activity.getPlugin("AppUpdate") instanceof AppUpdatePlugin);
        // The result is compared as JSON text, so the keys must come out in this order: name, then
        // code.
        assertEquals("{\"name\":\"1.0\",\"code\":1}", page.call("BoxSession", "version", "{}").getResult().toString());
    }

    @Test
    public void batteryOpensTheSettingsOnlyWhenNotExempt() {
        Page page = new Page();
        // Robolectric's PowerManager starts with the app not exempt, so ignored is false and
        // requestBattery must start the exemption settings screen.
        assertEquals(false, page.call("BoxSession", "battery", "{}").getResult().opt("ignored"));
        page.call("BoxSession", "requestBattery", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(page.app).getNextStartedActivity().getAction());

        // Marks this package exempt. After that, battery must report true and requestBattery must
        // start nothing.
        shadowOf(page.app.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(page.app.getPackageName(), true);
        assertEquals(true, page.call("BoxSession", "battery", "{}").getResult().opt("ignored"));
        page.call("BoxSession", "requestBattery", "{}");
        assertNull(shadowOf(page.app).getNextStartedActivity());
    }

    @Test
    public void askReviewResolvesWithoutAPlayStore() {
        // There is no Play Store under Robolectric, so the test asks only that the call resolved.
        // A rejection alone would leave the result null.
        assertNotNull(new Page().call("BoxSession", "askReview", "{}").getResult());
    }

    @Test
    public void barsSetTheColourAndKeepItOnABadOne() {
        Page page = new Page();
        Window window = page.activity.getWindow();
        // The options use unquoted keys and single quotes, which org.json accepts. The colour
        // #102030 is expected back with full alpha, as 0xFF102030.
        page.call("BoxSession", "bars", "{color: '#102030', dark: true}");
        assertEquals(0xFF102030, window.getStatusBarColor());
        assertEquals(0xFF102030, window.getNavigationBarColor());
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        assertEquals(0, window.getInsetsController().getSystemBarsAppearance() & light);

        // A colour that cannot be read still resolves and leaves both bar colours as they were.
        // Even so, dark: false still sets the light-status-bars flag.
        PluginCall bad = page.call("BoxSession", "bars", "{color: 'nope', dark: false}");
        assertNotNull(bad.getResult());
        assertEquals(0xFF102030, window.getStatusBarColor());
        assertEquals(light, window.getInsetsController().getSystemBarsAppearance() & light);
    }
}
