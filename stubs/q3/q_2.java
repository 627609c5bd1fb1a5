// Stand-in for the Flutter camera plugin's (not served) holder of the activity whose camera
// service ActionInvoker's default kind reads lazily.
package q3;

import android.content.Context;

public class q_2 {
    public final Context Q;

    public q_2(Context context) {
        this.Q = context;
    }
}
