/*
 * Connects a web page in a WebView to native Live Photo upload and save work. The page calls the
 * JavaScript-exposed entry points with JSON that carries a requestId and a baseUrl. Those calls
 * are checked on the UI thread, and then either stored as pending state for a picker or permission
 * request made through Host, or queued at once. The activity then reports picker and permission
 * results back, and the work runs on one background thread. Progress and the final outcome return
 * to the page through evaluate, keyed by requestId, and every request ends in exactly one resolve
 * or reject unless its id is empty.
 */
package com.jaldebex.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Owns no UI of its own and relies on the activity to forward picker and permission results to
 * onPickerResult and onWritePermissionResult.
 */
public final class KeepsakeLivePhotoBridge {
  private final Activity activity;
  private final WebView webView;
  private final Host host;
  /**
   * One worker thread, so uploads and saves run one after another in the order they were queued.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Guards only pickAndUpload. It is set when a picker is launched and cleared in onPickerResult,
   * so a picker that never reports back leaves every later pick rejected as busy.
   */
  private boolean pickInFlight = false;
  private String pendingPickId = null;
  private JSONObject pendingPickOptions = null;
  /**
   * Holds at most one save that is waiting for storage permission, and pendingMediaSave records
   * which save routine should run once permission is granted.
   */
  private String pendingSaveId = null;
  private JSONObject pendingSaveOptions = null;
  private boolean pendingMediaSave = false;
  /**
   * Maps a requestId to its cancel signal. It is a concurrent map because cancelSave is not posted
   * to the UI thread, while the save routines remove their entries from the worker thread.
   */
  private final Map<String, SaveCancelSignal> saveCancels = new ConcurrentHashMap<>();

  public KeepsakeLivePhotoBridge(Activity activity, WebView webView, Host host) {
    this.activity = activity;
    this.webView = webView;
    this.host = host;
  }

  /**
   * Implemented by the activity. Each launch must end in onPickerResult, and each permission
   * request must end in onWritePermissionResult, or the pending state is never cleared.
   */
  public interface Host {
    void launchPhotoPicker();
    void launchDocumentPicker();
    void requestWritePermission();
  }

  @JavascriptInterface
  public void pickAndUpload(String argsJson) {
    activity.runOnUiThread(() -> {
      // The busy check runs before parsing, so the id is read separately here. When the JSON has
      // no requestId, reject does nothing.
      if (pickInFlight) { reject(readId(argsJson), "busy", "Another Live Photo operation is running", false); return; }
      JSONObject args = parse(argsJson);
      // Malformed JSON or a missing requestId is dropped without a reply, because there is no id
      // to answer.
      if (args == null) return;
      String id = args.optString("requestId"), baseUrl = args.optString("baseUrl");
      if (id.isEmpty()) return;
      // Only https URLs on exactly the same host as the page currently loaded are accepted.
      if (!isValidServerUrl(baseUrl)) { reject(id, "invalid_url", "Invalid server URL", false); return; }
      pickInFlight = true; pendingPickId = id; pendingPickOptions = args;
      // A source of "document" opens the document picker, and any other value, or no value, opens
      // the photo picker.
      if ("document".equals(args.optString("source", "picker"))) host.launchDocumentPicker(); else host.launchPhotoPicker();
    });
  }

  @JavascriptInterface
  public void save(String argsJson) {
    activity.runOnUiThread(() -> {
      JSONObject args = parse(argsJson);
      if (args == null) return;
      String id = args.optString("requestId"), baseUrl = args.optString("baseUrl");
      if (id.isEmpty()) return;
      if (!isValidServerUrl(baseUrl)) { reject(id, "invalid_url", "Invalid server URL", false); return; }
      // Only on Android 9 and lower without write permission is the request parked and permission
      // asked for; otherwise it runs at once.
      if (needsWritePermission()) {
        // A second save arriving while one waits for permission is refused instead of replacing
        // the first.
        if (pendingSaveId != null) { reject(id, "busy", "Another save is waiting for storage permission", false); return; }
        pendingSaveId = id;
        pendingSaveOptions = args;
        pendingMediaSave = false;
        host.requestWritePermission();
        return;
      }
      runSave(id, args);
    });
  }

