// An example host that does Godot's part for this v2 plugin under Robolectric, the Android host on
// these machines: it loads the plugin named in src/main/AndroidManifest.xml as Godot does, runs a
// calls file as a game's scripts would call the plugin singleton, and prints each signal. It is
// started by one command (see README.md) and is not part of the test suite.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RobolectricTestRunner supplies the simulated Activity, main Looper and Android classes that
 * run() needs, and run() is the only test in the class.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHost {
    /**
     * A manifest meta-data entry marks a plugin when its android:name starts with this prefix. The
     * rest must equal getPluginName(), so org.godotengine.plugin.v2.Sample requires a plugin
     * called Sample.
     */
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so the plugin's log lines appear in order with
        // the printed signals.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Godot godot = new Godot(activity);
        // Prints a signal as its name followed by each argument through String.valueOf, joined by
        // spaces. A signal done with arguments 1 and null prints as done 1 null.
        godot.setSignalListener((name, args) -> System.out.println(name + " "
            + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "))));
        GodotPlugin plugin = load(godot);
        // onMainCreate runs before the first call line and onMainDestroy after the last, so every
        // call sees a created activity.
        plugin.onMainCreate(activity);
        // The calls file comes from the calls system property and defaults to example/calls.txt.
        // Each line is a JSON array of a method name and its arguments, such as ["login", "id",
        // "token", 0, 1].
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            // A failing line prints its error and the loop goes on. An exception thrown inside the
            // plugin method arrives wrapped in the InvocationTargetException that method.invoke
            // throws.
            try { call(plugin, new JSONArray(line)); }
            catch (Exception error) { System.out.println("error: " + line.strip() + ": " + error); }
        }
        plugin.onMainDestroy();
    }

    /** Constructs the plugin that the manifest names, with the Godot instance, as Godot does. */
    private static GodotPlugin load(Godot godot) throws Exception {
        // The parser is not namespace-aware by default, so getAttribute matches the literal
        // qualified names android:name and android:value.
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("meta-data");
        for (int index = 0; index < entries.getLength(); index++) {
            Element entry = (Element) entries.item(index);
            String name = entry.getAttribute("android:name");
            // Only the first prefixed entry is used: the loop returns on it, and a mismatched name
            // throws rather than trying later entries.
            if (!name.startsWith(PLUGIN_PREFIX)) continue;
            // The class named by android:value needs a public constructor taking Godot, or
            // getConstructor throws NoSuchMethodException.
            GodotPlugin plugin = (GodotPlugin) Class.forName(entry.getAttribute("android:value"))
                .getConstructor(Godot.class).newInstance(godot);
            if (!plugin.getPluginName().equals(name.substring(PLUGIN_PREFIX.length())))
                throw new IllegalStateException(name + " names a plugin called " + plugin.getPluginName());
            return plugin;
        }
        throw new IllegalStateException("no " + PLUGIN_PREFIX + "* meta-data in the manifest");
    }

    private static void call(GodotPlugin plugin, JSONArray call) throws Exception {
        String name = call.getString(0);
        // wait is handled here, not by the plugin. ["wait", 1500] advances the main looper's clock
        // by 1500 ms and runs every task posted within that span.
        if ("wait".equals(name)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(call.getLong(1)));
            return;
        }
        // Takes the first public method, inherited ones included, that has the name, @UsedByGodot
        // and one parameter per remaining array element. Among overloads with the same count, the
        // choice follows getMethods order, which is unspecified.
        for (Method method : plugin.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UsedByGodot.class)
                || types.length != call.length() - 1) continue;
            Object[] args = new Object[types.length];
            for (int index = 0; index < types.length; index++) {
                // int parameters go through getInt and String ones through getString. Any other
                // type gets the value as org.json parsed it, which must already fit the parameter
                // or invoke throws IllegalArgumentException.
                args[index] = types[index] == int.class ? call.getInt(index + 1)
                    : types[index] == String.class ? call.getString(index + 1) : call.get(index + 1);
            }
            Object result = method.invoke(plugin, args);
            if (method.getReturnType() != void.class) System.out.println(name + " -> " + result);
            // idle() runs every task already due on the main looper, so replies a call posts
            // without delay print before the next line. Delayed tasks need a wait line.
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Reached when no method matched the name, annotation and argument count. The loop in
        // run() prints this as the error for that line.
        throw new NoSuchMethodException("no @UsedByGodot " + name + " taking " + (call.length() - 1) + " arguments");
    }
}
