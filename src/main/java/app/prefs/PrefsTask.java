package app.prefs;

import android.content.SharedPreferences;

import app.update.MobilityMonitor;

import com.zenbefen.zenbefen.Application;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kind 25 (the only kind): stores the mobility settings that Dart syncs into the "bark_mobility"
 * preferences, one key per entry (a null value removes its key; lists and maps are kept as JSON),
 * then has the mobility monitor re-read them.
 */
public final class PrefsTask implements Runnable {
    public final int kind;
    public final Map<?, ?> values;

    public PrefsTask(int kind, Map<?, ?> values) {
        this.kind = kind;
        this.values = values;
    }

    @Override
    public void run() {
        SharedPreferences.Editor editor =
                Application.instance.getSharedPreferences("bark_mobility", 0).edit();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                continue;
            }
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else if (value instanceof Map) {
                editor.putString(key, new JSONObject((Map<?, ?>) value).toString());
            } else if (value instanceof Collection) {
                editor.putString(key, new JSONArray((Collection<?>) value).toString());
            } else {
                editor.putString(key, value.toString());
            }
        }
        editor.commit();
        MobilityMonitor.INSTANCE.loadState(true);
    }
}
