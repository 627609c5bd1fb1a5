package app.update

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Looper
import androidx.core.content.ContextCompat
import com.zenbefen.zenbefen.BarkMobilityService
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Keeps the device's last location while mobility is switched on. The switch comes from the
 * "bark_mobility" preferences (written by the mobility channel's "sync"); the location needs the
 * location permission (asked with request code 23971) and runs inside BarkMobilityService. Work
 * runs on [executor]; [scheduler] is the same thread.
 */
object MobilityMonitor {
    private const val PREFERENCES = "bark_mobility"
    private const val PERMISSION_REQUEST = 23_971
    private const val UPDATE_INTERVAL_MS = 60_000L

    @JvmField
    val executor: Executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "bark-mobility") }

    @JvmField
    val scheduler: Executor = executor

    @JvmField
    @Volatile
    var appContext: Context? = null

    @JvmField
    @Volatile
    var activityRef: WeakReference<Activity>? = null

    /** True while MainActivity is resumed. */
    @JvmField
    @Volatile
    var active = false

    @JvmField
    @Volatile
    var permissionRequestInFlight = false

    /** Set when BarkMobilityService was asked to start and has not attached yet. */
    @JvmField
    @Volatile
    var serviceStartRequested = false

    @JvmField
    @Volatile
    var barkService: BarkMobilityService? = null

    private var enabled = false
    private var loaded = false
    private var monitoring = false
    private var listener: LocationListener? = null

    /**
     * Loads the switch (again when [reload]) and brings the service in line with it. On a reload
     * while MainActivity is shown, a missing location permission is asked for, unless a prompt is
     * still open.
     */
    @Synchronized
    fun loadState(reload: Boolean) {
        val context = appContext ?: return
        if (!loaded || reload) {
            enabled = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean("enabled", false)
            loaded = true
        }
        val service = barkService
        if (!enabled) {
            service?.stopSelf()
        } else if (!hasLocationPermission()) {
            if (reload && active && !permissionRequestInFlight) requestPermission()
        } else if (service == null && !serviceStartRequested) {
            serviceStartRequested = true
            ContextCompat.startForegroundService(context, Intent(context, BarkMobilityService::class.java))
        }
    }

    @JvmStatic
    fun isReady(): Boolean = appContext != null && loaded && enabled

    @JvmStatic
    fun hasLocationPermission(): Boolean {
        val context = appContext ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Starts the monitor from MainActivity: the stored switch is loaded and applied. */
    fun ensureStarted() {
        executor.execute { loadState(false) }
    }

    /** The prompt's answer reaches MainActivity.onRequestPermissionsResult (then PlatformTask 7). */
    private fun requestPermission() {
        val activity = activityRef?.get() ?: return
        permissionRequestInFlight = true
        activity.runOnUiThread {
            activity.requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                PERMISSION_REQUEST,
            )
        }
    }

    /** Network changes reach [loadState] through NetworkMonitorCallback kind 1; registered once. */
    @Synchronized
    fun startMonitoring() {
        if (monitoring) return
        val context = appContext ?: return
        monitoring = true
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerNetworkCallback(request, NetworkMonitorCallback(1))
    }

    /** Asks the location providers for updates on the main looper and stores each fix. */
    @JvmStatic
    @SuppressLint("MissingPermission")
    @Synchronized
    fun requestLocationUpdate() {
        val context = appContext ?: return
        if (listener != null || !hasLocationPermission()) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val update = LocationListener { location -> executor.execute { store(location) } }
        listener = update
        for (provider in manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, update, Looper.getMainLooper())
        }
    }

    /** Stops the updates and forgets the stored location. */
    @JvmStatic
    @Synchronized
    fun clearLocation() {
        val context = appContext ?: return
        listener?.let { (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
        listener = null
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .remove("latitude").remove("longitude").remove("accuracy").remove("at")
            .apply()
    }

    private fun store(location: Location) {
        val context = appContext ?: return
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putFloat("latitude", location.latitude.toFloat())
            .putFloat("longitude", location.longitude.toFloat())
            .putFloat("accuracy", location.accuracy)
            .putLong("at", location.time)
            .apply()
    }
}
