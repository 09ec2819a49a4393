// The start: plays Godot's and the device's part around SpillwayUpdater under Robolectric, Android's
// host here. Given the installed build's APK, it loads the plugin as Godot does, then runs one
// command a line from standard input and prints every update_event (see the README).
package com.welmerio.spillway.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.welmerio.spillway.stubs.DeviceInstallerSession;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Metadata keys with this prefix name a plugin class. load requires the rest of the key to
     * equal getPluginName, as in a key ending in SpillwayUpdater for the plugin named
     * SpillwayUpdater.
     */
    private static final String PLUGIN_KEY = "org.godotengine.plugin.v2.";

    /** Robolectric's sandbox starts through JUnit; the installed APK's path is the one argument. */
    public static void main(String[] args) {
        // run takes no arguments, so the APK path reaches it as a JVM-wide system property, set
        // before runClasses starts the sandbox.
        System.setProperty("spillway.installed", args[0]);
        Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Must come before load, which reads the package's metadata and expects the version code
        // and signer to be patched in.
        install(System.getProperty("spillway.installed"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Signals may arrive from the plugin's worker thread, so a blocking queue lets the stage
        // case below wait for them.
        GodotPlugin plugin = load(activity, events::add);
        System.out.println("loaded " + plugin.getPluginName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                String out = command(plugin, line);
                System.out.println("-> " + out);
                // A queued staging reports once, from the plugin's worker.
                if (line.startsWith("stage ") && "true".equals(out))
                    System.out.println("update_event " + events.poll(30, TimeUnit.SECONDS));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // Runs what the plugin or the status receiver posted to the main thread, so this
            // command's events and started activities print before the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
            for (String event; (event = events.poll()) != null; ) System.out.println("update_event " + event);
            // getNextStartedActivity removes what it returns, so each started activity prints
            // once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                System.out.println("started " + started);
        }
    }

    /** The device: the app as installed has the version code and signer of this APK. */
    public static void install(String apk) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        PackageInfo build = packages.getPackageArchiveInfo(apk, PackageManager.GET_SIGNING_CERTIFICATES);
        // GET_META_DATA keeps the manifest metadata on the info put back below, which load needs
        // to find the plugin.
        PackageInfo installed = packages.getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        // Only the version code and signer change; everything else stays as the installed app's.
        installed.setLongVersionCode(build.getLongVersionCode());
        installed.signingInfo = build.signingInfo;
        shadowOf(packages).installPackage(installed);
    }

    /** Godot: finds the plugin through its manifest, builds it and hands each update_event on. */
    public static GodotPlugin load(Activity activity, Consumer<String> events) throws Exception {
        Context app = activity.getApplicationContext();
        ApplicationInfo info = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        // The first key with the prefix is loaded and returned, so any later plugin key is never
        // reached.
        for (String key : info.metaData.keySet()) {
            if (!key.startsWith(PLUGIN_KEY)) continue;
            GodotPlugin plugin = (GodotPlugin) Class.forName(info.metaData.getString(key))
                    .getConstructor(Godot.class).newInstance(new Godot(activity));
            if (!plugin.getPluginName().equals(key.substring(PLUGIN_KEY.length())))
                throw new IllegalStateException(key + " names " + plugin.getPluginName());
            // Only the signal's first argument is forwarded, and it is cast to String, so it must
            // be a string.
            plugin.connect(args -> events.accept((String) args[0]));
            // connect comes before onMainCreate, so anything emitted during creation already
            // reaches the consumer.
            plugin.onMainCreate(activity);
            return plugin;
        }
        throw new IllegalStateException("no Godot plugin in the manifest");
    }

    /** The installer's answer to the last commit; a pending one carries Android's prompt. */
    public static void answer(int status, String message) throws Exception {
        Intent reply = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        // Only a pending reply carries a prompt intent, with the install confirmation action the
        // tests expect the plugin to start.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
            reply.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        DeviceInstallerSession.answer(reply);
    }

    /** One line: the activity's pause, resume or destroy, the device's part, or a script call. */
    static String command(GodotPlugin plugin, String line) throws Exception {
        // At most three words: fail 3 bad input gives words[2] as "bad input", the whole rest of
        // the line. A missing word throws, and run prints it as an error.
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "pause": plugin.onMainPause(); return "paused";
            case "resume": plugin.onMainResume(); return "resumed";
            case "destroy": plugin.onMainDestroy(); return "destroyed";
            case "can_install":
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setCanRequestPackageInstalls(Boolean.parseBoolean(words[1]));
                return "can_install " + words[1];
            case "success": answer(PackageInstaller.STATUS_SUCCESS, null); return "answered";
            case "pending": answer(PackageInstaller.STATUS_PENDING_USER_ACTION, null); return "answered";
            // fail takes the raw status number and an optional message.
            case "fail": answer(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null); return "answered";
            default: break;
        }
        // Any other first word calls a public method marked UsedByGodot with exactly that name.
        for (Method method : plugin.getClass().getMethods()) {
            if (!method.isAnnotationPresent(UsedByGodot.class) || !method.getName().equals(words[0])) continue;
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++)
                args[i] = method.getParameterTypes()[i] == boolean.class
                        ? Boolean.parseBoolean(words[i + 1]) : words[i + 1];
            // A void method prints as null.
            return String.valueOf(method.invoke(plugin, args));
        }
        throw new IllegalArgumentException("unknown command " + words[0]);
    }
}
