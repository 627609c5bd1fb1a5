/*
 * Declares one callback that receives a target and an x, y position.
 */
package app.core;

public abstract class MoveListener {
    public abstract void onMove(m2.u_2 target, float x, float y);
}
