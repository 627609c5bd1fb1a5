package app.update

/** Thrown when the VPN intent a wait or operation was made for is no longer current. */
typealias IntentMismatchException = VpnSupersededException
