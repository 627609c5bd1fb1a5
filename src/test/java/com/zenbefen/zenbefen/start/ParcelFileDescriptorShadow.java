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
 * the socket it is handed that way). fromFd(fd) would duplicate the descriptor through a libcore
 * Robolectric lacks (every copy numbered 0); here the copy carries fd's own number, and closing it
 * closes nothing real, as Robolectric's libcore closes no descriptor.
 */
@Implements(ParcelFileDescriptor.class)
public class ParcelFileDescriptorShadow extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor real;

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) {
        FileDescriptor descriptor = new FileDescriptor();
        ReflectionHelpers.setField(descriptor, "fd", fd);
        return new ParcelFileDescriptor(descriptor);
    }

    @Override
    @Implementation
    protected int getFd() {
        FileDescriptor descriptor = ReflectionHelpers.getField(real, "mFd");
        int fd = descriptor == null ? -1 : ReflectionHelpers.<Integer>getField(descriptor, "fd");
        return fd >= 0 ? fd : super.getFd();
    }
}
