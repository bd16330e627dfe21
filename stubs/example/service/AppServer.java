package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had here: the API that ApiRequest posts to at
 * https://service.example/android/&lt;method&gt; (sync, crash, purchase, report, email, partner, tutorial,
 * capture) and the news line that FetchNewsTask reads from http://news.example/message-play.png. It serves both
 * on this machine, the API over TLS with a key made at start, and points the app at itself through the system
 * properties "service.example" and "news.example" (host:port), which the app reads where it builds those
 * addresses. Accounts with their plans, crashes and problem reports are kept in memory while it runs.
 */
public class AppServer {
    /** The crash reports and problem reports received, as sent. */
    public final List<JSONObject> crashes = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The addresses a password reset was sent to. */
    public final List<String> resets = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> videos = new HashMap<>();
    private volatile String news;
    private long lastPlanId;
    private HttpsServer api;
    private HttpServer newsServer;
    private SSLSocketFactory previousFactory;

    private static class Account {
        final String passwordHash;
        final Map<Long, Plan> plans = new LinkedHashMap<>();

        Account(String passwordHash) {
            this.passwordHash = passwordHash;
        }
    }

    private static class Plan {
        final long id;
        long version;
        long modified;
        String model;
        boolean deleted;

        Plan(long id) {
            this.id = id;
        }

        /** remote id : version : model : modified (s) : deleted, as Synchronize splits it. */
        String line() {
            return id + ":" + version + ":" + model + ":" + modified / 1000 + ":" + (deleted ? "1" : "0");
        }
    }

    /**
     * Starts both servers on free ports of this machine's local address and points the app at them.
     */
    public static AppServer start() throws Exception {
        AppServer server = new AppServer();
        SSLContext tls = makeTls();
        InetAddress local = InetAddress.getByName("localhost");
        server.api = HttpsServer.create(new InetSocketAddress(local, 0), 0);
        server.api.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.api.createContext("/android/", server.new ApiHandler());
        server.api.start();
        server.newsServer = HttpServer.create(new InetSocketAddress(local, 0), 0);
        server.newsServer.createContext("/message-play.png", server.new NewsHandler());
        server.newsServer.start();
        server.previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("service.example", "localhost:" + server.api.getAddress().getPort());
        System.setProperty("news.example", "localhost:" + server.newsServer.getAddress().getPort());
        return server;
    }

    /** Stops serving; the app's addresses fall back to the placeholder hosts. */
    public void stop() {
        System.clearProperty("service.example");
        System.clearProperty("news.example");
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        api.stop(0);
        newsServer.stop(0);
    }

    /** The one JSON line the news address serves from now on. */
    public void setNews(String line) {
        news = line;
    }

    /** The video id that the method ("tutorial" or "capture") answers from now on. */
    public synchronized void setVideo(String method, String videoId) {
        videos.put(method, videoId);
    }

    /** A self-signed key for localhost, made by the JDK's keytool; the app's side trusts it. */
    private static SSLContext makeTls() throws Exception {
        File dir = Files.createTempDirectory("appserver").toFile();
        File keys = new File(dir, "keys.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "server",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "standin".toCharArray());
        }
        keys.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private class NewsHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String line = news;
            send(exchange, line == null ? 404 : 200, line == null ? "" : line + "\n");
        }
    }

    private class ApiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            String method = exchange.getRequestURI().getPath().substring("/android/".length());
            try {
                String answer = answer(method, body.toString("UTF-8"));
                send(exchange, answer == null ? 404 : 200, answer == null ? "" : answer);
            } catch (JSONException e) {
                send(exchange, 400, e.getMessage());
            }
        }
    }

    private synchronized String answer(String method, String body) throws JSONException {
        switch (method) {
            case "sync":
                return sync(new JSONObject(body)).toString();
            case "crash":
                crashes.add(new JSONObject(body));
                return "1";
            case "report":
                reports.add(new JSONObject(body));
                return "1";
            case "email":
                // a new password goes by mail to a known account only
                if (!accounts.containsKey(body)) {
                    return "0";
                }
                resets.add(body);
                return "1";
            case "purchase":
                // no payment ever reaches this stand-in, so no purchase is confirmed
                return "0";
            case "partner":
                // no partner licence is held here
                return "ko";
            default:
                return videos.get(method);
        }
    }

    /**
     * One exchange of Synchronize: takes the uploads it was asked for, then compares the device's list
     * ("local id:remote id:version:remote version:deleted") with the account's plans by version: a plan new
     * or changed only on the device is asked up, one changed here goes down (a device that changed it too
     * finds the conflict), and the account's plans the device lacks go down.
     */
    private JSONObject sync(JSONObject request) throws JSONException {
        String email = request.getString("email");
        Account account = accounts.get(email);
        if (account == null) {
            accounts.put(email, account = new Account(request.getString("pass")));
        } else if (!account.passwordHash.equals(request.getString("pass"))) {
            return new JSONObject().put("status", "Wrong password for " + email);
        }
        JSONObject ids = new JSONObject();
        JSONObject versions = new JSONObject();
        Set<Long> uploaded = new HashSet<>();
        Set<Long> listed = new HashSet<>();
        JSONArray changes = request.optJSONArray("up");
        for (int i = 0; changes != null && i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            Plan plan = account.plans.get(change.getLong("idr"));
            if (plan == null) {
                plan = new Plan(++lastPlanId);
                account.plans.put(plan.id, plan);
                ids.put(change.getString("id"), plan.id);
                listed.add(plan.id);
            } else if (plan.version != change.getLong("vr")) {
                // changed elsewhere since the device last had it: it goes down below
                continue;
            }
            plan.version = change.getLong("v");
            plan.modified = change.getLong("m");
            plan.model = change.getString("mo");
            plan.deleted = "1".equals(change.optString("del"));
            versions.put(change.getString("id"), plan.version);
            uploaded.add(change.getLong("id"));
        }
        JSONArray up = new JSONArray();
        JSONArray down = new JSONArray();
        JSONArray records = request.getJSONArray("plans");
        for (int i = 0; i < records.length(); i++) {
            String[] record = records.getString(i).split(":");
            long localId = Long.parseLong(record[0]);
            long version = Long.parseLong(record[2]);
            long remoteVersion = Long.parseLong(record[3]);
            Plan plan = account.plans.get(Long.parseLong(record[1]));
            if (plan != null) {
                listed.add(plan.id);
            }
            if (uploaded.contains(localId)) {
                continue;
            }
            if (plan == null || plan.version == remoteVersion && version > remoteVersion) {
                up.put(localId);
            } else if (plan.version != remoteVersion) {
                down.put(plan.line());
            }
        }
        if (!request.has("single")) {
            for (Plan plan : account.plans.values()) {
                if (!listed.contains(plan.id) && !plan.deleted) {
                    down.put(plan.line());
                }
            }
        }
        return new JSONObject().put("status", "OK").put("more", false).put("count", down.length())
                .put("down", down).put("up", up).put("ids", ids).put("versions", versions);
    }
}
