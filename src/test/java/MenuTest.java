/*
 * Starts the game without cutting the logos short, then checks menu navigation and that Help,
 * About and Ranking each open and return.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts the game, and the main menu opens its screens and returns from them. */
public class MenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        screen = Phone.start();
        // Start-up state 0 must be seen first; the menu, state 1, then has up to 30 seconds to
        // appear.
        assertEquals(0, screen.screenState);
        Phone.waitFor(() -> screen.screenState == 1);
    }

    @Test
    public void upAndDownWrapAroundTheSixItems() {
        // From item 0, up wraps to item 5 and down wraps back to 0.
        Phone.key(Phone.UP);
        assertEquals(5, screen.menuCursor);
        Phone.key(Phone.DOWN);
        assertEquals(0, screen.menuCursor);
        Phone.key(Phone.DOWN);
        assertEquals(1, screen.menuCursor);
        Phone.key(Phone.UP);
        assertEquals(0, screen.menuCursor);
    }

    @Test
    public void helpPagesDownAndUpThenReturns() {
        open(2, 3);
        Phone.key(Phone.DOWN);
        assertEquals(1, screen.textScroll);
        // Down at page 1 stays at 1, so help has two pages, 0 and 1.
        Phone.key(Phone.DOWN);
        assertEquals("no page past the last", 1, screen.textScroll);
        Phone.key(Phone.UP);
        assertEquals(0, screen.textScroll);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, screen.subState);
    }

    @Test
    public void aboutReturns() {
        open(3, 4);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, screen.subState);
    }

    @Test
    public void rankingShowsAndReturns() {
        open(1, 2);
        Phone.key(Phone.RIGHT_SOFT);
        // Leaving the ranking returns to menu state 1 with subState 0.
        assertEquals(1, screen.screenState);
        assertEquals(0, screen.subState);
    }

    /** Moves down to the item and opens it with select. */
    private static void open(int item, int subState) {
        // Tests may run in any order and leave the cursor anywhere; because down wraps, this loop
        // reaches any item within six presses.
        while (screen.menuCursor != item) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertEquals(subState, screen.subState);
    }
}
