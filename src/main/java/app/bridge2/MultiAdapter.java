package app.bridge2;

import app.activity.ResultData;
import app.activity.ResultListener;
import app.barcode.AddressEntry;
import app.barcode.EmailEntry;
import app.barcode.GeoEntry;
import app.barcode.LicenseEntry;
import app.barcode.PhoneEntry;
import app.bridge.BoundsTracker;
import app.bridge.HashHelper;
import app.channel.EventSink;
import app.channel.EventStreamHandler;
import app.core.ActivityLocator;
import app.core.AddressData;
import app.core.BarcodeData;
import app.core.BarcodeSource;
import app.core.Checks;
import app.core.ContactData;
import app.core.DateTimeData;
import app.core.DateUtil;
import app.core.EmailData;
import app.core.EventData;
import app.core.GeoData;
import app.core.LicenseData;
import app.core.ModelType;
import app.core.NameData;
import app.core.OptionsWrapper;
import app.core.PhoneData;
import app.core.Require;
import app.core.ScannerOptions;
import app.core.SmsData;
import app.core.UrlData;
import app.core.ValueBox;
import app.core.WifiData;
import app.coroutines.FailedResult;
import app.coroutines.PendingResult;
import app.events.StreamEvent;
import app.futures.ChainedFuture;
import app.futures.FutureCompleter;
import app.futures.FutureResolver;
import app.install.DiagnosticsCallback;
import app.kotlin.UnitValue;
import app.list.BoundsCallback;
import app.list.ItemLayoutParams;
import app.list.ListLayoutManager;
import app.scan.CodeDetails;
import app.scan.ConfigProvider;
import app.scan.ModelSupport;
import app.service.ServiceListener;
import app.status.AlertType;
import app.status.Status2;
import app.tasks.TaskCallback;
import app.tasks.TaskListener;
import app.tasks.TaskObserver;
import app.tasks.TaskSource;
import app.text.NumberParsing;
import app.text.TextOps;
import app.update.StatusBridge;
import app.update.StatusForwarder;
import app.util.Intrinsic;
import app.values.Converter;
import app.values.TaggedPair;
import app.values.TaggedText;
import app.values.TaggedValue;
import app.values.ValueRecord;
import app.view.HostView;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.profileinstaller.ProfileInstallReceiver;

import platform.channel.EditingState;
import platform.channel.InputConfiguration;

import com.zenbefen.core.libbox.StringIterator;
import com.zenbefen.zenbefen.MainActivity;

import io.flutter.plugin.editing.ListenableEditingState;
import io.flutter.plugin.editing.TextInputPlugin;

import io.sentry.ILogger;
import io.sentry.JsonSerializable;
import io.sentry.M0_2;
import io.sentry.N0_2;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.h1_2;
import io.sentry.protocol.SentryException;

import java.io.File;
import java.io.Reader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Every method casts the single delegate to the type it needs. Only the methods matching the
 * object passed in may be called; the others throw ClassCastException.
 */
