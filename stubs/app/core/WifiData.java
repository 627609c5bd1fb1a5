// Stand-in for ML Kit's obfuscated barcode parcel (Wi-Fi value); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class WifiData {
    public String ssid;
    public int encryption;
    public String password;
}
