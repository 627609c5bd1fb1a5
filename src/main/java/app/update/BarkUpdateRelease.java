/*
 * Holds one update release as an immutable value: manifest path, download URL, version code and
 * name, notes, SHA-256 digest, size in bytes, minimum SDK and minimum supported code. toMap,
 * equals, hashCode and toString all cover the same nine fields in the same order, so two releases
 * are equal only when every field matches. The three static patterns give the expected shape of a
 * manifest path, a digest and an APK file name; no method in this class applies them.
 */
package app.update;

import java.util.Map;

import app.bridge.HashHelper;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class BarkUpdateRelease {
    public final String manifest;
    public final String url;
    public final long code;
    public final String version;
    public final String notes;
    public final String sha256;
    public final long bytes;
    public final int minSdk;
    public final long minSupportedCode;
    /**
     * Group 1 captures the 48-character lowercase hex segment between the fixed path parts.
     */
    public static final Regex manifestPathPattern = new Regex("/support/app-updates/([a-f0-9]{48})/android-arm64\\.json");
    public static final Regex sha256Pattern = new Regex("[a-f0-9]{64}");
    /**
     * Group 1 captures the version code, which must start with 1 to 9, so "update-0-" or a leading
     * zero never matches; a 64-character lowercase hex digest follows.
     */
    public static final Regex apkNamePattern = new Regex("update-([1-9][0-9]*)-[a-f0-9]{64}\\.apk");

    public BarkUpdateRelease(String manifest, String url, long code, String version, String notes, String sha256, long bytes, int minSdk, long minSupportedCode) {
        this.manifest = manifest;
        this.url = url;
        this.code = code;
        this.version = version;
        this.notes = notes;
        this.sha256 = sha256;
        this.bytes = bytes;
        this.minSdk = minSdk;
        this.minSupportedCode = minSupportedCode;
    }

    /**
     * Keys are the field names and numbers are boxed; the map keeps the field order because
     * Kotlin's mapOf keeps insertion order.
     */
    public final Map toMap() {
        return MapsKt.mapOf(new Pair[]{new Pair("manifest", this.manifest), new Pair("url", this.url), new Pair("code", Long.valueOf(this.code)), new Pair("version", this.version), new Pair("notes", this.notes), new Pair("sha256", this.sha256), new Pair("bytes", Long.valueOf(this.bytes)), new Pair("minSdk", Integer.valueOf(this.minSdk)), new Pair("minSupportedCode", Long.valueOf(this.minSupportedCode))});
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof BarkUpdateRelease)) {
            return false;
        } else {
            BarkUpdateRelease that = (BarkUpdateRelease)other;
            if (!Intrinsics.areEqual(this.manifest, that.manifest)) {
                return false;
            } else if (!Intrinsics.areEqual(this.url, that.url)) {
                return false;
            } else if (this.code != that.code) {
                return false;
            } else if (!Intrinsics.areEqual(this.version, that.version)) {
                return false;
            } else if (!Intrinsics.areEqual(this.notes, that.notes)) {
                return false;
            } else if (!Intrinsics.areEqual(this.sha256, that.sha256)) {
                return false;
            } else if (this.bytes != that.bytes) {
                return false;
            } else if (this.minSdk != that.minSdk) {
                return false;
            } else {
                return this.minSupportedCode == that.minSupportedCode;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Starts from manifest's hash times 31, then passes the running value, the next field and
        // 31 to HashHelper for each field in turn, adding minSupportedCode's hash last; a null
        // manifest throws NullPointerException here, while equals accepts nulls through
        // Intrinsics.areEqual.
        return Long.hashCode(this.minSupportedCode) + HashHelper.combineInt(this.minSdk, HashHelper.combineLong(this.bytes, HashHelper.combineString(this.sha256, HashHelper.combineString(this.notes, HashHelper.combineString(this.version, HashHelper.combineLong(this.code, HashHelper.combineString(this.url, this.manifest.hashCode() * 31, 31), 31), 31), 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "BarkUpdateRelease(manifest=" + this.manifest + ", url=" + this.url + ", code=" + this.code + ", version=" + this.version + ", notes=" + this.notes + ", sha256=" + this.sha256 + ", bytes=" + this.bytes + ", minSdk=" + this.minSdk + ", minSupportedCode=" + this.minSupportedCode + ")";
    }
}
