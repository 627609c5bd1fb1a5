package com.zenbefen.zenbefen.start;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ParcelFileDescriptor for a descriptor read from a Parcel has no file behind it, so
 * getFd() fails; as on a device, it answers the descriptor's number (the protector binder reads
 * the socket it is handed that way).
 */
@Implements(ParcelFileDescriptor.class)
public class ParcelFileDescriptorShadow extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor real;

    @Override
    @Implementation
    protected int getFd() {
        FileDescriptor descriptor = ReflectionHelpers.getField(real, "mFd");
        int fd = descriptor == null ? -1 : ReflectionHelpers.<Integer>getField(descriptor, "fd");
        return fd >= 0 ? fd : super.getFd();
    }
}
