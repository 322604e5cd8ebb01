/*
 * Stand-in for the store's server (pda-server.example for product codes, shop.example for other
 * codes), which can't be had here. It serves both names over HTTPS on 127.0.0.1:443 with the
 * self-signed certificate that the build makes, and holds the stores and items of
 * stubs/store-data.txt:
 *   POST /app/barcode_lookup.php  (b_code, at, ...): for a known store key and code,
 *     unit##b_namename##b_namestock##b_namebuyprice##b_namestorename (an item with no buy price
 *     on record leaves it out); otherwise a line without "##b_name".
 *   POST /app/app_pda_update.php  (it_code, it_name, radiog, it_gego, value_buy, it_etc,
 *     mart_id, ...): records the entry and answers with a line built from it; an unknown store
 *     key is refused with 403.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {

  private static final String SEPARATOR = "##b_name";

  private final Map<String, String> stores = new HashMap<>();
  private final Map<String, String[]> items = new HashMap<>();
  /** Every lookup and update received, as its form fields. */
  public final List<Map<String, String>> lookups = new CopyOnWriteArrayList<>();
  public final List<Map<String, String>> updates = new CopyOnWriteArrayList<>();
  private HttpsServer server;

  /** Loads the data file (system property stub.data) and starts serving on 127.0.0.1:443. */
  public static StoreServer start() throws Exception {
    StoreServer store = new StoreServer();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.data", "stubs/store-data.txt")))) {
      String[] f = line.split("\\|", -1);
      if (f[0].equals("store")) {
        store.stores.put(f[1], f[2]);
      } else if (f[0].equals("item")) {
        store.items.put(f[1], Arrays.copyOfRange(f, 2, f.length));
      }
    }
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    store.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    store.server.setHttpsConfigurator(new HttpsConfigurator(tls));
    store.server.createContext("/app/barcode_lookup.php", store::lookup);
    store.server.createContext("/app/app_pda_update.php", store::update);
    store.server.start();
    return store;
  }

  public void stop() {
    server.stop(0);
  }

  private void lookup(HttpExchange exchange) throws IOException {
    Map<String, String> form = readForm(exchange);
    lookups.add(form);
    String storeName = stores.get(form.get("at"));
    String[] item = items.get(form.get("b_code"));
    if (storeName == null) {
      reply(exchange, 200, "unknown store key");
    } else if (item == null) {
      reply(exchange, 200, "unknown code");
    } else {
      String answer = String.join(SEPARATOR, item);
      reply(exchange, 200, storeName.isEmpty() ? answer : answer + SEPARATOR + storeName);
    }
  }

  private void update(HttpExchange exchange) throws IOException {
    Map<String, String> form = readForm(exchange);
    String storeName = stores.get(form.get("mart_id"));
    if (storeName == null) {
      reply(exchange, 403, "refused: unknown store key");
      return;
    }
    updates.add(form);
    reply(exchange, 200, "recorded #" + updates.size() + " " + storeName + ": " + form.get("it_code") + " "
        + form.get("it_name") + " mode " + form.get("radiog") + " qty " + form.get("it_gego") + " price "
        + form.get("value_buy") + " note " + form.get("it_etc"));
  }

  private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    form.put("Host", exchange.getRequestHeaders().getFirst("Host"));
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  private static void reply(HttpExchange exchange, int status, String line) throws IOException {
    byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
