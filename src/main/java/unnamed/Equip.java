package unnamed;

/**
 * Equipment from equip.bin. Record fields: value 0 is the defense and 1 the bonus that
 * setEquipSlot copies to its wearer.
 */
public final class Equip {

    public int id;
    public int defense;
    public int bonus;
    public int owner;

    public final void load(BinRecord binRec) {
        defense = binRec.values[0];
        bonus = binRec.values[1];
    }
}
