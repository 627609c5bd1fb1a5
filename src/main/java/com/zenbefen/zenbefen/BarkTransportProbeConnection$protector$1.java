package com.zenbefen.zenbefen;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;

import android.os.Binder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.update.ProbeConnection;

import kotlin.jvm.functions.Function1;

/** Binder that protects probe socket descriptors sent from this app's own process. */
public final class BarkTransportProbeConnection$protector$1 extends Binder {
    public final ProbeConnection $gate;
    public final Function1 $protect;

    public BarkTransportProbeConnection$protector$1(ProbeConnection probeConnection, Function1 callback) {
        this.$gate = probeConnection;
        this.$protect = callback;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int i, Parcel data, Parcel parcel, int i2) throws RemoteException {
        // Only transaction code 1 is handled here.
        if (i != 1) {
            return super.onTransact(i, data, parcel, i2);
        }
        // Accepts only callers running under this app's uid. A reply parcel is required because
        // the answer is written into it.
        if (Binder.getCallingUid() != android.os.Process.myUid() || parcel == null) {
            return false;
        }
        ParcelFileDescriptor descriptor = data.readFileDescriptor();
        if (descriptor == null) {
            return false;
        }
        boolean zBooleanValue;
        try {
            ProbeConnection gate = this.$gate;
            Function1 protect = this.$protect;
            Object objInvoke;
            try {
                // Short-circuits: protect runs only when the gate is active and the probe returns
                // true. Any throw yields false.
                objInvoke = Boolean.valueOf(gate.active && ((Boolean) gate.probe.invoke()).booleanValue() && ((Boolean) protect.invoke(Integer.valueOf(descriptor.getFd()))).booleanValue());
            } catch (Throwable th) {
                objInvoke = ResultKt.createFailure(th);
            }
            zBooleanValue = ((Boolean) (objInvoke instanceof Result.Failure ? Boolean.FALSE : objInvoke)).booleanValue();
        } catch (Throwable th2) {
            try {
                throw th2;
            } finally {
                // The descriptor is closed on every path, including when an exception is rethrown.
                CloseableKt.closeFinally(descriptor, th2);
            }
        }
        CloseableKt.closeFinally(descriptor, null);
        // Replies 1 for protected and 0 otherwise.
        parcel.writeInt(zBooleanValue ? 1 : 0);
        return true;
    }
}
