/*
 * Installs a client whose isSent answers true, then checks that paying raises roleLevel to 2,
 * stores it, and that a new screen reads it back.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Paying through a client that confirms each fee, a test-only stand-in for the operator's. */
public class PaidTest {
    static class PaidClient extends PaymentClient {
        public boolean isSent() {
            return true;
        }
    }

    @Test
    public void bothFeesPaidSaveTheLevelAndOpenTheStageSelect() throws Exception {
        // This is set before start; getInstance creates the default client only when instance is
        // null.
        PaymentClient.instance = new PaidClient();
        GameScreen screen = Phone.startAtMenu();
        Phone.key(Phone.SELECT);
        assertEquals(100, screen.screenState);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> screen.screenState == 5);
        assertEquals(2, screen.roleLevel);

        // Passing false opens only an existing store, so the game must already have written it.
        RecordStore store = RecordStore.openRecordStore("dycxj", false);
        // Record 1 holds the level as a big-endian int.
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();

        // The in-memory record store persists within the JVM, so a fresh GameScreen loads the
        // saved 2.
        assertEquals("a saved level is loaded at start", 2, new GameScreen().roleLevel);
    }
}
