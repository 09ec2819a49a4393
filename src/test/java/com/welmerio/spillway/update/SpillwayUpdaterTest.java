/*
 * Drives SpillwayUpdater as Example loads it, reading each state change from the update_event JSON
 * it emits and from describe. Before each test, the installed build is patched in, install
 * permission is off, and a fresh activity loads the plugin with its signals queued. The helpers
 * build on one another: stageNewer stages version 3, tapped commits it through installNow, and
 * reply plays the installer's answer to that commit through DeviceInstallerSession.
 */
package com.welmerio.spillway.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.welmerio.spillway.example.Example;
import com.welmerio.spillway.stubs.DeviceInstallerSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** Each job through the plugin as Example loads it: the installed build is version 2, key a. */
@RunWith(RobolectricTestRunner.class)
public class SpillwayUpdaterTest {
    private static final String APKS = "src/test/resources/apks/";

    /**
     * Blocking, because staging reports from the plugin's worker thread and event() has to wait
     * for it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Application app;
    private Activity activity;
    private SpillwayUpdater updater;

    @Before
    public void load() throws Exception {
        Example.install(APKS + "installed.apk");
        app = RuntimeEnvironment.getApplication();
        // Permission is off before the plugin loads, so every test starts where describe reports
        // can_install and silent as false.
        canInstall(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        updater = (SpillwayUpdater) Example.load(activity, events::add);
    }

    // ---- Helpers ----

    /** The next update_event, once the main looper has run. */
    private JSONObject event() throws Exception {
        // The looper runs first so that replies delivered to the status receiver on the main
        // thread get handled. Then it waits up to 30 seconds for a worker's event and fails with
        // no update_event if none comes.
        shadowOf(Looper.getMainLooper()).idle();
        String event = events.poll(30, TimeUnit.SECONDS);
        assertNotNull("no update_event", event);
        return new JSONObject(event);
    }

