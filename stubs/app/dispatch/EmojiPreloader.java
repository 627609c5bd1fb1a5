// Stand-in for emoji2's package-private EmojiCompatInitializer.BackgroundDefaultLoader: the context it loads for.
package app.dispatch;

import android.content.Context;

public final class EmojiPreloader {
    public final Context context;

    public EmojiPreloader(Context context) {
        this.context = context.getApplicationContext();
    }
}
