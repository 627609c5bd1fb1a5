// Stand-in for libbox's ConnectionOwner record (VPN core AAR, not served by any registry): the app
// that owns a connection, as the platform finds it.
package com.zenbefen.core.libbox;

public final class ConnectionOwner {
    private int userId = -1;
    private String userName = "";
    private String androidPackageName = "";

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAndroidPackageName(String androidPackageName) {
        this.androidPackageName = androidPackageName;
    }
}
