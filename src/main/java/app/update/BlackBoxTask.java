/*
 * Runs one of three unrelated jobs chosen by kind, with target, argument and stamp holding
 * differently typed values that run casts back. Kind 1 records a Sentry breadcrumb for a device
 * orientation change. Kind 2 rotates a Sentry session-replay buffer strategy: it hands the replay
 * cache to a frame callback, drops frames and buffered segments older than the error-replay
 * window, and renumbers the segments that remain. Kind 0, and any other kind, streams black-box
 * server-sent events for a BarkBlackBoxService and reconnects with backoff until the stamped
 * generation stops being current. The replay library's private members are reached through
 * replayMember and replayLambda.
 */
package app.update;

import app.core.BarkNotifications;

import android.content.res.Configuration;

import com.zenbefen.zenbefen.BarkBlackBoxService;

import io.sentry.android.core.AppComponentsBreadcrumbsIntegration;

import java.io.Reader;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import app.bridge2.MultiAdapter;
import app.events.StreamEvent;

public final class BlackBoxTask implements Runnable {
    /**
     * Selects the branch in run: 1 is the orientation breadcrumb, 2 the replay rotation, and 0 or
     * any other value falls to the default stream branch.
     */
    public final int kind;
    /**
     * Only the constructors set target and argument, each paired with its kind, so the casts in
     * run match; an instance built any other way would fail with ClassCastException.
     */
    public final Object target;
    public final Object argument;
    /**
     * Kind 1 uses it as the breadcrumb timestamp, kind 2 passes it to the frame callback, and kind
     * 0 compares it with service.isCurrent as the generation this task serves.
     */
    public final long stamp;

    public BlackBoxTask(AppComponentsBreadcrumbsIntegration integration, long stamp, Configuration configuration) {
        this.kind = 1;
        this.target = integration;
        this.stamp = stamp;
        this.argument = configuration;
    }

    /**
     * onFrame is cast to Lambda, so only a Kotlin lambda object is accepted here; any other
     * Function2 implementation fails with ClassCastException.
     */
    public BlackBoxTask(io.sentry.android.replay.capture.BufferCaptureStrategy strategy, kotlin.jvm.functions.Function2 onFrame, long stamp) {
        this.kind = 2;
        this.target = strategy;
        this.argument = (kotlin.jvm.internal.Lambda) onFrame;
        this.stamp = stamp;
    }

    /**
     * session carries the credential as its first element; the cursor is read from storage on
     * every attempt instead of from this pair.
     */
    public BlackBoxTask(BarkBlackBoxService service, Pair session, long generation) {
        this.kind = 0;
        this.target = service;
        this.argument = session;
        this.stamp = generation;
    }

