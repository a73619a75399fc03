// A stand-in for Burp Suite, the host that loads this extension: not Burp and no part of the jar.
// It does the host's part and no more: it hands the extension a MontoyaApi, shows its suite tab,
// keeps preferences in a file, records Repeater tabs and Organizer entries, and unloads it.
package standin;

import burp.api.montoya.MontoyaApi;
import burp.api.montoya.extension.ExtensionUnloadingHandler;
import burp.api.montoya.http.message.HttpRequestResponse;
import burp.api.montoya.http.message.requests.HttpRequest;
import burp.api.montoya.internal.MontoyaObjectFactory;
import burp.api.montoya.internal.ObjectFactoryLocator;
import com.garroza.dast.DastExtension;

import java.awt.Component;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class Burp implements InvocationHandler {

    /** What Repeater was sent: the tab name and its request. */
    public record RepeaterTab(String name, HttpRequest request) {
    }

    public final MontoyaApi api = proxy(MontoyaApi.class, this);
    public final Map<String, Component> suiteTabs = new LinkedHashMap<>();
    public final List<ExtensionUnloadingHandler> unloadingHandlers = new CopyOnWriteArrayList<>();
    public final List<RepeaterTab> repeater = new CopyOnWriteArrayList<>();
    public final List<HttpRequestResponse> organizer = new CopyOnWriteArrayList<>();
    public String extensionName = "";
    private final Path prefsFile;
    private final Properties prefs = new Properties();

    static {
        // Burp fills this at run time; the Montoya static factories go through it.
        ObjectFactoryLocator.FACTORY = proxy(MontoyaObjectFactory.class, (p, m, a) -> switch (m.getName()) {
            case "httpService" -> value(m, "host", a[0], "port", a[1], "secure", a[2]);
            case "byteArray" -> value(m, "getBytes", a[0], "length", ((byte[]) a[0]).length);
            case "httpRequest" -> value(m, "httpService", a[0], "toByteArray", a[1]);
            case "httpResponse" -> value(m, "toByteArray", a[0]);
            case "annotations" -> value(m, "notes", a[0]);
            case "httpRequestResponse" -> value(m, "request", a[0], "response", a[1], "annotations", a[2]);
            default -> throw new UnsupportedOperationException("stand-in lacks " + m);
        });
    }

    /** Preferences persist in prefsFile, as Burp keeps them across sessions. */
    public Burp(Path prefsFile) throws IOException {
        this.prefsFile = prefsFile;
        if (Files.exists(prefsFile)) {
            try (Reader r = Files.newBufferedReader(prefsFile, StandardCharsets.UTF_8)) {
                prefs.load(r);
            }
        }
    }

    /** Burp's unload: runs the handlers the extension registered. */
    public void unload() {
        unloadingHandlers.forEach(ExtensionUnloadingHandler::extensionUnloaded);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method m, Object[] a) throws IOException {
        switch (m.getName()) {
            case "extension", "userInterface", "persistence", "preferences", "burpSuite", "logging",
                    "repeater", "organizer" -> {
                return proxy(m.getReturnType(), this);
            }
            case "version" -> {
                return proxy(m.getReturnType(), (p, vm, va) -> "Burp Suite stand-in");
            }
            case "setName" -> extensionName = (String) a[0];
            case "registerUnloadingHandler" -> unloadingHandlers.add((ExtensionUnloadingHandler) a[0]);
            case "registerSuiteTab" -> suiteTabs.put((String) a[0], (Component) a[1]);
            case "applyThemeToComponent" -> {
            }
            case "getString" -> {
                return prefs.getProperty((String) a[0]);
            }
            case "setString" -> {
                prefs.setProperty((String) a[0], (String) a[1]);
                try (Writer w = Files.newBufferedWriter(prefsFile, StandardCharsets.UTF_8)) {
                    prefs.store(w, "Burp stand-in preferences");
                }
            }
            case "logToOutput" -> System.out.println(a[0]);
            case "logToError" -> {
                System.err.println(a[0]);
                if (a.length > 1) ((Throwable) a[1]).printStackTrace();
            }
            case "sendToRepeater" -> {
                RepeaterTab tab = new RepeaterTab((String) a[1], (HttpRequest) a[0]);
                repeater.add(tab);
                System.out.println("[Repeater] " + tab.name() + "  " + tab.request().httpService().host() + ":"
                        + tab.request().httpService().port() + "  " + firstLine(tab.request()));
            }
            case "sendToOrganizer" -> {
                HttpRequestResponse rr = (HttpRequestResponse) a[0];
                organizer.add(rr);
                System.out.println("[Organizer] " + firstLine(rr.request())
                        + (rr.response() == null ? " (no response)" : " (with response)")
                        + "\n  " + rr.annotations().notes().replace("\n", "\n  "));
            }
            case "toString" -> {
                return "Burp Suite stand-in";
            }
            default -> throw new UnsupportedOperationException("stand-in lacks " + m);
        }
        return null;
    }

    private static String firstLine(HttpRequest req) {
        return new String(req.toByteArray().getBytes(), StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0];
    }

    /** A value of the method's return type that answers each named member with what it was given. */
    private static Object value(Method m, Object... members) {
        Map<String, Object> held = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) held.put((String) members[i], members[i + 1]);
        return proxy(m.getReturnType(), (p, vm, va) -> {
            if (vm.getName().equals("toString")) return held.toString();
            if (!held.containsKey(vm.getName())) throw new UnsupportedOperationException("stand-in lacks " + vm);
            return held.get(vm.getName());
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler h) {
        return (T) Proxy.newProxyInstance(Burp.class.getClassLoader(), new Class<?>[]{type}, h);
    }

    /** Loads the extension as Burp does and shows its suite tabs; closing the window unloads it. */
    public static void main(String[] args) throws IOException {
        Burp burp = new Burp(Path.of(args.length > 0 ? args[0] : "target/burp-prefs.properties"));
        new DastExtension().initialize(burp.api);
        SwingUtilities.invokeLater(() -> {
            JTabbedPane tabs = new JTabbedPane();
            burp.suiteTabs.forEach(tabs::addTab);
            JFrame frame = new JFrame("Burp Suite stand-in — " + burp.extensionName);
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent e) {
                    burp.unload();
                    System.exit(0);
                }
            });
            frame.add(tabs);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
