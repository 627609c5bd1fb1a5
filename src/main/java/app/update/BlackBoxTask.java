package app.update;

import app.core.BarkNotifications;
import app.core.CloseUtils;
import app.core.ErrorReporter;
import app.core.Ranges;
import app.core.TaskExecutors;

import android.content.res.Configuration;

import com.zenbefen.zenbefen.BarkBlackBoxService;

import io.sentry.android.core.AppComponentsBreadcrumbsIntegration;

import java.io.Reader;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.bridge2.MultiAdapter;
import sse.ServerEvent;

/**
 * One Runnable for three jobs picked by the constructor. Kind 0 runs the black-box stream loop,
 * kind 1 records an orientation breadcrumb, and kind 2 handles a replay frame. The argument's type
 * must match the kind.
 */
public final class BlackBoxTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final long stamp;

    public BlackBoxTask(AppComponentsBreadcrumbsIntegration appComponentsBreadcrumbsIntegration, long j, Configuration configuration) {
        this.kind = 1;
        this.target = appComponentsBreadcrumbsIntegration;
        this.stamp = j;
        this.argument = configuration;
    }

    public BlackBoxTask(io.sentry.android.replay.capture.f_2 strategy, f4.p_2 onFrame, long j) {
        this.kind = 2;
        this.target = strategy;
        this.argument = (g4.j_2) onFrame;
        this.stamp = j;
    }

    public BlackBoxTask(BarkBlackBoxService barkBlackBoxService, R3.e_2 pair, long gen) {
        this.kind = 0;
        this.target = barkBlackBoxService;
        this.argument = pair;
        this.stamp = gen;
    }

    @Override
    public final void run() {
        Object payload = this.argument;
        long stamp = this.stamp;
        Object subject = this.target;

        switch (this.kind) {
            case 1: {
                AppComponentsBreadcrumbsIntegration appComponents = (AppComponentsBreadcrumbsIntegration) subject;
                // Nothing is looked up or recorded while R is null.
                if (appComponents.R != null) {
                    int orientation = appComponents.Q.getResources().getConfiguration().orientation;

                    io.sentry.protocol.e_2 orientationValue = null;
                    // Orientation 1 maps to portrait and 2 to landscape. Any other value is
                    // recorded as "undefined".
                    if (orientation != 1) {
                        if (orientation == 2) {
                            orientationValue = io.sentry.protocol.e_2.LANDSCAPE;
                        }
                    } else {
                        orientationValue = io.sentry.protocol.e_2.PORTRAIT;
                    }
                    String name = orientationValue != null ? orientationValue.name().toLowerCase(Locale.ROOT) : "undefined";
                    // The breadcrumb uses the stamp given at construction, not the time the task
                    // runs.
                    io.sentry.d_2 breadcrumb = new io.sentry.d_2(stamp);
                    breadcrumb.T = "navigation";
                    breadcrumb.V = "device.orientation";
                    breadcrumb.b(name, "position");
                    breadcrumb.X = io.sentry.j1.INFO;
                    io.sentry.x_2 hint = new io.sentry.x_2();
                    hint.c((Configuration) payload, "android:configuration");
                    appComponents.R.r(breadcrumb, hint);
                }
                return;
            }
            case 2: {
                io.sentry.android.replay.capture.f_2 owner = (io.sentry.android.replay.capture.f_2) subject;
                g4.j_2 callback = (g4.j_2) payload;
                g4.i.e(owner, "this$0");
                io.sentry.android.replay.k replay = owner.i_2;
                // Without a replay, the frame callback is skipped but trimming below still runs.
                if (replay != null) {
                    ((f4.p_2) callback).d(replay, Long.valueOf(stamp));
                }
                owner.u.getClass();
                long time = System.currentTimeMillis() - owner.s.getSessionReplay().g;
                io.sentry.android.replay.k currentReplay = owner.i_2;

                String path = null;
                if (currentReplay != null) {
                    g4.r_2 result = new g4.r_2();
                    S3.p_2.i(currentReplay.W, new io.sentry.android.replay.j_2(time, currentReplay, result, 0));
                    path = (String) result.Q;
                }
                m4.d_2 property = io.sentry.android.replay.capture.c_2.r[2];
                io.sentry.android.replay.capture.b_2 cache = owner.m;
                cache.getClass();
                g4.i.e(property, "property");
                java.util.concurrent.atomic.AtomicReference atomicReference = cache.a;
                // The swap is atomic, and the change handler runs only when the path actually
                // changed. On the main thread it is submitted to the background; otherwise it runs
                // inline and any failure is only logged.
                Object previous = atomicReference.getAndSet(path);
                if (!g4.i.a(previous, path)) {
                    A4.d_2 runnable = new A4.d_2(previous, path, cache.c);
                    io.sentry.android.replay.capture.c_2 capture = cache.b;
                    boolean main = capture.a.getMainThreadChecker().a();
                    io.sentry.z1 options = capture.a;
                    if (main) {
                        TaskExecutors.submitSafely(io.sentry.android.replay.capture.c_2.g(capture), options, "CaptureStrategy.runInBackground", new D1.n_2(27, runnable));
                    } else {
                        try {
                            runnable.invoke();
                        } catch (Throwable e3) {
                            options.getLogger().k(io.sentry.j1.ERROR, "Failed to execute task CaptureStrategy.runInBackground", e3);
                        }
                    }
                }

                java.util.ArrayList events = owner.w;
                g4.o_2 removed = new g4.o_2();
                S3.p_2.i(events, new io.sentry.android.replay.j_2(time, owner, removed, 1));
                // Indices restart at 0 and are written to both the segment and its video events,
                // so the two stay in step.
                if (removed.Q) {
                    // Renumber the remaining segments after some were dropped.
                    int index = 0;
                    for (Object obj : events) {
                        int nextIndex = index + 1;

                        // index goes negative only after int overflow, which ends the loop with an
                        // exception.
                        if (index < 0) {
                            S3.k.e();
                            throw null;
                        }

                        io.sentry.android.replay.capture.i segment = (io.sentry.android.replay.capture.i) obj;
                        segment.a.j0 = index;
                        Iterable list = segment.b.R;
                        if (list != null) {
                            for (io.sentry.rrweb.b_2 event : (Iterable<io.sentry.rrweb.b_2>) list) {
                                if (event instanceof io.sentry.rrweb.m_2) {
                                    io.sentry.rrweb.m_2 videoEvent = (io.sentry.rrweb.m_2) event;
                                    videoEvent.T = index;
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
                R3.e_2 session = (R3.e_2) payload;
                Object lock = BarkBlackBoxService.lock;
                Credentials credential = (Credentials) session.Q;
                // Counts consecutive failed attempts. Any accepted event resets it to 0, so the
                // backoff starts small again after progress.
                int attempt = 0;
                while (service.isCurrent(stamp)) {
                    boolean retry = false;
                    try {
                        stream: {
                            R3.e_2 activeCredential = service.getStorage().getActiveCredential();
                            // Stops without retrying when the stored credential is gone, belongs
                            // to another credential, or notifications cannot be shown.
                            // postToMainThread is still called.
                            if (activeCredential == null || !credential.sameAs((Credentials) activeCredential.Q)
                                    || !BarkNotifications.canNotify(service)) {
                                service.postToMainThread(stamp);
                                break stream;
                            }
                            A4.y_2 builder = new A4.y_2();
                            builder.A("https://vpn.bark.example/support/black-box/v1/stream?include_server=1");
                            builder.r("Authorization", "Bearer " + credential.token);
                            builder.r("X-Bark-Build", credential.build);
                            builder.r("Accept", "text/event-stream");
                            // Compressed bodies are refused both here and in the Content-Encoding
                            // check below.
                            builder.r("Accept-Encoding", "identity");
                            // Sends the stored event id so the stream resumes after the last
                            // stored event.
                            builder.r("Last-Event-ID", String.valueOf(((Number) activeCredential.R).longValue()));
                            v.g0_2 request = new v.g0_2(builder);
                            A4.v_2 client = (A4.v_2) service.lazyHelper.getValue();
                            E4.p_2 call = new E4.p_2(client, request);
                            // Published before the re-check. If the generation changed in between,
                            // the call is cancelled here rather than executed.
                            service.activeSession = call;
                            if (!service.isCurrent(stamp)) {
                                call.c();
                                break stream;
                            }
                            A4.B_2 response = call.d();
                            boolean stopped = false;
                            try {
                                int code = response.T;
                                // A 401 or 403 never retries. The state is saved even when the
                                // stored credential differs, and any failure from load, check or
                                // save becomes IllegalStateException.
                                if (code == 401 || code == 403) {
                                    // The server rejected the credential: forget it if it is still the stored one.
                                    try {
                                        BlackBoxStore store = service.getStorage();
                                        synchronized (BlackBoxStore.LOCK) {
                                            try {
                                                BlackBoxState state = store.load();
                                                BlackBoxStore.checkState(state, credential);
                                                if (credential.sameAs(state.credential)) {
                                                    state.credential = null;
                                                    state.streaming = false;
                                                    state.lastEventId = 0L;
                                                }
                                                store.save(state);
                                            } catch (Exception e) {
                                                throw new IllegalStateException("Credential storage unavailable");
                                            }
                                        }
                                    } catch (Throwable t) {
                                        // The main thread is notified on both the failure and
                                        // success paths.
                                        service.postToMainThread(stamp);
                                        throw t;
                                    }
                                    service.postToMainThread(stamp);
                                    stopped = true;
                                } else {
                                    // Any status other than 200, 401 or 403 lands in the retry
                                    // handling below.
                                    if (code != 200) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    String mimeType = response.V.b("Content-Type");

                                    String param = null;

                                    if (mimeType != null) {
                                        // Parameters after ';' are dropped and whitespace is
                                        // trimmed, so a value like "text/event-stream;
                                        // charset=utf-8" is compared as "text/event-stream". A
                                        // missing header fails.
                                        int indexOfSemicolon = o4.i.p(mimeType, ';', 0, false, 6);

                                        if (indexOfSemicolon != -1) {
                                            String contentTypeBeforeSemicolon = mimeType.substring(0, indexOfSemicolon);
                                            g4.i.d(contentTypeBeforeSemicolon, "substring(...)");
                                            mimeType = contentTypeBeforeSemicolon;
                                        }

                                        String trimmedContentType = o4.i.I(mimeType).toString();
                                        param = trimmedContentType;
                                    }

                                    if (!g4.i.a(param, "text/event-stream")) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    String contentEncoding = response.V.b("Content-Encoding");
                                    // A missing Content-Encoding is accepted; any value other than
                                    // "identity" is not.
                                    if (contentEncoding != null && !contentEncoding.equals("identity")) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    A4.D_2 body = response.W;
                                    if (body == null) {
                                        throw new IllegalStateException("Required value was null.");
                                    }

                                    Reader reader = body.a();
                                    try {
                                        MultiAdapter multiAdapter = new MultiAdapter(reader);

                                        boolean receivedReady = false;
                                        while (service.isCurrent(stamp)) {
                                            ServerEvent event = multiAdapter.nextEvent();
                                            // End of stream leaves stopped false, so the outer
                                            // loop reconnects.
                                            if (event == null) {
                                                break;
                                            }

                                            // An event read after the generation changed is
                                            // dropped without being stored.
                                            if (!service.isCurrent(stamp)) {
                                                stopped = true;
                                                break;
                                            }

                                            boolean isReady = ((String) event.type).equals("ready");

                                            if (!isReady) {
                                                // Data events are only accepted after the "ready" event.
                                                if (!receivedReady) {
                                                    throw new IllegalStateException("Check failed.");
                                                }
                                                JSONObject object = new JSONObject((String) event.data);
                                                String id = object.getString("id");
                                                int length = id.length();
                                                boolean validId = false;
                                                // The id must be 1 to 96 characters of letters,
                                                // digits, ':', '_' or '-'. For example, "ab:12_x"
                                                // passes, while "" or a 97-character id fails.
                                                if (1 <= length && length < 97) {
                                                    Pattern pattern = Pattern.compile("[A-Za-z0-9:_-]+");
                                                    validId = pattern.matcher(id).matches();
                                                }
                                                if (!validId) {
                                                    throw new IllegalStateException("Check failed.");
                                                }
                                                String build = object.getString("build");
                                                BlackBoxStore store = service.getStorage();
                                                BlackBoxStore.runLocked(new StreamUpdate(store, credential, false, build,
                                                        event.id, new ServiceProvider(service, stamp)));
                                            } else {
                                                BlackBoxStore store = service.getStorage();
                                                // Only the first "ready" of a connection passes
                                                // true; later ones pass false.
                                                BlackBoxStore.runLocked(new StreamUpdate(store, credential, !receivedReady, null,
                                                        event.id, new M3.d_2(10)));
                                                receivedReady = true;
                                            }

                                            // Every stored event, ready or data, resets the
                                            // backoff.
                                            attempt = 0;
                                        }
                                    } catch (Throwable t) {
                                        // The reader is closed on both paths, with the pending
                                        // throwable passed along on failure.
                                        CloseUtils.closeFinally(reader, t);
                                        throw t;
                                    }
                                    CloseUtils.closeFinally(reader, null);
                                }
                            } catch (Throwable t) {
                                CloseUtils.closeFinally(response, t);
                                throw t;
                            }
                            CloseUtils.closeFinally(response, null);
                            // Normal completion reconnects unless the loop stopped on purpose.
                            retry = !stopped;
                        }
                    } catch (Exception e) {
                        // Retry only while this generation is current and a credential is still stored.
                        if (service.isCurrent(stamp)) {
                            Object current;
                            try {
                                // A failed storage read counts as no credential, which ends the
                                // loop.
                                current = service.getStorage().getActiveCredential();
                            } catch (Throwable t) {
                                current = ErrorReporter.failure(t);
                            }
                            if (current instanceof R3.f_2) {
                                current = null;
                            }
                            if (current == null) {
                                service.postToMainThread(stamp);
                            } else {
                                retry = true;
                            }
                        }
                    } finally {
                        // Cleared after every attempt, whether it succeeded or failed.
                        service.activeSession = null;
                    }

                    if (!retry) {
                        break;
                    }
                    if (!service.isCurrent(stamp)) {
                        // No sleep once this generation is no longer current.
                        return;
                    }
                    int nextAttempt = attempt + 1;
                    try {
                        double jitter = service.random.nextDouble();
                        // Base delay is 1000 << min(attempt, 8) ms, capped at 120000, then scaled
                        // by a jitter factor from 0.75 to 1.25. For example, attempt 3 gives 8000
                        // ms, so the sleep is 6000–10000 ms. From attempt 7 on, the cap applies
                        // and the sleep is 90–150 s.
                        long delay = 1000L << Ranges.coerceAtMost(attempt, 8);
                        if (delay > 120000L) {
                            delay = 120000L;
                        }
                        Thread.sleep((long) ((Ranges.coerceIn(jitter, 0.0, 1.0) * 0.5 + 0.75) * delay));
                        // attempt advances only after a full sleep.
                        attempt = nextAttempt;
                    } catch (InterruptedException e) {
                        // An interrupt ends the task and restores the interrupt flag on the
                        // thread.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                return;
            }
        }
    }
}
