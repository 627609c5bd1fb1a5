package app.update;

public final class UnitFunction extends g4.j_2 implements f4.a_2 {
    public final int kind;

    public UnitFunction(int kind) {
        super(0);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Both branches return unit, so kind never changes the result.
        switch (this.kind) {
            case 0:
                return R3.l_2.a;
            default:
                return R3.l_2.a;
        }
    }
}
