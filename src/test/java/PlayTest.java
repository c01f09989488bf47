import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stage select and play on the maps, driven with keys while the game's own loop runs. */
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
        screen.screenState = 5;
        screen.subState = 0;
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

        Phone.press(Phone.LEFT_SOFT, () -> screen.subState == 1);
        Phone.waitFor(() -> screen.screenState == 2);
        assertEquals(0, screen.stage);
        assertEquals(2, screen.lives);
        for (int level = 1; level <= 2; level++) {
            screen.screenState = 5;
            screen.subState = 0;
            screen.startLevel = (byte) level;
            Phone.press(Phone.LEFT_SOFT, () -> screen.screenState == 2);
            assertEquals(8 * level, screen.stage);
            assertEquals(2, screen.lives);
            assertEquals(40, screen.mapWidth);
        }
    }

    @Test
    public void walkingRightScrollsTheWorldAndTheExitLoadsTheNextMap() {
        screen.keyPressed(Phone.RIGHT);
        Phone.waitFor(() -> screen.cameraX > 0);
        Phone.waitFor(() -> screen.stage == 1);
        screen.keyReleased(Phone.RIGHT);
        Phone.waitFor(() -> screen.cameraX == 0);
    }

    @Test
    public void pickupsDoWhatTheirTypeSays() {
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
        Phone.key('0');
        assertEquals(9, screen.bombs);
        assertEquals(1, grenades());
        screen.bombs = 0;
        Phone.key('0');
        assertEquals(0, screen.bombs);
    }

    @Test
    public void enemyShotsCostHealthAndTheHerosShotsKillItForScore() {
        screen.enemies[0] = new short[]{1, 4, 100, 80, 30, 5, 8, 1, 0, 30};
        Phone.waitFor(() -> screen.health < 100);
        Phone.waitFor(() -> screen.enemies[0][0] == 0);
        assertEquals(15, screen.score);
    }

    /** Puts a pickup of the type just ahead of the hero and walks into it. */
    private static void collect(int type) {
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
