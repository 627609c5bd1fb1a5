package com.zenbefen.zenbefen.start;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.UserHandle;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric records a bind but runs no service. This shadow hands each bind to AppHost, which
 * creates the bound service, calls its onBind and connects the caller to the binder it returns.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHostShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return AppHost.bind(intent, connection);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        return AppHost.bind(intent, connection);
    }

    @Implementation
    @Override
    protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        return AppHost.bind(intent, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        AppHost.unbind(connection);
    }
}
