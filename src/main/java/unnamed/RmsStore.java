package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keyed records in a phone record store, one record per key. A record starts with its key as
 * UTF, followed by what was written to the stream openOutput returned.
 */
public final class RmsStore {

    private RecordStore store;
    private ByteArrayOutputStream buffer;

    /**
     * Opens the named store, making it if it is new.
     */
    public final void open(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
    }

    /**
     * A stream that collects the record for key in memory until commit. Every caller passes
     * false as the flag, and nothing reads it.
     */
    public final DataOutputStream openOutput(String key, boolean flag) throws IOException {
        buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        dataOut.writeUTF(key);
        return dataOut;
    }

    /**
     * Stores what was written since openOutput as the record for key, replacing an earlier one.
     */
    public final void commit(String key) throws IOException, RecordStoreException {
        byte[] data = buffer.toByteArray();
        int recordId = findRecord(key);
        if (recordId == -1) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(recordId, data, 0, data.length);
        }
    }

    /**
     * The record for key, read past its key. Throws when the store holds none.
     */
    public final DataInputStream openInput(String key) throws IOException, RecordStoreException {
        int recordId = findRecord(key);
        if (recordId == -1) {
            throw new RecordStoreException(new StringBuffer().append("no record ").append(key).toString());
        }
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
        dataIn.readUTF();
        return dataIn;
    }

    private int findRecord(String key) throws IOException, RecordStoreException {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                if (key.equals(dataIn.readUTF())) {
                    return recordId;
                }
            }
            return -1;
        } finally {
            records.destroy();
        }
    }
}
