// Stand-in for ML Kit's obfuscated barcode parcel (URL bookmark); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class UrlData {
    public String title;
    public String url;
}
