// Stand-in for the device's package manager, as a Robolectric shadow: hasSigningCertificate, which
// Robolectric does not implement, answers whether the bytes are a signer of the installed package.
package com.welmerio.spillway.stubs;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        try {
            SigningInfo signing = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            if (signing == null) return false;
            for (Signature signer : signing.getApkContentsSigners())
                if (Arrays.equals(signer.toByteArray(), certificate)) return true;
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
