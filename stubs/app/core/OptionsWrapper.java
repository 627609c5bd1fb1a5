// Stand-in for ML Kit's obfuscated wrapper that carries the barcode scanner options into the
// client configuration.
package app.core;

public final class OptionsWrapper {
    public final ValueBox options;

    public OptionsWrapper(ValueBox options) {
        this.options = options;
    }
}
