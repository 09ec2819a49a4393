// Stand-in for the device's SigningInfo, as a Robolectric shadow: one built from a parsed APK's
// signing details reports that APK's signers (Robolectric's own reports only signers set on it).
package com.welmerio.spillway.stubs;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(SigningInfo.class)
public class DeviceSigningInfo extends ShadowSigningInfo {
    @Implementation
    protected void __constructor__(SigningDetails details) {
        // Only current signers are kept; Android's also keeps past signers.
        setSignatures(details.getSignatures());
    }
}
