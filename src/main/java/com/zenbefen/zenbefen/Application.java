/*
 * Sets up the process-wide application object. It publishes itself as a static instance as soon as
 * a base context is attached, holds lazily created service handles, gives the Go runtime bridge
 * its context, and registers a package-added receiver.
 */
package com.zenbefen.zenbefen;

import app.prefs.ServiceProvider;
import app.service.ScreenStateReceiver;

import kotlin.Lazy;
import kotlin.LazyKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import go.Seq;

public final class Application extends android.app.Application {
    public static final Lazy notificationManager;
    public static final Lazy connectivityManager;
    public static final Lazy packageManager;
    public static final Lazy powerManager;
    public static final Lazy lazyHolder7;
    public static final Lazy wifiManager;
    /**
     * Set in attachBaseContext, which runs before onCreate, so code reached from onCreate onward
     * can read it.
     */
    public static Application instance;

    static {
        // Each holder runs its ServiceProvider only on the first getValue.
        notificationManager = LazyKt.lazy(new ServiceProvider(3));
        connectivityManager = LazyKt.lazy(new ServiceProvider(4));
        packageManager = LazyKt.lazy(new ServiceProvider(5));
        powerManager = LazyKt.lazy(new ServiceProvider(6));
        lazyHolder7 = LazyKt.lazy(new ServiceProvider(7));
        wifiManager = LazyKt.lazy(new ServiceProvider(8));
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        instance = this;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Hands the Android context to the gomobile Seq bridge before any Go-side code needs it.
        Seq.setContext(this);
        BroadcastReceiver broadcastReceiver = new ScreenStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        // Package broadcasts carry a package: data URI, so the filter needs this scheme to match
        // them.
        intentFilter.addDataScheme("package");
        registerReceiver(broadcastReceiver, intentFilter);
    }
}
