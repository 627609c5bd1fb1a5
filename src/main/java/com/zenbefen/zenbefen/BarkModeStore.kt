/*
 * Keeps a private catalog of Bark modes on disk, one JSON config file per mode fingerprint, plus
 * SharedPreferences holding tile slot assignments, the active mode with a snapshot of it, and the
 * selected mode. install checks every incoming mode, including transport variants through
 * buildManagedEntry, before touching disk. It then writes the config files, writes catalog.json
 * last, bumps catalogRevision, repairs the selection and asks the tile services to refresh. Reads
 * go through all(), which drops the whole catalog unless its accessOwner is the current user;
 * mode, selected and activeRecord build on it, and managedMode rebuilds a managed mode's variants
 * from the catalog and the files.
 */
package com.zenbefen.zenbefen

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import android.system.Os
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import app.update.PersonalAccessStore
import app.update.TrustedHashes
import java.io.File

/**
 * Native store of the installed Bark modes, their config files and the selection state.
 */
object BarkModeStore {
    /**
     * The id and fingerprint together name the config file; origin defaults to "owned" and direct
     * to false.
     */
    data class Mode(
        val id: String,
        val name: String,
        val fingerprint: String,
        val direct: Boolean = false,
        val origin: String = "owned",
    )

    /**
     * Raised by one after each install that writes the catalog; volatile so other threads read the
     * latest count, and only this object can change it.
     */
    @Volatile
    @get:JvmName("getCatalogRevision\$app_release")
    internal var catalogRevision = 0L
        private set

    data class TransportVariant(val mode: Mode, val leaf: String)

    data class ManagedMode(
        val userId: String,
        val mode: Mode,
        val managedTransport: String,
        val variants: Map<String, TransportVariant>,
    )

    /**
     * matches() needs the whole string, so an uppercase or 63-character hash is rejected.
     */
    private val hexHashPattern = Regex("[a-f0-9]{64}")

    /** Transport variant key to the sing-box outbound type it must use. */
    private val transportProtocols = mapOf(
        "vless-ws" to "vless",
        "ss2022" to "shadowsocks",
        "hysteria2" to "hysteria2",
    )

    /**
     * getString throws when id, name or fingerprint is missing; extra keys such as "managed" are
     * ignored.
     */
    private fun modeFromJson(json: JSONObject): Mode = Mode(
        id = json.getString("id"), name = json.getString("name"),
        fingerprint = json.getString("fingerprint"),
        direct = json.optBoolean("direct"), origin = json.optString("origin", "owned"),
    )

    private fun modeToJson(mode: Mode) = JSONObject()
        .put("id", mode.id).put("name", mode.name).put("fingerprint", mode.fingerprint)
        .put("direct", mode.direct).put("origin", mode.origin)

    private fun preferences() = Application.instance.getSharedPreferences("bark_native_modes", Context.MODE_PRIVATE)
    private fun modesDirectory() = File(Application.instance.filesDir, "bark-native-modes")

    /**
     * Any failure, whether a missing or malformed catalog, no current user or an owner mismatch,
     * is caught and yields an empty list, so callers see nothing installed instead of an error.
     */
    fun all(showUnverified: Boolean = false): List<Mode> = try {
        val catalog = readCatalog()
        val userId = PersonalAccessStore(Application.instance).currentUserId()
        check(userId != null && catalog.optString("accessOwner") == userId)
        val allowTechnicalModes = catalog.optBoolean("showTechnicalModes", false)
        val decoded = catalog.getJSONArray("modes")
        val modes = List(decoded.length()) { modeFromJson(decoded.getJSONObject(it)) }
            .filter {
                // Keeps a mode only if both hashes are well formed, the file for its exact
                // fingerprint exists and BarkSystemControl allows it.
                hexHashPattern.matches(it.id) && hexHashPattern.matches(it.fingerprint) &&
                    file(it).isFile &&
                    BarkSystemControl.allowsMode(it)
            }
        /**
         * Direct modes are dropped unless the caller asks for them or the catalog sets
         * showTechnicalModes; for example, one direct and one other mode with both off gives just
         * the other one.
         */
        if (showUnverified) modes
        else if (allowTechnicalModes) modes
        else modes.filterNot(Mode::direct)
    } catch (error: Exception) {
        emptyList()
    }

    /** No fallback: only an installed mode with exactly this id is returned. */
    fun mode(id: String?): Mode? = all(showUnverified = true).firstOrNull { it.id == id }

    /** App-local mode assignment for Quick Settings tile slots 1 to 6. */
    fun assigned(slot: Int): String? {
        val p = preferences()
        require(slot in 1..6)
        return p.getString(if (slot == 1) "assigned" else "assigned.$slot", null)
    }

