/*
 * Runs two tests with the game's own loop stopped, so each Phone.frames call is one paint onto the
 * test's 128 by 128 image. The first ends a game twice, once by death and once on the boss's map,
 * and paints one more frame after each end; any exception from that paint fails the test. The
 * second places an enemy and checks a shot's pixel against its sprite. Both tests share one screen
 * and restart play through startCampaign.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Frames drawn by the test itself, one paint a frame: the frame in which a game ends, and a shot
 * drawn in play.
 */
public class EndFrameTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        screen = Phone.startAtMenu();
        Phone.stopLoop();
    }

    @Test
    public void theFrameThatEndsTheGameDrawsNoFreedImage() {
        startCampaign(screen);
        // With no lives and no health left, a single frame is enough to reach state 4.
        screen.lives = 0;
        screen.health = 0;
        Phone.frames(1);
        assertEquals("death notice", 4, screen.screenState);
        Phone.frames(1);

        startCampaign(screen);
        screen.stage = 22;
        screen.keyPressed(Phone.RIGHT);
        // The walk is capped at 200 frames, so a walk that never reaches map 23 fails at the boss
        // check instead of hanging.
        for (int frame = 0; frame < 200 && screen.stage != 23; frame++) {
            Phone.frames(1);
        }
        screen.keyReleased(Phone.RIGHT);
        Phone.frames(1);
        assertEquals("the boss", 21, screen.enemies[0][1]);
        screen.enemies[0][4] = -1;
        screen.enemies[0][9] = 40;
        Phone.frames(1);
        assertEquals("win screen", 6, screen.screenState);
        Phone.frames(1);
    }

    @Test
    public void theTurretsBurstIsDrawn() {
        startCampaign(screen);
        screen.enemies[0] = new short[]{1, 4, 100, 50, 30, 5, 8, 1, 0, 3};
        Phone.frames(1);
        short[] shot = null;
        for (short[] bullet : screen.bullets) {
            // Finds an entry in use whose field 1 is 1 and keeps the last such entry; the shot's
            // field 2 must then be 3.
            if (bullet[0] == 1 && bullet[1] == 1) {
                shot = bullet;
            }
        }
        assertEquals(3, shot[2]);
        int x = shot[3] + 2;
        int y = shot[4] + 2;
        Phone.frames(1);
        int[] drawn = new int[1];
        int[] sprite = new int[1];
        Phone.image.getRGB(drawn, 0, 1, x, y, 1, 1);
        // The painted pixel at the shot's position, offset by 2 in each direction, must match
        // sprite pixel (15, 0); the colours are compared as hex text so a failure prints readable
        // values.
        screen.bulletImages[0].getRGB(sprite, 0, 1, 15, 0, 1, 1);
        assertEquals(Integer.toHexString(sprite[0]), Integer.toHexString(drawn[0]));
    }

    private static void startCampaign(GameScreen screen) {
        // A roleLevel equal to phaseCount lets the start pass the fee check, as in
        // Phone.newCampaign.
        screen.roleLevel = screen.phaseCount;
        screen.startLevel = 0;
        screen.screenState = 5;
        screen.subState = 0;
        Phone.hold(Phone.LEFT_SOFT, 1);
        Phone.frames(1);
        assertEquals(2, screen.screenState);
    }
}
