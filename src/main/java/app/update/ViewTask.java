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

/**
 * Kind 0 shows a pending popup menu. Kind 1 captures a view hierarchy. The shared fields hold
 * different types for each kind and are cast in run.
 */
public final class ViewTask implements Runnable {
    public final int kind;
    public final Object holder;
    public final Object anchor;
    public final View view;
    public final Object done;
    public final Object logger;

    public ViewTask(
            ModePicker owner,
            ModePopup menuHelper,
            View popupLayer,
            Ref.BooleanRef finished,
            MethodChannel.Result result) {
        this.kind = 0;
        this.holder = owner;
        this.anchor = menuHelper;
        this.view = popupLayer;
        this.done = finished;
        this.logger = result;
    }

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
            final ModePicker owner0 = (ModePicker)this.holder;
            ModePopup current0 = owner0.current;
            ModePopup menuHelper0 = ((ModePopup) this.anchor);
            MenuPopupHelper helper = menuHelper0.helper;

            View popupLayer = view;
            Ref.BooleanRef finished0 = ((Ref.BooleanRef) done);
            MethodChannel.Result result0 = ((MethodChannel.Result) logger);
            // The menu is shown only while this helper is still the owner's current menu, the
            // activity is not finishing and the layer is attached. Otherwise the session closes
            // with success.
            if ( current0 == menuHelper0 && !owner0.activity.isFinishing()
                    && popupLayer.isAttachedToWindow() )
            {
                try {
                    // A helper that is already showing is left alone, so running again does
                    // nothing.
                    if ( !helper.isShowing() ) {
                        // tryShow shows the popup unless the helper has no anchor; show then finds
                        // it showing and returns.
                        if ( !helper.tryShow(0, 0) )
                            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                        helper.show(0, 0);
                    }
                }
                 catch ( RuntimeException openError0 ) {
                    // finished makes sure the result is answered at most once, whichever path gets
                    // here first.
                    if ( !finished0.element ) {
                        finished0.element = true;
                        // The owner's current menu is cleared only if it still points at this
                        // helper.
                        if ( owner0.current == menuHelper0 ) owner0.current = null;
                        menuHelper0.session = null;
                        try {
                            // A failure while dismissing is reported but does not stop the layer
                            // removal or the reply.
                            if ( helper.isShowing() )
                                helper.dismiss();
                        }
                         catch ( Throwable cleanupError0 ) {
                            ResultKt.createFailure(cleanupError0);
                        }
                        ViewParent parent0 = popupLayer.getParent();
                        ViewGroup removableParent0 =
                            parent0 instanceof ViewGroup
                            ? (ViewGroup) parent0
                            : null;
                        if ( removableParent0 != null )
                            removableParent0.removeView(popupLayer);
                        Pair domain0 = new Pair("domain", "BarkVPN");
                        // A sequence is built from the exception and capped at 8 elements. After
                        // mapping and filtering, its last value becomes the error code.
                        Sequence limited0 = SequencesKt.take(
                            SequencesKt.generateSequence(openError0, new ActionDispatcher(6)), 8);
                        Sequence derived0 = SequencesKt.map(limited0, new ActionDispatcher(7));
                        Sequence filtered0 = SequencesKt.filterNot(derived0, new ActionDispatcher(18));
                        java.util.Iterator iterator0 = filtered0.iterator();
                        // Last value of the sequence; 9100 when it is empty.
                        Object last0 = null;
                        if ( iterator0.hasNext() ) {
                            last0 = iterator0.next();
                            while ( iterator0.hasNext() )
                                last0 = iterator0.next();
                        }
                        Integer code0 = (Integer) last0;
                        int codeValue0 = code0 != null ? code0.intValue() : 9100;
                        // The reply carries a domain and the code, for example code 9100 when
                        // nothing is left.
                        result0.error(
                            "unavailable",
                            "Cannot present menu",
                            MapsKt.mapOf(
                                domain0,
                                new Pair("code", Integer.valueOf(codeValue0))
                            )
                        );
                    }
                }

            } else if ( !finished0.element ) {
                // When the menu cannot be shown, the layer is detached and success(null) is sent,
                // unless another path already replied.
                finished0.element = true;
                ViewParent parent = popupLayer.getParent();
                ViewGroup removableParent1 =
                    parent instanceof ViewGroup
                    ? (ViewGroup) parent
                    : null;
                if ( removableParent1 != null )
                    removableParent1.removeView(popupLayer);
                result0.success(null);
            }
            break;
        case 1:
            AtomicReference viewHierarchyRef =
            ((AtomicReference)this.holder);
            final View rootView = view;
            final List allowedClasses = (List)this.anchor;
            final CountDownLatch latch = (CountDownLatch)this.done;
            try {
                // The tree is published before the latch is released. On failure only the log is
                // written, and the latch and reference stay untouched.
                final List<io.sentry.protocol.ViewHierarchyNode> children = new ArrayList<>(1);
                final io.sentry.protocol.ViewHierarchy nativeTree =
                    new io.sentry.protocol.ViewHierarchy("android_view_system", children);
                // The processor's public snapshot builds the root's node and walks its children
                // with the exporters (its node and child steps are private).
                final io.sentry.protocol.ViewHierarchyNode node = ViewHierarchyEventProcessor.snapshotViewHierarchy(rootView, allowedClasses).getWindows().get(0);
                children.add(node);

                viewHierarchyRef.set(nativeTree);
                latch.countDown();
            }
             catch ( Throwable exception ) {
                ((ILogger)this.logger).log(io.sentry.SentryLevel.ERROR, "Failed to process view hierarchy.", exception);
            }
        }

    }

}
