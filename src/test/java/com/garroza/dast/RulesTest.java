package com.garroza.dast;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Burp;
import standin.DastServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.garroza.dast.DastExtensionTest.apiWith;
import static com.garroza.dast.DastExtensionTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on: JSON frames, bundle items and loading, and the socket's dialing and frames. */
class RulesTest {

    private static final String GET = "R0VUIC8gSFRUUC8xLjENCg0K";
    /** Items: a long step with a note, truncated; invalid base64; no host; a response captured. */
    private static final String BUNDLE = "{\"finding_id\":9,\"title\":\"T\",\"curated\":false,\"requests\":["
            + "{\"status\":200,\"step\":\"" + "s".repeat(70) + "\",\"note\":\"n\",\"truncated\":true,\"host\":\"h\",\"request_b64\":\"" + GET + "\"},"
            + "{\"status\":200.0,\"host\":\"h\",\"request_b64\":\"%%%\"},"
            + "{\"status\":\"OK\",\"request_b64\":\"" + GET + "\"},"
            + "{\"host\":\"h\",\"request_b64\":\"" + GET + "\",\"response_b64\":\"SFRUUC8xLjEgMjAwIE9LDQoNCg==\"}]}";

    @TempDir
    Path dir;
    DastServer server;
    final List<String> statuses = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<String> log = new CopyOnWriteArrayList<>();
    final DastSocket socket = new DastSocket(new DastSocket.Events() {
        @Override
        public void onStatus(String text, boolean connected) {
            statuses.add(text);
        }

        @Override
        public void onEvent(String event, Map<String, Object> payload) {
            events.add(event + " " + payload);
        }
    }, log::add);

    @BeforeEach
    void start() throws Exception {
        server = new DastServer(0, DastServer.mintCode()).startAndWait();
    }

    @AfterEach
    void stop() throws Exception {
        socket.shutdown();
        server.stop();
    }

    @Test
    void jsonKeepsIntegersNullsAndOrderAndRejectsNonJson() {
        String text = "{\"id\":7,\"ratio\":0.5,\"none\":null,\"list\":[1,\"x\",true]}";
        Map<String, Object> m = Json.object(Json.parse(text));
        assertEquals(text, Json.write(m));
        assertEquals(List.of(7, "dflt", 3), List.of(Json.integer(m, "id", 0), Json.str(m, "id", "dflt"),
                Json.array(m.get("list")).size()));
        assertThrows(RuntimeException.class, () -> Json.parse("not-json"));
    }

    @Test
    void itemsReadStatusesCutTabNamesAndEmptyBadBase64() {
        List<BundleLoader.Item> items = BundleLoader.items(Json.object(Json.parse(BUNDLE)));
        assertEquals(List.of("200", "200", "OK", ""), items.stream().map(it -> it.status).toList());
        String name = items.get(0).tabName(9);
        assertEquals(60, name.length());
        assertTrue(name.startsWith("DAST#9 1/4 sss") && name.endsWith("s\u2026"), name);
        assertEquals(0, items.get(1).request.length);
    }

    @Test
    void loadSkipsItemsWithoutHostOrRequestAndWritesTheNotes() throws Exception {
        Burp burp = new Burp(dir.resolve("prefs"));
        Map<String, Object> bundle = Json.object(Json.parse(BUNDLE));
        assertEquals(2, BundleLoader.load(burp.api, bundle, BundleLoader.items(bundle)));
        assertEquals(List.of(BundleLoader.items(bundle).get(0).tabName(9), "DAST#9 4/4"),
                burp.repeater.stream().map(Burp.RepeaterTab::name).toList());
        assertEquals("DAST finding #9 — T\nStep 1/4: " + "s".repeat(70)
                + " (unfiltered capture: the verifier recorded no replay markers)\nn\n[body truncated in the capture]",
                burp.organizer.get(0).annotations().notes());
        assertNull(burp.organizer.get(0).response());
        assertEquals("HTTP/1.1 200 OK\r\n\r\n", new String(burp.organizer.get(1).response().toByteArray().getBytes()));
    }

    @Test
    void failingOrganizerStillOpensTheOtherTabs() throws Exception {
        Burp burp = new Burp(dir.resolve("prefs"));
        Map<String, Object> bundle = Json.object(Json.parse(BUNDLE));
        assertEquals(2, BundleLoader.load(apiWith(burp.api, "organizer", (p, m, a) -> {
            throw new IllegalStateException("organizer down");
        }), bundle, BundleLoader.items(bundle)));
        assertEquals(2, burp.repeater.size());
    }

    @Test
    void trailingSlashAndBareHostReachTheCodePathWithTheirOrigin() throws Exception {
        for (String base : List.of("http://127.0.0.1:" + server.getPort() + "/", "127.0.0.1:" + server.getPort())) {
            server.origin = null;
            socket.connect(base, server.code, "");
            await(base, () -> socket.isConnected() && server.origin != null);
            assertEquals("http://127.0.0.1:" + server.getPort(), server.origin);
            socket.disconnect();
        }
    }

    @Test
    void failedDialsBackOffABadUrlStopsAndANewDialReplacesTheOld() throws Exception {
        String base = "http://127.0.0.1:" + server.getPort();
        socket.connect(base, "refused-code-0123456789", "");
        await("second retry", () -> statuses.contains("Reconnecting in 4 s …"));
        assertTrue(statuses.get(1).startsWith("Connect failed: "), statuses.toString());
        assertEquals("Reconnecting in 2 s …", statuses.get(2));

        socket.disconnect();
        statuses.clear();
        socket.connect("http://bad host", server.code, "");
        Thread.sleep(2500);
        assertEquals(2, statuses.size(), statuses.toString());
        assertTrue(statuses.get(1).startsWith("Bad DAST URL: "), statuses.toString());

        // Connecting again while a retry is pending, then while open, leaves one socket and no retry.
        socket.connect(base, "refused-code-0123456789", "");
        await("retry pending", () -> statuses.contains("Reconnecting in 2 s …"));
        socket.connect(base, server.code, "");
        await("open", socket::isConnected);
        socket.connect(base, server.code, "");
        Thread.sleep(3000);
        assertEquals(1, server.getConnections().size());
        assertEquals("Connected", statuses.get(statuses.size() - 1));

        // A disconnect while the dial is still on its way holds.
        socket.disconnect();
        await("closed", () -> server.getConnections().isEmpty());
        socket.connect(base, server.code, "");
        socket.disconnect();
        Thread.sleep(1000);
        assertEquals(0, server.getConnections().size());
        assertEquals("Disconnected", statuses.get(statuses.size() - 1));
    }

    @Test
    void framesWithoutAnEventAreDroppedAndNonJsonIsLogged() throws Exception {
        socket.connect("http://127.0.0.1:" + server.getPort(), server.code, "");
        await("open", () -> server.getConnections().size() == 1);
        for (String frame : List.of("{\"event\":\"pong\"}", "{\"payload\":{}}", "not-json",
                "{\"event\":\"paired\",\"payload\":{\"code\":\"c\"}}")) {
            server.broadcast(frame);
        }
        await("paired", () -> !events.isEmpty());
        assertEquals(List.of("paired {code=c}"), events);
        assertTrue(log.stream().anyMatch(l -> l.startsWith("bad frame: ")), log.toString());
        assertTrue(socket.isConnected());
    }
}
