/*
 * With the default PaymentClient, whose isSent answers false, the first item opens fee screen 100,
 * paying leaves the level at 0, the notice scrolls line by line, and the right soft key ends the
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Play while unpaid: the fee screen, paid through the billing stand-in, which answers unpaid. */
public class FeeTest {
    @Test
    public void unpaidPlayStopsAtTheFeeScreen() throws Exception {
        GameScreen screen = Phone.startAtMenu();
        Phone.key(Phone.SELECT);
        assertEquals(100, screen.screenState);
        // The wrapped lines joined together must give back the full notice, so wrapping drops no
        // characters.
        assertEquals("the whole notice", screen.feeNotice, String.join("", screen.textLines));

        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> screen.payClient != null);
        // After the client appears, a 200 ms pause gives the unpaid answer time to arrive before
        // the state is checked.
        Phone.sleep(200);
        assertEquals(0, screen.roleLevel);
        assertEquals(100, screen.screenState);

        // scrollOffset is private, so it is read through reflection.
        Field scroll = GameScreen.class.getDeclaredField("scrollOffset");
        scroll.setAccessible(true);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Each down press scrolls by one small-font line height: two presses give twice the
        // height, and one up press brings it back to one height.
        assertEquals(2 * GameScreen.smallFont.getHeight(), scroll.getInt(screen));
        Phone.key(Phone.UP);
        assertEquals(GameScreen.smallFont.getHeight(), scroll.getInt(screen));

        assertTrue(GameScreen.running);
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.running);
    }
}
