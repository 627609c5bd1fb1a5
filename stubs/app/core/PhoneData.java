// Stand-in for ML Kit's obfuscated barcode parcel (phone value); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class PhoneData {
    public String number;
    public int type;
}
