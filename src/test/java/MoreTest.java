/*
 * Checks that the last menu item stops the loop, sends a URL request to the host and then ends the
 * MIDlet.
 */
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreTest {
    @Test
    public void moreAsksTheHostToOpenTheSiteThenEnds() {
        Vector<String> messages = new Vector<>();
        // The listener is added before start, so it catches the request message that the headless
        // emulator reports.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        GameScreen screen = Phone.startAtMenu();
        // Up from item 0 wraps to item 5, the last one.
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        assertFalse(GameScreen.running);
        Phone.waitFor(() -> messages.contains(
                "MIDlet requests that the device handle the following URL: " + screen.siteUrl));
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MetalPanic.instance);
    }
}
