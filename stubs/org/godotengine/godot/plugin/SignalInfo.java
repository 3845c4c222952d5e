// Stand-in for Godot's description of a plugin signal (see Godot.java): its name and argument types.
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() { return name; }

    public Class<?>[] getParamTypes() { return paramTypes; }
}
