package unnamed;

/**
 * A magic as loadMagic reads it from Magic.bin; count is how many the bag holds.
 */
public final class Magic {

    public int id;
    public String name;
    public int power;
    public int range;
    public int cost;
    public int hitRate;
    public int duration;
    public int speed;
    public int cast;
    public int magicType;
    public int target;
    public String aniFile;
    public String sound;
    public int dmgMin;
    public int dmgMax;
    public int rate;
    public int hpChange;
    public int[] extra;
    public int count;
}
