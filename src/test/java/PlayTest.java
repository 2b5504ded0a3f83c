/*
 * Plays real levels through GameScreen and checks the physics and results beneath them. play boots
 * to the title and starts a level by setting selectedLevel and nextState directly; swapLevel puts
 * another level in place in the same game; steer then tilts right, charges and releases jumps at
 * gaps, walls and monsters, and splits merged blobs until the level is won. Positions and radii
 * are fixed point with 12 fraction bits, so >> 12 gives pixels and 40960 is a 10 px radius.
 * Results are compared with the six ints of each level's record.
 */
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
        GameScreen.tutorialOn = true;
        // No frame limit: this loops until the title is reached.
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
        // 25 loadNext calls take the place of the load's steps 15 to 39; level % 5 is passed as
        // the track's last argument.
        Track track = new Track(g, GameScreen.levelIds[level], objects(g), level % 5);
        for (int i = 0; i < 25; ++i) {
            track.loadNext();
        }
        // The old objects go before the lead is spawned at the new start, so element 0 is the new
        // lead.
        objects(g).removeAllElements();
        set(g, "trackView", track);
        set(g, "levelComplete", false);
        set(g, "state", 2);
        set(g, "nextState", -1);
        g.spawnObject(track.startX, track.startY, 40960);
    }

    /**
     * Plays with the keys as a simple player would: the world tilted right, 2 held to charge and let
     * go to jump when the lead has stopped (for 1.1 s), the floor ends ahead or a monster comes near;
     * fire closes a hint; a tap of the left soft key splits whatever has merged. Returns the ms played
     * until the level is won, or -1.
     */
    static int steer(GameScreen g, int step, int limit) throws Exception {
        MeTestSupport.frames(g, 2);
        g.keyPressed(-4);
        g.keyPressed(-1);
        boolean charging = true;
        int sinceJump = 0;
        // Pixel x where the last jump began or progress was last seen.
        int jumpX = lead(g).x >> 12;
        for (int t = 0; t < limit; t += step) {
            GameObject lead = lead(g);
            int x = lead.x >> 12;
            int y = lead.y >> 12;
            int r = lead.radius >> 12;
            boolean gap = lead.onGround;
            // Looks down a column 16 px beyond the lead's front edge, from just below it to 400 px
            // in 6 px steps; gap stays true only if no blocked cell is found, and only while on
            // the ground.
            for (int dy = r + 2; dy < 400 && gap; dy += 6) {
                gap = !g.isBlocked(x + r + 16, 0, y + dy);
            }
            // 20 px of progress since the mark counts as moving, so the stuck timer restarts.
            if (x >= jumpX + 20) {
                jumpX = x;
                sinceJump = 0;
            }
            // Stuck for more than 1.1 s is also a reason to jump.
            boolean wall = sinceJump > 1100;
            for (int i = 0; i < ObstacleSystem.obstacles.size(); ++i) {
                int[] m = (int[]) ObstacleSystem.obstacles.elementAt(i);
                int ahead = m[0] / 1000 - x;
                // An obstacle counts when m[0] / 1000 lies between the lead's front edge and 50 px
                // beyond it, 80 px when m[2] is negative, and within 30 px vertically.
                gap |= lead.onGround && ahead > r && ahead < r + 50 + (m[2] < 0 ? 30 : 0) && Math.abs(m[1] - y) < 30;
            }
            // A pending hint in hintState 3 is closed with fire.
            if (get(g, "pendingHint") != null && (Integer) get(g, "hintState") == 3) {
                MeTestSupport.key(g, -5);
            }
            // Releasing the held key jumps; the next step presses it again to start a new charge,
            // so at most one release happens per step.
            if (charging && (gap || wall)) {
                g.keyReleased(-1);
                charging = false;
                sinceJump = 0;
                jumpX = x;
            } else if (!charging) {
                g.keyPressed(-1);
                charging = true;
            }
            boolean merged = false;
            for (int i = 0; i < objects(g).size(); ++i) {
                GameObject o = (GameObject) objects(g).elementAt(i);
                merged |= o.size > 1 && o.getState() == 0;
            }
            // Splitting is left alone while the tutorial runs.
            if (merged && !GameScreen.tutorialActive) {
                g.keyPressed(-6);
                MeTestSupport.frames(g, 2);
                g.keyReleased(-6);
            }
            MeTestSupport.frame(g, step);
            sinceJump += step;
            if ((Boolean) get(g, "levelComplete") || state(g) != 2) {
                g.keyReleased(-4);
                g.keyReleased(-1);
                // The time played when won; -1 when the state left play, for instance at game
                // over.
                return state(g) == 2 ? t : -1;
            }
        }
        return -1;
    }

    static int[] record(int id) {
        SaveData.data = SaveData.readRecord(id);
        SaveData.position = 0;
        // Record length divided by 4 ints, read in stored order.
        int[] values = new int[SaveData.data.length / 4];
        for (int i = 0; i < values.length; ++i) {
            values[i] = SaveData.readInt();
        }
        return values;
    }

    static void frames(GameScreen g, int count, boolean paint) {
        for (int i = 0; i < count; ++i) {
            MeTestSupport.frame(g, 35);
            if (paint) {
                MeTestSupport.paint(g);
            }
        }
    }

    @Test
    void levelOneIsPlayedFromLoadToResultsAndLevelSelect() throws Exception {
        GameScreen g = play(0);
        assertEquals(40960, lead(g).radius, "the lead starts at size 1");
        assertTrue(steer(g, 35, 60000) > 0, "the lead reaches the exit");
        // Up to 400 more frames for the goal and fireworks; every tenth frame of finishStage 3 is
        // also painted so that drawing path runs.
        for (int i = 0; i < 400 && state(g) == 2; ++i) {
            frames(g, 1, (Integer) get(g, "finishStage") == 3 && i % 10 == 0);
        }
        assertEquals(9, state(g), "the goal and the fireworks end in the results");
        int survivors = (Integer) get(g, "resultSurvivors");
        assertTrue(survivors >= 1);
        // Order of a level record's six ints: time, collected, total, secrets, survivors, score.
        int[] results = {(Integer) get(g, "resultTime"), (Integer) get(g, "resultCollected"), (Integer) get(g, "resultTotal"),
                (Integer) get(g, "resultSecrets"), survivors, (Integer) get(g, "resultScore")};
        assertArrayEquals(results, record(GameScreen.levelIds[0]), "the level's record holds the results");
        // The next level's record starts with zeros except total, the second int of that level's
        // resource.
        int total = ResourceLoader.loadResource(GameScreen.levelIds[1])[1];
        assertArrayEquals(new int[] {0, 0, total, 0, 0, 0}, record(GameScreen.levelIds[1]), "the next level is seeded");
        assertEquals(1, SaveData.readRecord(GameScreen.levelIds[19] + 1)[0], "and unlocked");
        // The left soft key leaves the results; the title then opens on level select with the next
        // level chosen.
        MeTestSupport.key(g, -6);
        for (int i = 0; i < 40 && state(g) != 1; ++i) {
            MeTestSupport.frame(g, 35);
        }
        MenuScreen title = (MenuScreen) get(g, "menuScreen");
        assertEquals(11, title.getState(), "continue opens level select");
        assertEquals(1, title.selectedLevel, "on the next level");
    }

    @Test
    void aLevelLostToAPitIsGameOverAndRetriedWithTheLeftSoftKey() throws Exception {
        GameScreen g = play(1);
        // Holding right on this level rolls the lead into a pit.
        g.keyPressed(-4);
        for (int i = 0; i < 300 && state(g) == 2; ++i) {
            MeTestSupport.frame(g, 35);
        }
        g.keyReleased(-4);
        assertEquals(10, state(g), "the lead fell, shrank away and the level is over");
        MeTestSupport.paint(g);
        MeTestSupport.key(g, -6);
        for (int i = 0; i < 60 && state(g) != 2; ++i) {
            MeTestSupport.frame(g, 35);
        }
        assertEquals(2, state(g), "the level is loaded again");
        assertEquals(1, objects(g).size());
        assertEquals(30, lead(g).x >> 12, "the lead is back at the start");
    }

    @Test
    void theGroundHoldsAnObjectRollsItWithTheTiltAndItJumpsFromIt() throws Exception {
        Vector list = new Vector();
        // A track with no game, loaded in 25 steps, so a lone object can be run against the first
        // level's ground.
        Track track = new Track(null, GameScreen.levelIds[0], list, 0);
        for (int i = 0; i < 25; ++i) {
            track.loadNext();
        }
        GameObject o = new GameObject(100 << 12, -60 << 12, 40960, null);
        list.addElement(o);
        CollisionSystem.bindList(list);
        GameObject.bindList(list);
        // Gravity from the 256-step sine table: angle 0 is level, -21 is about 29.5 degrees of
        // tilt.
        int[] level = {TrigMath.cos(0), 0};
        int[] tilted = {TrigMath.cos(-21), TrigMath.sin(-21)};
        run(o, level, 40);
        // With its 10 px radius the centre rests 10 px above a floor at y 0.
        assertEquals(-10 << 12, o.y, "it rests on the floor at y 0");
        assertTrue(o.onGround && o.resting && o.velocityY == 0);
        run(o, tilted, 80);
        // Rolling stops with the 10 px radius against the step: 450 + 10 = 460.
        assertEquals(450, o.x >> 12, "tilted right it rolls to the 20 px step at x 460");
        assertTrue(o.touchingWall && o.onGround);
        // Radii from 10 px to just under 11 px in 1/16 px steps, with 10 ms frames; floor and wall
        // contact must hold in every one.
        for (int radius = 40960; radius < 45056; radius += 256) {
            o.radius = radius;
            for (int i = 0; i < 50; ++i) {
                o.applyGravity(-tilted[0] / 500, tilted[1] / 600, 10);
                o.updateMotion(0);
                assertTrue(o.touchingWall && o.onGround, "radius " + radius + ": both in every short frame");
            }
        }
        o.radius = 40960;
        int plain = rise(o, 0);
        int charged = rise(o, 8704);
        assertTrue(plain > 30 && plain < 50 && charged > 2 * plain, "a plain jump " + plain + ", a charged one " + charged);
        // Placed above the ramp near x 780, where on level ground it should roll back down.
        o.x = 780 << 12;
        o.y = -40 << 12;
        run(o, level, 10);
        int onRamp = o.x;
        run(o, level, 10);
        assertTrue(o.onGround && o.x < onRamp, "on the ramp it rolls down");
    }

    static void run(GameObject o, int[] gravity, int frames) {
        for (int i = 0; i < frames; ++i) {
            // The horizontal pull is -cos/500 and the vertical sin/600 by integer division; with
            // cos 0 near 4096 the level pull is about -8.
            o.applyGravity(-gravity[0] / 500, gravity[1] / 600, 35);
            o.updateMotion(0);
        }
    }

    /**
     * Settles for 20 frames, jumps with the given power, and over 40 frames keeps the smallest y,
     * since up is negative.
     */
    static int rise(GameObject o, int power) {
        int[] level = {TrigMath.cos(0), 0};
        run(o, level, 20);
        int floor = o.y;
        int top = floor;
        o.jump(power);
        for (int i = 0; i < 40; ++i) {
            run(o, level, 1);
            top = Math.min(top, o.y);
        }
        // Subtraction binds before the shift, so this is the rise in whole pixels.
        return floor - top >> 12;
    }

    @Test
    void aTapOfTheLeftSoftKeySplitsAndAHoldGathersAndLooseBlobsArePickedUp() throws Exception {
        GameScreen g = play(1);
        GameObject lead = lead(g);
        // Mass and size are added directly so the lead is a merge of three; its radius is kept to
        // compare after regathering.
        lead.addMass(128);
        lead.addSize(2);
        int merged = lead.radius;
        // A tap of three frames splits; the hold of 60 frames below gathers.
        g.keyPressed(-6);
        MeTestSupport.frames(g, 3);
        g.keyReleased(-6);
        MeTestSupport.frames(g, 12);
        assertEquals(3, objects(g).size(), "split into its three pieces");
        for (int i = 0; i < 3; ++i) {
            GameObject piece = (GameObject) objects(g).elementAt(i);
            assertEquals(1, piece.size);
            assertEquals(40960, piece.radius);
        }
        g.keyPressed(-6);
        MeTestSupport.frames(g, 60);
        g.keyReleased(-6);
        MeTestSupport.frames(g, 2);
        assertEquals(1, objects(g).size(), "gathered into one");
        assertEquals(3, lead.size);
        assertEquals(merged, lead.radius);
        GameObject loose = g.spawnObject(lead.x + (20 << 12), lead.y, 40960);
        loose.type = GameObject.TYPE_LOOSE;
        MeTestSupport.frames(g, 6);
        assertEquals(2, objects(g).size(), "a new loose blob is only pushed aside");
        // A fresh loose blob is not picked up at once; moved back against the lead after its first
        // frames, it is absorbed.
        loose.x = lead.x + (20 << 12);
        MeTestSupport.frames(g, 2);
        assertEquals(1, objects(g).size(), "then picked up");
        assertEquals(4, lead.size);
    }

    @Test
    void aPieceLeftBehindIsShownAtTheEdgeAndRemovedAfter20Seconds() throws Exception {
        GameScreen g = play(1);
        GameObject back = g.spawnObject(lead(g).x + (80 << 12), lead(g).y, 40960);
        // State 8 marks a piece as off screen; painted frames decide again from what is in view.
        back.setState(8);
        GameObject away = g.spawnObject(800 << 12, -60 << 12, 40960);
        frames(g, 1, true);
        assertEquals(0, back.getState(), "a piece on screen is back in play");
        assertEquals(8, away.getState(), "one beyond the cells in view is off screen");
        frames(g, 1, true);
        assertEquals(1, ((int[]) get(g, "indicatorCounts"))[2], "and counted at the right edge");
        // Up to 600 frames of 35 ms, 21 s, for the 20 s removal.
        for (int i = 0; i < 600 && objects(g).contains(away); ++i) {
            frames(g, 1, true);
        }
        int waited = ((int[]) get(g, "indicatorTimers"))[2];
        assertFalse(objects(g).contains(away), "removed");
        // The timer may pass 20 s by less than three 35 ms frames.
        assertTrue(waited > 20000 && waited < 20100, "after 20 s: " + waited);
        assertTrue(objects(g).contains(back));
    }

    @Test
    void theResultsMergeWithTheStoredRecord() throws Exception {
        GameScreen g = play(2);
        SaveData.buffer = new byte[24];
        SaveData.bufferPos = 0;
        // Stored time 1 beats any real run, survivors 0 loses to the one lead, and score 99999 is
        // kept.
        int[] stored = {1, 5, 9, 2, 0, 99999};
        for (int i = 0; i < 6; ++i) {
            SaveData.writeInt(stored[i]);
        }
        g.writeRecord(GameScreen.levelIds[2], SaveData.buffer);
        Track track = (Track) get(g, "trackView");
        // The exit's pixel position shifted into fixed point.
        lead(g).x = track.getExitX() << 12;
        lead(g).y = track.getExitY() << 12;
        MeTestSupport.frame(g, 35);
        assertTrue((Boolean) get(g, "levelComplete"), "the lead at the exit wins");
        MeTestSupport.key(g, -6);
        // key sends the release in its second frame; one more frame reaches the results.
        MeTestSupport.frame(g, 35);
        assertEquals(9, state(g), "letting go of the left soft key skips to the results");
        int elapsed = (Integer) get(g, "resultTime");
        assertArrayEquals(new int[] {1, 5, 9, 2, 1, 99999}, record(GameScreen.levelIds[2]), "best of each kept");
        assertTrue(elapsed > 0 && !(Boolean) get(g, "bestTime") && (Boolean) get(g, "bestSurvivors") && !(Boolean) get(g, "bestScore"));
    }

    @Test
    void everyLevelCanBeFinishedWithTheKeys() throws Exception {
        GameScreen g = play(0);
        StringBuffer failed = new StringBuffer();
        for (int level = 0; level < 20; ++level) {
            int ms = -1;
            // a frame of another length makes another run; one that finishes is enough
            for (int tries = 0; tries < 3 && ms < 0; ++tries) {
                swapLevel(g, level);
                ms = steer(g, 35 + tries * 5, 200000);
            }
            if (ms < 0) {
                // Levels are listed counting from 1.
                failed.append(' ').append(level + 1);
            }
        }
        assertEquals("", failed.toString(), "levels not finished");
    }
}
