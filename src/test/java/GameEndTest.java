import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Ways a game ends: death, quitting from the pause dialog, and the boss's death on map 23. */
public class GameEndTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        screen = Phone.startAtMenu();
    }

    @Before
    public void newCampaign() {
        Phone.newCampaign();
    }

    @Test
    public void withNoLivesLeftTheDeathNoticeShowsAndTheScoreIsRanked() {
        screen.score = 123;
        screen.lives = 0;
        screen.health = 0;
        Phone.waitFor(() -> screen.screenState == 4);
        assertTrue(ranked(123));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, screen.screenState);
    }

    @Test
    public void pauseResumesOrRanksTheScoreAndReturnsToTheMenu() {
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(1, screen.subState);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("返回游戏", 0, screen.subState);
        assertEquals(2, screen.screenState);

        screen.hideNotify();
        Phone.key(Phone.DOWN);
        screen.score = 2000;
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("回主菜单", 1, screen.screenState);
        assertTrue(ranked(2000));
    }

    @Test
    public void theBossOfMap23DiesUnderFireAndTheWinScreenShows() {
        screen.stage = 22;
        Phone.press(Phone.RIGHT, () -> screen.stage == 23);
        Phone.waitFor(() -> boss() >= 0);
        screen.enemies[boss()][4] = 10;
        Phone.key(Phone.DOWN);
        Phone.waitFor(() -> screen.screenState == 6);
        assertTrue(screen.score >= 300);
        assertTrue(ranked(screen.score));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, screen.screenState);
    }

    private static boolean ranked(int score) {
        return IntStream.of(screen.topScores).anyMatch(s -> s == score);
    }

    private static int boss() {
        for (int i = 0; i < 10; i++) {
            if (screen.enemies[i][0] == 1 && screen.enemies[i][1] == 21) {
                return i;
            }
        }
        return -1;
    }
}
