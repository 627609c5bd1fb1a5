package app.update;

import app.core.VersionCompat;

import android.content.Intent;

import com.zenbefen.zenbefen.MainActivity;

public final class BlackBoxController {
    public static boolean started;
    public final MainActivity activity;
    public final BlackBoxStore store;
    public G3.p_2 channel;
    public boolean openDispatched;
    public long openRequestId = 0;
    public boolean openPending = false;
    public boolean channelReady = false;
    public long handledRequestId = 0;

    public BlackBoxController(MainActivity mainActivity) {
        g4.i.e(mainActivity, "activity");
        this.activity = mainActivity;
        this.store = new BlackBoxStore(mainActivity);
    }

    public static final MainActivity activityOf(BlackBoxController controller) {
        return controller.activity;
    }

    public static final long handledRequestIdOf(BlackBoxController controller) {
        return controller.handledRequestId;
    }

    /**
     * Both "token" and "build" must be present and pass the VersionCompat checks. A missing value
     * throws IllegalStateException, and a present but invalid one throws IllegalArgumentException.
     */
    public static final app.update.Credentials readCredentials(G3.m_2 r) {
        String str = (String) r.a("token");

        if (str == null) {
            throw new IllegalStateException("Missing credential".toString());
        } else {
            String str2 = (String) r.a("build");

            if (str2 == null) {
                throw new IllegalStateException("Missing build".toString());
            } else if (VersionCompat.isValidToken(str) && VersionCompat.isValidBuild(str2)) {
                return new app.update.Credentials(str, str2);
            } else {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
        }
    }

    /**
     * Every matching intent raises openRequestId by one, so each open request gets a new id.
     * Clearing the action means the same intent object is ignored if it is passed in again.
     */
    public final void handleIntent(Intent intent) {
        if (g4.i.a(intent != null ? intent.getAction() : null, "com.example.barkvpn.OPEN_BLACK_BOX")) {
            if (intent != null) {
                intent.setAction(null);
            }

            this.openPending = true;
            long requestId = this.openRequestId + 1;
            this.openRequestId = requestId;

            // Before the channel is ready, the request is only recorded through openPending and
            // the new id. Nothing is dispatched here.
            if (this.channelReady) {
                this.openDispatched = true;
                G3.p_2 ch = this.channel;

                if (ch != null) {
                    ch.a("openBlackBox", null, new app.update.ProbeListener(this, requestId));
                }
            }
        }
    }
}
