// Stand-in for ML Kit's shaded, obfuscated event logger (second copy): app id and version, the
// transport, the instance-id source, the instance-id task and the cached language tags.
package S1;

import com.google.android.gms.tasks.Task;

public class O4_2 {
    public interface Transport {
        void a(h_2 event);
    }

    public interface InstanceId {
        String a();
    }

    public static X4 j;

    public Object a;
    public Object b;
    public Transport c;
    public InstanceId d;
    public Task f;
    public Object h;
}