  @JavascriptInterface
  public void saveMedia(String argsJson) {
    activity.runOnUiThread(() -> {
      JSONObject args = parse(argsJson);
      if (args == null) return;
      String id = args.optString("requestId"), baseUrl = args.optString("baseUrl");
      if (id.isEmpty()) return;
      if (!isValidServerUrl(baseUrl)) { reject(id, "invalid_url", "Invalid server URL", false); return; }
      if (needsWritePermission()) {
        if (pendingSaveId != null) { reject(id, "busy", "Another save is waiting for storage permission", false); return; }
        pendingSaveId = id;
        pendingSaveOptions = args;
        pendingMediaSave = true;
        host.requestWritePermission();
        return;
      }
      runSaveMedia(id, args);
    });
  }

  /**
   * Runs directly on the calling bridge thread. Unknown or already finished ids are ignored.
   */
  @JavascriptInterface
  public void cancelSave(String argsJson) {
    JSONObject args = parse(argsJson);
    if (args == null) return;
    SaveCancelSignal signal = saveCancels.get(args.optString("requestId"));
    if (signal != null) signal.cancel();
  }

  /**
   * Copies and clears the pending pick before anything else, so the next pick is allowed even if
   * this one fails. A null uri means the picker was dismissed.
   */
  public void onPickerResult(Uri uri) {
    String id = pendingPickId; JSONObject options = pendingPickOptions;
    pendingPickId = null; pendingPickOptions = null; pickInFlight = false;
    if (id == null || options == null) return;
    if (uri == null) { reject(id, "cancelled", "Cancelled", false); return; }
    String baseUrl = options.optString("baseUrl");
    // The cookie for the server is read here, before the work is handed to the worker thread.
    String cookie = CookieManager.getInstance().getCookie(baseUrl);
    executor.execute(() -> {
      File temp = null;
      try {
        progress(id, "preparing", 0);
        temp = copyToCache(uri);
        byte[] original = readFile(temp);
        // Only files that already carry an embedded motion track are uploaded. Without one, the
        // reply allows retrying with the original.
        if (!MotionPhotoWriter.hasEmbeddedMotion(original)) {
          reject(id, "motion_not_found", "No paired motion video was found", true);
          return;
        }
        JSONObject result = LivePhotoUploader.upload(
          temp,
          null,
          baseUrl,
          options.optString("storageId", "default"),
          options.optString("albumId", ""),
          options.optString("lock", UUID.randomUUID().toString()),
          0L,
          cookie,
          percent -> progress(id, percent >= 95 ? "processing" : "uploading", percent)
        );
        resolve(id, result);
      } catch (LivePhotoUploader.ApiException error) {
        reject(id, error.code, error.getMessage(), error.canRetryOriginal);
      } catch (Exception error) {
        reject(id, "native_error", error.getMessage() == null ? "Upload failed" : error.getMessage(), false);
      } finally {
        // The cached copy is deleted on success, on rejection and on error alike.
        if (temp != null) temp.delete();
      }
    });
  }

  /**
   * Clears the parked save before acting, then runs the save routine that was recorded for it.
   */
  public void onWritePermissionResult(boolean granted) {
    String id = pendingSaveId;
    JSONObject options = pendingSaveOptions;
    boolean media = pendingMediaSave;
    pendingSaveId = null; pendingSaveOptions = null; pendingMediaSave = false;
    if (id == null || options == null) return;
    if (!granted) { reject(id, "permission_denied", "Storage permission is required", false); return; }
    if (media) runSaveMedia(id, options);
    else runSave(id, options);
  }

  /**
   * Interrupts the running task and drops any queued ones.
   */
  public void shutdown() { executor.shutdownNow(); }

