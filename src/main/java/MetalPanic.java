/*
 * The MIDlet entry point: starting it shows a new GameScreen, and instance holds the last
 * constructed MIDlet so callers can reach its Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MetalPanic extends MIDlet {
    public static MetalPanic instance;

    public MetalPanic() {
        instance = this;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new GameScreen());
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
