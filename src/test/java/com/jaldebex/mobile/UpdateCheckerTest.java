package com.jaldebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
  @Test
  public void startShowsServerAndRegistersBridgeAndChecksForUpdates() throws Exception {
    MainActivity activity = StandIn.start().get();
    StandIn.drainUpdates();
    WebView webView = StandIn.webView(activity);
    assertEquals("https://app-server.example", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).getJavascriptInterface("KeepsakeLivePhoto") instanceof KeepsakeLivePhotoBridge);
    assertTrue(StandIn.server.log.toString(), StandIn.server.log.stream().anyMatch(line -> line.startsWith("GET downloads.example/app/android")));
    assertNull(ShadowDialog.getLatestDialog());
  }
}
