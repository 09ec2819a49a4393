// Stand-in for the device's installer, as a Robolectric shadow of PackageInstaller.Session: a commit
// keeps the status receiver and sends nothing (Robolectric's own at once sends a reply with no
// status); answer then sends the installer's reply through it, with the session's id, as Android's
// installer does.
package com.welmerio.spillway.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class DeviceInstallerSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Static, so each commit, from any session, replaces the last receiver; Android's installer
     * answers each session's own receiver.
     */
    private static IntentSender committed;
    private static int committedId;

    @Implementation
    protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
        committedId = ReflectionHelpers.getField(this, "sessionId");
    }

    /** Sends reply (EXTRA_STATUS and the rest) to the receiver of the last commit. */
    public static void answer(Intent reply) throws IntentSender.SendIntentException {
        reply.putExtra(PackageInstaller.EXTRA_SESSION_ID, committedId);
        committed.sendIntent(RuntimeEnvironment.getApplication(), 0, reply, null, null);
    }
}
