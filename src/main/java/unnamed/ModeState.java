package unnamed;

import java.util.Hashtable;

/**
 * A game mode and its state. The one that GameState holds keeps one ModeState per mode id and
 * knows which of them is current.
 */
public final class ModeState {

    public byte state;
    private Hashtable modes;
    private ModeState current;

    /**
     * Makes mode id current, making its object the first time it is entered.
     */
    public final void enter(byte id) {
        if (modes == null) {
            modes = new Hashtable();
        }
        Byte key = new Byte(id);
        current = (ModeState) modes.get(key);
        if (current == null) {
            current = new ModeState();
            modes.put(key, current);
        }
    }

    public final ModeState current() {
        return current;
    }
}
