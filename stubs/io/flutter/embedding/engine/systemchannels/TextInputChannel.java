// Stand-in for the Flutter embedding's TextInputChannel (not served): the editing state and the
// client configuration that the text-input copies read.
package io.flutter.embedding.engine.systemchannels;

public class TextInputChannel {
    public static class TextEditState {
        public final String text;
        public final int selectionStart;
        public final int selectionEnd;

        public TextEditState(String text, int selectionStart, int selectionEnd) {
            this.text = text;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
        }
    }

    public static class Configuration {
        public final Autofill autofill;

        public Configuration(Autofill autofill) {
            this.autofill = autofill;
        }

        public static class Autofill {
            public final TextEditState editState;

            public Autofill(TextEditState editState) {
                this.editState = editState;
            }
        }
    }
}
