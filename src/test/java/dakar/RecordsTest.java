/*
 * Checks that the high-score store lasts across runs. A first phone on an empty in-memory store
 * writes the defaults, and a change saved through the sound toggle is written. A second phone on
 * the same store then reads it back.
 */
package dakar;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordsTest {

    @Test
    public void theFirstRunWritesTheDefaultsAndALaterRunReadsBackRecordsAndSound() throws Exception {
        Phone first = new Phone(new MemoryRecordStoreManager()).toMenu();
        try {
            // Five records, the tournament score (9300 less the stage 4 default in seconds), sound on.
            assertEquals("[100500, 117800, 150100, 154700, 523100, 53, 1]", Arrays.toString(first.saved()));
            ((int[]) first.get("MainClass.highScores"))[2] = 99900;
            // Toggling sound saves the whole array, so the record changed in memory above is
            // written too.
            first.toggleSound();
            assertEquals("[100500, 117800, 99900, 154700, 523100, 53, 0]", Arrays.toString(first.saved()));
        } finally {
            first.stop();
        }
        Phone second = new Phone(first.records);
        try {
            second.waitFor("the main menu", 20, () -> second.i("gameState") == 1);
            assertEquals(99900, ((int[]) second.get("MainClass.highScores"))[2]);
            assertEquals(53, second.i("MainClass.score"));
            assertEquals(0, second.i("MainClass.soundOn"));
            assertEquals(Arrays.asList(), second.tunes);
            // The store is rewritten rather than added to, so after two saves it still holds one
            // record.
            assertEquals(1, second.records.openRecordStore("HiScore", false).getNumRecords());
        } finally {
            second.stop();
        }
    }
}
