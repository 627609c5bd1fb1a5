package app.update;

import android.view.View;

import platform.channel.MethodResult;

import popup.MatchResult;

import runtime.Flag;
import runtime.Holder;

/**
 * Holds the view, menu helper, done flag, channel result and listener for one popup menu session.
 * The fields are only stored here.
 */
public final class PopupMenuState {
    public final View view;
    public final io.sentry.internal.debugmeta.c_2 debugMeta;
    public final MatchResult popupHelper;
    public final Flag onDone;
    public final MethodResult onFailure;
    public final Holder listener;

    public PopupMenuState(View view, io.sentry.internal.debugmeta.c_2 debugMeta, MatchResult popupHelper, Flag onDone, MethodResult onFailure, Holder listener) {
        this.view = view;
        this.debugMeta = debugMeta;
        this.popupHelper = popupHelper;
        this.onDone = onDone;
        this.onFailure = onFailure;
        this.listener = listener;
    }
}
