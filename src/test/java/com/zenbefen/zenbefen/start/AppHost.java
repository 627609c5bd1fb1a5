package com.zenbefen.zenbefen.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.quicksettings.TileService;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.zenbefen.zenbefen.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Runs the app as Android starts it, inside Robolectric, and plays the system around it: the
 * Application from the manifest, MainActivity through its lifecycle (which configures the Flutter
 * engine and registers every channel and plugin), and each service the app starts or binds.
 * Robolectric records starts and binds but runs no service; pump() runs them. It also plays the
 * Dart side through the engine's DartExecutor, and prints what happens to the given stream.
 */
public final class AppHost {
    private static final class Running {
        ServiceController<? extends Service> controller;
        final Set<ServiceConnection> connections = new HashSet<>();
        IBinder binder;
        Intent bindIntent;
        boolean started;
    }

    private static final Map<ComponentName, Running> services = new LinkedHashMap<>();
    private static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> tiles = new HashMap<>();
    private static final Map<String, Object> dartAnswers = new HashMap<>();
    private static final Set<Integer> shownNotifications = new HashSet<>();
    private static final Set<Intent> shownActivities = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private static int startId;
    private static long lastPump;

    public static PrintStream out = System.out;
    public static ActivityController<MainActivity> activity;
    public static DartExecutor dart;
    /** Each call native code made towards Dart, as "channel method arguments". */
    public static final List<String> dartCalls = new ArrayList<>();

    private AppHost() {
    }

    /** Creates MainActivity through resume; the Application was created by Robolectric. */
    public static MainActivity start() {
        reset();
        TestKeyStore.install();
        keepNetworkCallbacks(true);
        // As the launcher shows it, the app's own icon is the one its manifest names.
        shadowOf(context().getPackageManager()).setApplicationIcon(context().getPackageName(),
                context().getDrawable(context().getApplicationInfo().icon));
        return reopen();
    }

    /**
     * The user opens the app again after leave(): a new MainActivity through resume. The services
     * that run stay as they are.
     */
    public static MainActivity reopen() {
        // As on a device, the resumed activity's window has the focus.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        dart = activity.get().getFlutterEngine().getDartExecutor();
        dart.setDartHandler((channel, call, callback) -> {
            String line = channel + " " + call.method + " " + show(call.arguments);
            dartCalls.add(line);
            out.println("dart " + line);
            if (callback != null) callback.success(dartAnswers.get(channel + " " + call.method));
        });
        pump();
        return activity.get();
    }

    private static void reset() {
        services.clear();
        bindings.clear();
        tiles.clear();
        dartAnswers.clear();
        dartCalls.clear();
        shownNotifications.clear();
        shownActivities.clear();
        VpnProtectShadow.protectedFds.clear();
        TrafficStatsShadow.clear();
        startId = 0;
        lastPump = System.nanoTime();
    }

    public static void stop() {
        leave();
        endServices();
        keepNetworkCallbacks(false);
    }

    /**
     * The run ends: the services still running are destroyed, and the VPN sessions they ran are
     * let finish their cleanup, so the next test (same JVM, same static state) starts clean.
     */
    private static void endServices() {
        for (ComponentName component : new ArrayList<>(services.keySet())) destroy(component);
        await(() -> app.service.VpnSessionManager.activeServices.snapshot().isEmpty(), 5000);
    }

    /** The user leaves the app and the system destroys MainActivity; started services keep running. */
    public static void leave() {
        if (activity != null) activity.pause().stop().destroy();
        pump();
    }

    // ---- the system's networks ----

    private static final Map<android.net.ConnectivityManager.NetworkCallback, Object[]> keptCallbacks = new LinkedHashMap<>();

    /**
     * Robolectric forgets every network callback between tests, while the app's static state (its
     * once-per-process registrations) lives on in the same JVM: the callbacks registered when a
     * test ends are kept, and registered again when the next one starts, as one process keeps them.
     */
    private static void keepNetworkCallbacks(boolean restore) {
        android.net.ConnectivityManager manager = context().getSystemService(android.net.ConnectivityManager.class);
        if (restore) {
            keptCallbacks.forEach((callback, registration) -> manager.registerNetworkCallback(
                    (android.net.NetworkRequest) registration[0], callback, (Handler) registration[1]));
            keptCallbacks.clear();
            return;
        }
        Map<android.net.ConnectivityManager.NetworkCallback, Object> registrations = org.robolectric.util.ReflectionHelpers
                .getStaticField(org.robolectric.shadows.ShadowConnectivityManager.class, "networkCallbacks");
        registrations.forEach((callback, registration) -> keptCallbacks.put(callback, new Object[] {
            org.robolectric.util.ReflectionHelpers.getField(registration, "request"),
            org.robolectric.util.ReflectionHelpers.getField(registration, "handler")}));
    }

