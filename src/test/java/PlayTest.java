import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Playing a level: load, play, finish, results, game over; and the rules they rest on. */
public class PlayTest {

    static Object get(GameScreen g, String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g);
    }

    static void set(GameScreen g, String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(g, value);
    }

    static int state(GameScreen g) throws Exception {
        return (Integer) get(g, "state");
    }

    static Vector objects(GameScreen g) throws Exception {
        return (Vector) get(g, "objectList");
    }

    static GameObject lead(GameScreen g) throws Exception {
        return (GameObject) objects(g).elementAt(0);
    }

    /** Boots to the title, then loads the level as the title's choice does. */
    static GameScreen play(int level) throws Exception {
        GameScreen g = MeTestSupport.newGame();
        GameScreen.tutorialActive = true;
        GameScreen.soundOn = true;
        while (state(g) != 1) {
            MeTestSupport.frame(g, 35);
        }
        set(g, "selectedLevel", level);
        set(g, "nextState", 6);
        while (state(g) != 2) {
            MeTestSupport.frame(g, 35);
        }
        return g;
    }

    /** Puts another level in play the way load steps 15 to 39 do, without the load's pauses. */
    static void swapLevel(GameScreen g, int level) throws Exception {
        Track track = new Track(g, GameScreen.levelIds[level], objects(g), level % 5);
        for (int i = 0; i < 25; ++i) {
            track.loadNext();
        }
        objects(g).removeAllElements();
        set(g, "trackView", track);
        set(g, "levelComplete", false);
        set(g, "state", 2);
        set(g, "nextState", -1);
        g.spawnObject(track.startX, track.startY, 40960);
    }

    /**
     * Plays with the keys as a simple player would: the world tilted right, 2 held to charge and let
     * go to jump when a wall stops the lead (once fully charged) or the floor ends ahead; a tap of
     * the left soft key splits a merged lead. Returns the ms played until the level is won, or -1.
     */
    static boolean DEBUG = false;
    static int steer(GameScreen g, int limit) throws Exception {
        MeTestSupport.frames(g, 2);
        g.keyPressed(-4);
        g.keyPressed(-1);
        boolean charging = true;
        int sinceJump = 0;
        for (int t = 0; t < limit; t += 35) {
            GameObject lead = lead(g);
            int x = lead.x >> 12;
            int y = lead.y >> 12;
            int r = lead.radius >> 12;
            boolean gap = lead.onGround;
            for (int dy = r + 2; dy < 400 && gap; dy += 6) {
                gap = !g.isBlocked(x + r + 16, 0, y + dy);
            }
            boolean wall = lead.touchingWall && lead.velocityX < 300 && sinceJump > 1100;
            if (charging && (gap || wall)) {
                g.keyReleased(-1);
                charging = false;
                sinceJump = 0;
            } else if (!charging) {
                g.keyPressed(-1);
                charging = true;
            }
            if (lead.size > 1 && !GameScreen.tutorialActive && lead.getState() == 0) {
                g.keyPressed(-6);
                MeTestSupport.frames(g, 2);
                g.keyReleased(-6);
            }
            MeTestSupport.frame(g, 35);
            sinceJump += 35;
            if (DEBUG) System.out.println(t + " " + x + "," + y + " r" + r + " v" + lead.velocityX + "," + lead.velocityY + " g" + lead.onGround + " w" + lead.touchingWall + " gap" + gap + " n" + objects(g).size() + " s" + lead.size + " rot" + GameScreen.viewRotation + (charging ? "" : " JUMP"));
            if ((Boolean) get(g, "levelComplete")) {
                g.keyReleased(-4);
                g.keyReleased(-1);
                return t;
            }
            if (state(g) != 2) {
                break;
            }
        }
        g.keyReleased(-4);
        g.keyReleased(-1);
        return -1;
    }

    @Test
    void everyLevelCanBeFinishedWithTheKeys() throws Exception {
        GameScreen g = play(0);
        StringBuffer failed = new StringBuffer();
        for (int level = 0; level < 20; ++level) {
            swapLevel(g, level);
            int ms = steer(g, 240000);
            System.out.println("level " + (level + 1) + ": " + ms + " ms, at " + (lead(g).x >> 12) + "," + (lead(g).y >> 12));
            if (ms < 0) {
                failed.append(' ').append(level + 1);
            }
        }
        assertEquals("", failed.toString(), "levels not finished");
    }
}
