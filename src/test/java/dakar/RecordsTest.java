package dakar;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordsTest {

    private static int[] saved(Phone phone) throws Exception {
        RecordStore store = phone.records.openRecordStore("HiScore", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] values = new int[7];
        for (int i = 0; i < 7; i++) {
            values[i] = data.readInt();
        }
        return values;
    }

    @Test
    public void theFirstRunWritesTheDefaultsAndALaterRunReadsBackRecordsAndSound() throws Exception {
        Phone first = new Phone(new MemoryRecordStoreManager()).toMenu();
        try {
            // Five records, the tournament score (9300 less the stage 4 default in seconds), sound on.
            assertEquals("[100500, 117800, 150100, 154700, 523100, 53, 1]", Arrays.toString(saved(first)));
            ((int[]) first.get("MainClass.highScores"))[2] = 99900;
            first.gameKey(Canvas.RIGHT);
            first.gameKey(Canvas.FIRE);
            first.gameKey(Canvas.FIRE);
            first.gameKey(Canvas.RIGHT);
            first.gameKey(Canvas.FIRE);
            assertEquals("[100500, 117800, 99900, 154700, 523100, 53, 0]", Arrays.toString(saved(first)));
        } finally {
            first.stop();
        }
        Phone second = new Phone(first.records);
        try {
            second.waitFor("the main menu", 20, () -> second.i("gameState") == 1);
            assertEquals(99900, ((int[]) second.get("MainClass.highScores"))[2]);
            assertEquals(53, second.i("MainClass.score"));
            assertEquals(0, second.i("MainClass.levelReached"));
            assertEquals(Arrays.asList(), second.tunes);
            assertEquals(1, second.records.openRecordStore("HiScore", false).getNumRecords());
        } finally {
            second.stop();
        }
    }
}
