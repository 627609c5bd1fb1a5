package app.update;

public final class NoArgAdapter extends g4.g_2 implements f4.a_2 {
    public final int kind;

    public NoArgAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // kind 0 returns the hasChanged result; any other kind calls d on R and returns unit.
        switch (this.kind) {
            case 0:
                return ((NetworkWatcher2) this.R).hasChanged();
            case 1:
                ((f.t_2) this.R).d();
                return R3.l_2.a;
            default:
                ((f.t_2) this.R).d();
                return R3.l_2.a;
        }
    }
}
