/*
 * Runnable with two jobs chosen by the constructor, which stores their inputs in shared fields of
 * different types. Kind 0 shows a popup menu for a picker and answers its channel result when it
 * cannot. It marks a shared finished flag so the result is answered at most once. Kind 1 snapshots
 * a view tree into a Sentry ViewHierarchy, publishes it through an AtomicReference and releases a
 * latch for the waiting thread.
 */
package app.update;

import app.camera.ActionDispatcher;

import androidx.appcompat.view.menu.MenuPopupHelper;

import io.flutter.plugin.common.MethodChannel;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zenbefen.zenbefen.MainActivity;

import io.sentry.ILogger;
import io.sentry.android.core.ViewHierarchyEventProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class ViewTask implements Runnable {
    public final int kind;
    public final Object holder;
    public final Object anchor;
    public final View view;
    public final Object done;
    public final Object logger;

    /**
     * Kind 0: holder is the picker, anchor the popup, done the finished flag and logger the
     * channel result.
     */
    public ViewTask(
            ModePicker picker,
            ModePopup popup,
            View popupLayer,
            Ref.BooleanRef finished,
            MethodChannel.Result result) {
        this.kind = 0;
        this.holder = picker;
        this.anchor = popup;
        this.view = popupLayer;
        this.done = finished;
        this.logger = result;
    }

    /**
     * Kind 1: holder is the output reference, anchor the allowed classes, done the latch and
     * logger the Sentry logger.
     */
    public ViewTask(
        final AtomicReference viewHierarchyRef,
        final View rootView,
        final List allowedClasses,
        final CountDownLatch latch,
        final ILogger logger
    )

    {
        this.kind = 1;
        this.holder = viewHierarchyRef;
        this.view = rootView;
        this.anchor = allowedClasses;
        this.done = latch;
        this.logger = logger;
    }

    @Override public void run() {
        switch(this.kind) {
        case 0:
            final ModePicker picker = (ModePicker)this.holder;
            ModePopup current = picker.current;
            ModePopup popup = ((ModePopup) this.anchor);
            MenuPopupHelper helper = popup.helper;

            View popupLayer = view;
            Ref.BooleanRef finished = ((Ref.BooleanRef) done);
            MethodChannel.Result result = ((MethodChannel.Result) logger);
            // The popup is shown only if it is still the picker's current one, the activity is not
            // finishing and the layer is attached. Otherwise the request is closed with a null
            // success.
            if ( current == popup && !picker.activity.isFinishing()
                    && popupLayer.isAttachedToWindow() )
            {
                try {
                    // A popup that is already showing is left alone, so running the task again
                    // does nothing.
                    if ( !helper.isShowing() ) {
                        // tryShow shows the popup unless the helper has no anchor; show then finds
                        // it showing and returns.
                        if ( !helper.tryShow(0, 0) )
                            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                        helper.show(0, 0);
                    }
                }
                 catch ( RuntimeException openError ) {
                    // The flag check means the result is answered at most once, even if another
                    // path set the flag first.
                    if ( !finished.element ) {
                        finished.element = true;
                        if ( picker.current == popup ) picker.current = null;
                        // The picker and the popup drop their references to this session before
                        // cleanup.
                        popup.session = null;
                        try {
                            // A failure while dismissing is caught, so the layer removal and the
                            // error reply still happen.
                            if ( helper.isShowing() )
                                helper.dismiss();
                        }
                         catch ( Throwable cleanupError ) {
                            ResultKt.createFailure(cleanupError);
                        }
                        ViewParent parent = popupLayer.getParent();
                        ViewGroup removableParent =
                            parent instanceof ViewGroup
                            ? (ViewGroup) parent
                            : null;
                        if ( removableParent != null )
                            removableParent.removeView(popupLayer);
                        Pair domain = new Pair("domain", "BarkVPN");
                        // The error code comes from a sequence seeded with openError and capped at
                        // 8 items by take, then mapped and filtered by ActionDispatcher steps.
                        Sequence limited = SequencesKt.take(
                            SequencesKt.generateSequence(openError, new ActionDispatcher(6)), 8);
                        Sequence derived = SequencesKt.map(limited, new ActionDispatcher(7));
                        Sequence filtered = SequencesKt.filterNot(derived, new ActionDispatcher(18));
                        java.util.Iterator iterator = filtered.iterator();
                        // Last value of the sequence; 9100 when it is empty.
                        Object last = null;
                        if ( iterator.hasNext() ) {
                            last = iterator.next();
                            while ( iterator.hasNext() )
                                last = iterator.next();
                        }
                        Integer code = (Integer) last;
                        int codeValue = code != null ? code.intValue() : 9100;
                        // The error reply carries a fixed domain and the derived code.
                        result.error(
                            "unavailable",
                            "Cannot present menu",
                            MapsKt.mapOf(
                                domain,
                                new Pair("code", Integer.valueOf(codeValue))
                            )
                        );
                    }
                }

            } else if ( !finished.element ) {
                // The popup cannot be shown here, so the layer is removed and the result gets a
                // null success.
                finished.element = true;
                ViewParent parent = popupLayer.getParent();
                ViewGroup removableParent =
                    parent instanceof ViewGroup
                    ? (ViewGroup) parent
                    : null;
                if ( removableParent != null )
                    removableParent.removeView(popupLayer);
                result.success(null);
            }
            break;
        case 1:
            AtomicReference viewHierarchyRef =
            ((AtomicReference)this.holder);
            final View rootView = view;
            final List allowedClasses = (List)this.anchor;
            final CountDownLatch latch = (CountDownLatch)this.done;
            // A failure is only logged at ERROR, and the reference is not set.
            try {
                // The tree holds exactly one child under the root type "android_view_system": the
                // first window node from the snapshot.
                final List<io.sentry.protocol.ViewHierarchyNode> children = new ArrayList<>(1);
                final io.sentry.protocol.ViewHierarchy nativeTree =
                    new io.sentry.protocol.ViewHierarchy("android_view_system", children);
                // The processor's public snapshot builds the root's node and walks its children
                // with the exporters (its node and child steps are private).
                final io.sentry.protocol.ViewHierarchyNode node = ViewHierarchyEventProcessor.snapshotViewHierarchy(rootView, allowedClasses).getWindows().get(0);
                children.add(node);

                // The reference is set before countDown, so a thread released by the latch reads
                // the finished tree.
                viewHierarchyRef.set(nativeTree);
                latch.countDown();
            }
             catch ( Throwable exception ) {
                ((ILogger)this.logger).log(io.sentry.SentryLevel.ERROR, "Failed to process view hierarchy.", exception);
            }
        }

    }

}
