package platform

/** Receives the reservation id of a VPN start before anything starts (MainActivity.startService). */
typealias StartCallback = (String) -> Unit
