// Small working replacement for the app's API server, which can't be had here: in memory, loaded
// from seed.json, on com.sun.net.httpserver over HTTPS, with its own self-signed certificate for the
// app's API hosts (api.p12, made with keytool). The app names several hosts, so the JVM reaches it
// through its HTTPS proxy (useAsProxy), a CONNECT tunnel here, and it routes by path, whatever the host.
package com.galbeto.jalebi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ApiServer {

    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpServer server;
    private final ServerSocket tunnel;
    private final KeyStore keys;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, Set<String>> passes = new HashMap<>();
    private final Map<String, JsonObject> matches = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final List<String> sms = new ArrayList<>();

    public ApiServer() throws IOException {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                ApiServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("Id").getAsString(), user.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> liker : seed.getAsJsonObject("likes").entrySet()) {
            for (JsonElement liked : liker.getValue().getAsJsonArray()) {
                set(likes, liker.getKey()).add(liked.getAsString());
            }
        }
        for (JsonElement match : seed.getAsJsonArray("matches")) {
            matches.put(match.getAsJsonObject().get("Id").getAsString(), match.getAsJsonObject());
        }
        try (InputStream store = ApiServer.class.getResourceAsStream("/api.p12")) {
            keys = KeyStore.getInstance("PKCS12");
            keys.load(store, PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        } catch (Exception e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels, "api-server-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    /** Points the JVM's HTTPS proxy at this server's tunnel, and has the JVM trust its certificate. */
    public void useAsProxy() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("api", keys.getCertificate("api"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() throws IOException {
        tunnel.close();
        server.stop(0);
    }

    /** Answers each CONNECT as an HTTPS proxy does, then relays the bytes both ways to the server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                relayer(() -> relay(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try {
            InputStream in = client.getInputStream();
            // the CONNECT request ends with an empty line
            for (int last = 0; last != 0x0d0a0d0a; ) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("no CONNECT request");
                }
                last = last << 8 | b;
            }
            Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            relayer(() -> copy(target, client)).start();
            copy(client, target);
        } catch (IOException ended) {
            try {
                client.close();
            } catch (IOException closed) {
                // already closed
            }
        }
    }

    private static Thread relayer(Runnable relay) {
        Thread thread = new Thread(relay, "api-server-relay");
        thread.setDaemon(true);
        return thread;
    }

    /** Copies until either side closes, then closes both. */
    private static void copy(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ended) {
            // the other side closed
        }
    }

    /** The parameters of each request that reached an endpoint, oldest first. */
    public synchronized List<Map<String, String>> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, new ArrayList<>()));
    }

    /** The invite texts that the server would have sent by SMS. */
    public synchronized List<String> sms() {
        return new ArrayList<>(sms);
    }

    public synchronized JsonObject user(String id) {
        return users.get(id);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().replaceFirst("^/v1/", "").replaceFirst("/$", "");
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            q.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(q);

        JsonObject answer = answer(endpoint, q);
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String endpoint, Map<String, String> q) {
        String user = q.getOrDefault("user", "0");
        JsonObject answer;
        switch (endpoint) {
            case "feed":
                return profiles(user, q.get("interest"), null, true);
            case "discover":
                return profiles(user, q.get("interest"), q.get("q"), false);
            case "profile":
                answer = charge(q, 5);
                JsonObject profile = users.get(q.get("id"));
                if (profile == null) {
                    return success(false);
                }
                if (answer.get("Success").getAsString().equals("true")) {
                    JsonObject details = profile.deepCopy();
                    details.addProperty("matched", String.valueOf(matchOf(user, q.get("id")) != null));
                    answer.add("Data", details);
                }
                return answer;
            case "userAction":
                answer = charge(q, 3);
                boolean matched = false;
                if (answer.get("Success").getAsString().equals("true")) {
                    String to = q.get("to");
                    set(q.get("action").equals("like") ? likes : passes, user).add(to);
                    matched = q.get("action").equals("like") && set(likes, to).contains(user);
                    if (matched && matchOf(user, to) == null) {
                        JsonObject match = new JsonObject();
                        match.addProperty("Id", String.valueOf(matches.size() + 1));
                        JsonArray pair = new JsonArray();
                        pair.add(user);
                        pair.add(to);
                        match.add("users", pair);
                        match.addProperty("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
                        match.add("messages", new JsonArray());
                        matches.put(match.get("Id").getAsString(), match);
                    }
                }
                answer.addProperty("Match", matched);
                return answer;
            case "matches":
                answer = success(true);
                JsonArray data = new JsonArray();
                for (JsonObject match : matches.values()) {
                    if (!partners(match).contains(user)) {
                        continue;
                    }
                    boolean unread = false;
                    for (JsonElement message : match.getAsJsonArray("messages")) {
                        unread |= isUnreadBy(message.getAsJsonObject(), user);
                    }
                    JsonObject other = users.get(partners(match).get(partners(match).get(0).equals(user) ? 1 : 0));
                    JsonObject summary = new JsonObject();
                    summary.addProperty("Id", other.get("Id").getAsString());
                    summary.addProperty("Name", other.get("Name").getAsString());
                    summary.addProperty("Picture", other.get("Picture_1").getAsString());
                    JsonObject row = new JsonObject();
                    row.addProperty("Id", match.get("Id").getAsString());
                    row.addProperty("date", match.get("date").getAsString());
                    row.addProperty("unread", String.valueOf(unread));
                    row.add("user", summary);
                    data.add(row);
                }
                answer.add("Data", data);
                return answer;
            case "chat":
                JsonObject chat = matches.get(q.get("match"));
                if (chat == null || !partners(chat).contains(user)) {
                    return success(false);
                }
                answer = success(true);
                JsonArray messages = new JsonArray();
                for (JsonElement element : chat.getAsJsonArray("messages")) {
                    JsonObject message = element.getAsJsonObject();
                    if (isUnreadBy(message, user)) {
                        message.addProperty("read", true);
                    }
                    JsonObject shown = message.deepCopy();
                    shown.remove("read");
                    messages.add(shown);
                }
                answer.add("Data", messages);
                return answer;
            case "sendMessage":
                JsonObject conversation = matches.get(q.get("match"));
                if (conversation == null || !partners(conversation).contains(q.get("sender"))) {
                    return success(false);
                }
                JsonObject message = new JsonObject();
                message.addProperty("Sender", q.get("sender"));
                message.addProperty("Receiver", q.get("receiver"));
                message.addProperty("Message", q.get("message"));
                message.addProperty("Sent", new SimpleDateFormat("h:mm a", Locale.US).format(new Date()).toLowerCase(Locale.US));
                message.addProperty("read", false);
                conversation.getAsJsonArray("messages").add(message);
                return success(true);
            case "updateInfo":
                for (Map.Entry<String, String> info : q.entrySet()) {
                    if (!info.getKey().equals("user")) {
                        users.get(user).addProperty(info.getKey(), info.getValue());
                    }
                }
                return success(true);
            case "resetPasses":
                answer = charge(q, 100);
                if (answer.get("Success").getAsString().equals("true")) {
                    passes.remove(user);
                }
                return answer;
            case "premium":
                int[] tiers = {0, 30, 100, 300};
                int tier = Integer.parseInt(q.getOrDefault("tier", "0"));
                if (!"j".equals(q.get("cmd")) || tier < 1 || tier >= tiers.length) {
                    return success(false);
                }
                int premiumCount = users.get(user).get("premium_count").getAsInt() + tiers[tier];
                users.get(user).addProperty("premium_count", String.valueOf(premiumCount));
                answer = success(true);
                answer.addProperty("Count", String.valueOf(premiumCount));
                return answer;
            case "invite":
                String text = q.get("name") + " invites you to Jalebi: www.sweetdate.example/download";
                sms.add(q.get("number") + ": " + text);
                answer = success(true);
                answer.addProperty("Message", "Invite sent to " + q.get("number"));
                return answer;
            case "unmatch":
                JsonObject unmatched = matches.get(q.get("match"));
                if (unmatched == null || !partners(unmatched).contains(user)) {
                    return success(false);
                }
                matches.remove(q.get("match"));
                return success(true);
            case "report":
            case "reportBug":
            case "GCM":
                return success(true);
            default:
                return null;
        }
    }

    /** The profiles of the interest that the user may see: for the feed, those not yet liked or passed. */
    private JsonObject profiles(String user, String interest, String query, boolean feed) {
        JsonArray data = new JsonArray();
        for (JsonObject profile : users.values()) {
            String id = profile.get("Id").getAsString();
            boolean ofInterest = "both".equals(interest) || profile.get("gender").getAsString().equals(interest);
            boolean seen = set(likes, user).contains(id) || set(passes, user).contains(id);
            if (id.equals(user) || !ofInterest || profile.get("discovery").getAsString().equals("false")
                    || (feed && seen) || (query != null && !matchesQuery(profile, query))) {
                continue;
            }
            data.add(profile);
        }
        JsonObject answer = success(data.size() > 0);
        if (data.size() > 0) {
            answer.add("Data", data);
        }
        return answer;
    }

    private static boolean matchesQuery(JsonObject profile, String query) {
        for (String field : new String[]{"Name", "about", "location", "education", "religion"}) {
            if (profile.get(field).getAsString().toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** Takes the cost out of premium_count when has_premium is "true", else out of count. */
    private JsonObject charge(Map<String, String> q, int cost) {
        boolean premium = "true".equals(q.get("has_premium"));
        int count = Integer.parseInt(q.getOrDefault("count", "0"));
        int premiumCount = Integer.parseInt(q.getOrDefault("premium_count", "0"));
        boolean affordable = (premium ? premiumCount : count) >= cost;
        if (affordable && premium) {
            premiumCount -= cost;
        } else if (affordable) {
            count -= cost;
        }
        JsonObject user = users.get(q.getOrDefault("user", "0"));
        if (affordable && user != null) {
            user.addProperty("premium_count", String.valueOf(premiumCount));
        }
        JsonObject answer = success(affordable);
        answer.addProperty("has_premium_j", String.valueOf(premiumCount > 0));
        answer.addProperty("count", String.valueOf(count));
        answer.addProperty("premium_count", String.valueOf(premiumCount));
        return answer;
    }

    private JsonObject matchOf(String user, String other) {
        for (JsonObject match : matches.values()) {
            if (partners(match).contains(user) && partners(match).contains(other)) {
                return match;
            }
        }
        return null;
    }

    private static List<String> partners(JsonObject match) {
        List<String> partners = new ArrayList<>();
        for (JsonElement id : match.getAsJsonArray("users")) {
            partners.add(id.getAsString());
        }
        return partners;
    }

    private static boolean isUnreadBy(JsonObject message, String user) {
        return message.get("Receiver").getAsString().equals(user) && !message.get("read").getAsBoolean();
    }

    private static Set<String> set(Map<String, Set<String>> relation, String user) {
        return relation.computeIfAbsent(user, k -> new HashSet<>());
    }

    private static JsonObject success(boolean success) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Success", String.valueOf(success));
        return answer;
    }
}
