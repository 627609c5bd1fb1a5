// Stand-in for appcompat's package-private CascadingMenuPopup: its close-immediately flag.
package n;

public class e_2 {
    public boolean p0_2;
}
