/*
 * Writes six scores into the "maxScore" store, then checks that a new GameScreen keeps the five
 * highest in descending order, so 200 is dropped and 250 is kept.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoresTest {
    @Test
    public void aNewGameLoadsTheFiveHighestRecordedScores() throws Exception {
        // The game is started first so that the emulator's in-memory record store is set up.
        Phone.start();
        RecordStore store = RecordStore.openRecordStore("maxScore", true);
        for (String score : new String[]{"600", "500", "400", "300", "200", "250"}) {
            // Each score is stored as the bytes of its decimal text.
            store.addRecord(score.getBytes(), 0, score.length());
        }
        store.closeRecordStore();
        assertArrayEquals(new int[]{600, 500, 400, 300, 250}, new GameScreen().topScores);
    }
}