  /**
   * Ends in one of three modes. It is live when the original is already a JPEG with motion, live
   * when a JPEG and a separately downloaded motion video can be composed, and partial when the
   * image and the video are saved as two files.
   */
  private void runSave(String id, JSONObject options) {
    String baseUrl = options.optString("baseUrl");
    String cookie = CookieManager.getInstance().getCookie(baseUrl);
    String photoId = options.optString("photoId");
    String name = options.optString("name", "keepsake");
    String displayUrl = options.optString("displayUrl");
    String motionUrl = options.optString("motionUrl");
    SaveCancelSignal cancel = new SaveCancelSignal();
    // Registered before queuing, so cancelSave can reach a save that is still waiting behind other
    // work.
    saveCancels.put(id, cancel);
    executor.execute(() -> {
      try {
        throwIfCanceled(cancel);
        progress(id, "downloading", 5);
        String root = trimTrailingSlash(baseUrl);
        LivePhotoUploader.Download original = LivePhotoUploader.download(
          root + "/api/photo/download/" + photoId, cookie,
          percent -> progress(id, "downloading", 5 + percent * 30 / 100),
          cancel
        );
        throwIfCanceled(cancel);
        // Both checks are needed, because only a JPEG that already embeds motion can be saved
        // unchanged as a live image.
        if (LivePhotoUploader.isJpeg(original.data) && MotionPhotoWriter.hasEmbeddedMotion(original.data)) {
          progress(id, "saving", 85);
          MotionPhotoWriter.saveImage(activity, original.data, MotionPhotoWriter.buildName(name, "_live.jpg"));
          resolveMode(id, "live");
          return;
        }

        // No embedded motion track: fetch a JPEG image and the motion video separately.
        progress(id, "downloading", 35);
        LivePhotoUploader.Download picture = original;
        // A display image is fetched only when the original is not a JPEG and a displayUrl was
        // given; otherwise the original bytes are used as they are.
        if (!LivePhotoUploader.isJpeg(picture.data)) {
          String displayUrlResolved = resolveUrl(root, displayUrl);
          if (!displayUrlResolved.isEmpty()) {
            // Maps this download onto 35–45%, so 100% reports 45.
            picture = LivePhotoUploader.download(displayUrlResolved, cookieFor(displayUrlResolved, root, cookie),
              percent -> progress(id, "downloading", 35 + percent * 10 / 100), cancel);
          }
        }
        byte[] image = picture.data;
        throwIfCanceled(cancel);
        progress(id, "downloading", 45);
        String motionUrlResolved = resolveUrl(root, motionUrl);
        // Without a motionUrl, the motion video is taken from the server's motion endpoint for
        // this photo.
        String motionTarget = motionUrlResolved.isEmpty() ? root + "/api/photo/motion/" + photoId : motionUrlResolved;
        byte[] motion = LivePhotoUploader.download(
          motionTarget, cookieFor(motionTarget, root, cookie),
          percent -> progress(id, "downloading", 45 + percent * 35 / 100),
          cancel
        ).data;
        throwIfCanceled(cancel);
        progress(id, "saving", 85);
        if (LivePhotoUploader.isJpeg(image)) {
          try {
            // If composing fails, the exception is swallowed and the code continues to the
            // two-file save below.
            byte[] live = MotionPhotoWriter.compose(image, motion);
            MotionPhotoWriter.saveImage(activity, live, MotionPhotoWriter.buildName(name, "_live.jpg"));
            resolveMode(id, "live");
            return;
          } catch (Exception ignored) {
            // Falls back to saving the image and video as separate files.
          }
        }
        throwIfCanceled(cancel);
        boolean jpeg = LivePhotoUploader.isJpeg(image);
        // A non-JPEG keeps the MIME type the server sent, or else a type guessed from the
        // extension of name.
        String mime = jpeg ? "image/jpeg" : normalizeMime(picture.mime, imageMime("", name));
        MotionPhotoWriter.saveImage(activity, image,
          MotionPhotoWriter.buildName(name, jpeg ? ".jpg" : imageExtension(picture.name, mime)), mime);
        MotionPhotoWriter.saveVideo(activity, motion, MotionPhotoWriter.buildName(name, ".mp4"));
        resolveMode(id, "partial");
      } catch (LivePhotoUploader.ApiException error) {
        reject(id, error.code, error.getMessage(), error.canRetryOriginal);
      } catch (Exception error) {
        // A cancel that disconnects the connection usually shows up as an I/O error, so the flag
        // is checked to report it as canceled instead of save_failed.
        if (cancel.isCanceled()) {
          reject(id, "canceled", "Canceled", false);
        } else {
          reject(id, "save_failed", error.getMessage() == null ? "Unable to save Live Photo" : error.getMessage(), false);
        }
      } finally {
        // Removed on every outcome, so a later cancelSave with this id does nothing.
        saveCancels.remove(id);
      }
    });
  }

