package com.garroza.dast;

import burp.api.montoya.MontoyaApi;
import burp.api.montoya.persistence.Preferences;
import org.java_websocket.WebSocket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Burp;
import standin.DastServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the extension, each as Burp (the stand-in) loads it and paired with the DAST server stand-in. */
class DastExtensionTest {

    @TempDir
    Path dir;
    DastServer server;
    Burp burp;
    JTextField url, label, code;
    JButton connect, paste;
    JLabel status, title;
    JTable chain;
    JTextArea log;

    @BeforeEach
    void start() throws Exception {
        server = new DastServer(0, DastServer.mintCode()).startAndWait();
        burp = new Burp(dir.resolve("prefs.properties"));
    }

    @AfterEach
    void stop() throws Exception {
        burp.unload();
        server.stop();
    }

    @Test
    void loadShowsTheTabWithTheSavedFields() throws Exception {
        prefs().setString("dast.url", base());
        prefs().setString("dast.label", "team-a");
        prefs().setString("dast.code", "not a code");
        load(burp.api);
        assertEquals("DAST", burp.extensionName);
        assertEquals(List.of(base(), "team-a", ""), List.of(url.getText(), label.getText(), code.getText()));
        assertEquals("", prefs().getString("dast.code"));
        assertEquals(List.of("Connect", "Disconnected", "Paste", "Last bundle: none yet"),
                List.of(connect.getText(), status.getText(), paste.getText(), title.getText()));
        List<String> columns = new ArrayList<>();
        for (int c = 0; c < chain.getColumnCount(); c++) columns.add(chain.getColumnName(c));
        assertEquals(List.of("#", "Step", "Method", "URL", "Status", "Note"), columns);
        await("loaded line", () -> log.getText().contains("loaded — mint a pairing code"));
    }

    @Test
    void connectChecksTheCodeThenPairs() throws Exception {
        prefs().setString("dast.url", base());
        load(burp.api);
        String user = System.getProperty("user.name");
        assertEquals(user, label.getText());

        code.setText("short");
        SwingUtilities.invokeAndWait(connect::doClick);
        await("malformed line", () -> log.getText().contains("pairing code missing or malformed"));
        assertNull(prefs().getString("dast.label"));

        code.setText(server.code);
        SwingUtilities.invokeAndWait(connect::doClick);
        await("hello", () -> hellos() == 1);
        assertEquals("{\"command\":\"hello\",\"burp_version\":\"Burp Suite stand-in\",\"label\":\"" + user + "\"}",
                server.received.get(0));
        await("paired line", () -> log.getText().contains("paired as " + server.code));
        assertEquals(List.of("Connected", "Disconnect"), List.of(status.getText(), connect.getText()));
        assertEquals(List.of(server.code, user), List.of(prefs().getString("dast.code"), prefs().getString("dast.label")));
    }

