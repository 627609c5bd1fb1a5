package app.update

/** The user's VPN intent snapshot (revision, desiredEnabled, modeID) under its other name. */
typealias Snapshot2 = ServiceConfig
