// Stand-in for an unidentified library value type (a minified name) that ListenerAdapter's
// default kind hands to the method result as its success value.
package r3;

public class d_2 {
}
