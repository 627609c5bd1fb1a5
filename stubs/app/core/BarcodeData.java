// Stand-in for ML Kit's obfuscated barcode parcel (the detected barcode); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

import android.graphics.Point;

public final class BarcodeData {
    public WifiData wifi;
    public ContactData contact;
    public Point[] points;
    public byte[] rawData;
    public String label;
    public EventData calendarEvent;
    public PhoneData phone;
    public EmailData email;
    public int flags;
    public int kind;
    public GeoData geoPoint;
    public UrlData urlBookmark;
    public LicenseData license;
    public SmsData sms;
    public String description;
}
