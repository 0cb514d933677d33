/*
 * Stand-in for the Nexus server, which can't be had here: an in-memory JDK HttpServer that answers
 * the app's native API (/api/native/...) from devices, calls and pushed tokens it keeps, plus the
 * few calls a run needs (/stub/...): issue a device auth, create a call, accept or end it from the
 * other side, read a call or the tokens back. Runs alone: java stubs/NexusServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NexusServer {
    /** One call as the callee's (incoming) or the caller's (outgoing) device sees it. */
    public static final class Call {
        public final String id = UUID.randomUUID().toString(), user, name;
        public final boolean incoming, alerts;
        public volatile String status = "ringing";
        public volatile long expiresAt;
        public volatile boolean ringingConfirmed;
        Call(String user, String name, boolean incoming, boolean alerts, long expiresAt) { this.user = user; this.name = name; this.incoming = incoming; this.alerts = alerts; this.expiresAt = expiresAt; }
        String json() { return "{\"id\":" + quote(id) + ",\"user\":" + quote(user) + ",\"name\":" + quote(name) + ",\"status\":" + quote(status) + ",\"expiresAt\":" + expiresAt + ",\"incoming\":" + incoming + ",\"alerts\":" + alerts + ",\"ringingConfirmed\":" + ringingConfirmed + "}"; }
    }

    public final Map<String, String> devices = new ConcurrentHashMap<>();
    public final Map<String, Call> calls = new ConcurrentHashMap<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    final HttpServer http;

    NexusServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static NexusServer start(int port) throws IOException { return new NexusServer(port); }

    public static void main(String[] args) throws IOException { System.out.println("Nexus stub server at " + start(Integer.parseInt(args[0])).url()); }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Issues a device auth for the user. */
    public String device(String user) { String auth = UUID.randomUUID().toString(); devices.put(auth, user); return auth; }

    public Call call(String user, String name, boolean incoming, boolean alerts, long ttl) {
        Call call = new Call(user, name, incoming, alerts, System.currentTimeMillis() + ttl);
        calls.put(call.id, call);
        return call;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), auth = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean get = exchange.getRequestMethod().equals("GET");
        int status = 200; String reply = "{\"ok\":true}";
        if (path.startsWith("/api/native/")) {
            String user = auth == null ? null : devices.get(auth.replaceFirst("^Bearer ", "")), action = path.substring(12);
            Call call = calls.get(get && action.startsWith("calls/") ? action.substring(6) : body.getOrDefault("callId", ""));
            if (user == null) { status = 401; reply = "{\"error\":\"unknown device\"}"; }
            else if (action.equals("refresh-token") && !get) tokens.add(body.getOrDefault("token", ""));
            else if (call == null || !call.user.equals(user)) { status = 404; reply = "{\"error\":\"unknown call\"}"; }
            else if (get) reply = call.json();
            else if (action.equals("ringing") && call.status.equals("ringing")) call.ringingConfirmed = true;
            else if (action.equals("decline") || action.equals("end")) call.status = action.equals("end") ? "ended" : "declined";
            else { status = 409; reply = "{\"ok\":false}"; }
        } else if (path.equals("/stub/devices") && !get) reply = "{\"auth\":" + quote(device(body.getOrDefault("user", "player"))) + "}";
        else if (path.equals("/stub/calls") && !get) reply = call(body.getOrDefault("user", "player"), body.getOrDefault("name", "Nexus player"), !"false".equals(body.get("incoming")), !"false".equals(body.get("alerts")), Long.parseLong(body.getOrDefault("ttl", "45000"))).json();
        else if (path.equals("/stub/tokens")) reply = "[" + String.join(",", tokens.stream().map(NexusServer::quote).toArray(String[]::new)) + "]";
        else {
            Matcher m = Pattern.compile("/stub/calls/([^/]+)(/accept|/end)?").matcher(path);
            Call call = m.matches() ? calls.get(m.group(1)) : null;
            if (call == null) { status = 404; reply = "{\"error\":\"not found\"}"; }
            else { if (m.group(2) != null) call.status = m.group(2).equals("/end") ? "ended" : "accepted"; reply = call.json(); }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Reads a flat JSON object of strings, numbers and booleans. */
    static Map<String, String> parse(String json) {
        Map<String, String> values = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        while (m.find()) values.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        return values;
    }

    static String quote(String text) { return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
