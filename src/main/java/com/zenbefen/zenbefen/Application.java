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
    public static final Lazy lazyHolder3;
    public static final Lazy lazyHolder4;
    public static final Lazy lazyHolder5;
    public static final Lazy lazyHolder6;
    public static final Lazy lazyHolder7;
    public static final Lazy lazyHolder8;
    public static Application instance;

    static {
        // Each holder gets its own ServiceProvider id, 3 through 8. Id 9 is taken by
        // BarkBlackBoxService, so new ids must not collide.
        final int id3 = 3;
        lazyHolder3 = LazyKt.lazy(new ServiceProvider(id3));
        final int id4 = 4;
        lazyHolder4 = LazyKt.lazy(new ServiceProvider(id4));
        final int id5 = 5;
        lazyHolder5 = LazyKt.lazy(new ServiceProvider(id5));
        final int id6 = 6;
        lazyHolder6 = LazyKt.lazy(new ServiceProvider(id6));
        final int id7 = 7;
        lazyHolder7 = LazyKt.lazy(new ServiceProvider(id7));
        final int id8 = 8;
        lazyHolder8 = LazyKt.lazy(new ServiceProvider(id8));
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Set here, before onCreate, so code running early in process start can already reach the
        // Application.
        instance = this;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The gomobile bridge needs the application context before any call into the Go code.
        Seq.setContext(this);
        BroadcastReceiver broadcastReceiver = new ScreenStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        // PACKAGE_ADDED broadcasts carry a package: data URI. Without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        registerReceiver(broadcastReceiver, intentFilter);
    }
}
