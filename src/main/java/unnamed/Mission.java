package unnamed;

/**
 * A mission from mission.bin.
 */
public final class Mission {

    public int id;
    public String name;
    public String desc;
}
