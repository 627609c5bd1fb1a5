/*
 * Downloads one update release in two phases on each call. First it fetches a small manifest and
 * checks that it still describes exactly the task's release. Then it downloads or resumes the APK
 * into targetFile. A mismatch hands the task to manifestRejected on the main thread and returns
 * false, while a complete file returns true. Failures come out as exceptions, either from check or
 * as HttpFailureException with a failure kind. The ETag kept on the retry executor carries over
 * between calls so a later call can resume. Both requests go through updateUrl.
 */
package app.update

import app.core.UpdateManifestParser
import com.zenbefen.zenbefen.BarkUpdateDownloadService
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.connection.RealCall
import org.json.JSONObject
import org.json.JSONTokener

class UpdateDownloader(
    private val service: BarkUpdateDownloadService,
    private val info: UpdateTask,
    private val httpClient: OkHttpClient,
    private val retry: RetryExecutor,
    private val targetFile: File,
) : (Int) -> Boolean {
    override fun invoke(attempt: Int): Boolean {
        val manifestRequest = Request.Builder().apply {
            url(updateUrl(info.release.manifest))
            header("Accept-Encoding", "identity")
            header("Cache-Control", "no-cache")
            header("User-Agent", "Example-Updater")
        }.build()
        // The manifest fetch gets a 15-second limit, while the APK request below gets
        // Long.MAX_VALUE.
        val manifest = retry.runWithTimeout(RealCall(httpClient, manifestRequest, false), TimeUnit.SECONDS.toMillis(15)).use { manifestResponse ->
            RetryExecutor.checkHttpStatus(manifestResponse.code)
            check(manifestResponse.headers["Content-Encoding"] in setOf(null, "identity"))
            val body = checkNotNull(manifestResponse.body)
            // -1 means the length is unknown
            check(body.contentLength() in -1L..(32 * 1024).toLong())
            val output = ByteArrayOutputStream()
            body.source().inputStream().use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    // Cancellation is checked once per 4 KiB chunk while the manifest is read.
                    check(!info.cancelled.get())
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The declared length may be -1, so the bytes actually read are capped as
                    // well: with 32,000 bytes read, a further 4,096 would reach 36,096 and exceed
                    // 32,768.
                    check(output.size() + read <= 32 * 1024)
                    output.write(buffer, 0, read)
                }
            }
            // Decoding is strict, so malformed UTF-8 throws instead of becoming replacement
            // characters.
            val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray())).toString()
            val tokener = JSONTokener(text)
            val json = tokener.nextValue() as JSONObject
            check(tokener.nextClean() == '\u0000')
            val releaseValue = json.opt("release")
            // An absent or JSON-null release becomes a null map passed on to parseRelease, and any
            // other non-object value fails.
            val map = if (releaseValue == null || releaseValue == JSONObject.NULL) null else {
                check(releaseValue is JSONObject) { "Invalid publication" }
                releaseValue.keys().asSequence().associateWith { releaseValue.get(it) }
            }
            UpdateManifestParser.parseRelease(info.release.manifest, mapOf("release" to map))
        }
        // Cancellation is checked again after parsing, before the manifest is acted on.
        check(!info.cancelled.get())
        // Every release field must equal the task's, and minSdk must not exceed the device's API
        // level, so the same code with a different sha256 is still rejected.
        if (manifest == null || manifest.code != info.release.code || manifest.sha256 != info.release.sha256 ||
            manifest.bytes != info.release.bytes || manifest.url != info.release.url || manifest.minSdk > Build.VERSION.SDK_INT
        ) {
            // The withdrawal runs on the main thread, and this call returns without touching
            // targetFile.
            service.mainHandler.post({ manifestRejected(service, info, manifest) })
            return false
        }
        service.updateTaskStatus(info, "downloading", info.attempts)
        // A null parent and a directory that cannot be created both end in a STORAGE failure.
        targetFile.parentFile?.takeIf { it.isDirectory || it.mkdirs() } ?: throw HttpFailureException(UpdateFailure.STORAGE, false)
        val progress = TaskCallback(Ref.LongRef(), info, service, 1)
        // A leftover file counts as a partial download to resume from.
        var total = if (targetFile.isFile) targetFile.length() else 0L
        if (total !in 0..info.release.bytes) throw HttpFailureException(UpdateFailure.INTEGRITY, false)
        // At full length no request is made and true is returned, and the content is not hashed
        // here.
        if (total != info.release.bytes) {
            val requestBuilder = Request.Builder().apply {
                url(updateUrl(info.release.url))
                header("Accept-Encoding", "identity")
                header("User-Agent", "Example-Updater")
                header("Cache-Control", "no-cache")
            }
            if (total > 0L) {
                // With 400 of 1,000 bytes on disk this asks for "bytes=400-", and If-Range is
                // added only when a strong ETag was kept earlier.
                requestBuilder.header("Range", "bytes=$total-")
                retry.etag?.let { requestBuilder.header("If-Range", it) }
            }
            val response = retry.runWithTimeout(RealCall(httpClient, requestBuilder.build(), false), Long.MAX_VALUE)
            response.use { openedResponse ->
                if (openedResponse.code == 206 && total > 0L) {
                    // A 206 is accepted only when resuming, and in the example Content-Range must
                    // read exactly "bytes 400-999/1000".
                    val expected = "bytes $total-${info.release.bytes - 1L}/${info.release.bytes}"
                    if (openedResponse.headers["Content-Range"] != expected) throw HttpFailureException(UpdateFailure.INTEGRITY, false)
                } else {
                    // Any other accepted status, such as a full 200 reply, restarts from zero, and
                    // the file is then opened without append so the old bytes are overwritten.
                    RetryExecutor.checkHttpStatus(openedResponse.code)
                    total = 0L
                }
                if (openedResponse.headers["Content-Encoding"] !in setOf(null, "identity")) throw HttpFailureException(UpdateFailure.INTEGRITY, false)
                val responseBody = openedResponse.body ?: throw HttpFailureException(UpdateFailure.INTEGRITY, false)
                // The declared length must equal the bytes still missing (600 in the example),
                // though an unknown length of -1 passes.
                if (responseBody.contentLength().let { it != -1L && it != info.release.bytes - total }) throw HttpFailureException(UpdateFailure.INTEGRITY, false)
                // Only a quoted strong ETag is kept for the next resume, and anything else clears
                // it to null.
                retry.etag = openedResponse.headers["ETag"]?.takeIf { it.startsWith('"') && it.endsWith('"') && !it.startsWith("W/") }
                // Reports the starting offset before any new bytes arrive.
                progress(total)
                responseBody.source().inputStream().use { input ->
                    val output = try { FileOutputStream(targetFile, total > 0L) } catch (_: IOException) { throw HttpFailureException(UpdateFailure.STORAGE, false) }
                    output.use { target ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Called once per 64 KiB chunk, before each read.
                            retry.remainingMillis()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Stops before writing anything beyond the release's byte count.
                            if (total > info.release.bytes) throw HttpFailureException(UpdateFailure.INTEGRITY, false)
                            try { target.write(buffer, 0, read) } catch (_: IOException) { throw HttpFailureException(UpdateFailure.STORAGE, false) }
                            progress(total)
                        }
                        // A body that ends early leaves total below the expected size and fails
                        // here.
                        if (total != info.release.bytes) throw HttpFailureException(UpdateFailure.OFFLINE, true)
                        // Syncs the file so the written bytes reach storage before true is
                        // returned.
                        try { target.fd.sync() } catch (_: IOException) { throw HttpFailureException(UpdateFailure.STORAGE, false) }
                    }
                }
            }
        }
        return true
    }
}

/**
 * Main-thread end of a rejected manifest: the release no longer matches what the manifest offers,
 * so the task is withdrawn with the manifest's current release (or none) as the replacement and
 * the user is told the update changed. A task that is no longer active was finished elsewhere.
 */
fun manifestRejected(service: BarkUpdateDownloadService, task: UpdateTask, manifest: BarkUpdateRelease?) {
    // The task is finished as canceled only when withdraw reports true.
    if (UpdateManager.instance.withdraw(service, task, manifest)) {
        service.finishTask(task, completed = false, failed = false, canceled = true)
    }
}

/**
 * The address a manifest or APK request goes to. A run may point the updater at its own server:
 * with the system property "zenbefen.update.base" set (for example "http://127.0.0.1:8080"), each
 * URL keeps its path and goes to that base. Unset, the URLs stay as written.
 */
fun updateUrl(url: String): String {
    val base = System.getProperty("zenbefen.update.base")?.trimEnd('/') ?: return url
    return base + java.net.URI(url).rawPath
}
