package unnamed;

/**
 * A weapon from weapon.bin. Record fields: string 0 is the name, values 1 and 2 are attack and
 * speed.
 */
public final class Weapon {

    public int id;
    public String name;
    public int attack;
    public int speed;
    public boolean inBag;

    public final void load(BinRecord binRec) {
        name = binRec.getString(0);
        attack = binRec.values[1];
        speed = binRec.values[2];
    }
}
