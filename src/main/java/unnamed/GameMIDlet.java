package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game as the phone starts it: settings and save-slot headers are read, the start map is
 * entered and its name is shown in the dialog box.
 */
public final class GameMIDlet extends MIDlet {

    private Canvas screen;

    protected void startApp() {
        if (screen == null) {
            final GameData gameData = GameData.getInstance();
            gameData.loadSettings();
            gameData.loadRmsInfo();
            gameData.updatePathStep(0);
            gameData.loadBattle();
            screen = new Canvas() {
                protected void paint(Graphics g) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    GameData.drawDialog(g, gameData.mapDisplayName, 30, 100, 180, 70, -1, true,
                            gameData.loadCachedImage("/ui/corner.png"),
                            gameData.loadCachedImage("/ui/edge.png"),
                            gameData.loadCachedImage("/ui/button.png"));
                }
            };
            screen.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
