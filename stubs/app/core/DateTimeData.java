// Stand-in for ML Kit's obfuscated barcode parcel (calendar date-time); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class DateTimeData {
    public String rawValue;
}
