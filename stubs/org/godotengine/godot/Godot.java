// Stand-in for the Godot engine, a native engine that is not rebuilt here: it holds the Activity,
// whose content view is the render surface, and hands every signal that a plugin emits to the
// listener that the host sets.
package org.godotengine.godot;

import android.app.Activity;
import android.view.SurfaceView;

import java.util.function.BiConsumer;

public class Godot {
    private final Activity activity;
    private final GodotRenderView renderView;
    private BiConsumer<String, Object[]> signalListener = (name, args) -> { };

    public Godot(Activity activity) {
        this.activity = activity;
        SurfaceView surface = new SurfaceView(activity);
        activity.setContentView(surface);
        renderView = () -> surface;
    }

    public Activity getActivity() { return activity; }

    public GodotRenderView getRenderView() { return renderView; }

    public BiConsumer<String, Object[]> getSignalListener() { return signalListener; }

    public void setSignalListener(BiConsumer<String, Object[]> listener) { signalListener = listener; }
}
