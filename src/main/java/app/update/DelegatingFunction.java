package app.update;

public final class DelegatingFunction extends g4.g_2 implements f4.l_2 {
    public final int kind;

    public DelegatingFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p0) {
        // kind must fit the type held in R; a mismatch shows up as ClassCastException only when
        // invoke runs.
        switch (this.kind) {
            case 0:
                f4.l_2 p02 = (f4.l_2) p0;
                ((ProbeConnection) this.R).bind(p02);
                return R3.l_2.a;
            case 1:
                f4.l_2 p03 = (f4.l_2) p0;
                ((ProbeConnection) this.R).requestPing(p03);
                return R3.l_2.a;
            case 2:
                f4.l_2 p04 = (f4.l_2) p0;
                ((ProbeConnection) this.R).requestStop(p04);
                return R3.l_2.a;
            case 3:
                Q2.b_2 param = (Q2.b_2) p0;
                U2.c_2 result;
                // A null argument is replaced with U2.c_2.a0; both branches use the same lookup.
                if (param == null) {
                    result = ((U2.b_2) O2.g_2.c().a(U2.b_2.class)).a(U2.c_2.a0);
                } else {
                    result = ((U2.b_2) O2.g_2.c().a(U2.b_2.class)).a(param);
                }
                return result;
            case 4:
                q3.r_2 p05 = (q3.r_2) p0;
                ((w3.d_2) (D3.b_2) this.R).c.add(p05);
                return R3.l_2.a;
            // Every kind other than 0 to 4 ends here, expecting a Throwable argument.
            default:
                Throwable p06 = (Throwable) p0;
                ((q4.a0_2) this.R).l(p06);
                return R3.l_2.a;
        }
    }
}
