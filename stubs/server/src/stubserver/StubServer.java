// Stand-in for the app's backend: a small working replacement on this machine (see README).
// It answers every host name of stubs/hosts on port 80 and, for the https URLs, on 443.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One path's work: returns a String (sent as it is), byte[] (a file), or any object (sent as JSON). */
    public interface Route {
        Object handle(Request req) throws Exception;
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static StubServer instance;

    public final Store store;
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private final Map<String, Route> prefixes = new ConcurrentHashMap<String, Route>();

    private StubServer(Store store) {
        this.store = store;
    }

    /** Starts the server once per JVM; tests and the start command call it. */
    public static synchronized StubServer ensureStarted() throws Exception {
        if (instance != null) return instance;
        StubServer s = new StubServer(Store.load(new File(System.getProperty("stub.data", "stubs/server/seed.json"))));
        Gateway.register(s);
        Im.register(s);
        int port = Integer.getInteger("stub.port", 80), tlsPort = Integer.getInteger("stub.tlsPort", 443);
        // the address that the hosts file gives the app's host names (stubs/hosts)
        InetAddress host = InetAddress.getByName("im.example");
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 50);
            s.serve(http);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(host, tlsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            s.serve(https);
        } catch (BindException e) {
            System.out.println("stub server: port " + port + " is taken; another stub server on this machine answers");
        }
        instance = s;
        return s;
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("stub server: listening on ports " + Integer.getInteger("stub.port", 80) + " and " + Integer.getInteger("stub.tlsPort", 443));
    }

    /** Answers the exact path. */
    public void route(String path, Route r) {
        routes.put(path, r);
    }

    /** Answers every path under the prefix (files, pages). */
    public void prefix(String prefix, Route r) {
        prefixes.put(prefix, r);
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void exchange(HttpExchange ex) throws IOException {
        Object out;
        int status = 200;
        try {
            Request req = new Request(ex);
            String path = ex.getRequestURI().getPath();
            Route r = routes.get(path);
            if (r == null) {
                String best = null;
                for (String p : prefixes.keySet()) {
                    if (path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
                }
                r = best == null ? null : prefixes.get(best);
            }
            out = r == null ? null : r.handle(req);
            if (out == null) {
                status = 404;
                out = "not found: " + path;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e);
        }
        byte[] body;
        String type;
        if (out instanceof byte[]) {
            body = (byte[]) out;
            type = "application/octet-stream";
        } else if (out instanceof String) {
            body = ((String) out).getBytes(StandardCharsets.UTF_8);
            type = ((String) out).startsWith("<") ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8";
        } else {
            body = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            type = "application/json;charset=UTF-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A key for the https host names, made by keytool when first needed; the app's JVM trusts it (README). */
    private static SSLContext tlsContext() throws Exception {
        String base = System.getProperty("stub.tls", "target/stub-tls");
        File key = new File(base + ".p12");
        if (!key.exists()) {
            key.getAbsoluteFile().getParentFile().mkdirs();
            StringBuilder san = new StringBuilder("SAN=dns:localhost");
            for (String line : Files.readAllLines(new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).toPath())) {
                String[] f = line.trim().split("\\s+");
                for (int i = 1; i < f.length && !f[0].startsWith("#"); i++) san.append(",dns:").append(f[i]);
            }
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stub server", "-ext", san.toString(), "-keystore", base + ".p12",
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
            run(keytool, "-exportcert", "-alias", "stub", "-keystore", base + ".p12", "-storepass", "changeit", "-file", base + ".cer");
            new File(base + "-trust.p12").delete();
            run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", base + ".cer", "-keystore", base + "-trust.p12",
                    "-storetype", "PKCS12", "-storepass", "changeit");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(key)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void run(String... cmd) throws Exception {
        List<String> c = new ArrayList<String>();
        for (String s : cmd) c.add(s);
        Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }
}
