package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.update.BarkUpdateRelease;

/**
 * The release the update policy requires, kept for the updates channel's "requiredPolicy": the
 * JSON of release.toMap() in the "bark_required_update" preferences under "release". Saving null
 * removes it.
 */
public final class RequiredUpdateStore {
    private RequiredUpdateStore() {
    }

    /** The write is committed synchronously; a failed commit throws. */
    public static void save(Context context, BarkUpdateRelease release) {
        SharedPreferences.Editor editor = context.getSharedPreferences("bark_required_update", 0).edit();
        if (release == null) {
            editor.remove("release");
        } else {
            editor.putString("release", new JSONObject(release.toMap()).toString());
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }
}
