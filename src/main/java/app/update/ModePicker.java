package app.update;

import android.view.View;
import android.view.ViewGroup;

import com.zenbefen.zenbefen.MainActivity;

import io.flutter.embedding.android.FlutterView;

import java.util.Map;

/**
 * The "app.example.vpn/mode-picker" channel's state for one activity: the activity that shows the
 * popup and the popup currently shown, if any (at most one at a time).
 */
public final class ModePicker {
    public final MainActivity activity;
    public ModePopup current;

    public ModePicker(MainActivity activity) {
        this.activity = activity;
    }

    /** The anchor map's value under key, in dp, as whole pixels; a missing value counts as 0. */
    public static int dpToPx(Map<?, ?> anchor, float density, String key) {
        Object value = anchor.get(key);
        double dp = value instanceof Number ? ((Number) value).doubleValue() : 0.0;
        return (int) Math.round(dp * density);
    }

    /**
     * The Flutter view inside container (the view the anchor's coordinates are relative to), or
     * null when there is none.
     */
    public static View findFlutterView(View container) {
        if (container instanceof FlutterView) {
            return container;
        }
        if (container instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) container;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = findFlutterView(group.getChildAt(index));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
