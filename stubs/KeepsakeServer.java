// Stand-in for the Keepsake server and the download host, which can't be had here: one HTTPS server that serves
// the update manifest and APKs and the photo API from a folder. Its certificate comes from javax.net.ssl.keyStore.
//   <folder>/update.json            GET /app/android (the update manifest); other files: GET /app/<name>
//   <folder>/photos/<id>/<original> GET /api/photo/download/<id>; beside it motion.mp4 or motion.mov: GET /api/photo/motion/<id>
//   POST /api/photo/upload          multipart "file" (and "motion"), stored as photos/<new id>/
// Run alone: java -Djavax.net.ssl.keyStore=target/stub.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/KeepsakeServer.java <folder> [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public final class KeepsakeServer {
  private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
  private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

  private final File root;
  // One line a request: "METHOD host/path cookie".
  public final List<String> log = new CopyOnWriteArrayList<>();

  public KeepsakeServer(File root, int port) throws Exception {
    this.root = root;
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public static void main(String[] args) throws Exception {
    new KeepsakeServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
    System.out.println("Serving " + args[0]);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    log.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path + " "
      + exchange.getRequestHeaders().getFirst("Cookie"));
    try {
      if (path.equals("/api/photo/upload") && exchange.getRequestMethod().equals("POST")) {
        upload(exchange);
      } else if (path.startsWith("/api/photo/download/") || path.startsWith("/api/photo/motion/")) {
        boolean motion = path.startsWith("/api/photo/motion/");
        File[] files = new File(root, "photos/" + path.substring(path.lastIndexOf('/') + 1)).listFiles();
        File found = null;
        for (File file : files == null ? new File[0] : files) {
          if (file.getName().startsWith("motion.") == motion) found = file;
        }
        if (found == null) sendJson(exchange, 404, error("not_found", motion ? "No motion video" : "Photo not found"));
        else sendFile(exchange, found);
      } else if (path.startsWith("/app/") && appFile(path).isFile()) {
        sendFile(exchange, appFile(path));
      } else {
        sendJson(exchange, 404, error("not_found", "Not found"));
      }
    } finally {
      exchange.close();
    }
  }

  private File appFile(String path) {
    return new File(root, path.equals("/app/android") ? "update.json" : path.substring(5));
  }

  // Splits the multipart body on its boundary; ISO-8859-1 keeps every byte as one char.
  private void upload(HttpExchange exchange) throws IOException {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String id = UUID.randomUUID().toString().substring(0, 8);
    File dir = new File(root, "photos/" + id);
    Map<String, String> fields = new HashMap<>();
    String name = null;
    long size = 0;
    boolean motion = false;
    for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
      int split = part.indexOf("\r\n\r\n");
      if (split < 0 || !part.endsWith("\r\n")) continue;
      String head = part.substring(0, split);
      byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      Matcher field = NAME.matcher(head);
      Matcher file = FILE_NAME.matcher(head);
      if (!field.find()) continue;
      if (!file.find()) {
        fields.put(field.group(1), new String(data, StandardCharsets.UTF_8));
        continue;
      }
      String fileName = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
      dir.mkdirs();
      if (field.group(1).equals("motion")) {
        motion = true;
        fileName = "motion" + fileName.substring(Math.max(0, fileName.lastIndexOf('.')));
      } else {
        name = fileName;
        size = data.length;
      }
      Files.write(new File(dir, fileName).toPath(), data);
    }
    if (name == null) {
      sendJson(exchange, 400, error("missing_file", "No file was uploaded"));
      return;
    }
    sendJson(exchange, 200, "{\"id\":\"" + id + "\",\"name\":" + quote(name) + ",\"size\":" + size
      + ",\"storageId\":" + quote(fields.getOrDefault("storageId", "")) + ",\"albumId\":"
      + quote(fields.getOrDefault("albumId", "")) + ",\"motion\":" + motion + "}");
  }

  private static void sendFile(HttpExchange exchange, File file) throws IOException {
    String name = file.getName();
    String type = name.endsWith(".heic") ? "image/heic" : URLConnection.guessContentTypeFromName(name);
    exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
    send(exchange, 200, Files.readAllBytes(file.toPath()));
  }

  private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
    exchange.sendResponseHeaders(status, data.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(data);
    }
  }

  private static String error(String code, String message) {
    return "{\"error\":" + quote(code) + ",\"message\":" + quote(message) + "}";
  }

  private static String quote(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
