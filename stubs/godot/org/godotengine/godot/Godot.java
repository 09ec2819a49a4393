// Stand-in for the Godot engine (org.godotengine:godot), which runs only inside a Godot Android app:
// just what the plugin calls. It holds the host's context; the activity when that context is one.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;

public class Godot {
    private final Context context;

    public Godot(Context context) {
        this.context = context;
    }

    public Activity getActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    public Context getContext() {
        return context;
    }
}
