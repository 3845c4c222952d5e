// Stand-in for Godot's render view (see Godot.java): the surface the engine draws on.
package org.godotengine.godot;

import android.view.SurfaceView;

public interface GodotRenderView {
    SurfaceView getView();
}
