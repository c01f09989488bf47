/*
 * Picks the exit item from the main menu, then checks that the frame loop stops and that the
 * emulator drops the MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        Phone.startAtMenu();
        // Up wraps from item 0 to 5, so two presses land on item 4.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.LEFT_SOFT);
        assertFalse(GameScreen.running);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MetalPanic.instance);
    }
}
