package com.welmerio.spillway.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android side of Spillway's application updater.
 *
 * Hands a downloaded APK to PackageInstaller as a session and reports every step to Godot as a
 * JSON document on the "update_event" signal. Where Android allows it the install runs without a
 * prompt; otherwise Android's own prompt is shown once the player asks for it.
 */
public class SpillwayUpdater extends GodotPlugin {

    private static final String TAG = "SpillwayUpdater";

    /** "update_event" with one JSON document (one of the events below), as a String. */
    private static final SignalInfo EVENT = new SignalInfo("update_event", String.class);

    /** Our own action, so the status can only ever reach this process. */
    private static final String ACTION = "com.welmerio.spillway.update.INSTALL_STATUS";

    /** One plugin, one worker: stagings run in order. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Guards sessionId, stagedCode, committed, confirmIntent, autoInstall, inFront and
     * playerAsked.
     */
    private final Object lock = new Object();

    private BroadcastReceiver receiver;

    // ---- Mutable state, all of it behind lock. ----

    /** The session we own, or -1. */
    private int sessionId = -1;

    /** Version code of the staged APK, or 0. */
    private long stagedCode = 0;

    /** The staged session has been committed. */
    private boolean committed = false;

    /**
     * The intent Android handed over with pending_user_action. It stays null until then, and it is
     * cleared when the session ends.
     */
    private Intent confirmIntent;

    /** Commit the staged update silently when the app leaves the front. */
    private boolean autoInstall = false;

    /** True while the Godot activity is in the foreground. */
    private boolean inFront = true;

    /** The player asked for the install, so Android's prompt may be shown as soon as it arrives. */
    private boolean playerAsked = false;

    public SpillwayUpdater(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "SpillwayUpdater";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return Collections.singleton(EVENT);
    }

    @Override
    public View onMainCreate(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStatus(intent);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        Context application = app();
        // RECEIVER_NOT_EXPORTED exists from API 33; below it, a signature permission that only this
        // app holds keeps other apps' broadcasts out. Registering on the application context ties
        // the receiver to onMainCreate and onMainDestroy, not to one activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            application.registerReceiver(receiver, filter,
                    application.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        return super.onMainCreate(activity);
    }

