/*
 * Holds one enemy's name, animation path and combat numbers, with its skills and drops as int
 * lists; it has no behaviour of its own.
 */
package unnamed;

/**
 * An enemy as loadEnemy reads it from enemy.bin.
 */
public final class Enemy {

    public int id;
    public String name;
    public String battleAni;
    public int attack;
    public int defense;
    public int magic;
    public int speed;
    public int hp;
    public int mp;
    public int exp;
    public int money;
    public int dodge;
    public int steal;
    public int resist;
    public int level;
    public int[] skills;
    public int[] drops;
}
