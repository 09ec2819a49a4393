// Stand-in for the Godot engine's signal description (org.godotengine:godot): only its name is read.
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;

    /**
     * paramTypes are dropped here; Godot's keeps them.
     */
    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
