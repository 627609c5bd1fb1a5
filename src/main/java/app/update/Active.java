/*
 * Value holder that pairs a transport probe session, a ManagedMode catalog and a transport string,
 * with Kotlin data-class style equality, hashing and text form. Two instances are equal only when
 * all three fields are equal. hashCode folds the same three fields, so equal instances hash alike.
 */
package app.update;

import app.bridge.HashHelper;

import app.service.TransportProbeSession;

import com.zenbefen.zenbefen.ManagedMode;

import kotlin.jvm.internal.Intrinsics;

public final class Active {
    public final ManagedMode catalog;
    public final TransportProbeSession session;
    public final String transport;

    public Active(TransportProbeSession session, ManagedMode catalog, String transport) {
        this.session = session;
        this.catalog = catalog;
        this.transport = transport;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Active)) {
            return false;
        }
        Active active = (Active) obj;
        if (!Intrinsics.areEqual(this.session, active.session) || !Intrinsics.areEqual(this.catalog, active.catalog) || !Intrinsics.areEqual(this.transport, active.transport)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The hash is ((session*31 + catalog)*31 + transport). Every field is dereferenced here,
        // so a null field makes hashCode throw a NullPointerException, while equals accepts nulls
        // through Intrinsics.areEqual.
        return this.transport.hashCode() + ((this.catalog.hashCode() + (this.session.hashCode() * 31)) * 31);
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("Active(session=");
        stringBuilder.append(this.session);
        stringBuilder.append(", catalog=");
        stringBuilder.append(this.catalog);
        stringBuilder.append(", transport=");
        return HashHelper.joinParts(stringBuilder, this.transport, ")");
    }
}
