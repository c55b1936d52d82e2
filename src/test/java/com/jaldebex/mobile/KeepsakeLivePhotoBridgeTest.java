package com.jaldebex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeepsakeLivePhotoBridgeTest {
  private static final String SERVER = "https://app-server.example";
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

  private MainActivity activity;
  private WebView webView;
  private KeepsakeLivePhotoBridge bridge;
  private final List<ByteArrayOutputStream> written = new ArrayList<>();

  @Before
  public void startApp() throws Exception {
    activity = StandIn.start().get();
    StandIn.drainUpdates();
    webView = StandIn.webView(activity);
    bridge = (KeepsakeLivePhotoBridge) shadowOf(webView).getJavascriptInterface("KeepsakeLivePhoto");
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    resolver.setNextDatabaseIdForInserts(1);
    for (int id = 1; id <= 3; id++) {
      written.add(new ByteArrayOutputStream());
      resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id), written.get(id - 1));
      resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id), written.get(id - 1));
    }
  }

  @Test
  public void pickAndUploadSendsTheMotionPhotoWithTheSessionCookie() throws Exception {
    CookieManager.getInstance().setCookie(SERVER, "session=abc");
    byte[] photo = StandIn.motionPhoto();
    bridge.pickAndUpload(args("requestId", "u1", "baseUrl", SERVER, "storageId", "s1", "albumId", "a1"));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    pick(picker, photo);

    JSONObject data = result().getJSONObject("data");
    assertEquals("s1", data.getString("storageId"));
    assertEquals("a1", data.getString("albumId"));
    File stored = new File(StandIn.folder, "photos/" + data.getString("id") + "/" + data.getString("name"));
    assertArrayEquals(photo, Files.readAllBytes(stored.toPath()));
    assertTrue(lastRequest().startsWith("POST app-server.example/api/photo/upload session=abc"));
  }

  @Test
  public void documentSourceOpensTheDocumentPickerAndCancelRejects() throws Exception {
    bridge.pickAndUpload(args("requestId", "u2", "baseUrl", SERVER, "source", "document"));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertError("cancelled", false);
  }

  @Test
  public void pickAndUploadRejectsBadRequestsAndPassesServerErrorsOn() throws Exception {
    bridge.pickAndUpload(args("requestId", "u3", "baseUrl", "http://app-server.example"));
    assertError("invalid_url", false);
    bridge.pickAndUpload(args("requestId", "u4", "baseUrl", "https://elsewhere.example"));
    assertError("invalid_url", false);

    bridge.pickAndUpload(args("requestId", "u5", "baseUrl", SERVER));
    bridge.pickAndUpload(args("requestId", "u6", "baseUrl", SERVER));
    assertError("busy", false);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    pick(picker, StandIn.JPEG);
    assertError("motion_not_found", true);

    bridge.pickAndUpload(args("requestId", "u7", "baseUrl", SERVER + "/missing"));
    pick(shadowOf(activity).getNextStartedActivityForResult(), StandIn.motionPhoto());
    assertError("not_found", false);
  }

  @Test
  public void saveKeepsAnOriginalThatHoldsMotion() throws Exception {
    byte[] original = StandIn.motionPhoto();
    StandIn.photo("live1", "IMG_0001.HEIC", original, null);
    bridge.save(args("requestId", "s1", "baseUrl", SERVER, "photoId", "live1", "name", "IMG_0001.HEIC"));
    assertEquals("live", result().getJSONObject("data").getString("mode"));
    assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    assertEquals("IMG_0001_live.jpg", inserted(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertArrayEquals(original, written.get(0).toByteArray());
  }

  @Test
  public void saveComposesImageAndMotionAndKeepsTheCookieAtHome() throws Exception {
    CookieManager.getInstance().setCookie(SERVER, "session=abc");
    StandIn.photo("live2", "IMG_0002.JPG", StandIn.JPEG, StandIn.VIDEO);
    bridge.save(args("requestId", "s2", "baseUrl", SERVER, "photoId", "live2", "name", "IMG_0002.JPG",
      "motionUrl", "https://downloads.example/api/photo/motion/live2"));
    assertEquals("live", result().getJSONObject("data").getString("mode"));
    byte[] saved = written.get(0).toByteArray();
    assertTrue(MotionPhotoWriter.hasEmbeddedMotion(saved));
    assertArrayEquals(StandIn.VIDEO, Arrays.copyOfRange(saved, saved.length - StandIn.VIDEO.length, saved.length));
    assertTrue(StandIn.server.log.contains("GET app-server.example/api/photo/download/live2 session=abc"));
    assertEquals("GET downloads.example/api/photo/motion/live2 null", lastRequest());
  }

  @Test
  public void saveWritesImageAndVideoApartWhenTheyCannotBeComposed() throws Exception {
    StandIn.photo("raw3", "IMG_0003.PNG", PNG, "not a video".getBytes());
    StandIn.photo("jpeg3", "IMG_0003.JPG", StandIn.JPEG, null);
    bridge.save(args("requestId", "s3", "baseUrl", SERVER, "photoId", "raw3", "name", "IMG_0003.PNG",
      "displayUrl", "/api/photo/download/jpeg3"));
    assertEquals("partial", result().getJSONObject("data").getString("mode"));
    assertEquals("IMG_0003.jpg", inserted(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertArrayEquals(StandIn.JPEG, written.get(0).toByteArray());
    assertEquals("IMG_0003.mp4", inserted(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }

  @Test
  public void saveMediaSavesAnImageWithTheServersType() throws Exception {
    StandIn.photo("png4", "IMG_0004.png", PNG, null);
    bridge.saveMedia(args("requestId", "m1", "baseUrl", SERVER, "photoId", "png4", "name", "IMG_0004"));
    assertEquals("saved", result().getJSONObject("data").getString("mode"));
    assertEquals("IMG_0004.png", inserted(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("image/png", inserted(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertArrayEquals(PNG, written.get(0).toByteArray());
  }

  @Test
  public void saveMediaPrefersThePlaybackVideoUnlessTheOriginalIsAsked() throws Exception {
    StandIn.photo("mov5", "clip.mov", StandIn.VIDEO, null);
    StandIn.photo("mp45", "clip.mp4", StandIn.VIDEO, null);
    bridge.saveMedia(args("requestId", "m2", "baseUrl", SERVER, "photoId", "mov5", "name", "clip.mov",
      "video", true, "playbackUrl", "/api/photo/download/mp45"));
    assertEquals("saved", result().getJSONObject("data").getString("mode"));
    bridge.saveMedia(args("requestId", "m3", "baseUrl", SERVER, "photoId", "mov5", "name", "clip.mov",
      "video", true, "playbackUrl", "/api/photo/download/mp45", "saveOriginal", true));
    assertEquals("saved", result().getJSONObject("data").getString("mode"));
    assertEquals("clip.mp4", inserted(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("video/mp4", inserted(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Movies/Keepsake", inserted(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("clip.mov", inserted(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("video/quicktime", inserted(1).getAsString(MediaStore.MediaColumns.MIME_TYPE));

    bridge.saveMedia(args("requestId", "m4", "baseUrl", SERVER, "photoId", "gone", "video", true));
    assertError("not_found", false);
  }

  @Test
  public void cancelSaveStopsTheDownload() throws Exception {
    StandIn.photo("big6", "big.mp4", new byte[8 << 20], null);
    bridge.saveMedia(args("requestId", "m5", "baseUrl", SERVER, "photoId", "big6", "video", true));
    bridge.cancelSave(args("requestId", "m5"));
    assertError("canceled", false);
    assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
  }

  @Test
  public void saveOnAndroid9AsksForStorageAndRejectsWhenDenied() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    try {
      bridge.save(args("requestId", "s7", "baseUrl", SERVER, "photoId", "live1"));
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[]{PackageManager.PERMISSION_DENIED});
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    assertError("permission_denied", false);
  }

  private void pick(ShadowActivity.IntentForResult picker, byte[] photo) throws Exception {
    File file = File.createTempFile("picked", ".jpg");
    Files.write(file.toPath(), photo);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
  }

  private static String args(Object... pairs) throws Exception {
    JSONObject args = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) args.put((String) pairs[i], pairs[i + 1]);
    return args.toString();
  }

  // What the page's window.__keepsakeLivePhotoResolve got last.
  private JSONObject result() throws Exception {
    StandIn.drain(ReflectionHelpers.getField(bridge, "executor"));
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(script, script.startsWith("window.__keepsakeLivePhotoResolve("));
    JSONTokener tokens = new JSONTokener(script.substring(script.indexOf('(') + 1));
    tokens.nextValue();
    tokens.nextClean();
    return new JSONObject((String) tokens.nextValue());
  }

  private void assertError(String code, boolean canRetryOriginal) throws Exception {
    JSONObject result = result();
    assertFalse(result.getBoolean("ok"));
    assertEquals(code, result.getString("error"));
    assertEquals(canRetryOriginal, result.getBoolean("canRetryOriginal"));
  }

  private ContentValues inserted(int index) {
    return shadowOf(activity.getContentResolver()).getInsertStatements().get(index).getContentValues();
  }

  private static String lastRequest() {
    return StandIn.server.log.get(StandIn.server.log.size() - 1);
  }
}