    @Override
    public void onMainDestroy() {
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. Destroy carries on either way.
            try { app().unregisterReceiver(receiver); } catch (IllegalArgumentException e) { /* already gone */ }
            receiver = null;
        }
        super.onMainDestroy();
    }

    @Override
    public void onMainResume() {
        synchronized (lock) { inFront = true; }
        super.onMainResume();
    }

    @Override
    public void onMainPause() {
        synchronized (lock) {
            inFront = false;

            // Install silently while the player is away, when that is allowed.
            if (autoInstall && sessionId >= 0 && !committed && silentPossible()) {
                Log.i(TAG, "UPDATE committing " + stagedCode + " as the app leaves the front");
                // Cleared so a pending_user_action reply to this commit does not open the prompt
                // by itself. The log line below also reads it.
                playerAsked = false;
                commitLocked();
            }
        }
        super.onMainPause();
    }

    private Context app() {
        Context context = getContext();
        // Falls back to the plain context when there is no application context.
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private boolean canInstall() {
        return app().getPackageManager().canRequestPackageInstalls();
    }

    private boolean silentPossible() {
        // setRequireUserAction exists only from API 31, and it also needs the permission to
        // request installs.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && canInstall();
    }

    // ---- The installed version ----

    private long installedCode() {
        try {
            // Returns 0 when the package is not found, so any positive download code then counts
            // as newer.
            return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // ---- Everything the updater knows ----

    @UsedByGodot
    public String describe() {
        JSONObject out = new JSONObject();
        synchronized (lock) {
            put(out, "sdk", android.os.Build.VERSION.SDK_INT);
            put(out, "version_code", installedCode());
            put(out, "can_install", canInstall());
            put(out, "silent", silentPossible());
            put(out, "staged", sessionId >= 0);
            put(out, "staged_code", stagedCode);
            put(out, "waiting", confirmIntent != null);
        }
        return out.toString();
    }

    // ---- Inspection: the checks an install would be refused under, before the refusal ----

    @UsedByGodot
    public String inspect(String path) {
        return inspectApk(path).toString();
    }

    /**
     * Package, version and signer of the APK at path.
     */
    private JSONObject inspectApk(String path) {
        JSONObject out = new JSONObject();
        put(out, "ok", false);
        PackageManager packageManager = app().getPackageManager();
        String me = app().getPackageName();

        File apk = new File(path);
        if (!apk.isFile()) return refuse(out, "missing", "The downloaded update is gone.");

        // GET_SIGNING_CERTIFICATES fills signingInfo, which sameSigner reads.
        PackageInfo info = packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null)
            return refuse(out, "unreadable", "The downloaded update is not an app Android can read.");
        if (!me.equals(info.packageName))
            return refuse(out, "other_app", "The download is another app (" + info.packageName + ").");

        long code = info.getLongVersionCode();
        put(out, "version_code", code);
        long installed = installedCode();
        // Equal codes are refused too. For example, installed 42 and download 42 gives "older".
        if (code <= installed)
            return refuse(out, "older", "Build " + code + " is not newer than " + installed + ".");

        // Android refuses an update signed with another key.
        if (!sameSigner(packageManager, me, info))
            return refuse(out, "other_key", "Build " + code + " is signed with another key.");

        put(out, "ok", true);
        put(out, "reason", "");
        put(out, "message", "");
        return out;
    }

    private static JSONObject refuse(JSONObject out, String reason, String message) {
        put(out, "reason", reason);
        put(out, "message", message);
        return out;
    }

    /**
     * Every signer of the APK must also be a signing certificate of the installed app, as
     * packageManager sees it.
     */
    private static boolean sameSigner(PackageManager packageManager, String me, PackageInfo theirs) {
        try {
            android.content.pm.SigningInfo their = theirs.signingInfo;
            if (their == null) return false;
            Signature[] signers = their.getApkContentsSigners();
            // An APK with no signers is refused.
            if (signers == null || signers.length == 0) return false;
            // With several signers, each one must be known to the installed app.
            for (Signature signer : signers)
                if (!packageManager.hasSigningCertificate(me, signer.toByteArray(),
                        PackageManager.CERT_INPUT_RAW_X509))
                    return false;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "UPDATE signer check failed", e);
            return false;
        }
    }

    // ---- Staging: one copy, to the APK which was inspected ----

    /**
     * Open the session, copy the APK into it, fsync. On the worker; reported back as an event.
     *
     * Refused while a commit is under way and Android has not asked for the player yet.
     */
    @UsedByGodot
    public boolean stage(String path) {
        synchronized (lock) {
            // Once committed, the installer is working on the session until Android hands over a
            // prompt. A new stage would abandon it. With a prompt waiting, staging may replace it.
            if (committed && confirmIntent == null) return false;
        }
        // True means only that the work was queued. The outcome arrives later as a staged, refused
        // or failure event.
        worker.execute(() -> doStage(path));
        return true;
    }

    private void doStage(String path) {
        JSONObject inspection = inspectApk(path);
        if (!inspection.optBoolean("ok")) {
            JSONObject event = event("refused");
            put(event, "reason", inspection.optString("reason"));
            put(event, "message", inspection.optString("message"));
            put(event, "version_code", inspection.optLong("version_code"));
            emit(event);
            return;
        }
        long code = inspection.optLong("version_code");

        PackageInstaller.Session session;
        PackageInstaller installer = app().getPackageManager().getPackageInstaller();
        int opened = -1;
        synchronized (lock) {
            // Checked again under the lock, because a commit may have started between stage() and
            // this run on the worker.
            if (committed && confirmIntent == null) {
                JSONObject event = event("failure");
                put(event, "reason", "busy");
                put(event, "message", "another install is under way");
                emit(event);
                return;
            }
            // Abandons every session this app owns, including leftovers from earlier runs, not
            // only the one in sessionId.
            abandonMineLocked(); // Drop any earlier session of ours first.
        }

        File source = new File(path);
        try {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(app().getPackageName());
            // The session is told the full size before any bytes are written.
            params.setSize(source.length());
            params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

            opened = installer.createSession(params);
            session = installer.openSession(opened);
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = session.openWrite("base.apk", 0, source.length())) {
                byte[] buffer = new byte[65536];
                // read returns -1 at end of file, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                // Flushes the written bytes to storage before the session is closed and later
                // committed.
                session.fsync(out);
            } finally {
                session.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "UPDATE staging failed", e);
            // opened is set only once createSession returned. The session is abandoned so no
            // half-written session stays behind.
            if (opened >= 0) {
                try { installer.abandonSession(opened); } catch (Exception ignored) { /* best effort */ }
            }
            JSONObject event = event("failure");
            put(event, "reason", "stage");
            put(event, "message", "Android would not take the update: " + e.getMessage());
            emit(event);
            return;
        }

        // Staged state is set only after the copy and fsync succeed, so describe never reports a
        // half-written session.
        synchronized (lock) {
            sessionId = opened;
            stagedCode = code;
            committed = false;
            confirmIntent = null;
        }
        Log.i(TAG, "UPDATE staged " + code + " in session " + opened);
        JSONObject event = event("staged");
        put(event, "version_code", code);
        put(event, "silent", silentPossible());
        emit(event);
    }

    // ---- Install ----

    /** Lets the staged update install silently when the app leaves the front. */
    @UsedByGodot
    public void setAutoInstall(boolean on) {
        synchronized (lock) { autoInstall = on; }
    }

    /**
     * The button was tapped. Commits if nothing is committed yet, and otherwise shows Android's
     * prompt if one has been handed over.
     */
    @UsedByGodot
    public boolean installNow() {
        synchronized (lock) {
            if (sessionId < 0) return false;
            playerAsked = true;
            // The first tap commits. Later taps show the prompt if Android has handed one over,
            // and return false otherwise.
            return committed ? launchConfirmLocked() : commitLocked();
        }
    }

    /**
     * Shows Android's prompt. True when it could be started.
     */
    @UsedByGodot
    public boolean confirm() {
        synchronized (lock) {
            // Set even without a prompt yet, so a pending_user_action that arrives while in front
            // opens it at once.
            playerAsked = true;
            return launchConfirmLocked();
        }
    }

    /** Abandons every session this app owns and clears the staged state. */
    @UsedByGodot
    public void forget() {
        synchronized (lock) { abandonMineLocked(); }
    }

    private void abandonMineLocked() {
        PackageInstaller installer = app().getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            try { installer.abandonSession(session.getSessionId()); } catch (Exception ignored) { /* done already */ }
        }
        sessionId = -1;
        stagedCode = 0;
        committed = false;
        confirmIntent = null;
    }

    /** The installer fills in the status extras, so the PendingIntent must be mutable. */
    private boolean commitLocked() {
        Context app = app();
        // setPackage makes the broadcast explicit to this app, matching the receiver registered
        // for ACTION.
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        // The request code is the session id, so each session gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT only replaces the extras of one with the same id.
        PendingIntent callback = PendingIntent.getBroadcast(app, sessionId, intent, flags);
        try (PackageInstaller.Session session =
                     app.getPackageManager().getPackageInstaller().openSession(sessionId)) {
            session.commit(callback.getIntentSender());
            // Set only after commit returned without throwing.
            committed = true;
        } catch (Exception e) {
            Log.w(TAG, "UPDATE commit failed", e);
            sessionId = -1;
            committed = false;
            JSONObject event = event("failure");
            put(event, "reason", "commit");
            put(event, "message", "Android would not start the install: " + e.getMessage());
            emit(event);
            return false;
        }
        Log.i(TAG, "UPDATE committed " + stagedCode + (playerAsked ? " (player tapped)" : " (app left the front)"));
        JSONObject event = event("installing");
        put(event, "version_code", stagedCode);
        emit(event);
        return true;
    }

    private boolean launchConfirmLocked() {
        Activity activity = getActivity();
        if (confirmIntent == null || activity == null) return false;
        // Copied, so the stored intent keeps its own flags.
        Intent ask = new Intent(confirmIntent);
        ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(ask);
        } catch (Exception e) {
            // The intent stays, so the player's next tap can try again.
            Log.w(TAG, "UPDATE could not show the prompt", e);
            return false;
        }
        Log.i(TAG, "UPDATE showing Android's install prompt");
        return true;
    }

    // ---- The installer's reply ----

    private void onStatus(Intent received) {
        // A missing status counts as a plain failure.
        int status = received.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = received.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i(TAG, "UPDATE status " + status + " " + message);
        JSONObject event;
        synchronized (lock) {
            // A reply for another session than the staged one (abandoned by stage or forget) leaves
            // the staged session alone.
            if (sessionId >= 0 && received.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId) != sessionId)
                return;
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The session is still ours; only going forward waits on a tap.
                confirmIntent = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                        ? received.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                        : received.getParcelableExtra(Intent.EXTRA_INTENT);
                event = event("pending_user_action");
                put(event, "version_code", stagedCode);
                emit(event);
                // The player already asked, so show the prompt now.
                if (playerAsked && inFront) launchConfirmLocked();
                return;
            }
            // Every status other than pending_user_action ends the session, so the session fields
            // are cleared.
            long code = stagedCode;
            sessionId = -1;
            committed = false;
            confirmIntent = null;
            if (status == PackageInstaller.STATUS_SUCCESS) {
                stagedCode = 0;
                event = event("success");
                put(event, "version_code", code);
            } else {
                event = event("failure");
                put(event, "reason", statusName(status));
                put(event, "status", status);
                put(event, "message", message == null ? "" : message);
                put(event, "version_code", code);
            }
        }
        // Emitted after the lock is released.
        emit(event);
    }

    private static String statusName(int status) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "aborted";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "blocked";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "conflict";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "incompatible";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "invalid";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "storage";
            default: return "failure";
        }
    }

    // ---- Events out ----

    private static JSONObject event(String name) {
        JSONObject event = new JSONObject();
        put(event, "event", name);
        return event;
    }

    private void emit(JSONObject event) {
        emitSignal(EVENT.getName(), event.toString());
    }

    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (JSONException ignored) { /* cannot happen for string keys */ }
    }
}
