// Stand-in for ML Kit's obfuscated barcode parcel (geo point); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class GeoData {
    public double latitude;
    public double longitude;
}
