package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A map's tile grid from its binary .map file: a short width and height in tiles, then the tile
 * numbers as shorts, row by row. Tile images would come from folder; nothing here draws a map,
 * and nothing reads the flag.
 */
public final class TileMap {

    public int width;
    public int height;
    public int[][] tiles;

    public TileMap(String mapFile, String folder, boolean flag) throws IOException {
        InputStream in = getClass().getResourceAsStream(mapFile);
        if (in == null) {
            throw new IOException(new StringBuffer().append("missing map ").append(mapFile).toString());
        }
        DataInputStream dataIn = new DataInputStream(in);
        try {
            width = dataIn.readShort();
            height = dataIn.readShort();
            tiles = new int[height][width];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    tiles[row][col] = dataIn.readShort();
                }
            }
        } finally {
            dataIn.close();
        }
    }
}
