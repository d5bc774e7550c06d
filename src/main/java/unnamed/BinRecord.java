package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of a BinFile. Field kinds: 0 is an int (values[i]), 1 a UTF string (getString(i))
 * and 2 a list of ints, a short length and the ints (getInts(i)). values has a slot for every
 * field, 0 where the field is not an int.
 */
public final class BinRecord {

    public int[] values;
    private Object[] objects;

    BinRecord(DataInputStream dataIn) throws IOException {
        int fieldCount = dataIn.readShort();
        values = new int[fieldCount];
        objects = new Object[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            byte kind = dataIn.readByte();
            if (kind == 1) {
                objects[i] = dataIn.readUTF();
            } else if (kind == 2) {
                int[] ints = new int[dataIn.readShort()];
                for (int j = 0; j < ints.length; j++) {
                    ints[j] = dataIn.readInt();
                }
                objects[i] = ints;
            } else {
                values[i] = dataIn.readInt();
            }
        }
    }

    public final String getString(int index) {
        return (String) objects[index];
    }

    public final int[] getInts(int index) {
        return (int[]) objects[index];
    }
}
