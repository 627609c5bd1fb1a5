/*
 * Keeps a per-user history of transport probe events in a JSON file under noBackupFilesDir,
 * written through AtomicFile. On read, the file is checked for size, strict UTF-8, schema 1 and
 * the expected owner. Each event is then parsed and validated on its own, and malformed ones are
 * dropped. recordObservation runs the whole read-append-write cycle while holding a lock on this
 * object, and caps the history at MAX_EVENTS. writeObservations restricts the file to its owner
 * and reads it back to confirm the bytes.
 */
package app.update

import android.system.Os
import android.util.AtomicFile
import com.zenbefen.zenbefen.Application
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.CharacterCodingException
import java.util.UUID

object TransportObservations {

    @JvmField
    val ID_PATTERN = Regex("[a-f0-9]{32}")
    @JvmField
    val TRANSPORTS = setOf("vless-ws", "ss2022", "hysteria2")
    @JvmField
    val NETWORK_TYPES = setOf("wifi", "cellular", "ethernet", "other", "unknown")
    @JvmField
    val SELECTION_REASONS = setOf("initial", "fastest", "retained", "fallback", "manual", "recovery")
    /**
     * The read side rejects a file with more events than this, so writers must trim to it.
     */
    private const val MAX_EVENTS = 1600
    /**
     * 2 MiB limit on the whole file, enforced on both reading and writing.
     */
    private const val MAX_BYTES = 2L * 1024L * 1024L

    @JvmStatic
    fun isValidOwner(owner: String): Boolean {
        // The owner must be well-formed and must also equal the current user id.
        return ID_PATTERN.matches(owner) &&
            PersonalAccessStore(Application.instance).currentUserId() == owner
    }

    @JvmStatic
    fun observationFile(): AtomicFile {
        val context = Application.instance
        return AtomicFile(File(context.noBackupFilesDir, "bark-transport-observations.json"))
    }

    @JvmStatic
    fun readObservations(
        file: AtomicFile,
        owner: String,
        now: Long,
    ): List<ProbeEvent> {
        val input = try {
            file.openRead()
        } catch (e: FileNotFoundException) {
            return emptyList()
        } catch (e: JSONException) {
            return emptyList()
        } catch (e: CharacterCodingException) {
            return emptyList()
        }
        input.use {
            // An empty file and a file over 2 MiB both count as no history.
            if (input.channel.size() !in 1..MAX_BYTES) return emptyList()
            val payload = try {
                input.readBytes().decodeToString(throwOnInvalidSequence = true)
            } catch (e: CharacterCodingException) {
                return emptyList()
            }
            val root = try {
                JSONObject(payload)
            } catch (e: JSONException) {
                return emptyList()
            }
            // A file owned by another user reads as empty, and the next record overwrites it with
            // this owner's envelope.
            if (root.opt("schema") != 1 || root.opt("owner") != owner) return emptyList()

            val eventsArray = root.optJSONArray("events") ?: return emptyList()
            // More than MAX_EVENTS entries rejects the whole file, not just the excess.
            if (eventsArray.length() > MAX_EVENTS) return emptyList()
            val events = mutableListOf<ProbeEvent>()
            var index = 0
            while (index < eventsArray.length()) {
                val item = eventsArray.optJSONObject(index)
                val event = item?.let {
                try {
                    val checksArray = item.getJSONArray("checks")
                    // An event cannot list more checks than there are known transports.
                    if (checksArray.length() > TRANSPORTS.size) error("Check failed.")
                    val checks = linkedMapOf<String, CheckResult>()
                    for (checkIndex in 0 until checksArray.length()) {
                        val check = checksArray.getJSONObject(checkIndex)
                        // get() throws on a missing key, and the Int casts throw on any other
                        // number type; the catch below drops the event.
                        val latencyValue = check.get("latency_ms")
                        // put returns the earlier value, so a transport listed twice invalidates
                        // the event.
                        val previous = checks.put(
                            check.get("transport") as String,
                            CheckResult(
                                check.get("attempts") as Int,
                                check.get("successes") as Int,
                                if (latencyValue == JSONObject.NULL) null else latencyValue as Int,
                                0,
                            ),
                        )
                        if (previous != null) error("Check failed.")
                    }
                    val timestampValue = run {
                        // The org.json parser yields Int for small numbers and Long for large
                        // ones, so both are accepted as seconds.
                        val value = item.get("at")
                        when (value) {
                            is Int -> value.toLong()
                            is Long -> value
                            else -> error("Invalid observation timestamp")
                        }
                    }
                    // Selection is optional, but a present and malformed one drops the event.
                    val selection = if (item.has("selection")) {
                        val value = item.getJSONObject("selection")
                        ProbeSelection(value.get("transport") as String, value.get("reason") as String)
                    } else null
                    ProbeEvent(
                        item.get("id") as String,
                        timestampValue,
                        item.get("network") as String,
                        checks,
                        selection,
                    )
                } catch (e: Exception) {
                    null
                }
            }
                // Parsed events are kept only if isValid accepts them for the current time.
                if (event?.isValid(now) == true) {
                    events += event
                }
                index++
            }
            val seen = mutableSetOf<String>()
            // Keeps the first event for each id and drops later duplicates.
            return events.filter { seen.add(it.eventId) }
        }
    }

