/*
 * Packs a set of small one-argument callbacks into one Function1 class, and the caseIndex fixed at
 * construction picks which one invoke runs. Each branch casts its argument to the type it expects,
 * so an argument of the wrong type fails with ClassCastException. The branches format a byte as
 * two hex digits, read a field or cause from an object, map exceptions to numeric codes, test age
 * or nullness, and update static state in NetworkTracker and TransportProbe. Branches that have no
 * value to give return Unit.INSTANCE, which is the result a Kotlin caller of a Unit-returning
 * lambda expects.
 */
package app.camera;

import android.content.res.Resources;
import android.net.Network;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.WindowManager;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

import app.update.HomeNetworkMonitor;
import app.update.ProbeConnection;
import app.update.Round;
import app.update.ServiceCallback;
import app.update.TransportProbe;

import app.service.NetworkTracker;

import com.zenbefen.zenbefen.BarkNativeCommand;
import com.squareup.wire.KotlinConstructorBuilder;
import com.squareup.wire.Message;
import com.squareup.wire.internal.MessageBinding;

import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * One-argument function whose behaviour caseIndex selects.
 */
public final class ActionDispatcher implements Function1 {
    /**
     * Fixed at construction. Values 0 to 18 select a branch, and any other value, including a
     * negative one, falls to the default branch.
     */
    public final int caseIndex;

    public ActionDispatcher(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    /**
     * Returns the chosen branch's result boxed as Object. Branches that only run a check or a side
     * effect return Unit.INSTANCE.
     */
    @Override
    public final Object invoke(Object p0) {
        switch (caseIndex) {
            case 0: {
                Void it = (Void) p0;
                return Unit.INSTANCE;
            }
            case 1: {
                byte it = ((Byte) p0).byteValue();
                // Masking with 255 turns the signed byte into 0..255 before formatting. So -1
                // becomes 255 and prints as "ff", and 10 prints as "0a".
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(it & 255)}, 1));
            }
            case 2: {
                Round it = (Round) p0;
                Intrinsics.checkNotNullParameter(it, "it");
                return it.roundId;
            }
            case 3: {
                ProbeConnection it = (ProbeConnection) p0;
                Intrinsics.checkNotNullParameter(it, "it");
                return Unit.INSTANCE;
            }
            case 4: {
                boolean it = ((Boolean) p0);
                // Only reads the executor; its value is not used.
                ScheduledExecutorService executor = HomeNetworkMonitor.executor;
                return Unit.INSTANCE;
            }
            case 5: {
                JSONObject it = (JSONObject) p0;
                Intrinsics.checkNotNullParameter(it, "it");
                // The record is older than seven days.
                return it.optLong("at") < System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;
            }
            case 6: {
                Throwable it = (Throwable) p0;
                Intrinsics.checkNotNullParameter(it, "it");
                // Gives back only the direct cause, which is null when the throwable has none.
                return it.getCause();
            }
            case 7: {
                int exitCode;
                Throwable cause = (Throwable) p0;
                Intrinsics.checkNotNullParameter(cause, "cause");
                // The tests run in order and the first match picks the code. Any other throwable
                // leaves the code at 0.
                if (cause instanceof InflateException) {
                    exitCode = 9101;
                } else if (cause instanceof Resources.NotFoundException) {
                    exitCode = 9102;
                } else if (cause instanceof WindowManager.BadTokenException || cause instanceof WindowManager.InvalidDisplayException) {
                    exitCode = 9103;
                } else if (cause instanceof UnsupportedOperationException) {
                    exitCode = 9104;
                } else if (cause instanceof IllegalStateException) {
                    exitCode = 9105;
                } else {
                    exitCode = 0;
                }
                // A zero code becomes null, so callers get null rather than 0 for a throwable with
                // no code.
                return exitCode > 0 ? Integer.valueOf(exitCode) : null;
            }
            case 8: {
                String command = (String) p0;
                BarkNativeCommand instance = BarkNativeCommand.INSTANCE;
                return Unit.INSTANCE;
            }
            case 9: {
                Bundle it = (Bundle) p0;
                // The same null check as the other branches, under the receiver name. The bundle
                // itself is not read.
                Intrinsics.checkNotNullParameter(it, "<this>");
                return Unit.INSTANCE;
            }
            case 10: {
                ProbeConnection pending = (ProbeConnection) p0;
                Intrinsics.checkNotNullParameter(pending, "it");
                // Compared by reference. The shared pending task is cleared only when it is this
                // same connection, so a newer task stored in the meantime stays in place.
                if (TransportProbe.pendingTask == pending) {
                    TransportProbe.pendingTask = null;
                }
                return Unit.INSTANCE;
            }
            case 11: {
                byte it = ((Byte) p0).byteValue();
                // The Byte is formatted directly. Formatter treats a negative byte as unsigned for
                // %x, so -1 still prints as "ff", the same as the masked branches.
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(it)}, 1));
            }
            case 12: {
                byte it = ((Byte) p0).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(it)}, 1));
            }
            case 13: {
                byte it = ((Byte) p0).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(it & 255)}, 1));
            }
            case 14: {
                ((ServiceCallback) p0).onListUpdated();
                return Unit.INSTANCE;
            }
            case 15: {
                String tag = (String) p0;
                Log.w("A/BoxService", tag + " cleanup failed");
                return Unit.INSTANCE;
            }
            case 16: {
                // The network is stored before the listener runs, so a listener that reads
                // NetworkTracker.currentNetwork sees the new value.
                Network it = NetworkTracker.currentNetwork = (Network) p0;
                NetworkTracker.listener.onNetworkChanged(it);
                return Unit.INSTANCE;
            }
            case 17: {
                Message.Builder it = (Message.Builder) p0;
                Intrinsics.checkNotNullParameter(it, "builder");
                // Only builders that are KotlinConstructorBuilder instances are accepted. Any
                // other Message.Builder fails the cast.
                return ((KotlinConstructorBuilder) it).build();
            }
            case 18: {
                // True exactly when the argument is null. No cast is done, so an argument of any
                // type is accepted.
                return p0 == null;
            }
            default: {
                CoroutineContext.Element element = (CoroutineContext.Element) p0;
                // Anything that is not a CoroutineDispatcher maps to null. A non-Element argument
                // fails the cast.
                return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
            }
        }
    }

    // This constructor always uses branch 17.
    public ActionDispatcher(MessageBinding source) {
        this.caseIndex = 17;
    }

}
