// Stand-in for the servers the app calls (barcode lookup, backup and restore), which can't be had
// here: one small server that does their work for real, in memory. HTTP answers
// /beer/a104/barcode and /beer/a104/addBarcode; HTTPS answers /beer/a104/export.php and
// /beer/a104/restore with the keystore that build/android.sh makes. stubs/hosts points the
// app's host names at this machine (surefire's -Djdk.net.hosts.file). The tests start it; by hand:
// java -cp target/test-classes beerserver.BeerServer (as root, for ports 80 and 443).
package beerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BeerServer {

    /** A barcode's name, who added it, and its style index. */
    private final Map<String, String[]> barcodes = new HashMap<>();
    private final List<Map<String, String>> backups = new ArrayList<>();
    private int nextId = 1;
    private final HttpServer http;
    private final HttpsServer https;

    public BeerServer(int httpPort, int httpsPort, String keystore, String password) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/beer/a104/barcode", handler(this::barcode));
        http.createContext("/beer/a104/addBarcode", handler(this::addBarcode));
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl(keystore, password)));
        https.createContext("/beer/a104/export.php", handler(this::export));
        https.createContext("/beer/a104/restore", handler(this::restore));
        http.start();
        https.start();
    }

    /** The TLS context that serves the keystore's certificate. */
    public static SSLContext ssl(String keystore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** Remembers a code, as addBarcode does; the style comes from the optional "category". */
    public synchronized void addBarcode(String code, String name, String nickname, String category) {
        barcodes.put(code, new String[] {name, nickname, category});
    }

    private synchronized String barcode(Map<String, String> params) {
        String[] beer = barcodes.get(params.get("code"));
        return beer == null ? "notfound" : beer[0] + "\n" + beer[1] + "\n" + beer[2];
    }

    private String addBarcode(Map<String, String> params) {
        addBarcode(params.get("code"), params.get("item"), params.getOrDefault("nickname", ""),
                params.getOrDefault("category", "0"));
        return "ok";
    }

    private synchronized String export(Map<String, String> params) {
        Map<String, String> backup = new HashMap<>(params);
        backup.put("id", Integer.toString(nextId++));
        backup.put("date_created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        backups.add(backup);
        return "ok";
    }

    /** The backups of a nickname and email as JSON, or one backup's text, or its deletion. */
    private synchronized String restore(Map<String, String> params) {
        String mode = params.getOrDefault("mode", "");
        StringBuilder out = new StringBuilder();
        for (Iterator<Map<String, String>> it = backups.iterator(); it.hasNext(); ) {
            Map<String, String> backup = it.next();
            if (!backup.get("nickname").equals(params.get("nickname")) || !backup.get("email").equals(params.get("email"))) {
                continue;
            }
            if (mode.equals("restore") && backup.get("id").equals(params.get("restore_id"))) {
                // The app joins the answer's lines and URL-decodes it once, so it gets one
                // encoded line. Beer names come back decoded; the app decodes wish list names.
                return URLEncoder.encode(decodeNames(backup.get("export")) + "<==================>"
                        + backup.get("wishexport"), StandardCharsets.UTF_8);
            } else if (mode.equals("delete") && backup.get("id").equals(params.get("delete_id"))) {
                it.remove();
                return "deleted";
            } else if (mode.equals("")) {
                out.append(out.length() == 0 ? "" : ",").append("{\"id\":").append(backup.get("id"))
                        .append(",\"date_created\":\"").append(backup.get("date_created"))
                        .append("\",\"count\":").append(backup.get("count"))
                        .append(",\"wishcount\":").append(backup.get("wishcount")).append("}");
            }
        }
        return mode.equals("") ? "[" + out + "]" : "";
    }

    /** The rows with their second field, the name that the app sent URL-encoded, decoded. */
    private static String decodeNames(String rows) {
        String[] row = rows.split("\\|", -1);
        for (int i = 0; i < row.length; i++) {
            String[] field = row[i].split("~", -1);
            if (field.length > 1) {
                field[1] = URLDecoder.decode(field[1], StandardCharsets.UTF_8);
                row[i] = String.join("~", field);
            }
        }
        return String.join("|", row);
    }

    private interface Answer {
        String answer(Map<String, String> params);
    }

    /**
     * Reads the query (UTF-8) and a posted form (by the charset that it declares, else ISO-8859-1)
     * into one map and sends the answer as UTF-8 text.
     */
    private static HttpHandler handler(Answer answer) {
        return (HttpExchange exchange) -> {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
            Charset charset = at < 0 ? StandardCharsets.ISO_8859_1
                    : Charset.forName(type.substring(at + 8).split(";")[0].replace("\"", "").trim());
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset, params);
            byte[] body = answer.answer(params).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private static void parse(String form, Charset charset, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, charset),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
    }

    public static void main(String[] args) throws Exception {
        new BeerServer(80, 443, "target/stub-server.jks", "changeit");
        System.out.println("Beer server on ports 80 and 443; stop it with Ctrl-C");
    }
}