  // Saves a single image or video as downloaded, without a motion track.
  private void runSaveMedia(String id, JSONObject options) {
    String baseUrl = options.optString("baseUrl");
    String cookie = CookieManager.getInstance().getCookie(baseUrl);
    String photoId = options.optString("photoId");
    String name = options.optString("name", "keepsake");
    String declaredType = options.optString("type");
    // The video flag picks the branch below, and saveOriginal matters only for videos.
    boolean video = options.optBoolean("video", false);
    String playbackUrl = options.optString("playbackUrl");
    boolean saveOriginal = options.optBoolean("saveOriginal", false);
    SaveCancelSignal cancel = new SaveCancelSignal();
    saveCancels.put(id, cancel);
    executor.execute(() -> {
      try {
        throwIfCanceled(cancel);
        progress(id, "downloading", 5);
        String root = trimTrailingSlash(baseUrl);
        if (video) {
          // Uses the playback URL unless the original was requested or no playback URL is given.
          String playbackUrlResolved = saveOriginal ? "" : resolveUrl(root, playbackUrl);
          // Falls back to the original download endpoint when the original was requested or no
          // playback URL is given.
          String playbackTarget = playbackUrlResolved.isEmpty() ? root + "/api/photo/download/" + photoId : playbackUrlResolved;
          LivePhotoUploader.Download download = LivePhotoUploader.download(
            playbackTarget, cookieFor(playbackTarget, root, cookie),
            percent -> progress(id, "downloading", 5 + percent * 85 / 100),
            cancel
          );
          String mime = normalizeMime(download.mime, "video/mp4");
          String extension = videoExtension(mime, download.name);
          throwIfCanceled(cancel);
          progress(id, "saving", 92);
          MotionPhotoWriter.saveVideo(activity, download.data, MotionPhotoWriter.buildName(name, extension), mime);
        } else {
          LivePhotoUploader.Download download = LivePhotoUploader.download(
            root + "/api/photo/download/" + photoId, cookie,
            percent -> progress(id, "downloading", 5 + percent * 85 / 100),
            cancel
          );
          // The MIME type comes from the response first, then the declared type, then the
          // extension of name.
          String mime = normalizeMime(download.mime, imageMime(declaredType, name));
          String extension = imageExtension(download.name, mime);
          throwIfCanceled(cancel);
          progress(id, "saving", 92);
          MotionPhotoWriter.saveImage(activity, download.data, MotionPhotoWriter.buildName(name, extension), mime);
        }
        resolveMode(id, "saved");
      } catch (LivePhotoUploader.ApiException error) {
        reject(id, error.code, error.getMessage(), error.canRetryOriginal);
      } catch (Exception error) {
        if (cancel.isCanceled()) {
          reject(id, "canceled", "Canceled", false);
        } else {
          reject(id, "save_failed", error.getMessage() == null ? "Unable to save media" : error.getMessage(), false);
        }
      } finally {
        saveCancels.remove(id);
      }
    });
  }

  /**
   * Uses an ApiException with code "canceled", so the first catch block reports it as not
   * retryable.
   */
  private void throwIfCanceled(SaveCancelSignal cancel) throws LivePhotoUploader.ApiException {
    if (cancel.isCanceled()) throw new LivePhotoUploader.ApiException("Canceled", "canceled", false);
  }

  /**
   * Build.VERSION_CODES.P is API 28. Newer versions save without this permission.
   */
  private boolean needsWritePermission() {
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
      && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED;
  }

  private String normalizeMime(String mime, String fallback) {
    if (mime == null) return fallback;
    // Drops parameters and case, so "Image/JPEG; charset=x" becomes "image/jpeg". A blank result
    // returns the fallback.
    String value = mime.split(";")[0].trim().toLowerCase(Locale.US);
    return value.isEmpty() ? fallback : value;
  }

