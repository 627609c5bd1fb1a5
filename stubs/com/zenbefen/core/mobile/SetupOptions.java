// Stand-in for gomobile's mobile.SetupOptions (the VPN core AAR, not served by any registry): what
// the app hands the core at setup.
package com.zenbefen.core.mobile;

public final class SetupOptions {
    private String basePath = "";
    private String workingDir = "";
    private String tempDir = "";
    private boolean fixAndroidStack;
    private long mode;
    private String listen = "";
    private String secret = "";
    private boolean debug;

    public SetupOptions() {
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public boolean getFixAndroidStack() {
        return fixAndroidStack;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public long getMode() {
        return mode;
    }

    public void setMode(long mode) {
        this.mode = mode;
    }

    /** The "host:port" the core serves its gRPC API on. */
    public String getListen() {
        return listen;
    }

    public void setListen(String listen) {
        this.listen = listen;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
