package app.update;

import app.core.VersionCompat;

import android.content.Intent;

import com.zenbefen.zenbefen.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class BlackBoxController {
    public static boolean started;
    public final MainActivity activity;
    public final BlackBoxStore store;
    public MethodChannel channel;
    public boolean openSent;
    public long openCount = 0;
    public boolean openRequested = false;
    public boolean channelReady = false;
    public long lastSeen = 0;

    public BlackBoxController(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "activity");
        this.activity = mainActivity;
        this.store = new BlackBoxStore(mainActivity);
    }

    public static final MainActivity activityOf(BlackBoxController controller) {
        return controller.activity;
    }

    public static final long lastSeenOf(BlackBoxController controller) {
        return controller.lastSeen;
    }

    /**
     * Both "token" and "build" must be present and pass the VersionCompat checks. A missing value
     * throws IllegalStateException, and a present but invalid one throws IllegalArgumentException.
     */
    public static final Credentials readCredentials(MethodCall call) {
        String token = call.argument("token");

        if (token == null) {
            throw new IllegalStateException("Missing credential");
        } else {
            String build = call.argument("build");

            if (build == null) {
                throw new IllegalStateException("Missing build");
            } else if (VersionCompat.isValidToken(token) && VersionCompat.isValidBuild(build)) {
                return new Credentials(token, build);
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
    }

    /**
     * Every matching intent raises openCount by one, so each open request gets a new id.
     * Clearing the action means the same intent object is ignored if it is passed in again.
     */
    public final void handleIntent(Intent intent) {
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.example.barkvpn.OPEN_BLACK_BOX")) {
            if (intent != null) {
                intent.setAction(null);
            }

            this.openRequested = true;
            long requestId = this.openCount + 1;
            this.openCount = requestId;

            // Before the channel is ready, the request is only recorded through openRequested and
            // the new id. Nothing is dispatched here.
            if (this.channelReady) {
                this.openSent = true;
                MethodChannel ch = this.channel;

                if (ch != null) {
                    ch.invokeMethod("openBlackBox", null, new OpenBlackBoxResult(this, requestId));
                }
            }
        }
    }

    // The store operations of the "app.example.vpn/black_box" calls. BlackBoxCallHandler runs each
    // on Dispatchers.IO; their bodies are the compiled blocks (the *Job classes), none of which
    // suspends, so each is run to its end on the calling thread.

    /** The current credential as a {token, build} map, or null. */
    public final Map load() {
        return (Map) new CredentialLoader(this, null).invokeSuspend(Unit.INSTANCE);
    }

    /** The current credential, or null. */
    public final Credentials loadCurrent() {
        return (Credentials) new CredentialLoadCoroutine(this, null).invokeSuspend(Unit.INSTANCE);
    }

    /** Validates the credential and stores it as the current one. */
    public final void save(Credentials credentials) {
        new KeyValidationJob(this, credentials, null).invokeSuspend(Unit.INSTANCE);
    }

    /** Moves the credential to pending; when it is the current one, current is cleared. */
    public final void retire(Credentials credentials) {
        new ClearCredentialJob(this, credentials, null).invokeSuspend(Unit.INSTANCE);
    }

    /** The pending credentials as {token, build} maps. */
    public final List pendingRevocations() {
        return (List) new LoadListJob(this, null).invokeSuspend(Unit.INSTANCE);
    }

    /** Removes the credential from pending. */
    public final void acknowledgeRevocation(Credentials credentials) {
        new RemoveEntryJob(this, credentials, null).invokeSuspend(Unit.INSTANCE);
    }

    /** The current credential and cursor while notifications are on, else null. */
    public final Pair notificationConsent() {
        return (Pair) new LoadStateJob(this, null).invokeSuspend(Unit.INSTANCE);
    }

    /** The credential and cursor the notification service would stream for, else null. */
    public final Pair loadNotificationTarget() {
        return (Pair) new LoadSnapshotJob(this, null).invokeSuspend(Unit.INSTANCE);
    }

    /** Turns notifications on when the credential is the current one; returns whether it did. */
    public final boolean enableNotifications(Credentials credentials) {
        return (Boolean) new ReadEntryJob(this, credentials, null).invokeSuspend(Unit.INSTANCE);
    }

    /** Turns notifications off, whatever the current credential. */
    public final void disableNotifications() {
        new ResetFlagJob(this, null).invokeSuspend(Unit.INSTANCE);
    }
}
