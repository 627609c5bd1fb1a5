// Stand-in for RecyclerView's package-private ViewBoundsCheck.Callback (the bounds of the parent
// and of its children along one axis).
package app.list;

import android.view.View;

public interface BoundsCallback {
    View getChildAt(int index);

    int getParentStart();

    int getParentEnd();

    int getChildStart(View view);

    int getChildEnd(View view);
}
