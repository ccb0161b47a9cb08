import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The ten best scores, best first, kept as one record of the RecordStore "scores". A table that
 * cannot be read starts empty, which makes the canvas seed it.
 */
public final class HighScores {
    public static final int SIZE = 10;
    private static final String STORE = "scores";
    public final String[] names = new String[SIZE];
    public final int[] scores = new int[SIZE];
    public int count;

    public HighScores() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int n = in.readInt();
                for (int i = 0; i < n && i < SIZE; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                    count++;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            count = 0;
        }
    }

    /**
     * Inserts a score in descending order after any equal ones; past ten entries the lowest
     * drops out, and a score below all ten is not kept.
     */
    public void add(String name, int score) {
        int at = 0;
        while (at < count && scores[at] >= score) at++;
        if (at >= SIZE) return;
        int last = count < SIZE ? count : SIZE - 1;
        for (int i = last; i > at; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[at] = name;
        scores[at] = score;
        if (count < SIZE) count++;
    }

    /**
     * Whether score would enter the table.
     */
    public boolean qualifies(int score) {
        return score > 0 && (count < SIZE || score > scores[SIZE - 1]);
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
