// Stand-in for appcompat's package-private CascadingMenuPopup.CascadingMenuInfo: the menu shown.
package n;

import androidx.appcompat.view.menu.MenuBuilder;

public class d_2 {
    public MenuBuilder b;
}
