/*
 * Drives one shared screen through play using keys while the game's own loop runs. Before each
 * test, Phone.newCampaign starts campaign 0 afresh, so no test depends on the state another leaves
 * behind. The helper methods search the enemies, pickups and bullets arrays, treating field 0
 * equal to 1 as an entry in use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stage select, play on the maps and the ways a game ends (death, quitting from the pause
 * dialog, the boss's death on map 23), driven with keys while the game's own loop runs.
 */
public class PlayTest {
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
    public void stageSelectOpensCampaignsByBestScoreAndStartsEach() {
        // The stage select unlocks campaigns from topScores[0]: 299 keeps only level 0, 300 opens
        // level 1, further down presses stay at 1 until 700 opens level 2, and two up presses
        // return to 0.
        screen.screenState = 5;
        screen.subState = 0;
        screen.topScores[0] = 299;
        Phone.key(Phone.DOWN);
        assertEquals(0, screen.startLevel);
        screen.topScores[0] = 300;
        Phone.key(Phone.DOWN);
        assertEquals(1, screen.startLevel);
        Phone.key(Phone.DOWN);
        assertEquals(1, screen.startLevel);
        screen.topScores[0] = 700;
        Phone.key(Phone.DOWN);
        assertEquals(2, screen.startLevel);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals(0, screen.startLevel);

        for (int level = 0; level <= 2; level++) {
            screen.screenState = 5;
            screen.subState = 0;
            screen.startLevel = (byte) level;
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitFor(() -> screen.screenState == 2);
            // The left soft key that starts play must not also pause it.
            assertEquals("not paused by the same press", 0, screen.subState);
            // Each campaign starts at map 8 times its level: 0, 8 or 16.
            assertEquals(8 * level, screen.stage);
            assertEquals(2, screen.lives);
            assertEquals(40, screen.mapWidth);
        }
    }

    @Test
    public void walkingRightScrollsTheWorldAndTheExitLoadsTheNextMap() {
        // Walking right must scroll the camera and then load map 1; after the key is released, the
        // new map starts with camera 0.
        screen.keyPressed(Phone.RIGHT);
        Phone.waitFor(() -> screen.cameraX > 0);
        Phone.waitFor(() -> screen.stage == 1);
        screen.keyReleased(Phone.RIGHT);
        Phone.waitFor(() -> screen.cameraX == 0);
    }

    @Test
    public void pickupsDoWhatTheirTypeSays() {
        // Type 11 adds 50 health, so 40 becomes 90, and a second one is capped at 100. Types 12,
        // 13 and 14 set the weapon level to 1, 3 and 2. Type 15 sets bombs to 20, and type 19
        // reloads the map, which resets the camera.
        screen.health = 40;
        collect(11);
        assertEquals(90, screen.health);
        collect(11);
        assertEquals("capped", 100, screen.health);
        collect(12);
        assertEquals(1, screen.weaponLevel);
        collect(13);
        assertEquals(3, screen.weaponLevel);
        collect(14);
        assertEquals(2, screen.weaponLevel);
        collect(15);
        assertEquals(20, screen.bombs);
        assertTrue(screen.cameraX > 0);
        collect(19);
        assertEquals("the map is reloaded", 0, screen.cameraX);
    }

    @Test
    public void aCrateBlocksTheWayUntilShot() {
        // A type 9 pickup at x 70 keeps the hero left of x 50 for 1.5 s while right is held; it is
        // later cleared and the walk goes on.
        screen.pickups[0] = new short[]{1, 9, 70, 80, 40};
        screen.keyPressed(Phone.RIGHT);
        Phone.sleep(1500);
        assertTrue(screen.heroX < 70 - 20);
        assertEquals(1, screen.pickups[0][0]);
        Phone.waitFor(() -> screen.pickups[0][0] == 0);
        Phone.waitFor(() -> screen.cameraX > 0);
        screen.keyReleased(Phone.RIGHT);
    }

    @Test
    public void theGrenadeKeySpendsABomb() {
        // One press spends a bomb, leaving 9, and puts one bullet of kind 9 in play; with no bombs
        // left, the count stays at 0.
        Phone.key('0');
        assertEquals(9, screen.bombs);
        assertEquals(1, grenades());
        screen.bombs = 0;
        Phone.key('0');
        assertEquals(0, screen.bombs);
    }

    @Test
    public void enemyShotsCostHealthAndTheHerosShotsKillItForScore() {
        // The placed enemy must first cost health and then be cleared, which gives a score of 15.
        screen.enemies[0] = new short[]{1, 4, 100, 80, 30, 5, 8, 1, 0, 30};
        Phone.waitFor(() -> screen.health < 100);
        Phone.waitFor(() -> screen.enemies[0][0] == 0);
        assertEquals(15, screen.score);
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
        // The first left soft press pauses (subState 1) and the second resumes in play state 2.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(1, screen.subState);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("返回游戏", 0, screen.subState);
        assertEquals(2, screen.screenState);

        // hideNotify is called as if the display were hidden; down then left soft must return to
        // the menu and rank the score of 2000.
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
        // The boss's field 4 is set to 10 before down is pressed; its death must add 300 to the
        // score and open win state 6.
        screen.enemies[boss()][4] = 10;
        int before = screen.score;
        Phone.key(Phone.DOWN);
        Phone.waitFor(() -> screen.screenState == 6);
        assertEquals(before + 300, screen.score);
        assertTrue(ranked(screen.score));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, screen.screenState);
    }

    private static boolean ranked(int score) {
        // The score counts as ranked if any entry in topScores equals it.
        return IntStream.of(screen.topScores).anyMatch(s -> s == score);
    }

    private static int boss() {
        // Scans the 10 enemy entries for the first one in use of kind 21; callers wait until the
        // result is at least 0 before they index with it.
        for (int i = 0; i < 10; i++) {
            if (screen.enemies[i][0] == 1 && screen.enemies[i][1] == 21) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a pickup of the type just ahead of the hero and walks into it. */
    private static void collect(int type) {
        // The pickup goes 30 ahead of the hero, and right is held until its field 0 drops to 0.
        screen.pickups[0] = new short[]{1, (short) type, (short) (screen.heroX + 30), 80, 0};
        Phone.press(Phone.RIGHT, () -> screen.pickups[0][0] == 0);
    }

    private static int grenades() {
        int count = 0;
        for (short[] bullet : screen.bullets) {
            if (bullet[0] == 1 && bullet[2] == 9) {
                count++;
            }
        }
        return count;
    }
}
