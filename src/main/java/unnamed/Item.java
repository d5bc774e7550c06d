package unnamed;

/**
 * An item from item.bin. Record fields: value 0 is 1 when the item starts in the bag, 1 its
 * starting count, 2 and 3 physBase and physRate, 4 and 5 magicBase and magicRate.
 */
public final class Item {

    public int id;
    public boolean inBag;
    public int count;
    public int physBase;
    public int physRate;
    public int magicBase;
    public int magicRate;

    public final void load(BinRecord binRec) {
        inBag = binRec.values[0] == 1;
        count = binRec.values[1];
        physBase = binRec.values[2];
        physRate = binRec.values[3];
        magicBase = binRec.values[4];
        magicRate = binRec.values[5];
    }
}
