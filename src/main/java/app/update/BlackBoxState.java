/*
 * Mutable in-memory form of the encrypted record that BlackBoxStore reads, migrates and writes
 * back whole.
 */
package app.update;

import java.util.ArrayList;
import java.util.List;

public final class BlackBoxState {
    public String secret = null;
    public Credentials current = null;
    public final List<Credentials> pending = new ArrayList<>();
    public boolean notifications = false;
    public long cursor = 0;
}
