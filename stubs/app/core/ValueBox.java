// Stand-in for an R8-merged ML Kit / Play-services value holder: one mutable slot, built with a
// kind (6: the task source of a latch, 0: the scanner options of a client config).
package app.core;

public final class ValueBox {
    public final int kind;
    public Object value;

    public ValueBox(int kind) {
        this.kind = kind;
    }

    public ValueBox(int kind, boolean marker) {
        this.kind = kind;
    }
}
