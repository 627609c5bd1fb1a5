/*
 * Reads and writes the app's settings in the SharedPreferences store that the Flutter side also
 * uses, so most keys carry the "flutter." prefix. The per-app proxy getter picks the include or
 * exclude list by the stored mode. It accepts several stored list encodings and turns any it
 * cannot read into an empty list. setAppExclusions validates its input and writes the list and the
 * mode in one commit. The remaining setters store single values with asynchronous apply().
 */
package app.update

import android.content.Context
import android.content.SharedPreferences
import com.zenbefen.zenbefen.Application

object AppPreferences {
    var cachedWorkingDir: String? = null

    @JvmStatic
    val preferences: SharedPreferences by lazy {
        // Opened lazily on first access, so Application.instance must be set before any member
        // that reads preferences is used.
        Application.instance.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    }

    @JvmStatic
    val appProxyConfig: BarkAppRoutingPolicy
        get() {
            var packageNames: List<String> = emptyList()

            val all = preferences.all
            val modeValue = all["flutter.per_app_proxy_mode"] as? String
            // Any mode other than "include", null included, reads the exclude list.
            val key = if (modeValue == "include") {
                "flutter.per_app_proxy_include_list"
            } else {
                "flutter.per_app_proxy_exclude_list"
            }
            val rawList = all[key]

            val resolved: List<String> = try {
                when {
                    rawList is Set<*> -> rawList.filterIsInstance<String>()
                    // A missing key (null) or a value of any other type gives an empty list.
                    rawList !is String -> emptyList()
                    // This longer prefix must be tested before the next branch, because the prefix
                    // there is its first 40 characters and would also match here.
                    rawList.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!") -> {
                        // Skips the 40-character prefix and the "!" after it; the rest is a JSON
                        // array.
                        val jsonStr = rawList.substring(41)
                        val arr = org.json.JSONArray(jsonStr)
                        // JSON nulls and non-string entries are skipped rather than failing the
                        // whole list.
                        buildList { for (i in 0 until arr.length()) arr.opt(i)?.let { add(it as? String ?: return@let) } }
                    }
                    // The shorter prefix: the remainder is Base64-decoded and read back as a
                    // serialized list.
                    rawList.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") -> {
                        val decoded = android.util.Base64.decode(rawList.substring(40), android.util.Base64.DEFAULT)
                        java.io.ObjectInputStream(java.io.ByteArrayInputStream(decoded)).use { it.readObject() as List<String> }
                    }
                    else -> rawList.split(";")
                }
            } catch (e: Exception) {
                // Malformed JSON, Base64 or a failed cast all yield no packages, while the stored
                // mode is still passed to the policy.
                emptyList()
            }
            packageNames = resolved

            return BarkAppRoutingPolicy.from(modeValue, packageNames)
        }

    @JvmStatic
    val workingDir: String
        get() = preferences.getString("working_dir", "./")!!

    @JvmStatic
    fun setAppExclusions(packageNames: ArrayList<String>) {
        // Rejects more than 1024 entries, or any name longer than 255 characters or not matching
        // packageNamePattern, before anything is written.
        if (packageNames.size > 1024 || packageNames.any { it.length > 255 || !BarkAppRoutingPolicy.packageNamePattern.matches(it) }) {
            throw IllegalArgumentException("Invalid application exclusion list")
        }
        // Deduplicated and sorted, so ["b","a","b"] is stored as "a;b".
        val normalized = packageNames.distinct().sorted()
        val policy = BarkAppRoutingPolicy.from(
            if (normalized.isEmpty()) "off" else "exclude",
            normalized,
        )
        // Both keys go into one commit(), which writes synchronously; a false result throws
        // IllegalStateException.
        check(
            preferences.edit()
                .putString("flutter.per_app_proxy_exclude_list", policy.packages.joinToString(";"))
                .putString("flutter.per_app_proxy_mode", policy.mode)
                .commit(),
        ) { "Failed to save application exclusions" }
    }

    @JvmStatic
    fun setActiveConfigPath(value: String) {
        preferences.edit().putString("flutter.active_config_path", value).apply()
    }

    @JvmStatic
    fun setActiveProfileName(value: String) {
        preferences.edit().putString("flutter.active_profile_name", value).apply()
    }

    @JvmStatic
    fun setStartedByUser(value: Boolean) {
        preferences.edit().putBoolean("flutter.started_by_user", value).apply()
    }

    /**
     * The service mode the app last started with ("vpn" or "proxy"), kept apart from Dart's
     * flutter.service-mode so that StartVpnTask sees a change of it and rebinds to the other service.
     */
    var serviceMode: String
        get() = preferences.getString("service_mode", "vpn")!!
        set(value) {
            preferences.edit().putString("service_mode", value).apply()
        }
}
