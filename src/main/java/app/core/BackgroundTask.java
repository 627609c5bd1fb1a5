/*
 * Packs several unrelated deferred actions into one Runnable, selected by variant. Variants 0 and
 * 1 fill a fresh b8 record from an owner object and an event, attach it to the event and hand the
 * event to the owner's callback. Variant 2 reports an error to a Flutter method result, and any
 * other variant closes a menu and may run a submenu item. The four Object fields hold different
 * things per variant, so each branch casts them to the types it expects.
 */
package app.core;

import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.Locale;

import R1.D_2;
import R1.F8;
import R1.K_2;
import R1.b8;
import R1.c8;
import R1.l6;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.core.os.LocaleListCompat;
import io.flutter.plugin.common.MethodChannel;
import platform.channel.MethodResultWrapper;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run. Values 0, 1 and 2 have their own cases, and every other value
     * falls to the menu case.
     */
    public final int variant;
    public final Object fourth;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Generic constructor used by the record-building variants: owner goes to second, event to
     * third, state to fourth and text to first.
     */
    public BackgroundTask(Object owner, Object event, Enum state, String text, int variant) {
        this.variant = variant;
        this.second = owner;
        this.third = event;
        this.fourth = state;
        this.first = text;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0: {
                F8 f8 = (F8) this.second;
                F4.h_2 event = (F4.h_2) this.third;
                l6 state = (l6) this.fourth;
                String str = (String) this.first;
                // The state is stored on the event's details before the record is built. A null
                // info, or a null or empty info.d, falls back to "NA".
                o.K0_2 details = (o.K0_2) event.S;
                details.b = state;
                c8 info = (c8) details.a;
                String userAgent;
                if (info != null && (userAgent = info.d) != null && !userAgent.isEmpty()) {
                    com.google.android.gms.common.internal.Preconditions.checkNotEmpty(userAgent);
                } else {
                    userAgent = "NA";
                }
                b8 record = new b8();
                record.a = f8.a;
                record.b = f8.b;
                // The system language tags are computed once and cached.
                K_2 languages;
                // Checking and setting F8.k under the F8.class lock keeps concurrent tasks from
                // each building and storing their own list.
                synchronized (F8.class) {
                    languages = F8.k;
                    if (languages == null) {
                        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
                        LocaleListCompat localeList = LocaleListCompat.wrap(locales);
                        D_2 builder = new D_2();
                        for (int index = 0; index < localeList.size(); index++) {
                            Locale locale = localeList.get(index);
                            E1.d_2 marker = O2.c_2.a;
                            builder.a(locale.toLanguageTag());
                        }
                        languages = builder.c();
                        F8.k = languages;
                    }
                }
                record.k = languages;
                record.g = Boolean.TRUE;
                record.d = userAgent;
                // The text is stored in c before str is reused below for e, so this order must
                // stay.
                record.c = str;
                // When the task f8.f has not succeeded, f8.d.a() supplies the value for e instead.
                if (f8.f.isSuccessful()) {
                    str = (String) f8.f.getResult();
                } else {
                    str = f8.d.a();
                }
                record.e = str;
                record.i = 10;
                record.j = f8.h;
                // The record is attached before onResult, so the callback sees the finished event.
                event.T = record;
                f8.c.onResult(event);
                return;
            }
            case 1: {
                S1.O4_2 logger = (S1.O4_2) this.second;
                S1.h_2 event = (S1.h_2) this.third;
                S1.m3_2 state = (S1.m3_2) this.fourth;
                String text = (String) this.first;
                S1.K0_2 details = (S1.K0_2) event.R;
                // Follows the same flow as variant 0, using the S1 types and logger.c.a as the
                // callback.
                details.S = state;
                S1.o4_2 info = (S1.o4_2) details.R;
                String userAgent;
                if (info != null) {
                    int marker = S1.T0_2.a;
                    userAgent = info.d;
                    if (userAgent == null || userAgent.isEmpty()) {
                        userAgent = "NA";
                    }
                } else {
                    userAgent = "NA";
                }
                b8 record = new b8();
                record.a = logger.a;
                record.b = logger.b;
                // The system language tags are computed once and cached.
                S1.X4 languages;
                synchronized (S1.O4_2.class) {
                    languages = S1.O4_2.j;
                    if (languages == null) {
                        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
                        LocaleListCompat localeList = LocaleListCompat.wrap(locales);
                        Object[] tags = new Object[4];
                        int count = 0;
                        for (int index = 0; index < localeList.size(); index++) {
                            Locale locale = localeList.get(index);
                            E1.d_2 localeMarker = O2.c_2.a;
                            String tag = locale.toLanguageTag();
                            // null check
                            tag.getClass();
                            // The tag array starts at 4 slots and grows to length + length/2 + 1,
                            // so 4 becomes 7 and then 11 as tags arrive.
                            int newCount = count + 1;
                            int length = tags.length;
                            if (length < newCount) {
                                int newLength = length + (length >> 1) + 1;
                                if (newLength < newCount) {
                                    int highestOneBit = Integer.highestOneBit(count);
                                    newLength = highestOneBit + highestOneBit;
                                }
                                // A negative size means the int overflowed, so it is capped at
                                // Integer.MAX_VALUE.
                                if (newLength < 0) {
                                    newLength = Integer.MAX_VALUE;
                                }
                                tags = Arrays.copyOf(tags, newLength);
                            }
                            tags[count] = tag;
                            count = newCount;
                        }
                        S1.T4 emptyMarker = S1.V4.R;
                        // With no system locales, the shared empty S1.X4.U is cached instead of a
                        // new instance; otherwise the first count slots become the list.
                        if (count == 0) {
                            languages = S1.X4.U;
                        } else {
                            languages = new S1.X4(tags, count);
                        }
                        S1.O4_2.j = languages;
                    }
                }
                record.k = languages;
                record.g = Boolean.TRUE;
                record.d = userAgent;
                record.c = text;
                String instanceId;
                if (logger.f.isSuccessful()) {
                    instanceId = (String) logger.f.getResult();
                } else {
                    instanceId = logger.d.a();
                }
                record.e = instanceId;
                record.i = 10;
                record.j = logger.h;
                event.S = record;
                logger.c.a(event);
                return;
            }
            case 2: {
                // Here the fourth field must hold a MethodResultWrapper. Its wrapped result gets
                // error with the code from first, the message from second and the details from
                // third.
                MethodChannel.Result result = ((MethodResultWrapper) this.fourth).wrapped;
                Object details = this.third;
                result.error((String) this.first, (String) this.second, details);
                return;
            }
            default: {
                n.d_2 menuInfo = (n.d_2) this.second;
                // With a menu info present, the target's p0_2 flag is true only while menuInfo.b
                // closes and is reset right after.
                if (menuInfo != null) {
                    MultiCallback callback = (MultiCallback) this.first;
                    ((n.e_2) callback.target).p0_2 = true;
                    menuInfo.b.close(false);
                    ((n.e_2) callback.target).p0_2 = false;
                }
                MenuItemImpl item = (MenuItemImpl) this.third;
                // The item's action runs only if the item is enabled and has a submenu, with flag
                // 4 passed to performItemAction.
                if (item.isEnabled() && item.hasSubMenu()) {
                    ((MenuBuilder) this.fourth).performItemAction(item, null, 4);
                }
                return;
            }
        }
    }

    /**
     * Builds the menu variant, stored as 3.
     */
    public BackgroundTask(MultiCallback callback, n.d_2 menuInfo, MenuItemImpl item, MenuBuilder menu) {
        this.variant = 3;
        this.first = callback;
        this.second = menuInfo;
        this.third = item;
        this.fourth = menu;
    }

    /**
     * Builds the error-reporting variant 2; details may be any object and is passed through to
     * error.
     */
    public BackgroundTask(MethodChannel.Result result, String code, String message, Object details) {
        this.variant = 2;
        this.fourth = result;
        this.first = code;
        this.second = message;
        this.third = details;
    }
}
