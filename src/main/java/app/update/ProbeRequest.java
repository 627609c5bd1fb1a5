/*
 * Holds the parameters of one probe: address, port, label and token. Only address is checked for
 * null, and port comes first in the constructor.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class ProbeRequest {
    public final String label;
    public final int port;
    public final String token;
    public final String address;

    public ProbeRequest(int port, String label, String token, String address) {
        Intrinsics.checkNotNullParameter(address, "address");
        this.label = label;
        this.port = port;
        this.token = token;
        this.address = address;
    }
}