    fun assign(slot: Int, id: String?) {
        require(slot in 1..6)
        val key = if (slot == 1) "assigned" else "assigned.$slot"
        // Null clears the slot; an id that mode() cannot find, including a hidden direct mode that
        // fails the filters, is silently ignored.
        if (id == null || mode(id) != null) preferences().edit().putString(key, id).commit()
    }

    /** Assignment of the first tile slot. */
    var assigned: String?
        get() = assigned(1)
        set(value) = assign(1, value)

    /** Config file of the mode's exact fingerprint. */
    fun file(mode: Mode) = File(modesDirectory(), "${mode.id}-${mode.fingerprint}.json")

    /** Id of the active mode. */
    var active: String?
        get() = preferences().getString("active", null)
        set(value) {
            // Both keys go out in one commit, so the id and its snapshot change together; storing
            // null removes the snapshot.
            preferences().edit()
                .putString("active", value)
                // Keep a snapshot of the newly active mode, or clear it if the id is not installed.
                .putString("activeRecord", mode(value)?.let { modeToJson(it).toString() })
                .commit()
        }

    /** Stored snapshot of the active mode, else the installed mode with the active id. */
    val activeRecord: Mode?
        get() = try {
            // An unreadable snapshot becomes null; a snapshot for a different id is discarded, and
            // then the installed mode with the active id is used.
            preferences().getString("activeRecord", null)?.let { modeFromJson(JSONObject(it)) }
        } catch (error: Exception) {
            null
        }
            ?.takeIf { it.id == active }
            ?: mode(active)

    /** Stored selected mode id, not checked against the installed modes. */
    @get:JvmName("getSavedSelection\$app_release")
    internal val savedSelection: String? get() = preferences().getString("selected", null)

    /**
     * The stored id counts only while all() still lists it; otherwise the first listed mode, or
     * null. The setter ignores ids mode() cannot find, null included, so the selection cannot be
     * cleared.
     */
    var selected: String?
        get() =
            preferences().getString("selected", null)
                ?.takeIf { id -> all().any { it.id == id } }
                ?: all().firstOrNull()?.id
        set(value) { if (mode(value) != null) preferences().edit().putString("selected", value).commit() }

    /** Validates the given modes, then writes their config files and the catalog. */
    @Synchronized
    fun install(arguments: Map<*, *>) {
        // Every entry is checked before anything is written; a missing key or wrong type throws
        // and leaves the disk unchanged.
        val values = arguments["modes"] as? List<*> ?: error("Missing modes")
        require(values.size in 0..544)
        val seen = mutableSetOf<String>()
        val prepared = values.map { value ->
            value as Map<*, *>
            val mode = Mode(
                value["id"] as String,
                value["name"] as String,
                value["fingerprint"] as String,
                value["direct"] == "true",
                (value["origin"] as? String) ?: "owned",
            )
            require(mode.origin in setOf("owned", "external"))
            require(hexHashPattern.matches(mode.id) && hexHashPattern.matches(mode.fingerprint))
            // add returns false for a repeated id, which rejects the whole install.
            require(seen.add(mode.id))
            // The name must be 1 to 100 characters with no control character below a space.
            require(mode.name.length in 1..100 && mode.name.none { it < ' ' })
            val config = value["config"] as String
            require(config.toByteArray().size <= 512 * 1024)
            // Parsed only to reject malformed JSON; the result is discarded.
            JSONObject(config)
            buildManagedEntry(mode, config, value)
        }
        modesDirectory().mkdirs()
        // Owner read, write and search only (octal 700).
        Os.chmod(modesDirectory().path, 0b111_000_000)
        // Re-stores the current active snapshot, read against the old catalog, so activeRecord can
        // still report it if the new catalog drops that mode.
        val previous = activeRecord
        if (previous != null) {
            preferences().edit()
                .putString("activeRecord", modeToJson(previous).toString()).commit()
        }
        val modesArray = JSONArray()
        prepared.forEach { entry ->
            val mode = entry.mode
            val config = entry.config
            writeSecureFile(file(mode), config)
            // The variant whose fingerprint equals the mode's is skipped because the main file
            // above already holds that config.
            entry.variants.values.forEach { (fingerprint, variantConfig) ->
                if (fingerprint != mode.fingerprint) {
                    writeSecureFile(file(mode.copy(fingerprint = fingerprint)), variantConfig)
                }
            }
            // Plain modes pass null, which puts no "managed" key in the record.
            modesArray.put(modeToJson(mode).put("managed", entry.managed))
        }
        // The catalog is written after all config files, so the file check in all() passes for
        // each new entry.
        writeSecureFile(File(modesDirectory(), "catalog.json"), JSONObject()
            .put("schema", 1)
            .put("modes", modesArray)
            .put("accessOwner", arguments["accessOwner"] as? String ?: JSONObject.NULL)
            .put("showTechnicalModes", arguments["showTechnicalModes"] == true)
            .toString())
        catalogRevision += 1
        val installed = all()
        // If the saved selection is no longer listed, fallbackSelected is used when listed, else
        // the first mode; with nothing listed the setter ignores null and the old id stays.
        if (installed.none { it.id == savedSelection }) {
            val explicit = (arguments["fallbackSelected"] as? String)
                ?.takeIf { id -> installed.any { it.id == id } }
            selected = explicit ?: installed.firstOrNull()?.id
        }
        // Ask every tile slot to refresh for the new catalog; failures are ignored.
        for (slot in 1..6) runCatching {
            val context = Application.instance
            require(slot in 1..6)
            TileService.requestListeningState(context, ComponentName(
                context,
                "com.zenbefen.zenbefen.bg.ModeTileService${if (slot == 1) "" else slot}",
            ))
        }
    }

