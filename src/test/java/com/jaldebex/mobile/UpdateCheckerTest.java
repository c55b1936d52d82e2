/*
 * Drives MainActivity's update flow under Robolectric against the KeepsakeServer started by
 * StandIn. offer writes the manifest the server returns, starts the activity into the shared
 * controller field, waits for UpdateChecker's executor and returns the newest dialog. The tests
 * then click dialog buttons and inspect the intents the activity started. UpdateChecker's static
 * pendingInstallCheck, FileProvider's cache and the manifest file all outlive a test, so
 * closeDialogs resets them after each one.
 */
package com.jaldebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
  /**
   * Set by each offer call; click results and assertInstallerStarted read the intents started by
   * this activity.
   */
  private ActivityController<MainActivity> controller;

  @After
  public void closeDialogs() {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    // The static flag outlives the activity, so without this reset a later test would start as if
    // an install check were pending.
    ReflectionHelpers.setStaticField(UpdateChecker.class, "pendingInstallCheck", false);
    // FileProvider keeps the folders of the first test's app; each test has folders of its own.
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    // Without the manifest the server answers 404 for it, so no test inherits an offer from
    // another.
    new File(StandIn.folder, "update.json").delete();
  }

  @Test
  public void startShowsTheServerRegistersTheBridgeAndChecksForUpdates() throws Exception {
    MainActivity activity = StandIn.start().get();
    // Waits for the update check on UpdateChecker's executor and runs what it posted to the main
    // thread, so the server log below already holds the request.
    StandIn.drainUpdates();
    WebView webView = StandIn.webView(activity);
    assertEquals("https://app-server.example", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).getJavascriptInterface("KeepsakeLivePhoto") instanceof KeepsakeLivePhotoBridge);
    // Log lines read "METHOD host/path cookie", so the trailing space anchors the match to the
    // manifest path.
    assertTrue(StandIn.server.log.stream().anyMatch(line -> line.startsWith("GET downloads.example/app/android ")));
  }

  @Test
  public void onlyANewerVersionIsOffered() throws Exception {
    // versionCode 100009 names 0.3.15-beta.9, the version the app already has (see the
    // incomplete-install text below), so nothing is offered and no dialog appears.
    offer(100009, "update.apk");
    assertNull(ShadowDialog.getLatestDialog());
    AlertDialog dialog = offer(100010, "update.apk");
    // The name comes from offer: 100010 - 100000 gives 0.3.15-beta.10.
    assertEquals("发现新版本 0.3.15-beta.10", title(dialog));
    assertTrue(message(dialog).startsWith("Bug fixes\n\n发现新版本 0.3.15-beta.10"));
  }

  @Test
  public void updateWaitsForTheInstallPermission() throws Exception {
    // With install permission denied, accepting the offer opens the permission dialog instead of
    // the download.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    click(offer(100010, "update.apk"), DialogInterface.BUTTON_POSITIVE);
    AlertDialog permission = latest();
    assertEquals("需要安装权限", title(permission));
    click(permission, DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.jaldebex.mobile.beta", settings.getDataString());

    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    // Pausing and resuming the activity with the permission now granted lets the waiting update go
    // ahead to the download.
    controller.pause().resume();
    assertTrue(title(latest()).startsWith("正在下载更新"));
    assertInstallerStarted();
  }

  @Test
  public void updateDownloadsChecksAndInstallsTheApk() throws Exception {
    AlertDialog progress = install();
    assertEquals("正在下载更新 100%", title(progress));
    // The backreference \1 requires the downloaded KB to equal the total KB.
    assertTrue(message(progress).matches("Keepsake 0.3.15-beta.10\n(.+) KB / \\1 KB"));
    assertTrue(StandIn.server.log.stream().anyMatch(line -> line.startsWith("GET app-server.example/app/update.apk")));
  }

  @Test
  public void unfinishedInstallOffersToRetry() throws Exception {
    install();
    // Coming back while the installed version is still beta.9 means the install did not finish.
    controller.pause().resume();
    // Runs main-thread work scheduled up to one second ahead, where the retry dialog comes from.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    AlertDialog incomplete = latest();
    assertEquals("安装未完成", title(incomplete));
    assertTrue(message(incomplete).contains("当前版本仍是 0.3.15-beta.9"));
    click(incomplete, DialogInterface.BUTTON_POSITIVE);
    assertInstallerStarted();
  }

  @Test
  public void aWrongOrMissingApkFailsTheUpdate() throws Exception {
    Files.copy(new File("target/resources.ap_").toPath(), new File(StandIn.folder, "current.apk").toPath(),
      StandardCopyOption.REPLACE_EXISTING);
    // Each case has a version of its own, so a download file of its own: Robolectric keeps what it read of a path.
    String[][] cases = {{"100011", "other.apk", "安装包与当前应用不匹配"}, {"100012", "current.apk", "安装包版本不匹配"},
      {"100013", "gone.apk", "HTTP 404"}};
    // Each case expects its own error text; gone.apk is never written, so the server answers 404.
    for (String[] apk : cases) {
      // Set on every pass, because each case starts a new activity.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
      click(offer(Integer.parseInt(apk[0]), apk[1]), DialogInterface.BUTTON_POSITIVE);
      StandIn.drainUpdates();
      AlertDialog failed = latest();
      assertEquals("更新失败", title(failed));
      assertTrue(message(failed), message(failed).contains(apk[2]));
      assertEquals("重试", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
      // The negative button of the failure dialog finishes the activity.
      click(failed, DialogInterface.BUTTON_NEGATIVE);
      assertTrue(controller.get().isFinishing());
    }
  }

  @Test
  public void dialogsFollowTheNightMode() throws Exception {
    // Under night qualifiers the dialog theme must resolve as not light.
    RuntimeEnvironment.setQualifiers("+night");
    assertFalse(isLightTheme(offer(100010, "update.apk")));
    latest().dismiss();
    RuntimeEnvironment.setQualifiers("+notnight");
    assertTrue(isLightTheme(offer(100010, "update.apk")));
  }

  // Starts MainActivity with the stand-in offering versionCode (0.3.15-beta.<code - 100000>), and returns what it shows.
  private AlertDialog offer(int versionCode, String apk) throws Exception {
    // Both APKs are copied from target/stub before every start, so each offer finds them in the
    // served folder.
    for (String name : new String[]{"update.apk", "other.apk"}) {
      Files.copy(new File("target/stub/" + name).toPath(), new File(StandIn.folder, name).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    }
    // For example, 100010 with "update.apk" gives versionName "0.3.15-beta.10" and apkUrl
    // "/app/update.apk", which the server serves from the folder.
    Files.write(new File(StandIn.folder, "update.json").toPath(), ("{\"versionCode\":" + versionCode
      + ",\"versionName\":\"0.3.15-beta." + (versionCode - 100000) + "\",\"notes\":\"Bug fixes\",\"apkUrl\":\"/app/" + apk + "\"}").getBytes());
    controller = StandIn.start();
    StandIn.drainUpdates();
    // Gives null when the check shows no dialog, as the first call in onlyANewerVersionIsOffered
    // expects.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * Accepts a beta.10 offer with the permission granted, checks that the installer starts, and
   * returns the progress dialog.
   */
  private AlertDialog install() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    click(offer(100010, "update.apk"), DialogInterface.BUTTON_POSITIVE);
    AlertDialog progress = latest();
    assertInstallerStarted();
    return progress;
  }

  private void assertInstallerStarted() throws Exception {
    StandIn.drainUpdates();
    // Reading this intent takes it from the shadow's queue, so each call checks the next activity
    // started.
    Intent install = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The APK is handed over as a FileProvider content URI, and its file name carries the offered
    // version.
    assertEquals("com.jaldebex.mobile.beta.fileprovider", install.getData().getAuthority());
    assertTrue(install.getData().getPath().endsWith("/jaldebex-update-0.3.15-beta.10.apk"));
  }

  private static AlertDialog latest() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Runs the work posted by the click, so the next dialog is already shown.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String title(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
  }

  private static String message(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static boolean isLightTheme(AlertDialog dialog) {
    TypedValue value = new TypedValue();
    dialog.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
    // A light theme resolves isLightTheme to nonzero data.
    return value.data != 0;
  }
}
