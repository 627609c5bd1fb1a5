package app.update

/**
 * One timed probe request: the latency in whole milliseconds, or null when the request counted as
 * an attempt without a usable answer.
 */
data class LatencySample(@JvmField val latencyMs: Int?)