  private String imageExtension(String name, String mime) {
    String extension = extensionOf(name);
    // A name's extension is kept when it is at most six characters including the dot, so ".jpeg"
    // is kept while a nine-character one falls through to the MIME mapping.
    if (!extension.isEmpty() && extension.length() <= 6) return extension;
    switch (mime) {
      case "image/png": return ".png";
      case "image/gif": return ".gif";
      case "image/webp": return ".webp";
      case "image/heic":
      case "image/heif": return ".heic";
      default: return ".jpg";
    }
  }

  private String videoExtension(String mime, String name) {
    String extension = extensionOf(name);
    // Only .mov, .mp4 and .m4v are taken from the name. Anything else is decided by the MIME type.
    if (".mov".equals(extension) || ".mp4".equals(extension) || ".m4v".equals(extension)) return extension;
    return "video/quicktime".equals(mime) ? ".mov" : ".mp4";
  }

  // Prefers the declared type; otherwise guesses from the file name's extension.
  private String imageMime(String declared, String name) {
    String mime = normalizeMime(declared, "");
    if (!mime.isEmpty()) return mime;
    switch (extensionOf(name)) {
      case ".png": return "image/png";
      case ".gif": return "image/gif";
      case ".webp": return "image/webp";
      case ".heic":
      case ".heif": return "image/heic";
      default: return "image/jpeg";
    }
  }

  /**
   * Any parse failure, including null input, yields null instead of throwing.
   */
  private JSONObject parse(String json) {
    try { return new JSONObject(json); } catch (Exception ignored) { return null; }
  }

  private String readId(String json) {
    JSONObject value = parse(json);
    return value == null ? "" : value.optString("requestId");
  }

  /**
   * The host must match the page's host exactly. Any exception, such as the page having no URL
   * yet, counts as invalid.
   */
  private boolean isValidServerUrl(String value) {
    try {
      Uri uri = Uri.parse(value);
      Uri current = Uri.parse(webView.getUrl());
      return "https".equals(uri.getScheme())
        && uri.getHost() != null
        && uri.getHost().equals(current.getHost());
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Takes the display name from the provider, falls back to an extension based on the MIME type,
   * cleans the name and writes the stream into the cache directory.
   */
  private File copyToCache(Uri uri) throws Exception {
    ContentResolver resolver = activity.getContentResolver();
    String originalName = null;
    try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) originalName = cursor.getString(0);
    }
    String extension = extensionOf(originalName);
    String mime = resolver.getType(uri);
    if (extension.isEmpty()) extension = extensionForMime(mime);
    String fileName = safeFileName(originalName);
    // With no usable name and a MIME type of image/heic, for example, the file becomes livephoto-
    // followed by a UUID and ".heic".
    if (fileName.isEmpty()) fileName = "livephoto-" + UUID.randomUUID() + extension;
    else if (extensionOf(fileName).isEmpty()) fileName += extension;
    File output = new File(activity.getCacheDir(), fileName);
    try (InputStream input = resolver.openInputStream(uri); FileOutputStream out = new FileOutputStream(output)) {
      // Thrown inside try-with-resources, so the output stream is still closed.
      if (input == null) throw new IllegalStateException("Unable to read the selected file");
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
    }
    return output;
  }