    /**
     * A validated mode ready to be written: its config, the config of every transport
     * variant keyed by variant name, and the managed entry stored in the catalog.
     */
    private data class PreparedMode(
        val mode: Mode,
        val config: String,
        val variants: Map<String, Pair<String, String>>,
        val managed: JSONObject?,
    )

    // Checks the 2-3 transport variants of an owned mode; a mode without them is returned as is.
    private fun buildManagedEntry(
        mode: Mode, config: String, arguments: Map<*, *>,
    ): PreparedMode {
        /**
         * Either key triggers the full checks, so managedTransport alone fails with "Missing
         * transport variants".
         */
        if (!(arguments.containsKey("transportVariants") ||
                arguments.containsKey("managedTransport"))
        ) return PreparedMode(mode, config, emptyMap(), null)

        val raw = arguments["transportVariants"] as? String
            ?: error("Missing transport variants")
        /**
         * Only ids in TrustedHashes, with origin "owned" and the string "false" as direct, may
         * carry variants.
         */
        require(mode.id in TrustedHashes.hashes && arguments["origin"] == "owned" &&
            arguments["direct"] == "false")
        require(raw.toByteArray().size <= 16 * 100_000)
        val variants = JSONObject(raw)
        val protocols = variants.keys().asSequence().toList()
        /**
         * Two or three variant keys, each one of vless-ws, ss2022 or hysteria2.
         */
        require(protocols.size in 2..3)
        require(protocols.all(transportProtocols::containsKey))
        val managedTransport = arguments["managedTransport"] as? String
            ?: error("Missing selected transport")
        require(managedTransport in protocols)
        val seen = mutableSetOf<String>()
        val managed = JSONObject()
        val result = protocols.associateWith { protocol ->
            val variant = variants.getJSONObject(protocol)
            val fingerprint = variant.getString("fingerprint")
            val variantConfig = variant.getString("config")
            val leaf = variant.getString("leaf")
            // Each fingerprint must be well formed and unique among this mode's variants.
            require(hexHashPattern.matches(fingerprint) && seen.add(fingerprint))
            require(variantConfig.toByteArray().size <= 512 * 1024)
            require(leaf.toByteArray().size <= 8 * 1024)
            val root = JSONObject(variantConfig)
            // The root may hold nothing but the outbounds array.
            require(root.length() == 1)
            val outbounds = root.getJSONArray("outbounds")
            // Outbounds may only use the variant's protocol or be balancers; the leaf must be
            // the first concrete outbound tagged as the probe.
            val concreteProtocol = transportProtocols.getValue(protocol)
            val objects = List(outbounds.length()) { outbounds.getJSONObject(it) }
            // Any type other than the variant's protocol or "balancer" throws; only the concrete
            // outbounds are kept.
            val concrete = objects.filter {
                val type = it.getString("type")
                require(type == concreteProtocol || type == "balancer")
                type == concreteProtocol
            }
            val machine = JSONObject(leaf)
            require(machine.optString("type") == concreteProtocol &&
                machine.optString("server") == "vpn.example" &&
                machine.optString("tag") == "probe" && !machine.has("detour") &&
                !machine.has("domain_resolver"))
            require(concrete.isNotEmpty())
            require(concrete.all {
                it.optString("server") == "vpn.example" &&
                    !it.has("detour") && !it.has("domain_resolver")
            })
            // put rewrites the first concrete outbound's tag to "probe", and the serialized text
            // must equal the leaf's, so keys, values and their order must match.
            val expected = concrete.first().put("tag", "probe").toString()
            require(expected == machine.toString())
            // The chosen transport must be the mode's own fingerprint and config, which is why
            // install writes that file only once.
            if (protocol == managedTransport) {
                require(fingerprint == mode.fingerprint && variantConfig == config)
            }
            // The catalog keeps only fingerprint and leaf per protocol; the configs live in the
            // files.
            managed.put(protocol, JSONObject().put("fingerprint", fingerprint).put("leaf", leaf))
            fingerprint to variantConfig
        }
        return PreparedMode(mode, config, result, JSONObject()
            .put("transport", managedTransport).put("variants", managed))
    }

