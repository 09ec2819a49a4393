// Stand-in for the device's storage, as a Robolectric shadow of IncrementalManager: every file counts
// as incremental, so Android's APK signature reader uses plain reads instead of mapping the file
// (the mapped buffer is closed to Robolectric's sandbox, and every signed APK would read as null).
package com.welmerio.spillway.stubs;

import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class DeviceIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        // True for any descriptor here; Android's checks whether the file is on incremental
        // storage.
        return true;
    }
}