public final class MultiAdapter implements
ResultListener, FutureResolver, DiagnosticsCallback, BoundsCallback, BarcodeSource, CodeDetails, TaskListener, TaskCallback, TaskObserver, ServiceListener, EventStreamHandler, StringIterator, ConfigProvider, N0_2 {
    public Object delegate;

    public MultiAdapter() {
    }

    public MultiAdapter(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * Rejects a null iterator at construction; hasNext and next depend on it.
     */
    public MultiAdapter(Iterator iterator) {
        Intrinsic.checkParameter(iterator, "iterator");
        this.delegate = iterator;
    }

    /**
     * kind 10 creates a latch with count 1 for the task callbacks, and any other kind creates
     * ValueBox(6). marker is not read.
     */
    public MultiAdapter(int kind, boolean marker) {
        switch (kind) {
            case 10:
                this.delegate = new CountDownLatch(1);
                return;
            default:
                this.delegate = new ValueBox(6);
                return;
        }
    }

    /**
     * Builds a Sentry exception from th. The type name loses its package prefix, so
     * java.lang.IllegalStateException becomes IllegalStateException with the module java.lang. A
     * class without a package keeps its full name and has a null module.
     */
    public static SentryException buildSentryException(Throwable th, io.sentry.protocol.j_2 mechanism, Long threadId, List frames, boolean snapshot) {
        Package pkg = th.getClass().getPackage();
        String name = th.getClass().getName();
        SentryException exception = new SentryException();
        String message = th.getMessage();
        if (pkg != null) {
            name = name.replace(pkg.getName() + ".", "");
        }
        String module = pkg != null ? pkg.getName() : null;
        // A stack trace is attached only for non-empty frames, so the snapshot flag has no effect
        // when frames is null or empty.
        if (frames != null && !frames.isEmpty()) {
            io.sentry.protocol.y_2 stackTrace = new io.sentry.protocol.y_2(frames);
            if (snapshot) {
                stackTrace.S = Boolean.TRUE;
            }
            exception.U = stackTrace;
        }
        exception.T = threadId;
        exception.Q = name;
        exception.V = mechanism;
        exception.S = module;
        exception.R = message;
        return exception;
    }

    public static boolean isDigitOrHashOrStar(int c) {
        return ('0' <= c && c <= '9') || c == '#' || c == '*';
    }

    @Override
    public int len() {
        return 0;
    }

    /**
     * onFailure, onComplete and onCancelled all count down the same latch. With count 1, the first
     * outcome releases waiters and later calls have no effect.
     */
    @Override
    public void onFailure(Exception exc) {
        ((CountDownLatch) this.delegate).countDown();
    }

    public void resetCallback() {
        ((TaskSource) ((ValueBox) this.delegate).value).complete(null);
    }

    /**
     * The bottom edge including the decoration inset and margin. For example, bottom 100, inset 4
     * and margin 8 give 112. The layout params must be ItemLayoutParams.
     */
    @Override
    public int computeBottomInset(View view) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ItemLayoutParams) view.getLayoutParams();
        ((ListLayoutManager) this.delegate).getClass();
        return view.getBottom() + ((ItemLayoutParams) view.getLayoutParams()).decorInsets.bottom + marginLayoutParams.bottomMargin;
    }

    public void disposePlatformView(int i) {
        HashHelper.check(((io.flutter.plugin.platform.k) this.delegate).W.get(i));
        Log.e("PlatformViewsController2", "Disposing unknown platform view with id: " + i);
    }

    @Override
    public TaggedValue getTraceHeader() {
        WifiData wifi = ((BarcodeData) this.delegate).wifi;
        if (wifi != null) {
            return new TaggedValue(wifi.ssid, wifi.encryption, wifi.password);
        }
        return null;
    }

    /**
     * Reads one server-sent event from the Reader delegate and returns it, or null once the stream
     * ends before an event completes. Only events typed "ready" or "report" that carried an id are
     * returned; others are dropped at their blank line. Any exception from the reader, checked or
     * not, propagates unchanged through rethrow.
     */
    public StreamEvent readServerSentEvent() {
        try {
            StringBuilder data = new StringBuilder();
            while (true) {
                // Per-event state, reset after each blank line that does not complete an event.
                String eventType = "";
                Long cursor = null;
                int eventSize = 0;
                while (true) {
                    StringBuilder lineBuilder = new StringBuilder();
                    String line;
                    // Reads one line a char at a time. A line ends at '\n' (10) and a trailing
                    // '\r' is dropped, so CRLF and LF input give the same line.
                    while (true) {
                        int read = ((Reader) this.delegate).read();
                        // At end of stream a pending partial line is still processed. An empty one
                        // returns null and discards any event being built.
                        if (read < 0) {
                            if (lineBuilder.length() == 0) {
                                line = null;
                                break;
                            }
                            String text = lineBuilder.toString();
                            Intrinsic.checkExpression(text, "toString(...)");
                            line = TextOps.removeSuffix(text, "\r");
                            break;
                        }
                        if (read == 10) {
                            String text = lineBuilder.toString();
                            Intrinsic.checkExpression(text, "toString(...)");
                            line = TextOps.removeSuffix(text, "\r");
                            break;
                        }
                        // The check runs before appending, so a line may hold at most 8192 chars
                        // and the 8193rd char throws.
                        if (lineBuilder.length() >= 8192) {
                            throw new IllegalArgumentException("Oversized stream line");
                        }
                        lineBuilder.append((char) read);
                    }
                    if (line == null) {
                        return null;
                    }
                    // A blank line ends an event. If the event is not returned, data is cleared
                    // here and the outer loop resets type, id and size.
                    if (line.length() == 0) {
                        if ((Intrinsic.areEqual(eventType, "ready") || Intrinsic.areEqual(eventType, "report")) && cursor != null) {
                            long longValue = cursor.longValue();
                            String text = data.toString();
                            Intrinsic.checkExpression(text, "toString(...)");
                            // Each data line was stored with a trailing '\n' and only the last one
                            // is removed, so "data: a" then "data: b" give the payload "a\nb".
                            String payload = TextOps.removeSuffix(text, "\n");
                            return new StreamEvent(longValue, eventType, payload);
                        }
                        data.setLength(0);
                        break;
                    }
                    // Lines starting with ':' are comments.
                    if (TextOps.startsWith(line, ':')) {
                        continue;
                    }
                    // The size counts the characters of every non-comment line in the current
                    // event, excluding newlines. For example, two 9000-char lines give 18000 and
                    // throw.
                    eventSize += line.length();
                    if (eventSize > 16384) {
                        throw new IllegalArgumentException("Oversized stream event");
                    }
                    // Splits at the first ':'. A line with no colon is a field with an empty
                    // value.
                    int colon = TextOps.indexOf(line, ':', 0, false, 6);
                    String field;
                    if (colon < 0) {
                        field = line;
                    } else {
                        field = line.substring(0, colon);
                        Intrinsic.checkExpression(field, "substring(...)");
                    }
                    String value;
                    if (colon < 0) {
                        value = "";
                    } else {
                        value = line.substring(colon + 1);
                        Intrinsic.checkExpression(value, "substring(...)");
                        // Only one leading space is removed, so "data:  x" yields " x".
                        value = TextOps.removePrefix(value, " ");
                    }
                    // The case labels are the String.hashCode values of "id", "event" and "data".
                    // The equals checks reject other names with the same hash, and unknown fields
                    // are ignored.
                    switch (field.hashCode()) {
                        case 3355: {
                            if (!field.equals("id")) {
                                break;
                            }
                            int length = value.length();
                            // An id must be 1 to 19 ASCII digits (':' is the char after '9'). A
                            // 19-digit value above Long.MAX_VALUE, such as 9999999999999999999,
                            // passes this check but parses to null and throws
                            // IllegalStateException below.
                            boolean digits = 1 <= length && length < 20;
                            for (int i = 0; digits && i < value.length(); i++) {
                                char ch = value.charAt(i);
                                if ('0' > ch || ch >= ':') {
                                    digits = false;
                                }
                            }
                            if (!digits) {
                                throw new IllegalArgumentException("Invalid event cursor");
                            }
                            cursor = NumberParsing.toLongOrNull(value);
                            if (cursor != null && cursor.longValue() < 0L) {
                                cursor = null;
                            }
                            if (cursor == null) {
                                throw new IllegalStateException("Invalid event cursor");
                            }
                            break;
                        }
                        case 96891546:
                            if (field.equals("event")) {
                                // A later "event" line in the same event overrides an earlier one.
                                eventType = value;
                            }
                            break;
                        case 3076010:
                            if (field.equals("data")) {
                                data.append(value);
                                data.append('\n');
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The top edge minus the decoration inset and margin. For example, top 50, inset 4 and margin
     * 8 give 38.
     */
    @Override
    public int computeTopInset(View view) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ItemLayoutParams) view.getLayoutParams();
        ((ListLayoutManager) this.delegate).getClass();
        return view.getTop() - ((ItemLayoutParams) view.getLayoutParams()).decorInsets.top - marginLayoutParams.topMargin;
    }

    @Override
    public void unregisterHandler() {
        StatusBridge bridge = (StatusBridge) this.delegate;
        if (bridge.observer != null) {
            MainActivity activity = MainActivity.instance;
            ActivityLocator.current().errorData.removeObserver(bridge.observer);
        }
    }

    /**
     * Writes obj as JSON, and null as JSON null. The checks run in order and the first match wins,
     * so a JsonSerializable that is also a Collection or Map serializes itself.
     */
    public void serializeValue(io.sentry.internal.debugmeta.c_2 writer, ILogger logger, Object obj) {
        if (obj == null) {
            writer.a0();
            return;
        }
        if (obj instanceof Character) {
            writer.G(Character.toString(((Character) obj).charValue()));
            return;
        }
        if (obj instanceof String) {
            writer.G((String) obj);
            return;
        }
        if (obj instanceof Boolean) {
            writer.B((Boolean) obj);
            return;
        }
        if (obj instanceof Number) {
            writer.q((Number) obj);
            return;
        }
        if (obj instanceof Date) {
            Date date = (Date) obj;
            try {
                writer.G(DateUtil.toTimestamp(date));
                return;
            } catch (Exception e) {
                logger.log(SentryLevel.ERROR, "Error when serializing Date", e);
                // A Date that fails to format is logged and written as null rather than thrown.
                writer.a0();
                return;
            }
        }
        if (obj instanceof TimeZone) {
            TimeZone timeZone = (TimeZone) obj;
            try {
                writer.G(timeZone.getID());
                return;
            } catch (Exception e2) {
                logger.log(SentryLevel.ERROR, "Error when serializing TimeZone", e2);
                writer.a0();
                return;
            }
        }
        if (obj instanceof JsonSerializable) {
            ((JsonSerializable) obj).serialize(writer, logger);
            return;
        }
        if (obj instanceof Collection) {
            serializeCollection(writer, logger, (Collection) obj);
            return;
        }
        if (obj.getClass().isArray()) {
            serializeCollection(writer, logger, Arrays.asList((Object[]) obj));
            return;
        }
        if (obj instanceof Map) {
            serializeMap(writer, logger, (Map) obj);
            return;
        }
        if (obj instanceof Locale) {
            writer.G(obj.toString());
            return;
        }
        if (obj instanceof AtomicIntegerArray) {
            serializeCollection(writer, logger, io.sentry.util.a_2.a((AtomicIntegerArray) obj));
            return;
        }
        if (obj instanceof AtomicBoolean) {
            writer.B(((AtomicBoolean) obj).get());
            return;
        }
        if (obj instanceof URI) {
            writer.G(obj.toString());
            return;
        }
        if (obj instanceof InetAddress) {
            writer.G(obj.toString());
            return;
        }
        if (obj instanceof UUID) {
            writer.G(obj.toString());
            return;
        }
        if (obj instanceof Currency) {
            writer.G(obj.toString());
            return;
        }
        if (obj instanceof Calendar) {
            serializeMap(writer, logger, io.sentry.util.a_2.b((Calendar) obj));
            return;
        } else if (obj.getClass().isEnum()) {
            writer.G(obj.toString());
            return;
        } else {
            // Any other type is converted by the Converter delegate and the result is serialized
            // again. If the conversion throws, the placeholder "[OBJECT]" is written instead.
            try {
                serializeValue(writer, logger, ((Converter) this.delegate).convert(logger, obj));
                return;
            } catch (Exception e3) {
                logger.log(SentryLevel.ERROR, "Failed serializing unknown object.", e3);
                writer.G("[OBJECT]");
                return;
            }
        }
    }

    /**
     * Null entries in the phone, email and address arrays are skipped, and missing arrays become
     * empty lists.
     */
    @Override
    public ValueRecord buildDebugMeta() {
        ContactData contact = ((BarcodeData) this.delegate).contact;
        if (contact != null) {
            NameData nameData = contact.name;
            ValueRecord name = nameData != null
                    ? new ValueRecord(nameData.formattedName, nameData.pronunciation, nameData.prefix, nameData.first,
                            nameData.middle, nameData.last, nameData.suffix)
                    : null;
            ArrayList phoneList = new ArrayList();
            PhoneData[] phones = contact.phones;
            if (phones != null) {
                for (int i = 0; i < phones.length; i++) {
                    PhoneData phone = phones[i];
                    if (phone != null) {
                        phoneList.add(new PhoneEntry(phone.number, phone.type));
                    }
                }
            }
            ArrayList emailList = new ArrayList();
            EmailData[] emails = contact.emails;
            if (emails != null) {
                for (int i2 = 0; i2 < emails.length; i2++) {
                    EmailData email = emails[i2];
                    if (email != null) {
                        emailList.add(new EmailEntry(email.type, email.address, email.subject, email.body));
                    }
                }
            }
            String[] urls = contact.urls;
            // Arrays.asList gives a fixed-size list backed by the contact's own array.
            List urlList = urls != null ? Arrays.asList(urls) : new ArrayList();
            ArrayList addressList = new ArrayList();
            AddressData[] addresses = contact.addresses;
            if (addresses != null) {
                for (int i3 = 0; i3 < addresses.length; i3++) {
                    AddressData address = addresses[i3];
                    if (address != null) {
                        addressList.add(new AddressEntry(address.type, address.lines));
                    }
                }
            }
            return new ValueRecord(name, contact.organization, contact.title, phoneList, emailList, urlList, addressList);
        }
        return null;
    }

    public void serializeCollection(io.sentry.internal.debugmeta.c_2 writer, ILogger logger, Collection collection) {
        try {
            io.sentry.vendor.gson.stream.c_2 jsonWriter = (io.sentry.vendor.gson.stream.c_2) writer.R;
            jsonWriter.r();
            jsonWriter.a();
            // Push the array scope, growing the scope stack when it is full.
            int size = jsonWriter.S;
            int[] stack = jsonWriter.R;
            // For example, a full stack of length 32 grows to 64 before the scope is pushed.
            if (size == stack.length) {
                jsonWriter.R = Arrays.copyOf(stack, size * 2);
            }
            jsonWriter.R[jsonWriter.S++] = 1;
            // 91 is '['. It is matched by ']' after the elements.
            jsonWriter.Q.write(91);
            // Elements go through serializeValue, so nested collections and maps recurse.
            for (Object obj : collection) {
                serializeValue(writer, logger, obj);
            }
            jsonWriter.c(1, 2, ']');
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The smallest rect enclosing all points, so (2,5) and (8,1) give Rect(2, 1, 8, 5). Returns
     * null without points. An empty array returns the untouched sentinels: left and top
     * Integer.MAX_VALUE, right and bottom Integer.MIN_VALUE.
     */
    @Override
    public Rect computeBoundingRect() {
        BarcodeData barcode = (BarcodeData) this.delegate;
        if (barcode.points != null) {
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minX = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            int index = 0;
            while (true) {
                Point[] pointArr = barcode.points;
                if (index < pointArr.length) {
                    Point point = pointArr[index];
                    minX = Math.min(minX, point.x);
                    maxX = Math.max(maxX, point.x);
                    minY = Math.min(minY, point.y);
                    maxY = Math.max(maxY, point.y);
                    index++;
                } else {
                    return new Rect(minX, minY, maxX, maxY);
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public byte[] getRawData() {
        return ((BarcodeData) this.delegate).rawData;
    }

    @Override
    public String getLabel() {
        return ((BarcodeData) this.delegate).label;
    }

    @Override
    public ValueRecord buildSecondaryDebugMeta() {
        EventData event = ((BarcodeData) this.delegate).calendarEvent;
        if (event == null) {
            return null;
        }
        DateTimeData startData = event.start;
        TaggedText start = startData == null ? null : new TaggedText(startData.rawValue, 3);
        DateTimeData endData = event.end;
        TaggedText end = endData != null ? new TaggedText(endData.rawValue, 3) : null;
        String summary = event.summary;
        String description = event.description;
        String location = event.location;
        String organizer = event.organizer;
        String status = event.status;
        return new ValueRecord(summary, description, location, organizer, status, start, end);
    }

    public void serializeMap(io.sentry.internal.debugmeta.c_2 writer, ILogger logger, Map map) {
        writer.R();
        // Only String keys are written. Entries with other keys are skipped together with their
        // values.
        for (Object obj : map.keySet()) {
            if (obj instanceof String) {
                writer.A((String) obj);
                serializeValue(writer, logger, map.get(obj));
            }
        }
        writer.M();
    }

    public void attachInputConnection(
            int i,
            InputConfiguration flutterTextUtils
    ) {
        TextInputPlugin inputConnectionAdaptor = (TextInputPlugin) this.delegate;
        inputConnectionAdaptor.c();
        inputConnectionAdaptor.f = flutterTextUtils;
        inputConnectionAdaptor.e = new Converter(
                i,
                io.flutter.plugin.editing.k.FRAMEWORK_CLIENT
        );
        // This call must reach the old h before h is replaced below. The new h receives this
        // adaptor only at the end, after the config and flags are set.
        inputConnectionAdaptor.h.e(inputConnectionAdaptor);

        inputConnectionAdaptor.h = new ListenableEditingState(
                flutterTextUtils.autofill != null ? ((EditingState) flutterTextUtils.autofill.state) : null, inputConnectionAdaptor.a
        );
        inputConnectionAdaptor.d(flutterTextUtils);

        // Setting i makes the next onTextEditingValueChanged call restartInput.
        inputConnectionAdaptor.i = true;

        if (inputConnectionAdaptor.e.target == io.flutter.plugin.editing.k.VIRTUAL_DISPLAY_PLATFORM_VIEW) {
            inputConnectionAdaptor.p = false;
        }
        // m is set again by updateTransformBounds.
        inputConnectionAdaptor.m = null;

        inputConnectionAdaptor.h.a(inputConnectionAdaptor);
    }

    /**
     * Computes the on-screen bounds of a width by height rectangle under a 4x4 transform and
     * stores them in m in physical pixels.
     */
    public void updateTransformBounds(
            double width,
            double height,
            double[] transformMatrix
    ) {
        TextInputPlugin inputConnectionAdaptor = (TextInputPlugin) this.delegate;

        // cart holds [minX, maxX, minY, maxY]. The Rect below reads it in that order as left,
        // right, top and bottom.
        double[] cart = new double[4];

        // The matrix is treated as affine only when entries 3 and 7 are 0 and entry 15 is 1. This
        // flag is passed to BoundsTracker.
        boolean isAffine = transformMatrix[3] == 0.0 && transformMatrix[7] == 0.0 && transformMatrix[15] == 1.0;
        // Seeds min and max with the image of the origin: the translation in entries 12 and 13,
        // divided by entry 15. The origin corner therefore needs no include call.
        cart[0] = transformMatrix[12] / transformMatrix[15];
        cart[1] = cart[0];
        cart[2] = transformMatrix[13] / transformMatrix[15];
        cart[3] = cart[2];

        BoundsTracker transform = new BoundsTracker(isAffine, transformMatrix, cart);

        // Transform each corner of the rectangle.
        transform.include(width, 0);
        transform.include(width, height);
        transform.include(0, height);

        float scale = inputConnectionAdaptor.a.getContext().getResources().getDisplayMetrics().density;

        // Left and top are truncated and right and bottom are rounded up. For example, x from 10.4
        // to 20.2 at density 2 gives left 20 and right 41.
        inputConnectionAdaptor.m = new Rect(
                (int) (cart[0] * scale),
                (int) (cart[2] * scale),
                (int) Math.ceil(cart[1] * scale),
                (int) Math.ceil(cart[3] * scale)
        );
    }

    public void onTextEditingValueChanged(
            EditingState state
    ) {
        TextInputPlugin inputConnectionAdaptor = (TextInputPlugin) this.delegate;

        HostView view = inputConnectionAdaptor.a;

        // When no restart is already pending, one is requested only if the old state had a
        // non-empty selection and the new selection differs in length or in any selected char. For
        // example, "abc" selected at 2..5 and then at 7..10 with the same chars does not restart.
        if (!inputConnectionAdaptor.i) {
            EditingState oldState = inputConnectionAdaptor.o;
            if (oldState != null && oldState.selectionStart >= 0 && oldState.selectionEnd > oldState.selectionStart) {
                int oldCursorSize = oldState.selectionEnd - oldState.selectionStart;
                int newCursorSize = state.selectionEnd - state.selectionStart;

                // Restart the connection if the selection size or the selected text changed.
                boolean restartInputFlag = oldCursorSize != newCursorSize;
                for (int i = 0; i < oldCursorSize && !restartInputFlag; i++) {
                    if (oldState.text.charAt(oldState.selectionStart + i) != state.text.charAt(state.selectionStart + i)) {
                        restartInputFlag = true;
                    }
                }

                inputConnectionAdaptor.i = restartInputFlag;
            }
        }
        inputConnectionAdaptor.o = state;
        inputConnectionAdaptor.h.f(state);

        if (inputConnectionAdaptor.i) {
            inputConnectionAdaptor.b.restartInput(view);
            // i is cleared after the restart, so each pending request restarts input only once.
            inputConnectionAdaptor.i = false;
        }
    }

    public void setViewFocus(
            int i,
            boolean isPlatformViewFocused
    ) {
        TextInputPlugin inputConnectionAdaptor = (TextInputPlugin) this.delegate;

        if (isPlatformViewFocused) {
            View view = inputConnectionAdaptor.a;

            // Request focus and restart input on the view.
            view.requestFocus();
            inputConnectionAdaptor.e = new Converter(
                    i,
                    io.flutter.plugin.editing.k.VIRTUAL_DISPLAY_PLATFORM_VIEW
            );
            inputConnectionAdaptor.b.restartInput(view);
            // Focusing has already restarted input, so any pending restart is dropped.
            inputConnectionAdaptor.i = false;
        } else {
            inputConnectionAdaptor.getClass();

            inputConnectionAdaptor.e = new Converter(
                    i,
                    io.flutter.plugin.editing.k.PHYSICAL_DISPLAY_PLATFORM_VIEW
            );
            inputConnectionAdaptor.j = null;
        }
    }

    @Override
    public TaggedValue buildConfig() {
        ValueRecord record = new ValueRecord();

        // Uses the thick model when ModelSupport reports it available, and the thin one otherwise.
        record.type = ModelSupport.isAvailable() ? ModelType.TYPE_THICK : ModelType.TYPE_THIN;

        ValueBox wrapper = new ValueBox(0, false);
        wrapper.value = (ScannerOptions) this.delegate;
        record.options = new OptionsWrapper(wrapper);

        return new TaggedValue(record, 0);
    }

    @Override
    public int getFlags() {
        return ((BarcodeData) this.delegate).flags;
    }

    @Override
    public Point[] getPoints() {
        return ((BarcodeData) this.delegate).points;
    }

    @Override
    public PhoneEntry getSourceInfo() {
        PhoneData phone = ((BarcodeData) this.delegate).phone;
        if (phone != null) {
            return new PhoneEntry(phone.number, phone.type);
        }
        return null;
    }

    @Override
    public Object setResult(FutureCompleter completer) {
        ChainedFuture chain = (ChainedFuture) this.delegate;
        // A second call fails this check, so the completer can be set only once.
        Checks.checkState("The result can only set once!", chain.completer == null);
        chain.completer = completer;
        return "FutureChain[" + chain + "]";
    }

    @Override
    public EmailEntry getSourceLocation() {
        EmailData email = ((BarcodeData) this.delegate).email;
        if (email != null) {
            return new EmailEntry(email.type, email.address, email.subject, email.body);
        }
        return null;
    }

    @Override
    public void addListener(EventSink eventSink) {
        StatusBridge bridge = (StatusBridge) this.delegate;
        // The forwarder is kept on the bridge so unregisterHandler removes the same instance.
        bridge.observer = new StatusForwarder(eventSink, 1);
        MainActivity activity = MainActivity.instance;
        ActivityLocator.current().errorData.observeForever(bridge.observer);
    }

    @Override
    public int getKind() {
        return ((BarcodeData) this.delegate).kind;
    }

    @Override
    public boolean hasNext() {
        return ((Iterator) this.delegate).hasNext();
    }

    @Override
    public void onComplete(Object obj) {
        ((CountDownLatch) this.delegate).countDown();
    }

    @Override
    public GeoEntry getInterval() {
        GeoData geo = ((BarcodeData) this.delegate).geoPoint;
        if (geo != null) {
            return new GeoEntry(geo.latitude, geo.longitude);
        }
        return null;
    }

    @Override
    public M0_2 createSentryCache(io.sentry.C_2 hub,
            SentryOptions options) {
        Require.notNull(hub, "Hub is required");
        Require.notNull(options, "SentryOptions is required");

        String cacheDirPath = ((io.sentry.android.core.l_2) this.delegate).Q.getCacheDirPath();
        // Without a cache dir, or if the N0_2.z check fails, no cache is created and null is
        // returned.
        if (cacheDirPath != null && N0_2.z(cacheDirPath, options.getLogger())) {
            final io.sentry.s_2 envelopeSender = new io.sentry.s_2(hub,
                    options.getSerializer(), options.getLogger(), options.getFlushTimeoutMillis(),
                    options.getMaxQueueSize());

            return new M0_2(
                    options.getLogger(), cacheDirPath, envelopeSender, new File(cacheDirPath));
        } else {
            options.getLogger().log(SentryLevel.ERROR, "No cache dir path is defined in options.");
            return null;
        }
    }

    @Override
    public void logResultCode(int resultCode, Serializable extra) {
        String result;
        switch (resultCode) {
            case 1:
                result = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                result = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                result = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                result = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                result = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                result = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                result = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                result = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                result = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                result = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                result = "";
        }
        // Codes 6, 7 and 8 are logged as errors with extra cast to Throwable. Other codes go to
        // debug, and unlisted ones are logged as an empty string. The code is passed to the
        // receiver in every case.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", result);
        } else {
            Log.e("ProfileInstaller", result, (Throwable) extra);
        }
        ((ProfileInstallReceiver) this.delegate).setResultCode(resultCode);
    }

    @Override
    public h1_2 getTraceInfo() {
        UrlData bookmark = ((BarcodeData) this.delegate).urlBookmark;
        if (bookmark != null) {
            return new h1_2(bookmark.title, 19, bookmark.url);
        }
        return null;
    }

    @Override
    public void logDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public String next() {
        return (String) ((Iterator) this.delegate).next();
    }

    @Override
    public void deliverActivityResult(Object obj) {
        ResultData result = (ResultData) obj;
        FragmentRegistry registry = (FragmentRegistry) this.delegate;
        // pollLast takes the most recent launch, so results are matched last-in first-out. The
        // launch is removed even if its fragment is not found, in which case the result is dropped
        // with a warning.
        PendingLaunch launch = (PendingLaunch) registry.launchedFragments.pollLast();
        if (launch == null) {
            Log.w("FragmentManager", "No Activities were started for result for " + this);
            return;
        }
        String who = launch.who;
        FragmentEntry fragment = registry.store.findByWho(who);
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who);
            return;
        }
        fragment.deliverResult(launch.requestCode, result.resultCode, result.data);
    }

    @Override
    public View findViewById(int i) {
        return ((ListLayoutManager) this.delegate).getChildAt(i);
    }

    @Override
    public void onError(AlertType alert, String message) {
    }

    @Override
    public LicenseEntry getFullInfo() {
        LicenseData license = ((BarcodeData) this.delegate).license;
        if (license == null) {
            return null;
        }
        return new LicenseEntry(license.documentType, license.firstName, license.middleName, license.lastName,
                license.gender, license.addressStreet, license.addressCity, license.addressState, license.addressZip,
                license.licenseNumber, license.issueDate, license.expiryDate, license.birthDate, license.issuingCountry);
    }

    @Override
    public void onStateChanged(Status2 status) {
        Intrinsic.checkParameter(status, "status");
        ((PendingResult) this.delegate).resume(UnitValue.INSTANCE);
    }

    @Override
    public void onBindFailed() {
        ((PendingResult) this.delegate).resume(new FailedResult(new IllegalStateException("VPN service unavailable"), false));
    }

    @Override
    public int getAvailableSpace() {
        ListLayoutManager manager = (ListLayoutManager) this.delegate;
        return manager.height - manager.getPaddingBottom();
    }

    @Override
    public TaggedPair getErrorInfo() {
        SmsData sms = ((BarcodeData) this.delegate).sms;
        if (sms != null) {
            return new TaggedPair(sms.message, 1, sms.phoneNumber);
        }
        return null;
    }

    @Override
    public int getContentHeight() {
        return ((ListLayoutManager) this.delegate).getPaddingTop();
    }

    @Override
    public String getDescription() {
        return ((BarcodeData) this.delegate).description;
    }

    @Override
    public void onCancelled() {
        ((CountDownLatch) this.delegate).countDown();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