  private byte[] readFile(File file) throws Exception {
    try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      return output.toByteArray();
    }
  }

  /**
   * Keeps only the last path segment, replaces reserved and control characters with underscores
   * and caps the length at 100 while keeping the extension, so a 120-character "….jpg" becomes its
   * first 96 characters plus ".jpg".
   */
  private String safeFileName(String value) {
    if (value == null) return "";
    String name = value.replace('\\', '/');
    int slash = name.lastIndexOf('/');
    if (slash >= 0) name = name.substring(slash + 1);
    name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_").trim();
    if (name.length() > 100) {
      String extension = extensionOf(name);
      name = name.substring(0, 100 - extension.length()) + extension;
    }
    return name;
  }

  private String extensionOf(String name) {
    if (name == null) return "";
    int dot = name.lastIndexOf('.');
    // Requires the dot to be past the first character, so ".hidden" has no extension, while
    // "a.JPG" gives ".jpg".
    return dot > 0 ? name.substring(dot).toLowerCase(Locale.US) : "";
  }

  private String extensionForMime(String mime) {
    // Every type other than HEIC or HEIF, including an unknown one, maps to ".jpg".
    if (mime == null) return ".jpg";
    switch (mime.toLowerCase(Locale.US)) {
      case "image/heic":
      case "image/heif": return ".heic";
      default: return ".jpg";
    }
  }

  private String resolveUrl(String baseUrl, String value) {
    if (value == null || value.isEmpty()) return "";
    // Absolute http or https values are kept as they are. Relative ones are joined with exactly
    // one slash, so "media/1" becomes root + "/media/1".
    return value.startsWith("http://") || value.startsWith("https://")
      ? value
      : baseUrl + (value.startsWith("/") ? value : "/" + value);
  }

  private String cookieFor(String url, String baseUrl, String cookie) {
    try {
      Uri target = Uri.parse(url);
      Uri base = Uri.parse(baseUrl);
      // getPort returns -1 when no port is written, so an explicit ":443" on one side and none on
      // the other do not match.
      return "https".equals(target.getScheme())
        && target.getHost() != null
        && target.getHost().equalsIgnoreCase(base.getHost())
        && target.getPort() == base.getPort() ? cookie : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private String trimTrailingSlash(String value) {
    while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
    return value;
  }

  private void progress(String id, String phase, int percent) {
    try {
      JSONObject data = new JSONObject();
      data.put("phase", phase);
      data.put("progress", percent);
      // Both the id and the JSON payload are passed as quoted JavaScript strings, so the page
      // receives the payload as text to parse.
      evaluate("window.__keepsakeLivePhotoProgress(" + JSONObject.quote(id) + "," + JSONObject.quote(data.toString()) + ")");
    } catch (Exception ignored) {}
  }

  private void resolve(String id, JSONObject data) {
    try {
      JSONObject envelope = new JSONObject();
      envelope.put("ok", true);
      envelope.put("data", data);
      evaluate("window.__keepsakeLivePhotoResolve(" + JSONObject.quote(id) + "," + JSONObject.quote(envelope.toString()) + ")");
    } catch (Exception error) {
      // If the envelope cannot be built, the page still gets an answer, as a rejection.
      reject(id, "native_error", "Invalid native response", false);
    }
  }

  private void resolveMode(String id, String mode) {
    try {
      JSONObject data = new JSONObject();
      data.put("mode", mode);
      resolve(id, data);
    } catch (Exception error) {
      reject(id, "native_error", "Invalid native response", false);
    }
  }

  private void reject(String id, String code, String message, boolean canRetry) {
    // Without an id the page cannot match a reply, so nothing is sent.
    if (id == null || id.isEmpty()) return;
    try {
      JSONObject error = new JSONObject();
      error.put("ok", false);
      error.put("error", code);
      error.put("message", message);
      error.put("canRetryOriginal", canRetry);
      // Errors use the same resolve callback as success, told apart by ok being false.
      evaluate("window.__keepsakeLivePhotoResolve(" + JSONObject.quote(id) + "," + JSONObject.quote(error.toString()) + ")");
    } catch (Exception ignored) {}
  }

  private void evaluate(String script) {
    // Posted to the WebView's thread because the callers run on the UI thread, the bridge thread
    // or the worker thread.
    webView.post(() -> webView.evaluateJavascript(script, null));
  }

  /**
   * Lets cancelSave stop a save both by setting a flag that is checked between steps and by
   * disconnecting the active HTTP connection.
   */
  private static final class SaveCancelSignal implements LivePhotoUploader.CancelSignal {
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Holds the most recently registered connection. Volatile makes it visible to the thread that
     * calls cancel.
     */
    private volatile HttpURLConnection connection;

    @Override
    public boolean isCanceled() { return canceled.get(); }

    @Override
    public void registerConnection(HttpURLConnection connection) {
      this.connection = connection;
      // Disconnects at once when the cancel came before the connection was registered, so no
      // cancel is missed.
      if (canceled.get()) connection.disconnect();
    }

    /**
     * Sets the flag before disconnecting, so the code that sees the failed connection finds the
     * save already marked as canceled.
     */
    void cancel() {
      canceled.set(true);
      HttpURLConnection value = connection;
      if (value != null) value.disconnect();
    }
  }
}
