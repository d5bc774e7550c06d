package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's font and its image and text drawing.
 */
public final class GraphicsUtil {

    public static Font font = Font.getDefaultFont();

    /**
     * Throws when the image is missing.
     */
    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * The region of img at (sx, sy), w by h, with transform being a Sprite TRANS_ number.
     */
    public static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int transform,
            int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * text in color over a one-pixel outline in outlineColor.
     */
    public static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor,
            int anchor) {
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