    @Test
    void pasteTrimsTheClipboardAndLogsItsFailure() throws Exception {
        load(burp.api);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("  abc \n"), null);
        SwingUtilities.invokeAndWait(paste::doClick);
        assertEquals("abc", code.getText());

        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[0];
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return false;
            }

            public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                throw new UnsupportedFlavorException(f);
            }
        }, null);
        SwingUtilities.invokeAndWait(paste::doClick);
        assertEquals("abc", code.getText());
        await("clipboard line", () -> log.getText().contains("clipboard: "));
    }

    @Test
    void reconnectsWhenTheServerDropsAndStopsOnDisconnect() throws Exception {
        storePairing();
        load(burp.api);
        await("hello", () -> hellos() == 1);
        server.getConnections().forEach(WebSocket::close);
        await("hello after the drop", () -> hellos() == 2 && status.getText().equals("Connected"));

        SwingUtilities.invokeAndWait(connect::doClick);
        await("disconnect", () -> server.getConnections().isEmpty() && connect.getText().equals("Connect"));
        Thread.sleep(3000);
        assertEquals(2, hellos());
        assertEquals("Disconnected", status.getText());
    }

    @Test
    void pingsEveryTwentySeconds() throws Exception {
        storePairing();
        load(burp.api);
        await("ping", () -> server.received.contains("{\"command\":\"ping\"}"));
    }

    @Test
    void bundleOpensRepeaterTabsAndOrganizerEntries() throws Exception {
        storePairing();
        load(burp.api);
        await("hello", () -> hellos() == 1);
        server.push(Files.readString(Path.of("stubs/example-bundle.json")));
        await("bundle_result", () -> server.received.size() == 2);
        assertEquals("{\"command\":\"bundle_result\",\"engagement_id\":7,\"finding_id\":42,\"loaded\":2,\"ok\":true,\"error\":\"\"}",
                server.received.get(1));
        assertEquals(List.of("DAST#42 1/3 open login page", "DAST#42 2/3 post injected credentials"),
                burp.repeater.stream().map(Burp.RepeaterTab::name).toList());
        assertEquals("DAST finding #42 — SQL injection in login\nStep 2/3: post injected credentials\n"
                + "password carries ' OR '1'='1", burp.organizer.get(1).annotations().notes());
        assertTrue(burp.organizer.get(1).response() != null);
        await("chain title", () -> title.getText().equals("Last bundle: finding #42 — SQL injection in login · 2/3 loaded"));
        assertEquals(3, chain.getRowCount());
        assertEquals(List.of(3, "land on account", "GET", "200"),
                List.of(chain.getValueAt(2, 0), chain.getValueAt(2, 1), chain.getValueAt(2, 2), chain.getValueAt(2, 4)));
        await("count line", () -> log.getText().contains("2 Repeater tab(s)"));
    }

    @Test
    void loadThatThrowsRepliesOkFalse() throws Exception {
        storePairing();
        load(apiWith(burp.api, "repeater", (p, m, a) -> {
            throw new IllegalStateException("repeater closed");
        }));
        await("hello", () -> hellos() == 1);
        server.push(Files.readString(Path.of("stubs/example-bundle.json")));
        await("bundle_result", () -> server.received.size() == 2);
        assertEquals("{\"command\":\"bundle_result\",\"engagement_id\":7,\"finding_id\":42,\"loaded\":0,\"ok\":false,"
                + "\"error\":\"repeater closed\"}", server.received.get(1));
        await("failure line", () -> log.getText().contains("finding #42: load failed — repeater closed"));
        await("chain", () -> chain.getRowCount() == 3);
    }

    @Test
    void unloadClosesTheSocketAndStopsTheTimer() throws Exception {
        storePairing();
        load(burp.api);
        await("hello", () -> hellos() == 1);
        burp.unload();
        await("socket closed", () -> server.getConnections().isEmpty());
        await("timer stopped", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("dast-ws-timer")));
    }

    // ---------------------------------------------------------------- helpers

    private String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    private Preferences prefs() {
        return burp.api.persistence().preferences();
    }

    /** What an earlier paired session leaves behind, so initialize connects by itself. */
    private void storePairing() {
        prefs().setString("dast.url", base());
        prefs().setString("dast.code", server.code);
    }

    private long hellos() {
        return server.received.stream().filter(m -> m.startsWith("{\"command\":\"hello\"")).count();
    }

    /** Loads the extension as Burp does and finds the parts of its DAST tab. */
    private void load(MontoyaApi api) {
        new DastExtension().initialize(api);
        Component tab = burp.suiteTabs.get("DAST");
        List<JTextField> fields = find(tab, JTextField.class);
        url = fields.get(0);
        label = fields.get(1);
        code = fields.get(2);
        connect = find(tab, JButton.class).get(0);
        paste = find(tab, JButton.class).get(1);
        status = find(tab, JLabel.class).get(2);
        title = find(tab, JLabel.class).get(5);
        chain = find(tab, JTable.class).get(0);
        log = find(tab, JTextArea.class).get(0);
    }

    private static <T> List<T> find(Component c, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(c)) out.add(type.cast(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) out.addAll(find(child, type));
        }
        return out;
    }

    /** The given API with one of its parts answered by handler instead. */
    static MontoyaApi apiWith(MontoyaApi api, String part, InvocationHandler handler) {
        return (MontoyaApi) Proxy.newProxyInstance(DastExtensionTest.class.getClassLoader(),
                new Class<?>[]{MontoyaApi.class}, (p, m, a) -> !m.getName().equals(part) ? m.invoke(api, a)
                        : Proxy.newProxyInstance(DastExtensionTest.class.getClassLoader(),
                                new Class<?>[]{m.getReturnType()}, handler));
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
