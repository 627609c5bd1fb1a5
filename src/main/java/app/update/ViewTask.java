package app.update;

import app.core.ErrorReporter;
import app.camera.ActionDispatcher;

import base.KeyValuePair;

import collections.MapOps;

import menu.PopupHelper;

import platform.channel.MethodResult;

import popup.MatchResult;

import runtime.Flag;

import sequences.DerivedSequence;
import sequences.FilterIterator;
import sequences.FilteredSequence;
import sequences.LimitedSequence;
import sequences.SequenceOps;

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
            io.sentry.internal.debugmeta.c_2 owner,
            MatchResult menuHelper,
            View popupLayer,
            Flag finished,
            MethodResult result) {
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
            final io.sentry.internal.debugmeta.c_2 owner0 = (io.sentry.internal.debugmeta.c_2)this.holder;
            MatchResult current0 = ((MatchResult) owner0.S);
            MatchResult menuHelper0 = ((MatchResult) this.anchor);
            PopupHelper helper = (PopupHelper) menuHelper0.helper;

            View popupLayer = view;
            Flag finished0 = ((Flag) done);
            MethodResult result0 = ((MethodResult) logger);
            // The menu is shown only while this helper is still the owner's current menu, the
            // activity is not finishing and the layer is attached. Otherwise the session closes
            // with success.
            if ( current0 == menuHelper0 && !((MainActivity) owner0.R).isFinishing()
                    && popupLayer.isAttachedToWindow() )
            {
                try {
                    // A helper that is already showing is left alone, so running again does
                    // nothing.
                    if ( !helper.isShowing() ) {
                        if ( helper.anchor == null )
                            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                        helper.show(0, 0, false, false);
                    }
                }
                 catch ( RuntimeException openError0 ) {
                    // finished makes sure the result is answered at most once, whichever path gets
                    // here first.
                    if ( !finished0.value ) {
                        finished0.value = true;
                        // The owner's current menu is cleared only if it still points at this
                        // helper.
                        if ( ((MatchResult) owner0.S) == menuHelper0 ) owner0.S = null;
                        menuHelper0.session = null;
                        try {
                            // A failure while dismissing is reported but does not stop the layer
                            // removal or the reply.
                            if ( helper.isShowing() )
                                helper.popup.dismiss();
                        }
                         catch ( Throwable cleanupError0 ) {
                            ErrorReporter.failure(cleanupError0);
                        }
                        ViewParent parent0 = popupLayer.getParent();
                        ViewGroup removableParent0 =
                            parent0 instanceof ViewGroup
                            ? (ViewGroup) parent0
                            : null;
                        if ( removableParent0 != null )
                            removableParent0.removeView(popupLayer);
                        KeyValuePair domain0 = new KeyValuePair("domain", "BarkVPN");
                        // A sequence is built from the exception and capped at 8 elements. After
                        // mapping and filtering, its last value becomes the error code.
                        LimitedSequence limited0 = SequenceOps.limit(
                            new DerivedSequence(new ValueSupplier(15, openError0), 1, new ActionDispatcher(6)), 8);
                        DerivedSequence derived0 = new DerivedSequence(limited0, 3, new ActionDispatcher(7));
                        FilteredSequence filtered0 = new FilteredSequence(derived0, false, new ActionDispatcher(18));
                        FilterIterator iterator0 = new FilterIterator(filtered0);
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
                            MapOps.of(
                                domain0,
                                new KeyValuePair("code", Integer.valueOf(codeValue0))
                            )
                        );
                    }
                }

            } else if ( !finished0.value ) {
                // When the menu cannot be shown, the layer is detached and success(null) is sent,
                // unless another path already replied.
                finished0.value = true;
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
                final List<io.sentry.protocol.G_2> children = new ArrayList<>(1);
                final io.sentry.protocol.F_2 nativeTree =
                    new io.sentry.protocol.F_2("android_view_system", children);
                final io.sentry.protocol.G_2 node = ViewHierarchyEventProcessor.e(rootView);
                children.add(node);

                ViewHierarchyEventProcessor.b(rootView, node, allowedClasses);
                viewHierarchyRef.set(nativeTree);
                latch.countDown();
            }
             catch ( Throwable exception ) {
                ((ILogger)this.logger).k(io.sentry.j1.ERROR, "Failed to process view hierarchy.", exception);
            }
        }

    }

}
