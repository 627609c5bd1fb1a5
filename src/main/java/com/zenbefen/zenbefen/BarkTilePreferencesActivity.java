/*
 * Shows a small dialog that lists BarkModeStore.tileModes by name with the current choice checked,
 * then passes clicks to ModePickListener. The launching intent decides the slot. A component of
 * this app named ModeTileService with an optional suffix maps to slot 1 to 6 by class name;
 * otherwise the bark.modeTileSlot extra or the assign flag is used. With a slot, the dialog
 * preselects that tile's assigned mode; without one, it preselects the currently selected mode.
 */
package com.zenbefen.zenbefen;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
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
        // The typed getParcelableExtra exists only from TIRAMISU on; older releases need the
        // untyped form.
        ComponentName componentName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? (ComponentName) getIntent().getParcelableExtra("android.intent.extra.COMPONENT_NAME", ComponentName.class) : (ComponentName) getIntent().getParcelableExtra("android.intent.extra.COMPONENT_NAME");
        // Only a component in this package is matched to a tile. Any other component, or none,
        // falls through to the extras.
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
                int number = ((Number) next).intValue();
                if (number < 1 || number >= 7) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Example: ModeTileService maps to slot 1 and ModeTileService3 to slot 3. A class
                // that matches none leaves slot null.
                if (Objects.equals("com.zenbefen.zenbefen.bg.ModeTileService" + (number == 1 ? "" : String.valueOf(number)), className)) {
                    slot = (Integer) next;
                    break;
                }
            }
        } else {
            int slotExtra = getIntent().getIntExtra("bark.modeTileSlot", 0);
            slot = slotExtra;
            // Values outside 1..6 count as no slot, including the default 0 when the extra is
            // absent.
            if (1 > slotExtra || slotExtra >= 7) {
                slot = null;
            }
            if (slot == null) {
                // An assign request with no valid slot falls back to the first tile.
                if (getIntent().getBooleanExtra("assign", false)) {
                    slot = 1;
                }
            }
        }
        boolean assigning = slot != null;
        setTitle(assigning ? "Режим кнопки" : "Подключить режим");
        setFinishOnTouchOutside(true);
        final List<BarkModeStore.Mode> modes = BarkModeStore.INSTANCE.tileModes();
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(16));
        TextView textView = new TextView(this);
        // An empty mode list takes priority over the assigning or switching message.
        textView.setText(modes.isEmpty() ? "Откройте Barkov для загрузки режимов" : assigning ? "Кнопка будет включать этот режим" : "Выбор переключит VPN без открытия приложения");
        textView.setPadding(0, dpToPx(8), 0, dpToPx(12));
        linearLayout.addView(textView);
        final ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayList names = new ArrayList(CollectionsKt.collectionSizeOrDefault(modes, 10));
        Iterator it = modes.iterator();
        while (it.hasNext()) {
            names.add(((BarkModeStore.Mode) it.next()).getName());
        }
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, names));
        BarkModeStore barkModeStore = BarkModeStore.INSTANCE;
        Number checkedIndex = null;
        // checkedId is the mode assigned to this slot, or the selected mode when there is no slot.
        // If no listed mode has that id, position ends at -1 and nothing is checked.
        String checkedId = slot != null ? barkModeStore.assigned(slot.intValue()) : barkModeStore.getSelected();
        Iterator it2 = modes.iterator();
        int position = 0;
        while (true) {
            if (!it2.hasNext()) {
                position = -1;
                break;
            }
            if (Objects.equals(((BarkModeStore.Mode) it2.next()).getId(), checkedId)) {
                break;
            }
            position++;
        }
        if (position >= 0) {
            checkedIndex = Integer.valueOf(position);
        }
        if (checkedIndex != null) {
            int index = checkedIndex.intValue();
            listView.setItemChecked(index, true);
        }
        // 56 dp per row, capped at 336 dp (six rows). An empty list gets height 0.
        linearLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(Math.min(modes.size() * 56, 336))));
        // The adapter was built from modes in the same order, so a clicked position indexes
        // straight into the modes list the listener receives.
        listView.setOnItemClickListener(new ModePickListener(modes, slot, this, textView, listView));
        setContentView(linearLayout);
        Window window = getWindow();
        // Width is the smaller of 340 dp and the screen width minus 32 dp. Height wraps content.
        window.setLayout(Math.min(dpToPx(340), getResources().getDisplayMetrics().widthPixels - dpToPx(32)), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public final int dpToPx(int dp) {
        // The cast truncates toward zero. Example: 16 dp at density 2.625 gives 42 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
