/*
 * Hands a socket file descriptor to a peer over a binder transaction, for the bind generation of
 * the service captured when the action was made. It returns Unit only when that generation is
 * still current and the peer accepts the socket; otherwise it throws, so the caller sees either
 * success or an exception.
 */
package app.update;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.zenbefen.zenbefen.BarkTransportProbeService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProbeSocketAction implements Function1 {

    public final long generation;
    public final BarkTransportProbeService service;
    public final IBinder binder;

    public ProbeSocketAction(
            long generation,
            BarkTransportProbeService service,
            IBinder binder
    ) {
        this.generation = generation;
        this.service = service;
        this.binder = binder;
    }

    @Override
    public final Object invoke(Object p1) {

        ParcelFileDescriptor socket = (ParcelFileDescriptor) p1;

        // If the service has been rebound since this action was made, the descriptor is not sent
        // and the method throws below.
        if (this.generation == this.service.bindCount) {

            Parcel request = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean accepted;

            try {

                // Only the descriptor is written; the peer reads it as the single item of
                // transaction code 1.
                request.writeFileDescriptor(socket.getFileDescriptor());

                // The peer answers 1 when it took over the socket.
                accepted = this.binder.transact(1, request, reply, 0) && reply.readInt() == 1;

            } catch (RemoteException e) {
                // RemoteException is checked, and invoke cannot declare it, so sneakyThrow
                // rethrows it unchanged without wrapping it.
                throw sneakyThrow(e);
            } finally {
                // Both parcels go back to the pool on every path, including when transact throws.
                request.recycle();
                reply.recycle();
            }

            if (accepted) {
                return Unit.INSTANCE;
            }
        }

        // Reached for a stale generation or a refused hand-off, so both cases fail in the same
        // way.
        throw new IllegalStateException("Check failed.");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
