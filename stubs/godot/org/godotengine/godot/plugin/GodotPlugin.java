// Stand-in for the Godot engine's plugin base class (org.godotengine:godot): just what the plugin
// calls or overrides. emitSignal hands each signal to whatever the host connected to it, as
// GDScript's connect does.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;
    private final List<Consumer<Object[]>> connected = new CopyOnWriteArrayList<>();

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public Activity getActivity() {
        return godot.getActivity();
    }

    public Context getContext() {
        return godot.getContext();
    }

    public View onMainCreate(Activity activity) {
        return null;
    }

    public void onMainPause() {}

    public void onMainResume() {}

    public void onMainDestroy() {}

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    /** The host's side: receives the arguments of every signal this plugin emits. */
    public void connect(Consumer<Object[]> callable) {
        connected.add(callable);
    }

    /**
     * Argument count and types are not checked against the SignalInfo here; Godot's emitSignal
     * checks both and emits nothing on a mismatch.
     */
    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo signal : getPluginSignals())
            if (signal.getName().equals(signalName))
                for (Consumer<Object[]> callable : connected) callable.accept(signalArgs);
    }
}
