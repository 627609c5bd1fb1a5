package com.zenbefen.zenbefen;

import app.core.CloseUtils;
import app.core.ErrorReporter;

import result.Failure;

import android.os.Binder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.update.ProbeConnection;

import functions.Callback;

/** Binder that protects probe socket descriptors sent from this app's own process. */
public final class BarkTransportProbeConnection$protector$1 extends Binder {
    public final ProbeConnection $gate;
    public final Callback $protect;

    public BarkTransportProbeConnection$protector$1(ProbeConnection probeConnection, Callback callback) {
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
            Callback protect = this.$protect;
            Object objInvoke;
            try {
                // Short-circuits: protect runs only when the gate is active and the probe returns
                // true. Any throw yields false.
                objInvoke = Boolean.valueOf(gate.active && ((Boolean) gate.probe.invoke()).booleanValue() && ((Boolean) protect.invoke(Integer.valueOf(descriptor.getFd()))).booleanValue());
            } catch (Throwable th) {
                objInvoke = ErrorReporter.failure(th);
            }
            zBooleanValue = ((Boolean) (objInvoke instanceof Failure ? Boolean.FALSE : objInvoke)).booleanValue();
        } catch (Throwable th2) {
            try {
                throw th2;
            } finally {
                // The descriptor is closed on every path, including when an exception is rethrown.
                CloseUtils.close(descriptor, th2);
            }
        }
        CloseUtils.close(descriptor, null);
        // Replies 1 for protected and 0 otherwise.
        parcel.writeInt(zBooleanValue ? 1 : 0);
        return true;
    }
}
