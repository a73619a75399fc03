/*
 * Burp extension entry point that links a settings tab to a DastSocket tunnel. initialize() builds
 * the tab, registers socket shutdown on unload and may connect at once from saved preferences.
 * connect() checks the pairing code, saves the fields and gives the socket a hello message. Socket
 * callbacks arrive off the Swing thread, so status and log lines reach the UI through invokeLater.
 * handleEvent loads bundles through BundleLoader on the callback thread, refreshes the table and
 * sends a bundle_result back.
 */
package com.garroza.dast;

import burp.api.montoya.BurpExtension;
import burp.api.montoya.MontoyaApi;
import burp.api.montoya.persistence.Preferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/** DAST bridge: pairs with the DAST server and loads finding bundles into Repeater. */
public class DastExtension implements BurpExtension {

    /**
     * Preference keys that connect() writes and that buildUi() and initialize() read back.
     */
    private static final String PREF_URL = "dast.url";
    private static final String PREF_CODE = "dast.code";
    private static final String PREF_LABEL = "dast.label";

    /** Accepted shape of a pairing code. */
    private static final Pattern CODE_SHAPE = Pattern.compile("[A-Za-z0-9_-]{16,64}");

    private MontoyaApi api;
    private Preferences prefs;
    /**
     * Created once in initialize() and reused for every connect and disconnect.
     */
    private DastSocket socket;

    // UI
    private JTextField urlField;
    private JTextField codeField;
    private JTextField labelField;
    private JLabel statusLabel;
    private JButton connectButton;
    private JTextArea logArea;
    /**
     * These describe only the most recent repeater_bundle, and each new bundle clears and refills
     * them.
     */
    private DefaultTableModel chainModel;
    private JLabel chainTitle;

