package app.bridge2;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import com.google.mlkit.vision.barcode.common.Barcode;
import app.bridge.BoundsTracker;
import app.bridge.HashHelper;
import io.flutter.plugin.common.EventChannel;
import app.core.ActivityLocator;
import app.core.AddressData;
import app.core.BarcodeData;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import androidx.core.util.Preconditions;
import app.core.ContactData;
import app.core.DateTimeData;
import io.sentry.DateUtils;
import app.core.EmailData;
import app.core.EventData;
import app.core.GeoData;
import app.core.LicenseData;
import app.core.ModelType;
import app.core.NameData;
import app.core.OptionsWrapper;
import app.core.PhoneData;
import io.sentry.util.Objects;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import app.core.SmsData;
import app.core.UrlData;
import app.core.ValueBox;
import app.core.WifiData;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import app.events.StreamEvent;
import app.futures.ChainedFuture;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.profileinstaller.ProfileInstaller;
import kotlin.Unit;
import app.list.BoundsCallback;
import androidx.recyclerview.widget.RecyclerView;
import app.scan.CodeDetails;
import app.scan.ConfigProvider;
import app.scan.ModelSupport;
import app.service.ServiceListener;
import com.zenbefen.zenbefen.constant.Alert;
import com.zenbefen.zenbefen.constant.Status;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import kotlin.text.StringsKt;
import app.update.StatusBridge;
import app.update.StatusForwarder;
import kotlin.jvm.internal.Intrinsics;
import io.sentry.JsonReflectionObjectSerializer;
import app.values.TaggedValue;
import app.values.ValueRecord;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.profileinstaller.ProfileInstallReceiver;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.systemchannels.TextInputChannel;

import com.zenbefen.core.libbox.StringIterator;
import com.zenbefen.zenbefen.MainActivity;

import io.flutter.plugin.editing.ListenableEditingState;
import io.flutter.plugin.editing.TextInputPlugin;

import io.sentry.ILogger;
import io.sentry.JsonSerializable;
import io.sentry.EnvelopeSender;
import io.sentry.IScopes;
import io.sentry.JsonObjectWriter;
import io.sentry.SendCachedEnvelopeFireAndForgetIntegration;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.protocol.SentryException;
import io.sentry.util.JsonSerializationUtils;

