/*
 * Validates update manifest data and turns it into a BarkUpdateRelease, throwing on anything
 * malformed or out of range. Both parseRelease overloads end in parseUpdateInfo. The two-argument
 * overload unwraps a nested release map and renames its snake_case keys to the flat keys that
 * parseUpdateInfo reads. The one-argument overload passes an already flat map straight through.
 * Every URL goes through toValidatedUri, and the update channel is taken from the manifest URL's
 * path.
 */
package app.core

import app.update.BarkUpdateRelease
import java.net.URI

internal object UpdateManifestParser {
    /**
     * The channel is capture group 1 of manifestPathPattern matched against the whole decoded
     * path; a non-matching path raises IllegalStateException.
     */
    fun getChannel(manifestUrl: String): String {
        val path = manifestUrl.toValidatedUri().path
        return BarkUpdateRelease.manifestPathPattern.matchEntire(path)
            ?.groupValues?.get(1)
            ?: error("Invalid update channel")
    }

    /** The updates channel checks a manifest URL under this name. */
    fun checkManifest(manifestUrl: String): String = getChannel(manifestUrl)

    /** The updates channel parses a flat release map (release.toMap()'s keys) under this name. */
    fun parseRelease(value: Map<*, *>): BarkUpdateRelease = parseUpdateInfo(value)

    @JvmStatic
    fun parseUpdateInfo(value: Map<*, *>): BarkUpdateRelease {
        // A missing or non-string value fails the cast and throws.
        val manifest = value["manifest"] as String
        val url = value["url"] as String
        val expectedChannel = getChannel(manifest)
        val apkUri = url.toValidatedUri()
        val sha256 = value["sha256"] as String
        require(BarkUpdateRelease.sha256Pattern.matches(sha256))
        // Ties the APK to the manifest's channel and to its hash, so an APK URL under another
        // channel or with a different file name is rejected.
        require(apkUri.path == "/support/app-updates/$expectedChannel/apk/$sha256.apk")

        val code = value["code"].toLong()
        // A missing value defaults to 0 and must not exceed code.
        val minSupportedCode = (value["minSupportedCode"] ?: 0).toLong()
        require(0 <= minSupportedCode && minSupportedCode <= code)
        val bytes = value["bytes"].toLong()
        val minSdk = value["minSdk"].toLong()
        val version = value["version"] as String
        val notes = value["notes"] as String
        require(code > 0 && bytes >= 1024 && bytes <= 268_435_456)
        // The upper bound keeps the toInt conversion below from overflowing.
        require(minSdk >= 24 && minSdk <= Int.MAX_VALUE)
        require(version.isNotBlank() && version.length <= 40 && version.none(Char::isISOControl))
        require(notes.length <= 4_000)
        return BarkUpdateRelease(manifest, url, code, version, notes, sha256, bytes, minSdk.toInt(), minSupportedCode)
    }

    fun parseRelease(manifestUrl: String, manifest: Map<String, Any?>): BarkUpdateRelease? {
        // Called only for validation, so a bad manifest URL throws before the release is read.
        getChannel(manifestUrl)
        // A missing or null release yields null rather than an error.
        val release = manifest["release"] ?: return null
        require(release is Map<*, *>)
        val manifestRelease: Map<*, *> = release
        require(manifestRelease["platform"] == "android" && manifestRelease["abi"] == "arm64-v8a" &&
            manifestRelease["package"] == "com.zenbefen.zenbefen")
        return parseUpdateInfo(
            mapOf(
                "manifest" to manifestUrl,
                "url" to manifestRelease["url"],
                "code" to manifestRelease["code"],
                "version" to manifestRelease["version"],
                "notes" to manifestRelease["notes"],
                "sha256" to manifestRelease["sha256"],
                "bytes" to manifestRelease["bytes"],
                "minSdk" to manifestRelease["min_sdk"],
                "minSupportedCode" to (manifestRelease["min_supported_code"] ?: 0),
            ),
        )
    }

    /**
     * Only Int and Long are accepted; null, Double, String and other types fail require, so the 0L
     * is never returned.
     */
    private fun Any?.toLong() = when (this) {
        is Int -> toLong()
        is Long -> this
        else -> { require(false); 0L }
    }

    private fun String.toValidatedUri(): URI {
        val uri = URI(this)
        require(uri.scheme == "https" && uri.host == "vpn.example")
        require(uri.port == -1 || uri.port == 443)
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        // Equal raw and decoded paths rule out percent-encoded characters, so the path checks see
        // exactly the URL's text.
        require(uri.rawPath == uri.path)
        return uri
    }
}
