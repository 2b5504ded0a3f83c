/*
 * Loads real levels through GameScreen, puts the lead at fixed pixel places, runs frames, and
 * reads private counters by reflection to check each kind of level content Track holds. The last
 * four tests drive ItemSystem, Joint and ObstacleSystem directly with hand-built inputs.
 * GameScreen.tutorialOn, comboCount, ItemSystem and ObstacleSystem are static and outlive a test,
 * so each test sets or clears what it reads before relying on it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * What the levels hold, each kind met in play on level 1 (or 4 for the thorny monster) as Track loads
 * it; then the rules they rest on.
 */
public class ContentTest {

    /**
     * Reads a field whatever its access; the target is null for a static field, as for comboCount.
     */
    static Object field(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Track track(GameScreen g) throws Exception {
        return (Track) PlayTest.get(g, "trackView");
    }

    /** The level in play with the tutorial setting off, so that no hint holds the keys. */
    static GameScreen start(int level) throws Exception {
        // tutorialOn is static and stays off for later tests, and a hint made pending at load is
        // dropped so it cannot hold the keys.
        GameScreen g = PlayTest.play(level);
        GameScreen.tutorialOn = false;
        PlayTest.set(g, "pendingHint", null);
        return g;
    }

    /** Puts the lead at rest at x, y (pixels) and runs the frames. */
    static GameObject moveLead(GameScreen g, int x, int y, int frames) throws Exception {
        // Positions are stored in 12-bit fixed point, hence the shifts; zeroing both speeds puts
        // the lead at rest.
        GameObject lead = PlayTest.lead(g);
        lead.x = x << 12;
        lead.y = y << 12;
        lead.velocityX = 0;
        lead.velocityY = 0;
        PlayTest.frames(g, frames, true);
        return lead;
    }

    static int count(GameScreen g, String name) throws Exception {
        return (Integer) PlayTest.get(g, name);
    }

    /** Wins at once and skips the finish, as letting go of the left soft key does. */
    static void finish(GameScreen g) throws Exception {
        // Track wins the level once the lead is within its radius plus 12 px of the exit, so
        // standing on the exit point always wins.
        moveLead(g, track(g).getExitX(), track(g).getExitY(), 1);
        MeTestSupport.key(g, -6);
        MeTestSupport.frame(g, 35);
        // The result fields below are read only after the game has reached state 9.
        assertEquals(9, PlayTest.state(g));
    }

    @Test
    void fruitGrowsThePickerQuickPickUpsAreCombosAndTheFiguresReachTheResults() throws Exception {
        GameScreen g = start(0);
        GameObject lead = moveLead(g, 260, -12, 1);
        assertEquals(1, count(g, "collectedCount"), "the fruit is picked up");
        assertEquals(2, lead.size, "and the lead grows by a piece");
        // 57920 is about 14.14 px in fixed point, which is 40960 (10 px, the spawn radius) times
        // the square root of 2.
        assertEquals(57920, lead.radius);
        moveLead(g, 293, -12, 1);
        assertEquals(3, count(g, "collectedCount"), "the next two at once");
        assertEquals(2, (Integer) field(GameScreen.class, null, "comboCount"), "pick-ups soon after the last: combos");
        moveLead(g, 1724, -90, 1);
        assertEquals(1, count(g, "bonusCount"), "bonus fruit");
        finish(g);
        assertEquals(4, count(g, "resultCollected"));
        assertEquals(4, count(g, "resultTotal"), "out of the level's four items");
        assertEquals(5, count(g, "resultSurvivors"));
        int seconds = count(g, "resultTime") / 1000;
        // Worked with 5 survivors, 4 items, 3 combos and one bonus: 600 - seconds + 1500 + 40 +
        // 300 + 300.
        assertEquals(600 - seconds + 5 * 300 + 4 * 10 + 3 * 100 + 300, count(g, "resultScore"), "3 combos, a bonus");
        PlayTest.frames(g, 1, true);
    }

    @Test
    void aFriendTouchedIsASecretAndLeapsAway() throws Exception {
        GameScreen g = start(0);
        // A friend is found when the distance to its centre is under the lead's radius plus the
        // friend's radius plus 4 px. That moves it from state 0 to 1 and starts its sparkle in
        // slot 8.
        moveLead(g, 1040, -60, 1);
        assertEquals(1, count(g, "secretCount"));
        Ball friend = (Ball) ((Vector) field(Track.class, track(g), "secrets")).elementAt(0);
        assertEquals(1, friend.getState(), "it leaps away");
        PlayTest.frames(g, 30, true);
        assertEquals(2, friend.getState(), "and is gone");
        assertEquals(1, count(g, "secretCount"), "found once");
        finish(g);
        assertEquals(1, count(g, "resultSecrets"));
    }

    @Test
    void aHintNearTheLeadIsShownOnceInTurnAndTheGatherHintEndsTheTutorial() throws Exception {
        // Uses play rather than start, so the tutorial hint shown at the start stays pending.
        GameScreen g = PlayTest.play(0);
        Hint tilt = (Hint) PlayTest.get(g, "pendingHint");
        assertEquals(0, tilt.getType(), "the first hint at the start");
        assertEquals(SaveData.getString(40), tilt.getText());
        // With the input delay at zero, the repeats reach the game at once; they must still count
        // as the one press made before the hint.
        g.keyPressed(-4);
        g.setInputDelay(0);
        for (int i = 0; i < 20; ++i) {
            g.keyRepeated(-4);
            PlayTest.frames(g, 1, true);
        }
        assertEquals(3, count(g, "hintState"), "shown, and a key held since before stays one press");
        g.keyReleased(-4);
        // Dismissing sets the hint's flag, and Track then drops it from its list, so it is not
        // shown twice.
        MeTestSupport.key(g, -5);
        PlayTest.frames(g, 10, false);
        assertNull(PlayTest.get(g, "pendingHint"));
        assertTrue(tilt.dismissed);
        PlayTest.frames(g, 10, false);
        assertNull(PlayTest.get(g, "pendingHint"), "not shown twice");
        assertTrue(GameScreen.tutorialActive);
        // Track shows the first hint not yet dismissed whose x minus 60 px is behind the lead.
        moveLead(g, 395, -12, 1);
        assertEquals(1, ((Hint) PlayTest.get(g, "pendingHint")).getType(), "the first hint passed first");
        assertFalse(GameScreen.tutorialActive, "the gather hint, held back, ends the tutorial");
    }

    @Test
    void aHintWaitingWhenTheLevelIsLostDoesNotHoldTheKeysOfTheRetry() throws Exception {
        GameScreen g = PlayTest.play(1);
        GameObject lead = PlayTest.lead(g);
        lead.velocityY = 3000;
        lead.resting = false;
        g.showHint(new Hint(0, 0, 11));
        // State 4 is the state Track gives to objects that fall out of the level, so the lead is
        // lost while the hint waits.
        lead.setState(4);
        PlayTest.frames(g, 20, false);
        assertEquals(10, PlayTest.state(g));
        MeTestSupport.key(g, -6);
        for (int i = 0; i < 60 && PlayTest.state(g) != 2; ++i) {
            MeTestSupport.frame(g, 35);
        }
        g.keyPressed(-4);
        PlayTest.frames(g, 20, false);
        g.keyReleased(-4);
        // A viewRotation of 21 after holding the key shows the retry takes the key rather than the
        // old hint.
        assertEquals(21, GameScreen.viewRotation, "the world tilts");
    }

    @Test
    void aLeafIsGroundToStandOnOverThePit() throws Exception {
        GameScreen g = start(0);
        GameObject lead = moveLead(g, 1278, -100, 12);
        assertTrue(lead.onGround && (lead.y >> 12) < -65, "it stands on the leaf, above the floor's height");
        assertTrue(g.isBlocked(1278, 0, -55) && !g.isBlocked(1278, 0, -45), "the leaf is solid, the pit is not");
    }

    @Test
    void aCaptiveHangsOnItsRopeUntilTheLeadTouchesItThenJoinsTheLead() throws Exception {
        GameScreen g = start(0);
        // Captives stay pending until the point stored with them is within 200 px of the camera on
        // both axes.
        moveLead(g, 330, -12, 10);
        assertEquals(2, PlayTest.objects(g).size(), "the captive comes into play in view");
        GameObject captive = (GameObject) PlayTest.objects(g).elementAt(1);
        assertEquals(GameObject.TYPE_LOOSE, captive.type);
        assertNotNull(captive.joint);
        assertEquals(400, captive.x >> 12);
        assertEquals(-12, captive.y >> 12, "held at the end of its rope");
        // Zero frames only places the lead; the speed set next carries it into the captive.
        GameObject lead = moveLead(g, 376, -10, 0);
        lead.velocityX = 300;
        PlayTest.frames(g, 2, true);
        assertNull(captive.joint, "freed");
        PlayTest.frames(g, 10, true);
        assertEquals(1, PlayTest.objects(g).size(), "and gathered");
        assertEquals(2, lead.size);
    }

    @Test
    void aPathObjectGoesToAndFroWaitingAtEachPoint() throws Exception {
        GameScreen g = start(0);
        moveLead(g, 1100, -60, 1);
        GameObject path = (GameObject) PlayTest.objects(g).lastElement();
        assertNotNull(path.path, "spawned from the level data");
        assertEquals(GameObject.TYPE_LOOSE, path.type);
        int low = -200;
        for (int i = 0; i < 80; ++i) {
            // Pinning the lead keeps the camera, and so the path object's neighbourhood, fixed
            // while the path runs.
            PlayTest.lead(g).x = 1100 << 12;
            PlayTest.frames(g, 1, i % 10 == 0);
            low = Math.max(low, path.y >> 12);
        }
        // From (1270, -102) to (1190, -62) is about 89 px, roughly 1.8 s at 50 px/s, which fits
        // within 80 frames together with the pause.
        assertEquals(-62, low, "down to its second point at 50 px/s after a pause");
        assertEquals(1190, path.x >> 12);
        for (int i = 0; i < 80; ++i) {
            PlayTest.lead(g).x = 1100 << 12;
            PlayTest.frames(g, 1, false);
        }
        assertEquals(1270, path.x >> 12, "and back");
        assertEquals(-102, path.y >> 12);
    }

    @Test
    void aMonsterPushesAThornyOneSplitsMergedObjectsAndKillsTheLead() throws Exception {
        GameScreen g = start(0);
        // In an obstacle's array, x is stored times 1000, y in pixels and the speed at index 2.
        int[] pusher = (int[]) ObstacleSystem.obstacles.elementAt(0);
        GameObject lead = moveLead(g, pusher[0] / 1000 + 15, -60, 1);
        assertTrue(lead.velocityX > 0 && lead.velocityY < 0, "pushed away and up");
        assertEquals(0, lead.getState(), "not hit");
        g = start(3);
        int[] thorny = (int[]) ObstacleSystem.obstacles.elementAt(0);
        lead = PlayTest.lead(g);
        // One more piece of mass and size makes the lead a merged one, which a thorny hit splits
        // in two.
        lead.addMass(64);
        lead.addSize(1);
        moveLead(g, thorny[0] / 1000 - 20, thorny[1] + 2, 20);
        int players = 0;
        for (int i = 0; i < PlayTest.objects(g).size(); ++i) {
            players += ((GameObject) PlayTest.objects(g).elementAt(i)).type == GameObject.TYPE_PLAYER ? 1 : 0;
        }
        assertEquals(2, players, "a merged one is split");
        PlayTest.frames(g, 30, false);
        moveLead(g, thorny[0] / 1000 - 20, thorny[1] + 2, 20);
        assertEquals(10, PlayTest.state(g), "a single lead shrinks away: game over");
    }

    @Test
    void pickUpsFarApartAreNoComboAndEachItemIsTakenOnce() throws Exception {
        Vector list = new Vector();
        // ItemSystem is static, so it is cleared before two items 100 px apart are added.
        ItemSystem.clear();
        ItemSystem.add(0, 0, 0);
        ItemSystem.add(100, 0, 0);
        GameObject o = new GameObject(0, 0, 40960, null);
        list.addElement(o);
        Field combos = GameScreen.class.getDeclaredField("comboCount");
        combos.setAccessible(true);
        // comboCount is static and earlier tests leave it set.
        combos.set(null, 0);
        GameScreen g = MeTestSupport.newGame();
        ItemSystem.bindList(list);
        ItemSystem.collect(g, 5000);
        // A second collect at the same place finds nothing new, so the count stays at one.
        ItemSystem.collect(g, 5035);
        assertEquals(1, count(g, "collectedCount"));
        o.x = 100 << 12;
        // 6600 is 1.6 s after the first pick-up at 5000, too long after it to count as a combo.
        ItemSystem.collect(g, 6600);
        assertEquals(2, count(g, "collectedCount"));
        assertEquals(0, combos.get(null), "1.6 s apart");
        assertEquals(3, o.size);
    }

    @Test
    void aRopeHoldsItsObjectWithinReachAndTakesItsSpeedOutwards() {
        GameObject o = new GameObject(0, 100 << 12, 40960, null);
        o.velocityX = 500;
        o.velocityY = 800;
        Joint rope = new Joint(o, 0, 0, 48);
        // The rope is 48 px from (0, 0), and the object starts 100 px below that point moving down
        // at 800.
        rope.hold(o);
        assertEquals(48, o.y >> 12, "pulled back to the rope's length");
        assertEquals(0, o.velocityY, "no speed away from the point");
        assertEquals(500, o.velocityX, "speed across the rope kept");
        o.y = 20 << 12;
        // At 20 px, within the rope's 48, hold leaves the place as it is.
        rope.hold(o);
        assertEquals(20, o.y >> 12, "slack within reach");
    }

    @Test
    void aMonsterTurnsAtAWallAtTheFloorsEndAndAtTheEndOfItsRange() throws Exception {
        GameScreen g = start(0);
        // x, y, speed, range, its speed after a second: open floor, the step at 460, the pit at
        // 1220, a range of 20 px
        int[][] cases = {{100, -12, 30, 400, 30}, {430, -12, 30, 400, -30}, {1200, -62, 30, 400, -30},
            {300, -12, 30, 20, -30}};
        for (int i = 0; i < cases.length; ++i) {
            ObstacleSystem.clear();
            ObstacleSystem.add(cases[i][0], cases[i][1], cases[i][2], 0, cases[i][3]);
            // Thirty moves of 35 ms are 1.05 s, about 31.5 px at 30 px/s. That reaches the step 30
            // px away from 430 and the pit 20 px away from 1200, and goes past the 20 px range
            // from 300, so each of those cases turns.
            for (int t = 0; t < 30; ++t) {
                ObstacleSystem.move(g, track(g), 35);
            }
            assertEquals(cases[i][4], ((int[]) ObstacleSystem.obstacles.elementAt(0))[2], "case " + i);
        }
    }
}