    private void noEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        // Looks only at what is queued once the looper has run; unlike event(), it does not wait.
        assertNull(events.poll());
    }

    private JSONObject describe() throws Exception {
        return new JSONObject(updater.describe());
    }

    private void canInstall(boolean allowed) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    private void stageNewer() throws Exception {
        assertTrue(updater.stage(APKS + "newer.apk"));
        // Consumes the staged event, so the next helper starts from an empty queue.
        assertEquals("staged", event().getString("event"));
    }

    /** Staged, then committed by the player's tap. */
    private void tapped() throws Exception {
        stageNewer();
        // installNow returns true when it commits, and the commit is reported as installing before
        // any reply.
        assertTrue(updater.installNow());
        assertEquals("installing", event().getString("event"));
    }

    private JSONObject reply(int status) throws Exception {
        Example.answer(status, "from the installer");
        return event();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Staged and asked for, then committed silently as the app left the front; in front again. */
    private void autoInstalled() throws Exception {
        canInstall(true);
        stageNewer();
        // False because nothing awaits the player yet; the call still counts as the player asking,
        // which the pause commit below then forgets.
        assertFalse(updater.confirm());
        updater.setAutoInstall(true);
        // With auto install on and silent installs allowed, leaving the front commits the staged
        // build.
        updater.onMainPause();
        assertEquals("installing", event().getString("event"));
        updater.onMainResume();
    }

    // ---- 1. Loading by Godot ----

    @Test
    public void loadsAndHoldsTheStatusReceiverUntilDestroyed() throws Exception {
        assertEquals("SpillwayUpdater", updater.getPluginName());
        assertEquals("update_event", updater.getPluginSignals().iterator().next().getName());
        // The first registered receiver is the status receiver; it sits on the application's base
        // context, not the activity, and carries the not-exported flag.
        ShadowApplication.Wrapper receiver = shadowOf(app).getRegisteredReceivers().get(0);
        assertEquals(app.getBaseContext(), receiver.getContext());
        assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);

        tapped();
        updater.onMainDestroy();
        // Destroy unregisters it, so the installer's later reply reaches nothing and no event
        // follows.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        Example.answer(PackageInstaller.STATUS_SUCCESS, null);
        noEvent();

        // Below API 33 only holders of the app's own permission reach the receiver: the installer does.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 and onMainCreate runs again on the same plugin, registering a
        // new receiver; finally restores the real level so no later test sees 32.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            updater.onMainCreate(activity);
            assertEquals(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION",
                    shadowOf(app).getRegisteredReceivers().get(0).broadcastPermission);
            assertEquals("success", reply(PackageInstaller.STATUS_SUCCESS).getString("event"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // ---- 2. describe ----

    @Test
    public void describesTheInstalledBuildAndTheStagedOne() throws Exception {
        // Compared as strings, so key order counts; sdk 35 is the level Robolectric runs this test
        // at.
        assertEquals("{\"sdk\":35,\"version_code\":2,\"can_install\":false,\"silent\":false,"
                + "\"staged\":false,\"staged_code\":0,\"waiting\":false}", updater.describe());
        canInstall(true);
        stageNewer();
        // silent follows can_install, and staged_code 3 is newer.apk's version code.
        assertEquals("{\"sdk\":35,\"version_code\":2,\"can_install\":true,\"silent\":true,"
                + "\"staged\":true,\"staged_code\":3,\"waiting\":false}", updater.describe());
    }

    // ---- 3. inspect ----

    @Test
    public void inspectAcceptsOnlyANewerBuildWithTheInstalledKey() throws Exception {
        JSONObject newer = new JSONObject(updater.inspect(APKS + "newer.apk"));
        assertTrue(newer.getBoolean("ok"));
        assertEquals(3, newer.getLong("version_code"));

        // Pairs of file and expected reason. installed.apk has the same version, 2, and is also
        // refused as older, so only a strictly higher code passes.
        String[][] refusals = {
            {"missing.apk", "missing"}, {"unsigned.apk", "unreadable"}, {"otherapp.apk", "other_app"}, {"older.apk", "older"},
            {"installed.apk", "older"}, {"otherkey.apk", "other_key"},
        };
        for (String[] refusal : refusals) {
            JSONObject out = new JSONObject(updater.inspect(APKS + refusal[0]));
            assertFalse(refusal[0], out.getBoolean("ok"));
            assertEquals(refusal[0], refusal[1], out.getString("reason"));
        }
    }

    // ---- 4. stage ----

    @Test
    public void stagesIntoOneSessionOfTheApp() throws Exception {
        stageNewer();
        stageNewer();
        // Staging twice leaves one session, so the second staging replaced the first.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());
        assertTrue(describe().getBoolean("staged"));
    }

    @Test
    public void stageRefusesAnApkThatInspectRefuses() throws Exception {
        // stage returns true even for a refused APK because it only queues the work; the refusal
        // comes later as an event carrying that APK's version code 1.
        assertTrue(updater.stage(APKS + "older.apk"));
        JSONObject refused = event();
        assertEquals("refused", refused.getString("event"));
        assertEquals("older", refused.getString("reason"));
        assertEquals(1, refused.getLong("version_code"));
        assertFalse(describe().getBoolean("staged"));
    }

    @Test
    public void stageWaitsWhileACommitHasNoPromptYet() throws Exception {
        tapped();
        // stage returns false while a commit still has no prompt.
        assertFalse(updater.stage(APKS + "newer.apk"));
        reply(PackageInstaller.STATUS_PENDING_USER_ACTION);
        // Once the prompt has arrived, a new staging is allowed.
        stageNewer();

        // The abandoned session's late reply leaves the new one staged.
        Example.answer(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        // answer targets the last commit, which is the abandoned session, so this reply carries
        // the old session id and is ignored.
        noEvent();
        assertTrue(describe().getBoolean("staged"));
    }

    // ---- 5. Auto install on leaving the front ----

    @Test
    public void autoInstallCommitsSilentlyOnPause() throws Exception {
        autoInstalled();
        updater.onMainPause();
        noEvent();
    }

    @Test
    public void pauseCommitsNothingUnlessAutoInstallIsOnAndSilentIsPossible() throws Exception {
        canInstall(true);
        stageNewer();
        updater.onMainPause();
        noEvent();

        canInstall(false);
        updater.setAutoInstall(true);
        // Auto install is on but the permission is off, so a silent install is not possible and
        // nothing is committed.
        updater.onMainPause();
        noEvent();
    }

    // ---- 6. installNow ----

    @Test
    public void installNowCommitsThenShowsThePromptOnceHandedOver() throws Exception {
        assertFalse(updater.installNow());
        tapped();
        // Committed but no prompt yet: the call returns false and nothing is opened.
        assertFalse(updater.installNow());
        assertNull(started());

        // The player asked and the app is in front: the prompt opens as it arrives.
        assertEquals("pending_user_action", reply(PackageInstaller.STATUS_PENDING_USER_ACTION).getString("event"));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started().getAction());
        // With the prompt held, installNow opens it again and returns true.
        assertTrue(updater.installNow());
        assertNotNull(started());
    }

    @Test
    public void installNowReportsACommitAndroidRefuses() throws Exception {
        stageNewer();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Abandoning the session behind the plugin's back makes its commit fail.
        installer.abandonSession(installer.getMySessions().get(0).getSessionId());
        assertFalse(updater.installNow());
        // The failed commit is reported with reason commit and also clears the staged build.
        assertEquals("commit", event().getString("reason"));
        assertFalse(describe().getBoolean("staged"));
    }

    // ---- 7. confirm ----

    @Test
    public void confirmOpensAPromptThatArrivesLaterInFront() throws Exception {
        autoInstalled();
        // Asking again after the pause commit, while no prompt exists, returns false but is
        // remembered.
        assertFalse(updater.confirm());
        reply(PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertNotNull(started());
        assertTrue(updater.confirm());
        assertNotNull(started());
    }

    @Test
    public void promptWaitsForThePlayerAndTheFront() throws Exception {
        // Committed on pause, which forgets that the player asked before.
        autoInstalled();
        // The player has not asked since the commit, so the prompt is held rather than opened, and
        // describe reports waiting.
        reply(PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertNull(started());
        assertTrue(describe().getBoolean("waiting"));

        // Asked, but away from the front.
        tapped();
        updater.onMainPause();
        reply(PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertNull(started());
    }

    // ---- 8. forget ----

    @Test
    public void forgetAbandonsEverySession() throws Exception {
        stageNewer();
        // forget abandons the app's sessions and resets staged_code to 0.
        updater.forget();
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
        JSONObject state = describe();
        assertFalse(state.getBoolean("staged"));
        assertEquals(0, state.getLong("staged_code"));
    }

    // ---- 9. The installer's reply ----

    @Test
    public void successEndsTheSession() throws Exception {
        tapped();
        JSONObject success = reply(PackageInstaller.STATUS_SUCCESS);
        assertEquals("success", success.getString("event"));
        assertEquals(3, success.getLong("version_code"));
        JSONObject state = describe();
        assertFalse(state.getBoolean("staged"));
        assertEquals(0, state.getLong("staged_code"));
    }

    @Test
    public void eachFailureStatusHasItsReasonAndEndsTheSession() throws Exception {
        // statuses and reasons are parallel arrays: statuses[i] must yield reasons[i].
        int[] statuses = {
            PackageInstaller.STATUS_FAILURE, PackageInstaller.STATUS_FAILURE_ABORTED,
            PackageInstaller.STATUS_FAILURE_BLOCKED, PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_STORAGE,
        };
        String[] reasons = {"failure", "aborted", "blocked", "conflict", "incompatible", "invalid", "storage"};
        for (int i = 0; i < statuses.length; i++) {
            // Each round stages and commits afresh, which works only because the previous failure
            // ended the session.
            tapped();
            // The prompt comes first, so the failure must also clear waiting.
            reply(PackageInstaller.STATUS_PENDING_USER_ACTION);
            JSONObject failure = reply(statuses[i]);
            assertEquals("failure", failure.getString("event"));
            assertEquals(reasons[i], failure.getString("reason"));
            assertEquals(statuses[i], failure.getInt("status"));
            assertEquals("from the installer", failure.getString("message"));
            JSONObject state = describe();
            assertFalse(state.getBoolean("staged"));
            assertFalse(state.getBoolean("waiting"));
        }

        // A reply with no status at all.
        DeviceInstallerSession.answer(new Intent());
        assertEquals("failure", event().getString("reason"));
    }
}
