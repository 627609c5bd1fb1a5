package app.bridge;

/**
 * A pool of small tasks handed to executors and handlers; the kind picks the task, target and
 * payload are its two values.
 */
public final class TaskDispatcher implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public TaskDispatcher(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 18:
                // Posted to the main thread: answers the method call with the value.
                ((io.flutter.plugin.common.MethodChannel.Result) target).success(payload);
                return;
            case 19: {
                // BarkBlackBoxPackageReceiver, on its own thread after the app was updated: the
                // black-box channels that exist in legacy form move to their v2 ids, then the
                // goAsync broadcast is finished, whatever the migration did.
                try {
                    app.core.BarkNotifications.ensureChannels((android.content.Context) target, false);
                } catch (RuntimeException migrationError) {
                    // The service migrates again (and creates both channels) when it next starts.
                    kotlin.ResultKt.createFailure(migrationError);
                } finally {
                    ((android.content.BroadcastReceiver.PendingResult) payload).finish();
                }
                return;
            }
            case 20: {
                // ListenerAdapter kind 4, posted to the main thread: the failure answers the
                // method call as an error, coded by the exception's class.
                Exception failure = (Exception) target;
                ((io.flutter.plugin.common.MethodChannel.Result) payload).error(failure.getClass().getSimpleName(), failure.getMessage(), null);
                return;
            }
            case 22: {
                // NetworkRegistry: the capabilities of a network changed (run on its handler).
                app.update.NetworkRegistry.networks.put((android.net.Network) target, (android.net.NetworkCapabilities) payload);
                app.update.NetworkRegistry.refresh();
                return;
            }
            case 23: {
                // ResultPoster, posted to the main thread: a system-control call's outcome answers
                // the method call, a value as success, a Result.Failure as an error.
                io.flutter.plugin.common.MethodChannel.Result reply = (io.flutter.plugin.common.MethodChannel.Result) payload;
                if (target instanceof kotlin.Result.Failure) {
                    Throwable error = ((kotlin.Result.Failure) target).exception;
                    reply.error("SYSTEM_CONTROL", error.getMessage(), null);
                } else {
                    reply.success(target);
                }
                return;
            }
            case 24: {
                // ProbeConnection: the probe service is connected (run on the connection's worker).
                // The service's messenger is kept and the start request (code 1) goes out with the
                // probe settings and the protector binder; its reply answers the bind.
                final app.update.ProbeConnection connection = (app.update.ProbeConnection) target;
                if (!connection.active) {
                    connection.close();
                    return;
                }
                connection.messenger = new android.os.Messenger((android.os.IBinder) payload);
                connection.send(1, bundle -> {
                    android.os.Bundle data = (android.os.Bundle) bundle;
                    data.putParcelable("network", connection.network);
                    data.putString("leaf", connection.request.label);
                    data.putInt("port", connection.request.port);
                    data.putString("password", connection.request.token);
                    data.putString("address", connection.request.address);
                    data.putBinder("protector", connection.protector);
                    return kotlin.Unit.INSTANCE;
                });
                return;
            }
            case 25: {
                // BarkTransportProbeService: the core of probe `payload` closed; the server is
                // stopped if that probe is still the active one (run on the service's scheduler).
                com.zenbefen.zenbefen.BarkTransportProbeService service = (com.zenbefen.zenbefen.BarkTransportProbeService) target;
                if (kotlin.jvm.internal.Intrinsics.areEqual(service.activeTag, payload)) {
                    service.stopServer();
                }
                return;
            }
            case 27: {
                // TransportQuality: the link properties of a network changed (run on its
                // executor), so the default network is read again.
                platform.TransportQuality.handleNetwork(false);
                return;
            }
            default:
                throw new IllegalStateException("TaskDispatcher kind " + kind);
        }
    }
}
