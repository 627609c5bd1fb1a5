package com.zenbefen.zenbefen;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.update.ModePickListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

/** Dialog-style picker for the mode a quick settings tile or the VPN switches to. */
public final class BarkTilePreferencesActivity extends Activity {
    public static final int NO_SLOT = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        Integer slot;
        super.onCreate(bundle);
        // On API 33 and later the typed extra getter is used. Earlier versions fall back to the
        // untyped getParcelableExtra.
        ComponentName componentName = Build.VERSION.SDK_INT >= 33 ? (ComponentName) getIntent().getParcelableExtra("android.intent.extra.COMPONENT_NAME", ComponentName.class) : (ComponentName) getIntent().getParcelableExtra("android.intent.extra.COMPONENT_NAME");
        // The component name sets the slot only when it belongs to this package. Otherwise the
        // slot comes from the int extra.
        if (Objects.equals(componentName != null ? componentName.getPackageName() : null, getPackageName())) {
            String className = componentName.getClassName();
            // Tile services are numbered 1..6; the first has no suffix.
            Iterator iterator = new IntRange(1, 6).iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    slot = null;
                    break;
                }
                Object next = iterator.next();
                int s2 = ((Number) next).intValue();
                // Guards the 1..6 range that the class name suffix scheme depends on.
                if (s2 < 1 || s2 >= 7) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (Objects.equals("com.zenbefen.zenbefen.bg.ModeTileService" + (s2 == 1 ? "" : String.valueOf(s2)), className)) {
                    slot = (Integer) next;
                    break;
                }
            }
        } else {
            int intExtra = getIntent().getIntExtra("bark.modeTileSlot", 0);
            slot = intExtra;
            // A slot outside 1..6 counts as no slot. The "assign" extra then defaults to slot 1.
            if (1 > intExtra || intExtra >= 7) {
                slot = null;
            }
            if (slot == null) {
                if (getIntent().getBooleanExtra("assign", false)) {
                    slot = 1;
                }
            }
        }
        // With a slot, the picker assigns a tile's mode. Without one, the pick switches the VPN.
        boolean z = slot != null;
        setTitle(z ? "Режим кнопки" : "Подключить режим");
        setFinishOnTouchOutside(true);
        final List<BarkModeStore.Mode> arrayList = BarkModeStore.INSTANCE.tileModes();
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(16));
        TextView textView = new TextView(this);
        textView.setText(arrayList.isEmpty() ? "Откройте Barkov для загрузки режимов" : z ? "Кнопка будет включать этот режим" : "Выбор переключит VPN без открытия приложения");
        textView.setPadding(0, dpToPx(8), 0, dpToPx(12));
        linearLayout.addView(textView);
        final ListView listView = new ListView(this);
        listView.setChoiceMode(1);
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add(((BarkModeStore.Mode) it.next()).getName());
        }
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, arrayList2));
        BarkModeStore barkModeStore = BarkModeStore.INSTANCE;
        Number checkedIndex = null;
        final Integer num = slot;
        // The pre-checked row is the slot's assigned mode, or the selected mode when there is no
        // slot.
        String str = slot != null ? barkModeStore.assigned(slot.intValue()) : barkModeStore.getSelected();
        Iterator it2 = arrayList.iterator();
        int i2 = 0;
        while (true) {
            if (!it2.hasNext()) {
                i2 = -1;
                break;
            }
            if (Objects.equals(((BarkModeStore.Mode) it2.next()).getId(), str)) {
                break;
            }
            i2++;
        }
        if (i2 >= 0) {
            checkedIndex = Integer.valueOf(i2);
        }
        if (checkedIndex != null) {
            int index = checkedIndex.intValue();
            listView.setItemChecked(index, true);
        }
        // 56 dp per row, capped at 336 dp (six rows). An empty list gets height 0. -1 is
        // MATCH_PARENT.
        linearLayout.addView(listView, new LinearLayout.LayoutParams(-1, dpToPx(Math.min(arrayList.size() * 56, 336))));
        listView.setOnItemClickListener(new ModePickListener(arrayList, num, this, textView, listView));
        setContentView(linearLayout);
        Window window = getWindow();
        // Width is the smaller of 340 dp and the screen width minus 32 dp. Height wraps content
        // (-2).
        window.setLayout(Math.min(dpToPx(340), getResources().getDisplayMetrics().widthPixels - dpToPx(32)), -2);
    }

    public final int dpToPx(int i) {
        // Truncates toward zero, for example 16 dp at density 2.625 gives 42 px.
        return (int) (i * getResources().getDisplayMetrics().density);
    }
}
