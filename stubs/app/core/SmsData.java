// Stand-in for ML Kit's obfuscated barcode parcel (SMS value); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class SmsData {
    public String message;
    public String phoneNumber;
}
