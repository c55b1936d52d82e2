package com.jaldebex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.KeepsakeServer;

// The stand-in server (stubs/) on port 443 for app-server.example and downloads.example, and MainActivity started as the host does.
final class StandIn {
  static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 4, 1, 2,
    (byte) 0xFF, (byte) 0xDA, 0, 2, 5, 6, (byte) 0xFF, (byte) 0xD9};
  /**
   * Tests depend on this being 12 bytes long; the length and offset values they assert are 12.
   */
  static final byte[] VIDEO = {0, 0, 0, 12, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
  static final File folder;
  static final KeepsakeServer server;

  static {
    try {
      folder = Files.createTempDirectory("keepsake-stand-in").toFile();
      // 443 is the HTTPS default, so URLs with no port reach this server.
      server = new KeepsakeServer(folder, 443);
    } catch (Exception error) {
      throw new ExceptionInInitializerError(error);
    }
  }

  private StandIn() {}

  static byte[] motionPhoto() throws Exception {
    return MotionPhotoWriter.compose(JPEG, VIDEO);
  }

  // A photo on the stand-in server, as placed there by hand: photos/<id>/<name>, and motion.mp4 beside it.
  static void photo(String id, String name, byte[] original, byte[] motion) throws Exception {
    File dir = new File(folder, "photos/" + id);
    dir.mkdirs();
    Files.write(new File(dir, name).toPath(), original);
    // With null, no motion file exists, so the server's motion request for this id gives 404.
    if (motion != null) Files.write(new File(dir, "motion.mp4").toPath(), motion);
  }

  static ActivityController<MainActivity> start() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static WebView webView(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  // Waits for the work queued on an executor, then runs what it posted to the main thread.
  static void drain(Object executor) throws Exception {
    ((ExecutorService) executor).submit(() -> { }).get();
    // Only after this do the callbacks the executor posted run, which is why the executor is
    // drained first.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void drainUpdates() throws Exception {
    // The field is read by its name, so renaming EXECUTOR in UpdateChecker breaks every test that
    // waits on updates.
    drain(ReflectionHelpers.getStaticField(UpdateChecker.class, "EXECUTOR"));
  }
}
