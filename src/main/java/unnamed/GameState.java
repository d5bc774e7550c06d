package unnamed;

/**
 * The game's state: whether the screen needs a repaint, and the current game mode.
 */
public final class GameState {

    private static GameState instance;
    public boolean dirty;
    public ModeState modeState = new ModeState();

    public static synchronized GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }
}
