package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A data table read from a resource. Big-endian, as DataInputStream reads it: a short record
 * count, then per record a short field count and per field a kind byte followed by its value
 * (see BinRecord). The table is read on load(), or on first use by count() or getRecord().
 */
public final class BinFile {

    private String path;
    private BinRecord[] records;

    public BinFile(String path) {
        this.path = path;
    }

    /**
     * A missing or broken resource throws, so a caller never sees an empty table in its place.
     */
    public final void load() {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException(new StringBuffer().append("missing resource ").append(path).toString());
        }
        DataInputStream dataIn = new DataInputStream(in);
        try {
            BinRecord[] table = new BinRecord[dataIn.readShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = new BinRecord(dataIn);
            }
            records = table;
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer().append(path).append(": ").append(e.toString()).toString());
        } finally {
            try {
                dataIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final int count() {
        if (records == null) {
            load();
        }
        return records.length;
    }

    public final BinRecord getRecord(int index) {
        if (records == null) {
            load();
        }
        return records[index];
    }
}
