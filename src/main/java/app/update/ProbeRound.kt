package app.update

/**
 * The checks of one probe round over a path, keyed by transport, against the probe server at the
 * address resolved over that path.
 */
data class ProbeRound(
    @JvmField val path: ProbePath,
    @JvmField val server: String,
    @JvmField val results: Map<String, ProbeCheck>,
) {
    /**
     * Rounds over the same path against the same probe server address are comparable; a new
     * identity starts a new history.
     */
    val roundId: String
        get() = "${path.kind}:${path.network}:$server"
}
