package unnamed;

/**
 * Settings kept with saveSettings: isAlternate starts a new game from startmap1.bin.
 */
public final class GameFlags {

    public static boolean isAlternate;
}