    @Override
    public final void run() {
        Object payload = this.argument;
        long stamp = this.stamp;
        Object subject = this.target;

        switch (this.kind) {
            case 1: {
                AppComponentsBreadcrumbsIntegration appComponents = (AppComponentsBreadcrumbsIntegration) subject;
                // Nothing is looked up or recorded while the scopes are absent. The integration
                // keeps its context and scopes private: the changed configuration is the one its
                // context now reports, and the scopes are the current ones.
                if (io.sentry.Sentry.getCurrentScopes() != null) {
                    int orientation = ((Configuration) payload).orientation;

                    io.sentry.protocol.Device.DeviceOrientation orientationValue = null;
                    // Portrait and landscape map to their names. Any other value is recorded as
                    // "undefined".
                    if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            orientationValue = io.sentry.protocol.Device.DeviceOrientation.LANDSCAPE;
                        }
                    } else {
                        orientationValue = io.sentry.protocol.Device.DeviceOrientation.PORTRAIT;
                    }
                    // Locale.ROOT keeps the lowercasing independent of the device language, so
                    // PORTRAIT always becomes "portrait" even under a locale with special casing
                    // rules for I.
                    String name = orientationValue != null ? orientationValue.name().toLowerCase(Locale.ROOT) : "undefined";
                    // The breadcrumb takes the stamp captured when the task was built rather than
                    // the time it runs.
                    io.sentry.Breadcrumb breadcrumb = new io.sentry.Breadcrumb(stamp);
                    breadcrumb.setType("navigation");
                    breadcrumb.setCategory("device.orientation");
                    breadcrumb.setData("position", name);
                    breadcrumb.setLevel(io.sentry.SentryLevel.INFO);
                    io.sentry.Hint hint = new io.sentry.Hint();
                    // The raw Configuration rides along as a hint, so breadcrumb callbacks can
                    // inspect it without it being serialized into the event.
                    hint.set("android:configuration", (Configuration) payload);
                    io.sentry.Sentry.getCurrentScopes().addBreadcrumb(breadcrumb, hint);
                }
                return;
            }
            case 2: {
                io.sentry.android.replay.capture.BufferCaptureStrategy owner = (io.sentry.android.replay.capture.BufferCaptureStrategy) subject;
                kotlin.jvm.internal.Lambda callback = (kotlin.jvm.internal.Lambda) payload;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // getCache is declared on the base strategy, hence CAPTURE; a null cache only
                // skips the callback, and the rotation below still runs.
                io.sentry.android.replay.ReplayCache replay = (io.sentry.android.replay.ReplayCache) replayMember(owner, CAPTURE, "getCache");
                if (replay != null) {
                    ((kotlin.jvm.functions.Function2) callback).invoke(replay, Long.valueOf(stamp));
                }
                // getClass() serves as a null check, stopping the task with NullPointerException
                // when the strategy holds no date provider.
                replayMember(owner, BUFFER, "dateProvider").getClass();
                // The cutoff is now minus the error-replay duration: with now at 100000 ms and a
                // 30000 ms duration, time is 70000, and frames and segments before it are dropped.
                long time = System.currentTimeMillis() - ((io.sentry.SentryOptions) replayMember(owner, BUFFER, "options")).getSessionReplay().getErrorReplayDuration();
                io.sentry.android.replay.ReplayCache currentReplay = (io.sentry.android.replay.ReplayCache) replayMember(owner, CAPTURE, "getCache");

                String path = null;
                if (currentReplay != null) {
                    kotlin.jvm.internal.Ref.ObjectRef result = new kotlin.jvm.internal.Ref.ObjectRef();
                    // The cache drops the frames older than time and names the screen of the
                    // oldest frame left.
                    result.element = currentReplay.rotate$sentry_android_replay_release(time);
                    path = (String) result.element;
                }
                // The third entry of the base strategy's delegated-property table is the property
                // object handed to the delegate's setValue.
                kotlin.reflect.KProperty property = ((kotlin.reflect.KProperty[]) replayMember(null, CAPTURE, "$$delegatedProperties"))[2];
                kotlin.properties.ReadWriteProperty cache = (kotlin.properties.ReadWriteProperty) replayMember(owner, CAPTURE, "screenAtStart$delegate");
                // Another getClass() null check, this time on the delegate.
                cache.getClass();
                Intrinsics.checkNotNullParameter(property, "property");
                // The path becomes the strategy's screen at start. The swap is atomic, and the
                // delegate persists the value only when it actually changed: from the main thread
                // in the background, otherwise inline with any failure only logged.
                cache.setValue(owner, property, path);

                // bufferedSegments is the strategy's own list, so removeAll edits it in place.
                java.util.List events = (java.util.List) replayMember(owner, BUFFER, "bufferedSegments");
                // removed is handed to the library's own rotate lambda along with time and owner;
                // the renumbering below runs only if it comes back true.
                kotlin.jvm.internal.Ref.BooleanRef removed = new kotlin.jvm.internal.Ref.BooleanRef();
                kotlin.collections.CollectionsKt.removeAll(events, (kotlin.jvm.functions.Function1) replayLambda(
                        "io.sentry.android.replay.capture.BufferCaptureStrategy$rotate$1", time, owner, removed));
                if (removed.element) {
                    // Renumber the remaining segments after some were dropped.
                    int index = 0;
                    // Each surviving segment takes its position as its id, in both the replay
                    // event and every video event of its recording: segments 3, 4 and 5 left after
                    // 0 to 2 are dropped become 0, 1 and 2.
                    for (Object obj : events) {
                        int nextIndex = index + 1;

                        // index goes negative only after an int overflow, past Integer.MAX_VALUE
                        // segments, and then throwIndexOverflow ends the loop with an exception.
                        if (index < 0) {
                            kotlin.collections.CollectionsKt.throwIndexOverflow();
                            throw null;
                        }

                        // Every buffered segment is expected to be a Created segment; any other
                        // type throws ClassCastException.
                        io.sentry.android.replay.capture.CaptureStrategy.ReplaySegment.Created segment = (io.sentry.android.replay.capture.CaptureStrategy.ReplaySegment.Created) obj;
                        segment.getReplay().setSegmentId(index);
                        Iterable list = segment.getRecording().getPayload();
                        if (list != null) {
                            for (io.sentry.rrweb.RRWebEvent event : (Iterable<io.sentry.rrweb.RRWebEvent>) list) {
                                if (event instanceof io.sentry.rrweb.RRWebVideoEvent) {
                                    io.sentry.rrweb.RRWebVideoEvent videoEvent = (io.sentry.rrweb.RRWebVideoEvent) event;
                                    videoEvent.setSegmentId(index);
                                }
                            }
                        }
                        index = nextIndex;
                    }
                }
                return;
            }
            default: {
                // Streams black-box events while this generation is current, retrying with jittered backoff.
                BarkBlackBoxService service = (BarkBlackBoxService) subject;
                Pair session = (Pair) payload;
                Credentials credential = (Credentials) session.getFirst();
                // attempt counts reconnects since the last event was handled and sets the backoff
                // delay; each handled event resets it to 0.
                int attempt = 0;
                // A generation change ends the loop at the next check, including after a backoff
                // sleep.
                while (service.isCurrent(stamp)) {
                    // Stays false on every stopping path, so leaving the labeled block through
                    // break stream ends the outer loop.
                    boolean retry = false;
                    try {
                        stream: {
                            Pair activeCredential = service.getStorage().getActiveCredential();
                            // Streaming stops when no credential is stored, when the stored one
                            // differs from this task's credential, or when notifications are not
                            // allowed; the main thread is told through postToMainThread(stamp).
                            if (activeCredential == null || !credential.sameAs((Credentials) activeCredential.getFirst())
                                    || !BarkNotifications.areNotificationsAllowed(service)) {
                                service.postToMainThread(stamp);
                                break stream;
                            }
                            Request.Builder builder = new Request.Builder();
                            // A run may point the stream at its own server: -Dzenbefen.blackbox.base=http://host:port.
                            builder.url(System.getProperty("zenbefen.blackbox.base", "https://vpn.bark.example") + "/support/black-box/v1/stream?include_server=1");
                            // The credential's token goes out as a bearer token and its build in a
                            // separate header.
                            builder.header("Authorization", "Bearer " + credential.token);
                            builder.header("X-Bark-Build", credential.build);
                            builder.header("Accept", "text/event-stream");
                            // Setting Accept-Encoding explicitly means OkHttp does not decompress
                            // the body itself, which is why any Content-Encoding other than
                            // identity is rejected below.
                            builder.header("Accept-Encoding", "identity");
                            // The stored cursor, the second element of the active credential pair,
                            // goes in Last-Event-ID so the server can resume after the last event
                            // already recorded.
                            builder.header("Last-Event-ID", String.valueOf(((Number) activeCredential.getSecond()).longValue()));
                            Request request = builder.build();
                            // The lazily built client is shared by all attempts.
                            OkHttpClient client = (OkHttpClient) service.lazyHelper.getValue();
                            Call call = client.newCall(request);
                            // The call is kept in service.activeSession for this attempt only; the
                            // finally clause clears it on every exit path.
                            service.activeSession = call;
                            // The generation may change between building the request and
                            // publishing the call, so the call is cancelled unexecuted and
                            // streaming stops.
                            if (!service.isCurrent(stamp)) {
                                call.cancel();
                                break stream;
                            }
                            // execute blocks until headers arrive; any IOException here goes to
                            // the retry decision in the catch below.
                            Response response = call.execute();
                            // stopped marks endings that must not reconnect: a 401 or 403, or a
                            // generation change noticed mid-stream.
                            boolean stopped = false;
                            try {
                                int code = response.code();
                                // A 401 or 403 never retries. The rejected credential goes to
                                // pending, the state is saved even when the stored credential
                                // differs, and any storage failure becomes IllegalStateException.
                                if (code == 401 || code == 403) {
                                    // The server rejected the credential: forget it if it is still the stored one.
                                    try {
                                        BlackBoxStore store = service.getStorage();
                                        // Reading, editing and writing the state all happen under
                                        // BlackBoxStore.LOCK, so other holders of the lock see the
                                        // change whole.
                                        synchronized (BlackBoxStore.LOCK) {
                                            try {
                                                BlackBoxState state = store.readState();
                                                BlackBoxStore.addPending(state, credential);
                                                if (credential.sameAs(state.current)) {
                                                    state.current = null;
                                                    state.notifications = false;
                                                    state.cursor = 0L;
                                                }
                                                store.writeState(state);
                                            } catch (Exception e) {
                                                throw new IllegalStateException("Credential storage unavailable");
                                            }
                                        }
                                    } catch (Throwable t) {
                                        service.postToMainThread(stamp);
                                        throw t;
                                    }
                                    service.postToMainThread(stamp);
                                    stopped = true;
                                } else {
                                    // Any other status, such as 503, throws, which lands in the
                                    // catch below and reconnects if a credential is still stored.
                                    if (code != 200) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    String mimeType = response.headers().get("Content-Type");

                                    String param = null;

                                    // Parameters after the first semicolon are cut and the rest
                                    // trimmed: "text/event-stream; charset=utf-8" becomes
                                    // "text/event-stream"; the comparison is case-sensitive, and a
                                    // missing header leaves param null and fails.
                                    if (mimeType != null) {
                                        int indexOfSemicolon = StringsKt.indexOf(mimeType, ';', 0, false);

                                        if (indexOfSemicolon != -1) {
                                            String contentTypeBeforeSemicolon = mimeType.substring(0, indexOfSemicolon);
                                            Intrinsics.checkNotNullExpressionValue(contentTypeBeforeSemicolon, "substring(...)");
                                            mimeType = contentTypeBeforeSemicolon;
                                        }

                                        param = StringsKt.trim((CharSequence) mimeType).toString();
                                    }

                                    if (!Intrinsics.areEqual(param, "text/event-stream")) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    String contentEncoding = response.headers().get("Content-Encoding");
                                    // A missing header or exactly "identity" passes; "gzip" or any
                                    // other value fails the check.
                                    if (contentEncoding != null && !contentEncoding.equals("identity")) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    ResponseBody body = response.body();
                                    if (body == null) {
                                        throw new IllegalStateException("Required value was null.");
                                    }

                                    // charStream decodes using the charset from the Content-Type,
                                    // falling back to UTF-8.
                                    Reader reader = body.charStream();
                                    try {
                                        MultiAdapter multiAdapter = new MultiAdapter(reader);

                                        boolean receivedReady = false;
                                        // If the generation changes while reading, the loop exits
                                        // with stopped still false, and the isCurrent check after
                                        // the try ends the task.
                                        while (service.isCurrent(stamp)) {
                                            StreamEvent event = multiAdapter.readServerSentEvent();
                                            // A null event is taken as the end of the stream;
                                            // stopped stays false, so the connection is reopened.
                                            if (event == null) {
                                                break;
                                            }

                                            // The read can block for a long time, so the
                                            // generation is checked again before the event is
                                            // acted on.
                                            if (!service.isCurrent(stamp)) {
                                                stopped = true;
                                                break;
                                            }

                                            boolean isReady = event.type.equals("ready");

                                            if (!isReady) {
                                                // Data events are only accepted after the "ready" event.
                                                if (!receivedReady) {
                                                    throw new IllegalStateException("Check failed.");
                                                }
                                                // A malformed body or a missing id or build field
                                                // throws JSONException, which takes the same retry
                                                // path as other failures.
                                                JSONObject object = new JSONObject(event.data);
                                                String id = object.getString("id");
                                                int length = id.length();
                                                boolean validId = false;
                                                // The id must be 1 to 96 characters drawn from
                                                // letters, digits, colon, underscore and hyphen:
                                                // "evt:42_a-b" passes, while an empty id, a
                                                // 97-character id or "a b" fails.
                                                if (1 <= length && length < 97) {
                                                    Pattern pattern = Pattern.compile("[A-Za-z0-9:_-]+");
                                                    validId = pattern.matcher(id).matches();
                                                }
                                                if (!validId) {
                                                    throw new IllegalStateException("Check failed.");
                                                }
                                                String build = object.getString("build");
                                                BlackBoxStore store = service.getStorage();
                                                // The JSON id is only validated here;
                                                // ConditionalAction receives the stream's own
                                                // event.id together with the build and an alert task
                                                // bound to this generation, and runLocked runs it
                                                // under the store lock.
                                                BlackBoxStore.runLocked(new ConditionalAction(store, credential, false, build,
                                                        event.id, new BlackBoxAlertTask(service, stamp)));
                                            } else {
                                                BlackBoxStore store = service.getStorage();
                                                // The third argument is true only for the first
                                                // ready event on this connection, and the callback
                                                // does nothing.
                                                BlackBoxStore.runLocked(new ConditionalAction(store, credential, !receivedReady, null,
                                                        event.id, (kotlin.jvm.functions.Function0<kotlin.Unit>) () -> kotlin.Unit.INSTANCE));
                                                receivedReady = true;
                                            }

                                            // Any handled event means the connection works, so the
                                            // next reconnect starts again from the shortest delay.
                                            attempt = 0;
                                        }
                                    } catch (Throwable t) {
                                        // closeFinally closes the reader and, if closing also
                                        // fails, adds that failure to t as suppressed rather than
                                        // replacing it.
                                        CloseableKt.closeFinally(reader, t);
                                        throw t;
                                    }
                                    CloseableKt.closeFinally(reader, null);
                                }
                            } catch (Throwable t) {
                                CloseableKt.closeFinally(response, t);
                                throw t;
                            }
                            CloseableKt.closeFinally(response, null);
                            // A stream that ended normally reconnects; a rejected credential or a
                            // generation change mid-stream does not.
                            retry = !stopped;
                        }
                    } catch (Exception e) {
                        // Retry only while this generation is current and a credential is still stored.
                        if (service.isCurrent(stamp)) {
                            Object current;
                            try {
                                current = service.getStorage().getActiveCredential();
                            } catch (Throwable t) {
                                // A failure reading storage is wrapped as a Result failure and
                                // then treated as having no credential, so streaming stops instead
                                // of retrying.
                                current = ResultKt.createFailure(t);
                            }
                            if (current instanceof Result.Failure) {
                                current = null;
                            }
                            if (current == null) {
                                service.postToMainThread(stamp);
                            } else {
                                retry = true;
                            }
                        }
                    } finally {
                        // Runs on every exit from the attempt, including break stream and rethrown
                        // errors, so activeSession never keeps a finished call.
                        service.activeSession = null;
                    }

                    if (!retry) {
                        break;
                    }
                    // The generation may have changed during the attempt, so the task returns
                    // before sleeping.
                    if (!service.isCurrent(stamp)) {
                        return;
                    }
                    int nextAttempt = attempt + 1;
                    try {
                        double jitter = service.random.nextDouble();
                        // delay = 1000 << min(attempt, 8), capped at 120000 ms: attempts 0 to 6
                        // give 1, 2, 4 up to 64 seconds, and from attempt 7 on (128000 ms) the cap
                        // applies; the jitter factor lies between 0.75 and 1.25, so attempt 2
                        // sleeps between 3000 and 5000 ms.
                        long delay = 1000L << RangesKt.coerceAtMost(attempt, 8);
                        if (delay > 120000L) {
                            delay = 120000L;
                        }
                        Thread.sleep((long) ((RangesKt.coerceIn(jitter, 0.0, 1.0) * 0.5 + 0.75) * delay));
                        attempt = nextAttempt;
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored for the thread's owner and the task ends
                        // without another attempt.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * getDeclaredField and getDeclaredMethod search only the class passed to them, so each replay
     * member is looked up on the class that declares it: CAPTURE for the base strategy, BUFFER for
     * the buffer subclass.
     */
    private static final Class<?> CAPTURE = io.sentry.android.replay.capture.BaseCaptureStrategy.class;
    private static final Class<?> BUFFER = io.sentry.android.replay.capture.BufferCaptureStrategy.class;

    /**
     * A member the replay library keeps to itself: the field called name, or else the
     * no-argument method of that name; a null owner reads a static field.
     */
    private static Object replayMember(Object owner, Class<?> declaringClass, String name) {
        try {
            try {
                // The field lookup is tried first; only a NoSuchFieldException falls through to
                // the no-argument method of the same name.
                java.lang.reflect.Field field = declaringClass.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException noField) {
                java.lang.reflect.Method method = declaringClass.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(owner);
            }
        } catch (ReflectiveOperationException e) {
            // Any lookup or access failure becomes an IllegalStateException, which ends the replay
            // branch of run.
            throw new IllegalStateException(e);
        }
    }

    /** One of the replay library's own lambdas (classes it keeps to its package). */
    private static Object replayLambda(String className, long limit, Object strategy, Object flag) {
        try {
            // The lambda class must declare a constructor taking exactly (long,
            // BufferCaptureStrategy, Ref.BooleanRef); the boxed limit is unboxed by newInstance.
            java.lang.reflect.Constructor<?> constructor = Class.forName(className)
                    .getDeclaredConstructor(long.class, BUFFER, kotlin.jvm.internal.Ref.BooleanRef.class);
            constructor.setAccessible(true);
            return constructor.newInstance(limit, strategy, flag);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
