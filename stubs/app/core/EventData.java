// Stand-in for ML Kit's obfuscated barcode parcel (calendar event); only the fields the BarcodeSource
// copy in app.bridge2.MultiAdapter reads.
package app.core;

public final class EventData {
    public DateTimeData start;
    public DateTimeData end;
    public String summary;
    public String description;
    public String location;
    public String organizer;
    public String status;
}
