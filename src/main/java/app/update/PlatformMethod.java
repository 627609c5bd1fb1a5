/*
 * Maps each platform call to the method-name string that getMethod returns. Constant names and
 * strings differ, e.g. GetPackagesIcon maps to get_package_icon.
 */
package app.update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlatformMethod {
    IsIgnoringBatteryOptimizations("is_ignoring_battery_optimizations"),
    RequestIgnoreBatteryOptimizations("request_ignore_battery_optimizations"),
    GetInstalledPackages("get_installed_packages"),
    GetPackagesIcon("get_package_icon");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String method;

    private PlatformMethod(String method) {
        this.method = method;
    }

    public final String getMethod() {
        return this.method;
    }
}
