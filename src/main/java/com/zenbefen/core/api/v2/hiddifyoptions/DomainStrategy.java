/*
 * Defines a proto3 enum of domain-resolution strategies and converts between its constants and
 * wire integers. Each constant stores its protobuf number. Both the Wire adapter and the static
 * fromValue delegate to Companion.fromValue, so decoding has a single mapping.
 */
package com.zenbefen.core.api.v2.hiddifyoptions;

import kotlin.enums.EnumEntriesKt;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.Syntax;
import com.squareup.wire.WireEnum;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

public enum DomainStrategy implements WireEnum {
    /**
     * The constructor arguments are the protobuf field numbers written on the wire, so they must
     * not be renumbered.
     */
    as_is(0),
    prefer_ipv4(1),
    prefer_ipv6(2),
    ipv4_only(3),
    ipv6_only(4);

    private static final EnumEntries ENTRIES;
    public static final Companion Companion;
    public static final ProtoAdapter ADAPTER;
    private final int value;

    DomainStrategy(int value) {
        this.value = value;
    }

    static {
        // Snapshot of the constants in declaration order, returned by getEntries.
        ENTRIES = EnumEntriesKt.enumEntries(values());
        Companion = new Companion(null);
        // as_is is passed as the adapter's identity value, the proto3 default for 0.
        ADAPTER = new EnumAdapter(Reflection.getOrCreateKotlinClass(DomainStrategy.class), Syntax.PROTO_3, as_is) {
            @Override
            public DomainStrategy fromValue(int value) {
                return DomainStrategy.Companion.fromValue(value);
            }
        };
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    public static final DomainStrategy fromValue(int value) {
        return Companion.fromValue(value);
    }

    public static final class Companion {
        /**
         * Takes only the Kotlin marker argument and delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Maps 0 to 4 onto the constants by explicit checks. For example, 3 gives ipv4_only, and
         * any other number such as 7 or -1 gives null instead of throwing.
         */
        public final DomainStrategy fromValue(int value) {
            if (value == 0) {
                return DomainStrategy.as_is;
            }
            if (value == 1) {
                return DomainStrategy.prefer_ipv4;
            }
            if (value == 2) {
                return DomainStrategy.prefer_ipv6;
            }
            if (value == 3) {
                return DomainStrategy.ipv4_only;
            }
            if (value != 4) {
                return null;
            }
            return DomainStrategy.ipv6_only;
        }

        private Companion() {
        }
    }
}
