/*
 * A lazily made singleton around one int array; getVars returns that live array, so writes through
 * it change the shared state.
 */
package unnamed;

/**
 * The 256 story variables that event conditions compare and saves keep.
 */
public final class PlayerData {

    private static PlayerData instance;
    private int[] vars = new int[256];

    public static synchronized PlayerData getInstance() {
        if (instance == null) {
            instance = new PlayerData();
        }
        return instance;
    }

    public final int[] getVars() {
        return vars;
    }

    /**
     * Zeroes every variable in place, keeping the same array.
     */
    public final void clear() {
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
    }
}
