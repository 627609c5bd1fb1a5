// Stand-in for the Flutter embedding's ListenableEditingState (not served): the editable text of
// the current input client and the watchers told of its changes.
package io.flutter.plugin.editing;

import android.view.View;

import io.flutter.embedding.engine.systemchannels.TextInputChannel;

import java.util.ArrayList;

public class ListenableEditingState {
    public interface EditingStateWatcher {
    }

    private final ArrayList<EditingStateWatcher> listeners = new ArrayList<>();
    private TextInputChannel.TextEditState state;

    public ListenableEditingState(TextInputChannel.TextEditState initialState, View view) {
        this.state = initialState;
    }

    public void addEditingStateListener(EditingStateWatcher listener) {
        listeners.add(listener);
    }

    public void removeEditingStateListener(EditingStateWatcher listener) {
        listeners.remove(listener);
    }

    public void setEditingState(TextInputChannel.TextEditState newState) {
        this.state = newState;
    }
}
