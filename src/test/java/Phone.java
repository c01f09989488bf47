import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in the headless MicroEmulator, in this JVM, and drives its GameScreen: with
 * keys while its own frame loop runs, or frame by frame once the loop is stopped.
 */
class Phone {
    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameScreen screen;
    static Image image;
    static Graphics graphics;

    static GameScreen start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MetalPanic"});
        waitFor(() -> Display.getDisplay(MetalPanic.instance).getCurrent() != null);
        return screen = (GameScreen) Display.getDisplay(MetalPanic.instance).getCurrent();
    }

    /** Starts the game and waits for the main menu, with the logos cut short. */
    static GameScreen startAtMenu() {
        start().splashUntil = System.currentTimeMillis() - 3000;
        waitFor(() -> screen.screenState == 1);
        return screen;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key while the frame loop runs, holding it for a few frames. */
    static void key(int code) {
        screen.keyPressed(code);
        sleep(250);
        screen.keyReleased(code);
        sleep(250);
    }

    /** Holds a key down until the game has taken it, then releases it. */
    static void press(int code, BooleanSupplier until) {
        screen.keyPressed(code);
        waitFor(until);
        screen.keyReleased(code);
    }

    /**
     * Starts campaign 0 from the stage select, as its left soft key does. The fee check is passed
     * as paid, and the stage select is reached by setting its state.
     */
    static void newCampaign() {
        screen.roleLevel = screen.phaseCount;
        screen.startLevel = 0;
        screen.subState = 0;
        screen.screenState = 5;
        key(LEFT_SOFT);
        waitFor(() -> screen.screenState == 2);
    }

    /** Stops the frame loop, so that the test draws each frame itself with {@link #frames}. */
    static void stopLoop() {
        GameScreen.running = false;
        sleep(500);
        image = Image.createImage(128, 128);
        graphics = image.getGraphics();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.paint(graphics);
        }
    }

    /** Holds a key down for the given number of frames, then releases it. */
    static void hold(int code, int count) {
        screen.keyPressed(code);
        frames(count);
        screen.keyReleased(code);
    }
}
