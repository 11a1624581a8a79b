/*
 * Stand-in for the update server behind https://updates.example/downloads/mobile/android/ (it can't
 * be had here): serves the files of a folder over HTTPS on 127.0.0.1:443, the request path read
 * under the folder. 200 with the file, 404 for a missing one, 206 with Content-Range for
 * "Range: bytes=N-". An optional pace in bytes per second slows every body down. stubs/hosts and
 * the trust store point updates.example here.
 * Usage: java stubs/UpdateServer.java target/updates.p12 FOLDER [BYTES_PER_SECOND]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
  public static void main(String[] args) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(args[0])) { keys.load(input, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    Path root = Path.of(args[1]).toAbsolutePath().normalize();
    long pace = args.length > 2 ? Long.parseLong(args[2]) : 0;

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher from = Pattern.compile("bytes=([0-9]+)-").matcher(range == null ? "" : range);
        int status = !file.startsWith(root) || !Files.isRegularFile(file) ? 404 : from.matches() ? 206 : 200;
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range) + " -> " + status);
        if (status == 404) { exchange.sendResponseHeaders(404, -1); return; }
        long length = Files.size(file);
        long start = status == 206 ? Long.parseLong(from.group(1)) : 0;
        if (status == 206) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        exchange.sendResponseHeaders(status, length - start);
        try (InputStream input = Files.newInputStream(file); OutputStream output = exchange.getResponseBody()) {
          input.skipNBytes(start);
          byte[] buffer = new byte[16 * 1024];
          for (int read; (read = input.read(buffer)) >= 0; ) {
            output.write(buffer, 0, read);
            if (pace > 0) Thread.sleep(read * 1000L / pace);
          }
        }
      } catch (Exception error) {
        System.out.println("  ended: " + error);
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("Serving " + root + " at https://127.0.0.1:443/" + (pace > 0 ? " at " + pace + " bytes/s" : ""));
  }
}
