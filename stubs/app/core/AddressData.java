// Stand-in for ML Kit's obfuscated barcode parcel (postal address); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class AddressData {
    public int type;
    public String[] lines;
}
