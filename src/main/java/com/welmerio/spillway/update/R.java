package com.welmerio.spillway.update;

public final class R {
    private R() {}
}
