package app.update;

import android.util.AtomicFile;

import com.zenbefen.zenbefen.BarkSystemControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Kind 0 lists an owner's stored observations; any other kind deletes the given ids for that
 * owner.
 */
public final class StorageAction implements f4.a_2 {
    public final int kind;
    public final G3.m_2 call;

    public StorageAction(G3.m_2 call, int kind) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0: {
                ArrayList buffer;
                BarkSystemControl bus = BarkSystemControl.INSTANCE;
                // A missing owner argument throws IllegalStateException("owner") before any file
                // access.
                String owner = (String)this.call.a("owner");
                if (owner != null) {
                    // Both kinds hold this lock around reading and writing the observation file.
                    synchronized(TransportObservations.instance) {
                        try {
                            // The owner is checked before and after the read, so an owner that
                            // stops being valid mid-read yields no list.
                            if (!TransportObservations.isValidOwner(owner)) {
                                throw new IllegalStateException("Check failed.");
                            }
                            // The time is passed in whole seconds, e.g. 90500 ms becomes 90.
                            Iterable packets = S3.j_2.x(12, TransportObservations.readObservations(TransportObservations.observationFile(), owner, System.currentTimeMillis() / 1000));
                            if (!TransportObservations.isValidOwner(owner)) {
                                throw new IllegalStateException("Check failed.");
                            }
                            buffer = new ArrayList(S3.l_2.f(packets));
                            for(Object item : packets) {
                                buffer.add(((ProbeEvent)item).toMap(null));
                            }
                        }
                        catch(Exception ignored) {
                            // Any failure here, including a failed owner check, returns S3.s_2.Q
                            // instead of throwing.
                            return S3.s_2.Q;
                        }
                    }
                    return buffer;
                }
                throw new IllegalStateException("owner");
            }
            default: {
                BarkSystemControl bus = BarkSystemControl.INSTANCE;
                String owner = (String)this.call.a("owner");
                if (owner != null) {
                    // Every entry of ids must be a String; the first non-String throws
                    // IllegalStateException("id").
                    List items = (List)this.call.a("ids");
                    if (items != null) {
                        ArrayList buffer = new ArrayList(S3.l_2.f(items));
                        for(Object item : items) {
                            String string = item instanceof String ? (String)item : null;
                            if (string == null) {
                                throw new IllegalStateException("id");
                            }
                            buffer.add(string);
                        }
                        synchronized(TransportObservations.instance) {
                            boolean failed = true;
                            try {
                                int size = buffer.size();
                                // Between 1 and 12 ids per call; an empty list or 13 or more fails
                                // with "Check failed.".
                                if (1 <= size && size < 13) {
                                    o4.h_2 identifierPattern = TransportObservations.ID_PATTERN;
                                    boolean matched = true;
                                    if (!buffer.isEmpty()) {
                                        for(CharSequence id : (ArrayList<CharSequence>) buffer) {
                                            // Every id must pass identifierPattern.b; one miss
                                            // rejects the whole batch.
                                            if (identifierPattern.b(id)) {
                                                continue;
                                            }
                                            matched = false;
                                            break;
                                        }
                                    }
                                    if (matched && TransportObservations.isValidOwner(owner)) {
                                        Set distinct = S3.j_2.C(buffer);
                                        // A set smaller than the list means a repeated id, which
                                        // rejects the batch.
                                        if (distinct.size() != buffer.size()) {
                                            throw new IllegalStateException("Check failed.");
                                        }
                                        AtomicFile valid = TransportObservations.observationFile();
                                        List observations = TransportObservations.readObservations(valid, owner, System.currentTimeMillis() / 1000);
                                        ArrayList list = new ArrayList();
                                        for(Object item : observations) {
                                            // Ids with no matching event are not an error; they
                                            // simply remove nothing.
                                            if (!distinct.contains(((ProbeEvent)item).eventId)) {
                                                list.add(item);
                                            }
                                        }
                                        // The owner is rechecked after reading, so nothing is
                                        // written for an owner that lost validity meanwhile.
                                        if (!TransportObservations.isValidOwner(owner)) {
                                            throw new IllegalStateException("Check failed.");
                                        }
                                        // The file is rewritten only when at least one event was
                                        // removed.
                                        if (list.size() != observations.size()) {
                                            TransportObservations.writeObservations(valid, owner, list);
                                        }
                                        failed = false;
                                    }
                                }
                            }
                            catch(Exception ignored) {
                               // Any exception, like any failed rule above, ends in the single
                               // "Check failed." error below; success returns null.
                               failed = true;
                            }
                            if (failed) {
                                throw new IllegalStateException("Check failed.");
                           }
                            return null;
                        }
                    }
                    throw new IllegalStateException("ids");
                }
                throw new IllegalStateException("owner");
            }
        }
    }
}