    @Override
    public void initialize(MontoyaApi api) {
        this.api = api;
        this.prefs = api.persistence().preferences();
        api.extension().setName("DAST");

        socket = new DastSocket(new DastSocket.Events() {
            @Override
            public void onStatus(String text, boolean connected) {
                // Status arrives on socket threads, so the label and the button change on the
                // Swing event thread.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText(text);
                    // Disconnect is offered while connected and while a dial or retry is pending,
                    // so a click stops the retry loop instead of dialing again. For example,
                    // "Reconnecting in 4 s …" shows Disconnect and "Connect failed: …" shows
                    // Connect.
                    connectButton.setText(connected || text.startsWith("Connecting")
                            || text.startsWith("Reconnecting") ? "Disconnect" : "Connect");
                });
            }

            @Override
            public void onEvent(String event, Map<String, Object> payload) {
                handleEvent(event, payload);
            }
        }, this::log);

        api.userInterface().registerSuiteTab("DAST", buildUi());
        api.extension().registerUnloadingHandler(() -> socket.shutdown());
        if (codeField.getText().isBlank()) {
            log("loaded — mint a pairing code in DAST → Findings → \"Burp pairing code\" and paste it in this tab");
        } else {
            log("loaded — pairing code set; connecting");
            // Connects on its own only when a code is present and a URL was saved earlier. The
            // default URL shown in the field is not stored, so a first run waits for a click.
            if (!orDefault(prefs.getString(PREF_URL), "").isBlank()) connect();
        }
    }

    // ----------------------------------------------------------- UI

    private JComponent buildUi() {
        String savedUrl = orDefault(prefs.getString(PREF_URL), "http://203.0.113.10:8000");
        String savedCode = orDefault(prefs.getString(PREF_CODE), "");
        // A saved code is kept only if it is 16 to 64 letters, digits, underscores or hyphens, so
        // a 15-character value is dropped.
        if (!CODE_SHAPE.matcher(savedCode).matches()) {
            savedCode = ""; // a malformed persisted value is not worth carrying forward
            prefs.setString(PREF_CODE, savedCode);
        }
        // The label falls back to the OS user name, then to an empty string.
        String savedLabel = orDefault(prefs.getString(PREF_LABEL),
                System.getProperty("user.name", ""));

        urlField = new JTextField(savedUrl, 28);
        codeField = new JTextField(savedCode, 34);
        codeField.setToolTipText("Paste the code minted in DAST → Findings → \"Burp pairing code\"");
        labelField = new JTextField(savedLabel, 12);
        statusLabel = new JLabel("Disconnected");
        connectButton = new JButton("Connect");
        connectButton.addActionListener(e -> {
            // The button text, kept in step with the socket by onStatus, decides whether a click
            // connects or disconnects.
            if (connectButton.getText().equals("Connect")) {
                connect();
            } else {
                socket.disconnect();
            }
        });

        JButton paste = new JButton("Paste");
        paste.addActionListener(e -> {
            try {
                Object t = Toolkit.getDefaultToolkit().getSystemClipboard()
                        .getData(DataFlavor.stringFlavor);
                // Clipboard text is trimmed so that pasted spaces or newlines do not fail the
                // shape check in connect().
                if (t != null) codeField.setText(t.toString().trim());
            } catch (Exception ex) {
                log("clipboard: " + ex.getMessage());
            }
        });

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        row1.add(new JLabel("DAST URL"));
        row1.add(urlField);
        row1.add(new JLabel("Label"));
        row1.add(labelField);
        row1.add(connectButton);
        row1.add(statusLabel);

        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        row2.add(new JLabel("Pairing code"));
        row2.add(codeField);
        row2.add(paste);
        row2.add(new JLabel("Mint the code in DAST → Findings → \"Burp pairing code\" and paste it here. "
                + "Tip: set Repeater's default tab group once; the API cannot create groups."));

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        top.add(row1);
        top.add(row2);
        top.add(Box.createVerticalStrut(4));

        chainModel = new DefaultTableModel(
                new Object[]{"#", "Step", "Method", "URL", "Status", "Note"}, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        JTable chain = new JTable(chainModel);
        chain.getColumnModel().getColumn(0).setMaxWidth(40);
        chain.getColumnModel().getColumn(2).setMaxWidth(70);
        chain.getColumnModel().getColumn(4).setMaxWidth(60);
        chainTitle = new JLabel("Last bundle: none yet");
        chainTitle.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        JPanel chainPanel = new JPanel(new BorderLayout());
        chainPanel.add(chainTitle, BorderLayout.NORTH);
        chainPanel.add(new JScrollPane(chain), BorderLayout.CENTER);

        logArea = new JTextArea(8, 80);
        logArea.setEditable(false);
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setPreferredSize(new Dimension(600, 140));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chainPanel, logScroll);
        split.setResizeWeight(0.7);

        JPanel root = new JPanel(new BorderLayout());
        root.add(top, BorderLayout.NORTH);
        root.add(split, BorderLayout.CENTER);
        api.userInterface().applyThemeToComponent(root);
        return root;
    }

    private void connect() {
        String url = urlField.getText().trim();
        String code = codeField.getText().trim();
        String label = labelField.getText().trim();
        // Nothing is saved when the code is rejected, so a bad code never overwrites the stored
        // one.
        if (!CODE_SHAPE.matcher(code).matches()) {
            log("pairing code missing or malformed — mint one in DAST → Findings → \"Burp pairing code\" and paste it here");
            return;
        }
        prefs.setString(PREF_URL, url);
        prefs.setString(PREF_CODE, code);
        prefs.setString(PREF_LABEL, label);

        Map<String, Object> hello = new LinkedHashMap<>();
        hello.put("command", "hello");
        hello.put("burp_version", burpVersion());
        hello.put("label", label);
        // The hello JSON is built once here, and the socket sends it again on every connection it
        // opens, including reconnects.
        socket.connect(url, code, Json.write(hello));
    }

    private String burpVersion() {
        try {
            return api.burpSuite().version().toString();
        } catch (RuntimeException e) {
            // If the version lookup throws, an empty version is returned so the hello is still
            // sent.
            return "";
        }
    }

    // --------------------------------------------------------- events

    private void handleEvent(String event, Map<String, Object> payload) {
        if (event.equals("paired")) {
            log("paired as " + Json.str(payload, "code", ""));
            return;
        }
        // Events other than paired and repeater_bundle are ignored.
        if (!event.equals("repeater_bundle")) return;

        int findingId = Json.integer(payload, "finding_id", 0);
        // engagement_id is echoed unchanged, whatever its type, in the reply below.
        Object eng = payload.get("engagement_id");
        // Items are parsed before the load so the table can list every step, including those
        // load() skipped.
        List<BundleLoader.Item> items = BundleLoader.items(payload);
        String title = Json.str(payload, "title", "");
        boolean curated = Json.bool(payload, "curated", false);

        int loaded = 0;
        String error = "";
        try {
            loaded = BundleLoader.load(api, payload, items);
            log("finding #" + findingId + " \"" + title + "\": " + loaded + " Repeater tab(s)"
                    + (curated ? " from the verifier's marked replay" : " (unfiltered capture — no replay markers)"));
        } catch (RuntimeException e) {
            // If the load throws, loaded stays 0 and error holds the exception message, or the
            // class name when the message is null.
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            api.logging().logToError("DAST bundle load failed", e);
            log("finding #" + findingId + ": load failed — " + error);
        }

        // Effectively-final copy for the Swing lambda below.
        final int fLoaded = loaded;
        SwingUtilities.invokeLater(() -> {
            // Runs on the Swing thread and replaces all rows. The heading shows loaded against
            // total, such as "3/4 loaded" when one step lacked request bytes or a host, and adds
            // UNFILTERED for a bundle that is not curated.
            chainModel.setRowCount(0);
            for (BundleLoader.Item it : items) {
                chainModel.addRow(new Object[]{it.order, it.step, it.method, it.url, it.status, it.note});
            }
            chainTitle.setText("Last bundle: finding #" + findingId
                    + (title.isEmpty() ? "" : " — " + title)
                    + " · " + fLoaded + "/" + items.size() + " loaded"
                    + (curated ? "" : " · UNFILTERED"));
        });

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("command", "bundle_result");
        result.put("engagement_id", eng);
        result.put("finding_id", findingId);
        result.put("loaded", loaded);
        // ok is false only when an exception was caught, so a load with skipped items still
        // reports ok.
        result.put("ok", error.isEmpty());
        result.put("error", error);
        // send() does nothing when no socket is open, so the reply is lost if the tunnel dropped
        // in the meantime.
        socket.send(result);
    }

    // ------------------------------------------------------------ log

    private void log(String line) {
        // Each line is stamped with local time, as in "14:03:07  connected", and is always written
        // to Burp's output log.
        String stamped = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "  " + line;
        api.logging().logToOutput(stamped);
        // logArea is null until buildUi() runs, so earlier lines reach only Burp's log.
        if (logArea != null) {
            SwingUtilities.invokeLater(() -> {
                logArea.append(stamped + "\n");
                logArea.setCaretPosition(logArea.getDocument().getLength());
            });
        }
    }

    private static String orDefault(String v, String dflt) {
        // Only null or empty falls back to the default; a value made of spaces is returned
        // unchanged.
        return v == null || v.isEmpty() ? dflt : v;
    }
}
