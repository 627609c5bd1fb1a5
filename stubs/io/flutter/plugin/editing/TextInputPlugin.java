// Stand-in for the Flutter embedding's TextInputPlugin (not served): the state the text-input
// copies in app.bridge2.MultiAdapter read and write, under the plugin's own field names.
package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import io.flutter.embedding.engine.systemchannels.TextInputChannel;

public class TextInputPlugin implements ListenableEditingState.EditingStateWatcher {
    public static class InputTarget {
        public enum Type {
            NO_TARGET,
            FRAMEWORK_CLIENT,
            VIRTUAL_DISPLAY_PLATFORM_VIEW,
            PHYSICAL_DISPLAY_PLATFORM_VIEW
        }

        public final Type type;
        public final int id;

        public InputTarget(Type type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    public View mView;
    public InputMethodManager mImm;
    public InputTarget inputTarget = new InputTarget(InputTarget.Type.NO_TARGET, 0);
    public TextInputChannel.Configuration configuration;
    public ListenableEditingState mEditable;
    public boolean mRestartInputPending;
    public InputConnection lastInputConnection;
    public Rect lastClientRect;
    public TextInputChannel.TextEditState mLastKnownFrameworkTextEditingState;
    public boolean isInputConnectionLocked;

    public void notifyViewExited() {
    }

    public void updateAutofillConfigurationIfNeeded(TextInputChannel.Configuration configuration) {
    }
}
