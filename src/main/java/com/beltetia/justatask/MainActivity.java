package com.beltetia.justatask;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(BoxSessionPlugin.class);
    registerPlugin(CircadianPlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    super.onCreate(savedInstanceState);
    // A circadian notification that launched the app carries its id.
    openCircadian(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // This replaces the stored intent, so later getIntent() calls see this launch rather than the
    // first one.
    setIntent(intent);
    openCircadian(intent);
  }

  private void openCircadian(Intent intent) {
    if (intent == null) return;
    String id = intent.getStringExtra("id");
    // Only morning and night are handled, and any other or missing id is ignored.
    if (!"morning".equals(id) && !"night".equals(id)) return;
    // Rehearsal taps land as rehearse.morning|night.
    if (intent.getBooleanExtra("rehearse", false)) id = "rehearse." + id;
    // Record the open, then hand it to the plugin.
    CircadianAlarm.markOpen(this, id);
    CircadianPlugin.dispatchOpen(id);
  }
}