    /** As the system does, a network callback registered while a network is up hears of that network. */
    private static void announceNetwork() {
        android.net.ConnectivityManager manager = context().getSystemService(android.net.ConnectivityManager.class);
        android.net.Network network = manager.getActiveNetwork();
        android.net.NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) return;
        Map<android.net.ConnectivityManager.NetworkCallback, Object> registrations = org.robolectric.util.ReflectionHelpers
                .getStaticField(org.robolectric.shadows.ShadowConnectivityManager.class, "networkCallbacks");
        registrations.forEach((callback, registration) -> {
            Set<android.net.Network> available = org.robolectric.util.ReflectionHelpers.getField(registration, "availableNetworks");
            boolean matches = org.robolectric.util.ReflectionHelpers.callInstanceMethod(registration, "matches",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.net.Network.class, network),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.net.NetworkCapabilities.class, capabilities),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.net.Network.class, network));
            if (!matches || !available.add(network)) return;
            org.robolectric.util.ReflectionHelpers.<Handler>getField(registration, "handler").post(() -> {
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, capabilities);
                android.net.LinkProperties properties = manager.getLinkProperties(network);
                if (properties != null) callback.onLinkPropertiesChanged(network, properties);
            });
        });
    }

    /**
     * From now on the system's default network is a "wifi" or "cellular" network (non-VPN, with
     * internet, validated, interface wlan0 or rmnet0), or there is none ("none": the last one is
     * lost). The app's matching network callbacks hear of it. Returns the network, or null.
     */
    public static android.net.Network network(String type) {
        android.net.ConnectivityManager manager = context().getSystemService(android.net.ConnectivityManager.class);
        var shadow = shadowOf(manager);
        android.net.Network previous = manager.getActiveNetwork();
        if (type.equals("none")) {
            shadow.setActiveNetworkInfo(null);
            if (previous != null) shadow.setNetworkCapabilities(previous, new android.net.NetworkCapabilities.Builder()
                    .removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build());
            pump();
            return null;
        }
        boolean wifi = type.equals("wifi");
        int legacyType = wifi ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE;
        // Robolectric finds the active network by its legacy type, so that is its id as well.
        android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(legacyType);
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, legacyType, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadow.addNetwork(network, info);
        shadow.setActiveNetworkInfo(info);
        android.net.LinkProperties properties = new android.net.LinkProperties();
        properties.setInterfaceName(wifi ? "wlan0" : "rmnet0");
        shadow.setLinkProperties(network, properties);
        var capabilities = new android.net.NetworkCapabilities.Builder()
                .addTransportType(wifi ? android.net.NetworkCapabilities.TRANSPORT_WIFI : android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
                .setLinkDownstreamBandwidthKbps(wifi ? 50_000 : 10_000)
                .setLinkUpstreamBandwidthKbps(wifi ? 20_000 : 5_000);
        if (wifi) capabilities.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadow.setNetworkCapabilities(network, capabilities.build());
        pump();
        return network;
    }

    /** What the Dart side answers when native code invokes the method. */
    public static void answer(String channel, String method, Object value) {
        dartAnswers.put(channel + " " + method, value);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    // ---- Dart side ----

    /** Invokes a method as Dart would and waits for the reply. */
    public static DartExecutor.Reply call(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = dart.invokeMethod(channel, method, arguments);
        await(reply::isDone, 15000);
        return reply;
    }

    /** Listens on an event channel; events, errors and the end are printed and kept. */
    public static List<Object> listen(String channel, Object arguments) {
        List<Object> events = new ArrayList<>();
        boolean found = dart.listen(channel, arguments, new EventChannel.EventSink() {
            @Override public void success(Object event) {
                events.add(event);
                out.println("event " + channel + " " + show(event));
            }

            @Override public void error(String code, String message, Object details) {
                events.add(code);
                out.println("event " + channel + " error " + code + " " + message);
            }

            @Override public void endOfStream() {
                out.println("event " + channel + " end");
            }
        });
        if (!found) out.println("event " + channel + " no handler");
        pump();
        return events;
    }

    // ---- the system's part ----

    /** Creates (once) and drives a quick-settings tile service: start, stop, click, lock, unlock. */
    public static TileService tile(Class<? extends TileService> type, String action) {
        ServiceController<? extends Service> controller = tiles.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            tiles.put(type, controller);
        }
        TileService tile = (TileService) controller.get();
        switch (action) {
            case "start": tile.onStartListening(); break;
            case "stop": tile.onStopListening(); break;
            case "click": tile.onClick(); break;
            case "lock": shadowOf(tile).setLocked(true); break;
            case "unlock": shadowOf(tile).setLocked(false); break;
            default: throw new IllegalArgumentException("tile action " + action);
        }
        pump();
        return tile;
    }

    public static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        pump();
    }

    /** Delivers an intent to the running MainActivity, or starts the named activity with it. */
    public static Activity intent(Class<? extends Activity> type, Intent intent) {
        if (type == MainActivity.class) {
            activity.newIntent(intent);
            pump();
            return activity.get();
        }
        intent.setComponent(new ComponentName(context(), type));
        Activity started = Robolectric.buildActivity(type, intent).setup().get();
        pump();
        return started;
    }

    /** Answers the last activity MainActivity started for a result (the VPN consent dialog). */
    public static void activityResult(int resultCode) {
        Intent forResult = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        // The user's consent to the VPN dialog lasts: VpnService.prepare then answers null.
        if (resultCode == Activity.RESULT_OK && forResult.filterEquals(VpnService.prepare(context()))) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity.get()).receiveResult(forResult, resultCode, null);
        pump();
    }

    /** Answers the last runtime-permission prompt of MainActivity. */
    public static void permissionResult(boolean granted) {
        var request = shadowOf(activity.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? 0 : -1;
            if (granted) shadowApp().grantPermissions(request.requestedPermissions[i]);
        }
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    /**
     * A second Wi-Fi network (netId 100, not the default one) is "connected", "validated" (its
     * internet checked) or "lost"; the app's matching network callbacks hear of it. Returns once
     * the home-network monitor has taken it in (on its thread, NetworkRegistry).
     */
    public static void wifi(String state) {
        android.net.ConnectivityManager manager = context().getSystemService(android.net.ConnectivityManager.class);
        // Builder starts from the defaults of a usable network: not restricted, trusted, not a VPN;
        // a "lost" network keeps no capability a request asks for.
        var capabilities = new android.net.NetworkCapabilities.Builder();
        if (state.equals("lost")) {
            capabilities.removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        } else {
            capabilities.addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        }
        if (state.equals("validated")) capabilities.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(org.robolectric.shadows.ShadowNetwork.newInstance(100), capabilities.build());
        pump();
        try {
            app.update.NetworkRegistry.handler.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        pump();
    }

    /**
     * The system installs an app that uses the internet: its package, label, whether it is a
     * system app, and its icon (a square of one colour).
     */
    public static void install(String packageName, String label, boolean system, int iconColor) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] {android.Manifest.permission.INTERNET};
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? android.content.pm.ApplicationInfo.FLAG_SYSTEM : 0;
        var packages = shadowOf(context().getPackageManager());
        packages.installPackage(info);
        android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888);
        icon.eraseColor(iconColor);
        packages.setApplicationIcon(packageName, new android.graphics.drawable.BitmapDrawable(context().getResources(), icon));
    }

    /** The clock moves on by this many seconds; what falls due on the main looper runs. */
    public static void clock(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        pump();
    }

    /** The items of the popup menu on screen ("*" marks a checked one), or null when none shows. */
    public static List<String> popupItems() {
        ListView list = popupList();
        if (list == null) return null;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            items.add(item.getTitle() + (item.isChecked() ? "*" : "") + (item.isEnabled() ? "" : " (disabled)"));
        }
        return items;
    }

    /** Taps the item with this title in the popup menu on screen; false when there is none. */
    public static boolean popupPick(String title) {
        ListView list = popupList();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                pump();
                return true;
            }
        }
        return false;
    }

    /** Taps the row with this text in the list an activity shows; false when there is none. */
    public static boolean listPick(Activity shown, String title) {
        ArrayDeque<View> views = new ArrayDeque<>(List.of(shown.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
            if (!(view instanceof ListView)) continue;
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    pump();
                    return true;
                }
            }
        }
        return false;
    }

    private static ListView popupList() {
        PopupWindow popup = shadowApp().getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) return null;
        ArrayDeque<View> views = new ArrayDeque<>(List.of(popup.getContentView()));
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof ListView) return (ListView) view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Taps notification ID as the user would (waiting up to 15 s for it to show): its content
     * (action below 0) or that action's button. An intent for MainActivity reaches the running
     * activity; others are sent.
     */
    public static void tap(int id, int action) {
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).getNotification(id) != null, 15000);
        Notification notification = shadowOf(manager).getNotification(id);
        if (notification == null) throw new IllegalStateException("no notification " + id);
        android.app.PendingIntent pending = action < 0 ? notification.contentIntent : notification.actions[action].actionIntent;
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0 && action < 0) manager.cancel(id);
        Intent saved = shadowOf(pending).getSavedIntent();
        if (pending.isActivity() && saved.getComponent().getClassName().equals(MainActivity.class.getName())) {
            intent(MainActivity.class, new Intent(saved));
        } else {
            try {
                pending.send();
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            pump();
        }
    }

    public static Service service(Class<? extends Service> type) {
        Running running = services.get(new ComponentName(context(), type));
        return running == null ? null : running.controller.get();
    }

    // ---- running what the app starts and binds ----

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent();
        ResolveInfo info = context().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Running ensureCreated(ComponentName component, Intent intent) {
        Running running = services.get(component);
        if (running != null) return running;
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            running = new Running();
            running.controller = Robolectric.buildService(type, intent);
            services.put(component, running);
            out.println("service create " + type.getSimpleName());
            running.controller.create();
            return running;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean bind(Intent intent, ServiceConnection connection) {
        ComponentName component = resolve(intent);
        if (component == null) return false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Services are created on the main thread, as Android does; the caller is connected
            // when the main looper runs the bind.
            new Handler(Looper.getMainLooper()).post(() -> bind(intent, connection));
            return true;
        }
        Running running = ensureCreated(component, intent);
        if (running.binder == null) {
            running.bindIntent = intent;
            running.binder = running.controller.get().onBind(intent);
        }
        running.connections.add(connection);
        bindings.put(connection, component);
        IBinder binder = running.binder;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bindings.get(connection) == component) connection.onServiceConnected(component, binder);
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // As bind: the service side of an unbind runs on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> unbind(connection));
            return;
        }
        ComponentName component = bindings.remove(connection);
        if (component == null) throw new IllegalArgumentException("Service not registered: " + connection);
        Running running = services.get(component);
        if (running == null) return;
        running.connections.remove(connection);
        if (running.connections.isEmpty()) {
            running.controller.get().onUnbind(running.bindIntent);
            running.binder = null;
            if (!running.started) destroy(component);
        }
    }

    private static void destroy(ComponentName component) {
        Running running = services.remove(component);
        if (running == null) return;
        out.println("service destroy " + component.getShortClassName());
        running.controller.destroy();
    }

    /** Runs what is due: main-looper tasks (the fake clock follows real time), then starts and stops. */
    public static void pump() {
        for (int round = 0; round < 100; round++) {
            announceNetwork();
            // The fake clock counts whole milliseconds: the rest is carried to the next round.
            long millis = Math.max(0, System.nanoTime() - lastPump) / 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            lastPump += millis * 1_000_000;
            boolean changed = false;
            Intent started;
            while ((started = shadowApp().getNextStartedService()) != null) {
                changed = true;
                ComponentName component = resolve(started);
                Running running = ensureCreated(component, started);
                running.started = true;
                out.println("service start " + component.getShortClassName() + " " + started.getAction());
                running.controller.withIntent(started).startCommand(0, ++startId);
            }
            Intent stopped;
            while ((stopped = shadowApp().getNextStoppedService()) != null) {
                changed = true;
                ComponentName component = resolve(stopped);
                Running running = services.get(component);
                if (running != null) {
                    running.started = false;
                    if (running.connections.isEmpty()) destroy(component);
                }
            }
            for (ComponentName component : new ArrayList<>(services.keySet())) {
                Running running = services.get(component);
                if (running.started && shadowOf(running.controller.get()).isStoppedBySelf()) {
                    changed = true;
                    running.started = false;
                    if (running.connections.isEmpty()) destroy(component);
                }
            }
            showNotifications();
            showActivities();
            if (!changed && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    /** Prints each activity the app starts: its action, data and class. */
    private static void showActivities() {
        List<Intent> started = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.shadow.api.Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation()), "startedActivities");
        for (Intent intent : new ArrayList<>(started)) {
            if (!shownActivities.add(intent)) continue;
            out.println("activity start " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                    + (intent.getComponent() == null ? "" : " " + intent.getComponent().getClassName()));
        }
    }

    private static void showNotifications() {
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        for (var status : shadowOf(manager).getActiveNotifications()) {
            Notification notification = status.getNotification();
            int key = (status.getId() * 31 + String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).hashCode());
            if (shownNotifications.add(key)) {
                out.println("notification " + status.getId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** Pumps until the condition holds or the time is up; returns whether it holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // ---- values as JSON ----

    public static Object fromJson(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return unwrap(new org.json.JSONTokener(text).nextValue());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + text, e);
        }
    }

    private static Object unwrap(Object value) throws org.json.JSONException {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject && ((JSONObject) value).length() == 1 && ((JSONObject) value).has("$bytes")) {
            // {"$bytes": [1, 2, 3]}: a byte[], as Dart sends a Uint8List.
            JSONArray numbers = ((JSONObject) value).getJSONArray("$bytes");
            byte[] bytes = new byte[numbers.length()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) numbers.getInt(i);
            return bytes;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (var keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(unwrap(array.get(i)));
            return list;
        }
        return value;
    }

    public static String show(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? String.valueOf(value) : wrapped.toString();
    }

    public static String show(DartExecutor.Reply reply) {
        if ("success".equals(reply.kind)) return "success " + show(reply.value);
        return reply.toString();
    }
}
