package app.core;

import android.content.Context;
import android.os.UserManager;

/**
 * Whether this user may not set up VPNs (the device's DISALLOW_CONFIG_VPN restriction). While it
 * holds, the VPN is neither started nor restored.
 */
public final class AppRestrictions {
    private AppRestrictions() {
    }

    public static boolean isRestricted(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN);
    }
}
