// Stand-in for an unidentified library type (a minified name) that MoveListener.onMove receives as
// its target.
package m2;

public class u_2 {
}
