package com.jaldebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePhotoUploaderTest {
  private final AtomicBoolean canceled = new AtomicBoolean();
  private final LivePhotoUploader.CancelSignal signal = new LivePhotoUploader.CancelSignal() {
    @Override
    public boolean isCanceled() { return canceled.get(); }

    @Override
    public void registerConnection(HttpURLConnection connection) {}
  };

  @Test
  public void serverErrorsKeepTheirCodeElseTheStatusNamesThem() throws Exception {
    StandIn.photo("nothing", "none.txt", new byte[0], null);
    LivePhotoUploader.ApiException missing = assertThrows(LivePhotoUploader.ApiException.class, () ->
      LivePhotoUploader.download("https://app-server.example/api/photo/motion/nothing", null, percent -> { }, signal));
    assertEquals("not_found", missing.code);
    assertEquals("No motion video", missing.getMessage());

    HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    plain.createContext("/", exchange -> {
      exchange.sendResponseHeaders(502, -1);
      exchange.close();
    });
    plain.start();
    try {
      LivePhotoUploader.ApiException bad = assertThrows(LivePhotoUploader.ApiException.class, () -> LivePhotoUploader.download(
        "http://localhost:" + plain.getAddress().getPort() + "/photo", null, percent -> { }, signal));
      assertEquals("http_502", bad.code);
    } finally {
      plain.stop(0);
    }
  }

  @Test
  public void downloadStopsOnceCanceled() throws Exception {
    StandIn.photo("large", "large.mp4", new byte[1 << 20], null);
    LivePhotoUploader.ApiException error = assertThrows(LivePhotoUploader.ApiException.class, () ->
      LivePhotoUploader.download("https://app-server.example/api/photo/download/large", null,
        percent -> canceled.set(percent > 0), signal));
    assertEquals("canceled", error.code);
  }
}
