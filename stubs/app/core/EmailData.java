// Stand-in for ML Kit's obfuscated barcode parcel (email value); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class EmailData {
    public int type;
    public String address;
    public String subject;
    public String body;
}