    @JvmStatic
    fun writeObservations(file: AtomicFile, owner: String, events: List<ProbeEvent>) {
        val eventsArray = JSONArray()
        events.forEach { eventsArray.put(JSONObject(it.toMap(JSONObject.NULL))) }
        val payload = JSONObject()
            .put("schema", 1)
            .put("owner", owner)
            .put("events", eventsArray)
            .toString()
            .toByteArray()
        // Refuses to write what the size check on read would reject.
        if (payload.size > MAX_BYTES) error("Check failed.")

        val output = file.startWrite()
        try {
            // Octal 0600, read and write for the owner only.
            Os.fchmod(output.fd, 0b110_000_000)
            output.write(payload)
            output.fd.sync()
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
        // Reads the file back and fails unless it is byte-for-byte what was written.
        if (!file.readFully().contentEquals(payload)) error("Check failed.")
    }

    fun recordObservation(
        owner: String,
        networkType: String,
        checks: Map<String, CheckResult>,
        selection: ProbeSelection? = null,
    ): Boolean {
        // A malformed history file is replaced by a valid envelope.
        val at = System.currentTimeMillis() / 1_000
        val eventId = UUID.randomUUID().toString().replace("-", "")
        // Serializes the read-modify-write so that concurrent records in this process cannot lose
        // each other's events.
        return synchronized(this) {
            try {
                val now = System.currentTimeMillis() / 1_000
                val event = ProbeEvent(
                    eventId,
                    at,
                    networkType,
                    checks.mapValues { (_, result) ->
                        CheckResult(
                            result.attempts,
                            result.successes,
                            result.latencyMs,
                            0,
                        )
                    },
                    selection,
                )
                if (!event.isValid(now) || !isValidOwner(owner)) error("Check failed.")
                val file = observationFile()
                val events = readObservations(file, owner, now)
                val existing = events.firstOrNull { it.eventId == eventId }
                // The owner is checked again after the read, before anything is written.
                if (!isValidOwner(owner)) error("Check failed.")
                if (existing != null) {
                    // An already stored event with the same id counts only if it is identical.
                    return existing == event
                }
                // The new event is appended and the oldest are dropped, so the file never exceeds
                // MAX_EVENTS, e.g. 1600 stored plus 1 keeps the last 1600.
                writeObservations(file, owner, (events + event).takeLast(MAX_EVENTS))
                true
            } catch (e: Exception) {
                // Any validation, read or write failure is reported only as false.
                false
            }
        }
    }
}
