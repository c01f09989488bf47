import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The frame in which a game ends, drawn by the test itself, one paint a frame. */
public class EndFrameTest {
    @Test
    public void theFrameThatEndsTheGameDrawsNoFreedImage() {
        GameScreen screen = Phone.startAtMenu();
        Phone.stopLoop();
        startCampaign(screen);
        screen.lives = 0;
        screen.health = 0;
        Phone.frames(1);
        assertEquals("death notice", 4, screen.screenState);
        Phone.frames(1);

        startCampaign(screen);
        screen.stage = 22;
        screen.keyPressed(Phone.RIGHT);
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

    private static void startCampaign(GameScreen screen) {
        screen.roleLevel = screen.phaseCount;
        screen.startLevel = 0;
        screen.screenState = 5;
        screen.subState = 0;
        Phone.hold(Phone.LEFT_SOFT, 1);
        Phone.frames(1);
        assertEquals(2, screen.screenState);
    }
}
