package com.garroza.dast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Keeps the tunnel socket open and reconnects with backoff. Messages are
 * forwarded already decoded; errors while handling a frame are logged
 * instead of tearing the socket down.
 */
final class DastSocket implements WebSocket.Listener {

    /**
     * Both callbacks are invoked from WebSocket and timer threads, never the EDT.
     */
    interface Events {
        void onStatus(String text, boolean connected);
        void onEvent(String event, Map<String, Object> payload);
    }

    private final Events events;
    private final Consumer<String> log;
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "dast-ws-timer");
                t.setDaemon(true);
                return t;
            });
    /**
     * Collects text fragments until the last one arrives. Only onText touches it, and it asks for
     * one message at a time; onOpen empties it of what a replaced socket left.
     */
    private final StringBuilder partial = new StringBuilder();

    private volatile WebSocket socket;
    private volatile boolean wanted;
    private volatile String url = "";
    private volatile String origin = "";
    private volatile String hello = "";
    private ScheduledFuture<?> pingTask;
    private ScheduledFuture<?> reconnectTask;
    /**
     * The retry delay in seconds grows 2, 4, 8, 16, 32, 60 and then stays at 60. It is reset on
     * connect and on open.
     */
    private int backoff = 2;

    DastSocket(Events events, Consumer<String> log) {
        this.events = events;
        this.log = log;
    }

    /** Starts (or restarts) the tunnel; dials now and on every reconnect. */
    synchronized void connect(String baseUrl, String code, String helloJson) {
        String base = baseUrl.trim().replaceAll("/+$", "");
        // Accept an http(s) DAST base URL and map it to the websocket scheme.
        if (base.startsWith("http://")) {
            base = "ws://" + base.substring(7);
        } else if (base.startsWith("https://")) {
            base = "wss://" + base.substring(8);
        } else if (!base.startsWith("ws://") && !base.startsWith("wss://")) {
            // A bare host is treated as plain ws.
            base = "ws://" + base;
        }
        this.url = base + "/ws/burp/" + code + "/";
        this.origin = base.startsWith("wss://")
                ? "https://" + base.substring(6) : "http://" + base.substring(5);
        this.hello = helloJson;
        this.wanted = true;
        // The backoff is reset so a manual connect retries quickly after failing.
        this.backoff = 2;
        // A restart replaces the tunnel: the pending retry is cancelled and the old socket closed.
        cancel(reconnectTask);
        cancel(pingTask);
        WebSocket old = socket;
        socket = null;
        if (old != null) old.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
        dial();
    }

    synchronized void disconnect() {
        // wanted is cleared first so the onClose caused by sendClose does not schedule a
        // reconnect.
        wanted = false;
        cancel(reconnectTask);
        cancel(pingTask);
        WebSocket s = socket;
        // socket is nulled before closing so send() and the ping task stop using it.
        socket = null;
        if (s != null) {
            try {
                s.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
            } catch (RuntimeException ignored) {
            }
        }
        events.onStatus("Disconnected", false);
    }

    boolean isConnected() {
        WebSocket s = socket;
        return s != null && !s.isOutputClosed();
    }

    /**
     * When not connected the message is dropped, not queued.
     */
    void send(Map<String, Object> message) {
        WebSocket s = socket;
        if (s == null) return;
        s.sendText(Json.write(message), true);
    }

    void shutdown() {
        disconnect();
        timer.shutdownNow();
    }

    /**
     * Only asynchronous failures reschedule. A synchronous error, such as URI.create rejecting the
     * URL, stops retrying because the same URL would fail again.
     */
    private void dial() {
        events.onStatus("Connecting to " + url + " …", false);
        try {
            HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build()
                    .newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .header("Origin", origin)
                    .buildAsync(URI.create(url), this)
                    .whenComplete((ws, err) -> {
                        if (err != null) {
                            log.accept("connect failed: " + rootMessage(err));
                            events.onStatus("Connect failed: " + rootMessage(err), false);
                            scheduleReconnect();
                        }
                    });
        } catch (RuntimeException e) {
            log.accept("bad URL: " + e.getMessage());
            events.onStatus("Bad DAST URL: " + e.getMessage(), false);
        }
    }

    private synchronized void scheduleReconnect() {
        if (!wanted) return;
        cancel(reconnectTask);
        int delay = backoff;
        backoff = Math.min(backoff * 2, 60);
        events.onStatus("Reconnecting in " + delay + " s …", false);
        // Any earlier pending retry was cancelled above, so at most one reconnect is ever pending.
        reconnectTask = timer.schedule(this::dial, delay, TimeUnit.SECONDS);
    }

    private static void cancel(ScheduledFuture<?> f) {
        if (f != null) f.cancel(false);
    }

    /**
     * Asynchronous failures arrive wrapped, so the innermost cause carries the useful message.
     */
    private static String rootMessage(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    // ---------------------------------------------------- WebSocket.Listener

    @Override
    public void onOpen(WebSocket webSocket) {
        // A dial that disconnect() overtook is closed at once.
        if (!wanted) {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
            webSocket.request(1);
            return;
        }
        socket = webSocket;
        partial.setLength(0);
        backoff = 2;
        // Without this request the listener would receive no messages at all.
        webSocket.request(1);
        events.onStatus("Connected", true);
        log.accept("connected to " + url);
        // Hello is resent on every open, so the server receives the label again after each
        // reconnect.
        if (!hello.isEmpty()) webSocket.sendText(hello, true);
        cancel(pingTask);
        // A ping goes out every 20 s after a 20 s delay. The matching "pong" replies are filtered
        // out in handle().
        pingTask = timer.scheduleAtFixedRate(() -> {
            try {
                WebSocket s = socket;
                if (s != null) s.sendText("{\"command\":\"ping\"}", true);
            } catch (RuntimeException ignored) {
            }
        }, 20, 20, TimeUnit.SECONDS);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // Frames of a socket that connect() or disconnect() replaced are dropped, so they never
        // reach the fragment buffer; it is still read until its close arrives.
        if (webSocket != socket) {
            webSocket.request(1);
            return null;
        }
        partial.append(data);
        if (last) {
            String text = partial.toString();
            partial.setLength(0);
            handle(text);
        }
        // The next message is requested only after handling. A slow bundle load therefore delays
        // later frames rather than interleaving with them.
        webSocket.request(1);
        return null;
    }

    private void handle(String text) {
        try {
            Map<String, Object> m = Json.object(Json.parse(text));
            String event = Json.str(m, "event", "");
            // Messages with no event are dropped along with keepalive replies.
            if (event.isEmpty() || event.equals("pong")) return;
            events.onEvent(event, Json.object(m.get("payload")));
        } catch (RuntimeException e) {
            log.accept("bad frame: " + e.getMessage());
        }
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        // A socket that is no longer the current one closes quietly, so it cannot drop a newer
        // connection, stop its ping or schedule another reconnect.
        if (socket == webSocket) socket = null; else return null;
        cancel(pingTask);
        // A close that disconnect() asked for keeps the "Disconnected" it showed.
        if (!wanted) return null;
        events.onStatus("Closed (" + statusCode
                + (reason == null || reason.isEmpty() ? "" : " " + reason) + ")", false);
        // This reconnects unless disconnect() has cleared wanted.
        scheduleReconnect();
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        if (socket == webSocket) socket = null; else return;
        cancel(pingTask);
        log.accept("socket error: " + rootMessage(error));
        events.onStatus("Error: " + rootMessage(error), false);
        scheduleReconnect();
    }
}
