package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for every outside HTTPS server the app and its SDKs call: the app's own web service,
 * S3, Cognito, Branch, LinkedIn's API and the business-card OCR service. One HTTPS server on
 * 127.0.0.1:443 (key pair made by build/make-cert.sh) routes each request by its Host header. The
 * JVM reaches it through -Djdk.net.hosts.file=build/hosts and trusts it through
 * -Djavax.net.ssl.trustStore. State lives in memory for the life of the JVM; the log (including
 * the SMS the app's server would send) goes to standard output and to target/standin/server.log.
 *
 * System properties: standin.port (443), standin.keystore (target/standin/server.p12),
 * standin.storepass (changeit), standin.log (target/standin/server.log),
 * standin.linkedin (stubs/standin/linkedin-account.json), standin.trace (false: true logs every
 * request with its headers).
 */
public final class Servers {

    private static final String RUNNING = "standin.running";
    private static final Set<String> APP_HOSTS = Set.of(
            "www.cardservice.example", "api.cardshare.example", "www.appservice.example");

    private static HttpsServer server;
    private static final AppServer app = new AppServer();
    private static final S3Server s3 = new S3Server();
    private static final CognitoServer cognito = new CognitoServer();
    private static final BranchServer branch = new BranchServer();
    private static final LinkedInServer linkedIn = new LinkedInServer();
    private static final OcrServer ocr = new OcrServer();

    private Servers() {
    }

    /** Starts the HTTPS server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null || System.getProperty(RUNNING) != null) {
            return;
        }
        int port = Integer.getInteger("standin.port", 443);
        String keystore = System.getProperty("standin.keystore", "target/standin/server.p12");
        char[] password = System.getProperty("standin.storepass", "changeit").toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            https.createContext("/", Servers::dispatch);
            https.start();
            server = https;
            System.setProperty(RUNNING, "127.0.0.1:" + port);
            log("stand-in servers listening on https://127.0.0.1:" + port);
        } catch (BindException e) {
            throw new IllegalStateException("standin: 127.0.0.1:" + port + " is taken", e);
        } catch (Exception e) {
            throw new IllegalStateException("standin: cannot start (keystore " + keystore + ")", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        Call c = null;
        try {
            c = new Call(ex);
            if (Boolean.getBoolean("standin.trace")) {
                log(c + " " + c.ex.getRequestHeaders().entrySet());
            }
            String h = c.host;
            if (APP_HOSTS.contains(h)) {
                app.handle(c);
            } else if (h.startsWith("cognito-identity.")) {
                cognito.handle(c);
            } else if (h.endsWith(".amazonaws.com")) {
                s3.handle(c);
            } else if (h.equals("api.branch.io") || h.equals("cdn.branch.io")) {
                branch.handle(c);
            } else if (h.equals("api.linkedin.com")) {
                linkedIn.handle(c);
            } else if (h.equals("cloud.ocrsdk.com")) {
                ocr.handle(c);
            } else {
                c.text(404, "No stand-in for host " + h);
            }
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            log("error in " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + trace);
            if (c != null && !c.sent) {
                c.text(500, "Internal error: " + e);
            }
        } finally {
            ex.close();
        }
    }

    /** One line to standard output and to the log file. */
    static synchronized void log(String line) {
        String text = "[standin] " + line;
        System.out.println(text);
        java.io.File file = new java.io.File(System.getProperty("standin.log", "target/standin/server.log"));
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (FileWriter w = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                w.write(text + System.lineSeparator());
            }
        } catch (IOException e) {
            System.out.println("[standin] cannot write " + file + ": " + e);
        }
    }

    private static Field headerMap;

    /** Puts a response header with exactly the given case (the JDK would capitalise it). */
    @SuppressWarnings("unchecked")
    static void putExact(Headers headers, String name, String value) {
        try {
            if (headerMap == null) {
                Field f = Headers.class.getDeclaredField("map");
                f.setAccessible(true);
                headerMap = f;
            }
            ((Map<String, List<String>>) headerMap.get(headers)).put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.set(name, value);
        }
    }

    /** One request: method, host, path, decoded query parameters and body, and the reply. */
    static final class Call {
        final HttpExchange ex;
        final String method;
        final String host;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        boolean sent;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase();
            host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(data);
            body = data.toByteArray();
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON, or null when it is empty or not JSON. */
        Object bodyJson() {
            try {
                return Json.parse(bodyText());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** Sends the reply; headers are name, value pairs kept in their exact case. */
        void send(int status, String type, byte[] data, String... headers) throws IOException {
            Headers out = ex.getResponseHeaders();
            if (type != null) {
                putExact(out, "Content-Type", type);
            }
            for (int k = 0; k + 1 < headers.length; k += 2) {
                putExact(out, headers[k], headers[k + 1]);
            }
            sent = true;
            boolean empty = method.equals("HEAD") || status == 204 || status == 304 || data == null || data.length == 0;
            ex.sendResponseHeaders(status, empty ? -1 : data.length);
            if (!empty) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(data);
                }
            }
        }

        void json(int status, Object value, String... headers) throws IOException {
            send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8), headers);
        }

        void text(int status, String text) throws IOException {
            send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void xml(int status, String xml, String... headers) throws IOException {
            send(status, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), headers);
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + (query.isEmpty() ? "" : "?" + query);
        }
    }
}
