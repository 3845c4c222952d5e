// Stand-in for Godot's plugin base class (see Godot.java). There is no render thread here, so
// runOnRenderThread runs the action at once; emitSignal checks the signal as Godot does.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.view.View;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }

    protected Godot getGodot() { return godot; }

    protected Activity getActivity() { return godot.getActivity(); }

    protected void runOnUiThread(Runnable action) { getActivity().runOnUiThread(action); }

    protected void runOnRenderThread(Runnable action) { action.run(); }

    protected void emitSignal(String name, Object... args) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.getName().equals(name)) continue;
            Class<?>[] types = signal.getParamTypes();
            if (types.length != args.length)
                throw new IllegalArgumentException("Wrong argument count for signal " + name);
            for (int index = 0; index < types.length; index++) {
                if (!types[index].isInstance(args[index]))
                    throw new IllegalArgumentException("Wrong argument type for signal " + name);
            }
            godot.getSignalListener().accept(name, args);
            return;
        }
        throw new IllegalArgumentException("Signal " + name + " is not declared by " + getPluginName());
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }

    public View onMainCreate(Activity activity) { return null; }

    public void onMainDestroy() { }
}