import java.io.File;
import java.io.IOException;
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
ActivityResultCallback, CallbackToFutureAdapter.Resolver, ProfileInstaller.DiagnosticsCallback, BoundsCallback, BarcodeSource, CodeDetails, OnSuccessListener, OnFailureListener, OnCanceledListener, ServiceListener, EventChannel.StreamHandler, StringIterator, ConfigProvider, SendCachedEnvelopeFireAndForgetIntegration.SendFireAndForgetFactory {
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
        Intrinsics.checkNotNullParameter(iterator, "iterator");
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
    public static SentryException buildSentryException(Throwable th, io.sentry.protocol.Mechanism mechanism, Long threadId, List frames, boolean snapshot) {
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
            io.sentry.protocol.SentryStackTrace stackTrace = new io.sentry.protocol.SentryStackTrace(frames);
            if (snapshot) {
                stackTrace.setSnapshot(Boolean.TRUE);
            }
            exception.setStacktrace(stackTrace);
        }
        exception.setThreadId(threadId);
        exception.setType(name);
        exception.setMechanism(mechanism);
        exception.setModule(module);
        exception.setValue(message);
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
        ((TaskCompletionSource) ((ValueBox) this.delegate).value).setResult(null);
    }

    /**
     * The bottom edge including the decoration inset and margin. For example, bottom 100, inset 4
     * and margin 8 give 112. The layout params must be RecyclerView.LayoutParams.
     */
    @Override
    public int getChildEnd(View view) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        ((RecyclerView.LayoutManager) this.delegate).getClass();
        return view.getBottom() + ((RecyclerView.LayoutManager) this.delegate).getBottomDecorationHeight(view) + marginLayoutParams.bottomMargin;
    }

    public void disposePlatformView(int i) {
        HashHelper.check(((io.flutter.plugin.platform.PlatformViewsController2) this.delegate).platformViews.get(i));
        Log.e("PlatformViewsController2", "Disposing unknown platform view with id: " + i);
    }

    @Override
    public Barcode.WiFi getWifi() {
        WifiData wifi = ((BarcodeData) this.delegate).wifi;
        if (wifi != null) {
            return new Barcode.WiFi(wifi.ssid, wifi.password, wifi.encryption);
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
                            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                            line = StringsKt.removeSuffix(text, "\r");
                            break;
                        }
                        if (read == 10) {
                            String text = lineBuilder.toString();
                            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                            line = StringsKt.removeSuffix(text, "\r");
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
                        if ((Intrinsics.areEqual(eventType, "ready") || Intrinsics.areEqual(eventType, "report")) && cursor != null) {
                            long longValue = cursor.longValue();
                            String text = data.toString();
                            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                            // Each data line was stored with a trailing '\n' and only the last one
                            // is removed, so "data: a" then "data: b" give the payload "a\nb".
                            String payload = StringsKt.removeSuffix(text, "\n");
                            return new StreamEvent(longValue, eventType, payload);
                        }
                        data.setLength(0);
                        break;
                    }
                    // Lines starting with ':' are comments.
                    if (StringsKt.startsWith(line, ':', false)) {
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
                    int colon = StringsKt.indexOf(line, ':', 0, false);
                    String field;
                    if (colon < 0) {
                        field = line;
                    } else {
                        field = line.substring(0, colon);
                        Intrinsics.checkNotNullExpressionValue(field, "substring(...)");
                    }
                    String value;
                    if (colon < 0) {
                        value = "";
                    } else {
                        value = line.substring(colon + 1);
                        Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                        // Only one leading space is removed, so "data:  x" yields " x".
                        value = StringsKt.removePrefix(value, " ");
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
                            cursor = StringsKt.toLongOrNull(value);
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
    public int getChildStart(View view) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        ((RecyclerView.LayoutManager) this.delegate).getClass();
        return view.getTop() - ((RecyclerView.LayoutManager) this.delegate).getTopDecorationHeight(view) - marginLayoutParams.topMargin;
    }

    @Override
    public void onCancel(Object arguments) {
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
    public void serializeValue(JsonObjectWriter writer, ILogger logger, Object obj) throws IOException {
        if (obj == null) {
            writer.nullValue();
            return;
        }
        if (obj instanceof Character) {
            writer.value(Character.toString(((Character) obj).charValue()));
            return;
        }
        if (obj instanceof String) {
            writer.value((String) obj);
            return;
        }
        if (obj instanceof Boolean) {
            writer.value((Boolean) obj);
            return;
        }
        if (obj instanceof Number) {
            writer.value((Number) obj);
            return;
        }
        if (obj instanceof Date) {
            Date date = (Date) obj;
            try {
                writer.value(DateUtils.getTimestamp(date));
                return;
            } catch (Exception e) {
                logger.log(SentryLevel.ERROR, "Error when serializing Date", e);
                // A Date that fails to format is logged and written as null rather than thrown.
                writer.nullValue();
                return;
            }
        }
        if (obj instanceof TimeZone) {
            TimeZone timeZone = (TimeZone) obj;
            try {
                writer.value(timeZone.getID());
                return;
            } catch (Exception e2) {
                logger.log(SentryLevel.ERROR, "Error when serializing TimeZone", e2);
                writer.nullValue();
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
            writer.value(obj.toString());
            return;
        }
        if (obj instanceof AtomicIntegerArray) {
            serializeCollection(writer, logger, JsonSerializationUtils.atomicIntegerArrayToList((AtomicIntegerArray) obj));
            return;
        }
        if (obj instanceof AtomicBoolean) {
            writer.value(((AtomicBoolean) obj).get());
            return;
        }
        if (obj instanceof URI) {
            writer.value(obj.toString());
            return;
        }
        if (obj instanceof InetAddress) {
            writer.value(obj.toString());
            return;
        }
        if (obj instanceof UUID) {
            writer.value(obj.toString());
            return;
        }
        if (obj instanceof Currency) {
            writer.value(obj.toString());
            return;
        }
        if (obj instanceof Calendar) {
            serializeMap(writer, logger, JsonSerializationUtils.calendarToMap((Calendar) obj));
            return;
        } else if (obj.getClass().isEnum()) {
            writer.value(obj.toString());
            return;
        } else {
            // Any other type is converted by the JsonReflectionObjectSerializer delegate and the result is serialized
            // again. If the conversion throws, the placeholder "[OBJECT]" is written instead.
            try {
                serializeValue(writer, logger, ((JsonReflectionObjectSerializer) this.delegate).serialize(obj, logger));
                return;
            } catch (Exception e3) {
                logger.log(SentryLevel.ERROR, "Failed serializing unknown object.", e3);
                writer.value("[OBJECT]");
                return;
            }
        }
    }

    /**
     * Null entries in the phone, email and address arrays are skipped, and missing arrays become
     * empty lists.
     */
    @Override
    public Barcode.ContactInfo getContactInfo() {
        ContactData contact = ((BarcodeData) this.delegate).contact;
        if (contact != null) {
            NameData nameData = contact.name;
            Barcode.PersonName name = nameData != null
                    ? new Barcode.PersonName(nameData.formattedName, nameData.pronunciation, nameData.prefix, nameData.first,
                            nameData.middle, nameData.last, nameData.suffix)
                    : null;
            ArrayList phoneList = new ArrayList();
            PhoneData[] phones = contact.phones;
            if (phones != null) {
                for (int i = 0; i < phones.length; i++) {
                    PhoneData phone = phones[i];
                    if (phone != null) {
                        phoneList.add(new Barcode.Phone(phone.number, phone.type));
                    }
                }
            }
            ArrayList emailList = new ArrayList();
            EmailData[] emails = contact.emails;
            if (emails != null) {
                for (int i2 = 0; i2 < emails.length; i2++) {
                    EmailData email = emails[i2];
                    if (email != null) {
                        emailList.add(new Barcode.Email(email.type, email.address, email.subject, email.body));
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
                        addressList.add(new Barcode.Address(address.type, address.lines));
                    }
                }
            }
            return new Barcode.ContactInfo(name, contact.organization, contact.title, phoneList, emailList, urlList, addressList);
        }
        return null;
    }

    public void serializeCollection(JsonObjectWriter writer, ILogger logger, Collection collection) {
        try {
            // The vendored gson writer keeps its scope stack private, so the array is opened and
            // closed through the writer's public beginArray and endArray.
            JsonObjectWriter jsonWriter = writer;
            jsonWriter.beginArray();
            // Elements go through serializeValue, so nested collections and maps recurse.
            for (Object obj : collection) {
                serializeValue(writer, logger, obj);
            }
            jsonWriter.endArray();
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
    public Rect getBoundingBox() {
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
    public byte[] getRawBytes() {
        return ((BarcodeData) this.delegate).rawData;
    }

    @Override
    public String getRawValue() {
        return ((BarcodeData) this.delegate).label;
    }

    @Override
    public Barcode.CalendarEvent getCalendarEvent() {
        EventData event = ((BarcodeData) this.delegate).calendarEvent;
        if (event == null) {
            return null;
        }
        DateTimeData startData = event.start;
        Barcode.CalendarDateTime start = startData == null ? null : new Barcode.CalendarDateTime(-1, -1, -1, -1, -1, -1, false, startData.rawValue);
        DateTimeData endData = event.end;
        Barcode.CalendarDateTime end = endData != null ? new Barcode.CalendarDateTime(-1, -1, -1, -1, -1, -1, false, endData.rawValue) : null;
        String summary = event.summary;
        String description = event.description;
        String location = event.location;
        String organizer = event.organizer;
        String status = event.status;
        return new Barcode.CalendarEvent(summary, description, location, organizer, status, start, end);
    }

    public void serializeMap(JsonObjectWriter writer, ILogger logger, Map map) throws IOException {
        writer.beginObject();
        // Only String keys are written. Entries with other keys are skipped together with their
        // values.
        for (Object obj : map.keySet()) {
            if (obj instanceof String) {
                writer.name((String) obj);
                serializeValue(writer, logger, map.get(obj));
            }
        }
        writer.endObject();
    }

    public void attachInputConnection(
            int i,
            TextInputChannel.Configuration flutterTextUtils
    ) {
        TextInputPlugin inputConnectionAdaptor = (TextInputPlugin) this.delegate;
        inputConnectionAdaptor.notifyViewExited();
        inputConnectionAdaptor.configuration = flutterTextUtils;
        inputConnectionAdaptor.inputTarget = new TextInputPlugin.InputTarget(
                TextInputPlugin.InputTarget.Type.FRAMEWORK_CLIENT,
                i
        );
        // This call must reach the old h before h is replaced below. The new h receives this
        // adaptor only at the end, after the config and flags are set.
        inputConnectionAdaptor.mEditable.removeEditingStateListener(inputConnectionAdaptor);

        inputConnectionAdaptor.mEditable = new ListenableEditingState(
                flutterTextUtils.autofill != null ? flutterTextUtils.autofill.editState : null, inputConnectionAdaptor.mView
        );
        inputConnectionAdaptor.updateAutofillConfigurationIfNeeded(flutterTextUtils);

        // Setting i makes the next onTextEditingValueChanged call restartInput.
        inputConnectionAdaptor.mRestartInputPending = true;

        if (inputConnectionAdaptor.inputTarget.type == TextInputPlugin.InputTarget.Type.VIRTUAL_DISPLAY_PLATFORM_VIEW) {
            inputConnectionAdaptor.isInputConnectionLocked = false;
        }
        // m is set again by updateTransformBounds.
        inputConnectionAdaptor.lastClientRect = null;

        inputConnectionAdaptor.mEditable.addEditingStateListener(inputConnectionAdaptor);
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

        float scale = inputConnectionAdaptor.mView.getContext().getResources().getDisplayMetrics().density;

        // Left and top are truncated and right and bottom are rounded up. For example, x from 10.4
        // to 20.2 at density 2 gives left 20 and right 41.
        inputConnectionAdaptor.lastClientRect = new Rect(
                (int) (cart[0] * scale),
                (int) (cart[2] * scale),
                (int) Math.ceil(cart[1] * scale),
                (int) Math.ceil(cart[3] * scale)
        );
    }

    public void onTextEditingValueChanged(
            TextInputChannel.TextEditState state
    ) {
        TextInputPlugin inputConnectionAdaptor = (TextInputPlugin) this.delegate;

        View view = inputConnectionAdaptor.mView;

        // When no restart is already pending, one is requested only if the old state had a
        // non-empty selection and the new selection differs in length or in any selected char. For
        // example, "abc" selected at 2..5 and then at 7..10 with the same chars does not restart.
        if (!inputConnectionAdaptor.mRestartInputPending) {
            TextInputChannel.TextEditState oldState = inputConnectionAdaptor.mLastKnownFrameworkTextEditingState;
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

                inputConnectionAdaptor.mRestartInputPending = restartInputFlag;
            }
        }
        inputConnectionAdaptor.mLastKnownFrameworkTextEditingState = state;
        inputConnectionAdaptor.mEditable.setEditingState(state);

        if (inputConnectionAdaptor.mRestartInputPending) {
            inputConnectionAdaptor.mImm.restartInput(view);
            // i is cleared after the restart, so each pending request restarts input only once.
            inputConnectionAdaptor.mRestartInputPending = false;
        }
    }

    public void setViewFocus(
            int i,
            boolean isPlatformViewFocused
    ) {
        TextInputPlugin inputConnectionAdaptor = (TextInputPlugin) this.delegate;

        if (isPlatformViewFocused) {
            View view = inputConnectionAdaptor.mView;

            // Request focus and restart input on the view.
            view.requestFocus();
            inputConnectionAdaptor.inputTarget = new TextInputPlugin.InputTarget(
                    TextInputPlugin.InputTarget.Type.VIRTUAL_DISPLAY_PLATFORM_VIEW,
                    i
            );
            inputConnectionAdaptor.mImm.restartInput(view);
            // Focusing has already restarted input, so any pending restart is dropped.
            inputConnectionAdaptor.mRestartInputPending = false;
        } else {
            inputConnectionAdaptor.getClass();

            inputConnectionAdaptor.inputTarget = new TextInputPlugin.InputTarget(
                    TextInputPlugin.InputTarget.Type.PHYSICAL_DISPLAY_PLATFORM_VIEW,
                    i
            );
            inputConnectionAdaptor.lastInputConnection = null;
        }
    }

    @Override
    public TaggedValue buildConfig() {
        ValueRecord record = new ValueRecord();

        // Uses the thick model when ModelSupport reports it available, and the thin one otherwise.
        record.type = ModelSupport.isAvailable() ? ModelType.TYPE_THICK : ModelType.TYPE_THIN;

        ValueBox wrapper = new ValueBox(0, false);
        wrapper.value = (BarcodeScannerOptions) this.delegate;
        record.options = new OptionsWrapper(wrapper);

        return new TaggedValue(record, 0);
    }

    @Override
    public int getFormat() {
        return ((BarcodeData) this.delegate).flags;
    }

    @Override
    public Point[] getCornerPoints() {
        return ((BarcodeData) this.delegate).points;
    }

    @Override
    public Barcode.Phone getPhone() {
        PhoneData phone = ((BarcodeData) this.delegate).phone;
        if (phone != null) {
            return new Barcode.Phone(phone.number, phone.type);
        }
        return null;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        ChainedFuture chain = (ChainedFuture) this.delegate;
        // A second call fails this check, so the completer can be set only once.
        Preconditions.checkState(chain.completer == null, "The result can only set once!");
        chain.completer = completer;
        return "FutureChain[" + chain + "]";
    }

    @Override
    public Barcode.Email getEmail() {
        EmailData email = ((BarcodeData) this.delegate).email;
        if (email != null) {
            return new Barcode.Email(email.type, email.address, email.subject, email.body);
        }
        return null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        StatusBridge bridge = (StatusBridge) this.delegate;
        // The forwarder is kept on the bridge so unregisterHandler removes the same instance.
        bridge.observer = new StatusForwarder(eventSink, 1);
        MainActivity activity = MainActivity.instance;
        ActivityLocator.current().errorData.observeForever(bridge.observer);
    }

    @Override
    public int getValueType() {
        return ((BarcodeData) this.delegate).kind;
    }

    @Override
    public boolean hasNext() {
        return ((Iterator) this.delegate).hasNext();
    }

    @Override
    public void onSuccess(Object obj) {
        ((CountDownLatch) this.delegate).countDown();
    }

    @Override
    public Barcode.GeoPoint getGeoPoint() {
        GeoData geo = ((BarcodeData) this.delegate).geoPoint;
        if (geo != null) {
            return new Barcode.GeoPoint(geo.latitude, geo.longitude);
        }
        return null;
    }

    @Override
    public SendCachedEnvelopeFireAndForgetIntegration.SendFireAndForget create(IScopes hub,
            SentryOptions options) {
        Objects.requireNonNull(hub, "Hub is required");
        Objects.requireNonNull(options, "SentryOptions is required");

        String cacheDirPath = ((SendCachedEnvelopeFireAndForgetIntegration.SendFireAndForgetDirPath) this.delegate).getDirPath();
        // Without a cache dir, or if the hasValidPath check fails, no cache is created and null is
        // returned.
        if (cacheDirPath != null && hasValidPath(cacheDirPath, options.getLogger())) {
            final EnvelopeSender envelopeSender = new EnvelopeSender(hub,
                    options.getSerializer(), options.getLogger(), options.getFlushTimeoutMillis(),
                    options.getMaxQueueSize());

            return processDir(
                    envelopeSender, cacheDirPath, options.getLogger());
        } else {
            options.getLogger().log(SentryLevel.ERROR, "No cache dir path is defined in options.");
            return null;
        }
    }

    @Override
    public void onResultReceived(int resultCode, Object extra) {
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
    public Barcode.UrlBookmark getUrl() {
        UrlData bookmark = ((BarcodeData) this.delegate).urlBookmark;
        if (bookmark != null) {
            return new Barcode.UrlBookmark(bookmark.title, bookmark.url);
        }
        return null;
    }

    @Override
    public void onDiagnosticReceived(int code, Object data) {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public String next() {
        return (String) ((Iterator) this.delegate).next();
    }

    @Override
    public void onActivityResult(Object obj) {
        ActivityResult result = (ActivityResult) obj;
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
        Fragment fragment = registry.store.findByWho(who);
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who);
            return;
        }
        fragment.onActivityResult(launch.requestCode, result.getResultCode(), result.getData());
    }

    @Override
    public View getChildAt(int i) {
        return ((RecyclerView.LayoutManager) this.delegate).getChildAt(i);
    }

    @Override
    public void onError(Alert alert, String message) {
    }

    @Override
    public Barcode.DriverLicense getDriverLicense() {
        LicenseData license = ((BarcodeData) this.delegate).license;
        if (license == null) {
            return null;
        }
        return new Barcode.DriverLicense(license.documentType, license.firstName, license.middleName, license.lastName,
                license.gender, license.addressStreet, license.addressCity, license.addressState, license.addressZip,
                license.licenseNumber, license.issueDate, license.expiryDate, license.birthDate, license.issuingCountry);
    }

    @Override
    public void onStateChanged(Status status) {
        Intrinsics.checkNotNullParameter(status, "status");
        ((Continuation) this.delegate).resumeWith(Unit.INSTANCE);
    }

    @Override
    public void onBindFailed() {
        ((Continuation) this.delegate).resumeWith(ResultKt.createFailure(new IllegalStateException("VPN service unavailable")));
    }

    @Override
    public int getParentEnd() {
        RecyclerView.LayoutManager manager = (RecyclerView.LayoutManager) this.delegate;
        return manager.getHeight() - manager.getPaddingBottom();
    }

    @Override
    public Barcode.Sms getSms() {
        SmsData sms = ((BarcodeData) this.delegate).sms;
        if (sms != null) {
            return new Barcode.Sms(sms.message, sms.phoneNumber);
        }
        return null;
    }

    @Override
    public int getParentStart() {
        return ((RecyclerView.LayoutManager) this.delegate).getPaddingTop();
    }

    @Override
    public String getDisplayValue() {
        return ((BarcodeData) this.delegate).description;
    }

    @Override
    public void onCanceled() {
        ((CountDownLatch) this.delegate).countDown();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
