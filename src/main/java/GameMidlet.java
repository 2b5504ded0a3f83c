import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full screen and sets its frame loop going.
 */
public final class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } else {
            screen.sendEvent(5);
        }
    }

    protected void pauseApp() {
        screen.sendEvent(1);
    }

    protected void destroyApp(boolean unconditional) {
    }
}
