// Stand-in for ML Kit's obfuscated barcode parcel (contact value); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class ContactData {
    public NameData name;
    public PhoneData[] phones;
    public EmailData[] emails;
    public String[] urls;
    public AddressData[] addresses;
    public String organization;
    public String title;
}
