package unnamed;

import java.util.Vector;

/**
 * A role on the map: a party member from role.bin or an NPC from the map's events. The stats
 * are those loadRole reads; path is the history of where the role stood, newest first, which
 * the followers in the party walk on.
 */
public final class Role {

    /**
     * Entries in a path, as GameData's pathLength.
     */
    private static final int PATH_LENGTH = 20;
    public int roleId;
    public String name;
    public String imageFile;
    public String battleAni;
    public String aniPath;
    public String folder;
    public boolean isAni;
    public boolean isPng;
    public int kind;
    public int mapX;
    public int mapY;
    public int layer;
    public int dir;
    public byte direction;
    public byte frame;
    public byte moveMode;
    public boolean visible;
    public boolean active;
    public Rect bounds;
    public Rect hitBox;
    public int level;
    public int hp;
    public int mp;
    public int hpMax;
    public int strength;
    public int mpMax;
    public int magic;
    public int attack;
    public int defense;
    public int resist;
    public int speed;
    public int intelligence;
    public int luck;
    public int equipBonus;
    public int weaponId;
    public int equipId;
    public int magicId;
    public boolean bonusApplied;
    public Vector magics = new Vector();
    public BattleScene scene;
    /**
     * Entry k is {mapX, mapY, layer}; entry 0 is the newest.
     */
    public int[][] path;

    /**
     * Joins the role's scene: appended to its roles unless it is already there.
     */
    public final void setup() {
        if (scene == null) {
            return;
        }
        Role[] roles = scene.roles;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == this) {
                return;
            }
        }
        Role[] grown = new Role[roles.length + 1];
        System.arraycopy(roles, 0, grown, 0, roles.length);
        grown[roles.length] = this;
        scene.roles = grown;
    }

    /**
     * A fresh path whose every entry is where the role stands now.
     */
    public final void restore() {
        path = new int[PATH_LENGTH][];
        for (int i = 0; i < PATH_LENGTH; i++) {
            path[i] = new int[]{mapX, mapY, layer};
        }
    }

    /**
     * Keeps the history, one step older, and stamps where the role stands now as entry 0.
     */
    public final void refresh() {
        if (path == null) {
            restore();
            return;
        }
        System.arraycopy(path, 0, path, 1, path.length - 1);
        path[0] = new int[]{mapX, mapY, layer};
    }

    /**
     * Drops the links into the scene.
     */
    public final void clearBattleState() {
        scene = null;
        path = null;
    }
}
