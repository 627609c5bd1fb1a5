// Stand-in for ML Kit's shaded, obfuscated event logger (first copy): app id and version, the
// transport, the instance-id source, the instance-id task and the cached language tags.
package R1;

import app.core.ResultCallback;
import com.google.android.gms.tasks.Task;

public class F8 {
    public interface InstanceId {
        String a();
    }

    public static K_2 k;

    public Object a;
    public Object b;
    public ResultCallback c;
    public InstanceId d;
    public Task f;
    public Object h;
}