    /**
     * AtomicFile writes to a separate file and moves it over the target in finishWrite, so readers
     * see the old or the new content.
     */
    private fun writeSecureFile(file: File, content: String) {
        val atomicFile = AtomicFile(file)
        val stream = atomicFile.startWrite()
        try {
            // Sets owner read and write only (octal 600) before any bytes are written.
            Os.fchmod(stream.fd, 0b110_000_000)
            stream.write(content.toByteArray())
            atomicFile.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial write, and the rethrow stops install from going on.
            atomicFile.failWrite(stream)
            throw error
        }
    }

    /** Reads the installed catalog file. */
    @Synchronized
    private fun readCatalog(): JSONObject = JSONObject(String(AtomicFile(File(modesDirectory(),
        "catalog.json")).readFully()))

    /** Installed owned mode with its transport variants, or null if any check fails. */
    @Synchronized
    @JvmName("managedMode\$app_release")
    internal fun managedMode(id: String): com.zenbefen.zenbefen.ManagedMode? = runCatching {
        val owner = checkNotNull(PersonalAccessStore(Application.instance).currentUserId())
        val catalog = readCatalog()
        // getString throws when accessOwner is absent, so such a catalog always fails here.
        check(catalog.getString("accessOwner") == owner)
        val records = catalog.getJSONArray("modes")
        // single throws when no record or more than one record has this id.
        val record = List(records.length()) { records.getJSONObject(it) }
            .single { it.getString("id") == id }
        val mode = modeFromJson(record)
        check(mode.id in TrustedHashes.hashes && mode.origin == "owned" && !mode.direct &&
            BarkSystemControl.allowsMode(mode))
        val managed = record.getJSONObject("managed")
        val transport = managed.getString("transport")
        val variants = managed.getJSONObject("variants")
        // Walks transportProtocols' order and ignores unknown keys, so the map is ordered
        // vless-ws, ss2022, hysteria2 whatever the catalog order.
        val resolved = transportProtocols.keys.filter { variants.has(it) }.associateWith { protocol ->
            val variant = variants.getJSONObject(protocol)
            val fingerprint = variant.getString("fingerprint")
            check(hexHashPattern.matches(fingerprint))
            val variantMode = mode.copy(fingerprint = fingerprint)
            check(file(variantMode).isFile)
            com.zenbefen.zenbefen.TransportVariant(variantMode, variant.getString("leaf"))
        }
        // At least two variants must resolve, and the chosen transport's variant must carry the
        // mode's own fingerprint.
        check(resolved.size >= 2 && resolved[transport]?.mode == mode)
        com.zenbefen.zenbefen.ManagedMode(owner, mode, transport, LinkedHashMap(resolved))
    }.getOrNull()

    /** Current selection and, while connected, the active mode. */
    fun session(connectedAt: Long?): Map<String, Any?> {
        // The active mode is reported only while connectedAt is non-null.
        val active = if (connectedAt != null) activeRecord else null
        return mapOf(
            "schema" to 1,
            "selectedId" to selected,
            "connectedAt" to connectedAt,
            "activeId" to active?.id,
            "activeName" to active?.name,
            "activeFingerprint" to active?.fingerprint,
            "activeDirect" to active?.direct,
            "activeOrigin" to active?.origin,
        )
    }

    /**
     * Owned, non-direct modes known as Dynamic or Smart, renamed for the tiles.
     */
    fun tileModes(): List<Mode> = all()
        .filter {
            // Only owned, non-direct modes listed by all() can become tiles.
            it.origin == "owned" && !it.direct
        }
        .mapNotNull { mode ->
            val tile = when (mode.id) {
                "e33010320711b8044c89928dcc4e9248c5fed774b9e0ea999637f544844852f2" -> "Dynamic"
                "6e72df573ad21ef0eda7b1ba9d1c7cae42779caeb12f05ddaf269758338bed2a" -> "Smart"
                else -> null
            }
            // Ids other than the two listed are dropped; matches are renamed.
            tile?.let { mode.copy(name = it) }
        }
        .sortedWith(compareByDescending<Mode> { tile -> tile.name == "Dynamic" }
            .thenBy { it.name.lowercase() })
}
