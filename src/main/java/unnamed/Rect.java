package unnamed;

/**
 * An area on the map: a role's bounds or hit box, or an event trigger with its record index as
 * id.
 */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;
    public int id;
    public boolean active;
    public byte triggerType;

    public Rect(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public Rect(int x, int y, int width, int height) {
        this(x, y, width, height, -1);
    }
}
