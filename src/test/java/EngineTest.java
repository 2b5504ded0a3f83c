/*
 * Checks the engine's lower layers against an in-process emulator: a full MIDlet boot, key and
 * touch input as the game sees it after each pollInput, the record codec and store, text wrapping,
 * animations and the sine table. Most tests start from MeTestSupport.newGame, which gives a fresh
 * in-memory record store and an unticked GameScreen. They then call the game's input and record
 * methods directly, in the order a frame would, and read private state through the reflective
 * field helper.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/** Build and start: boot, keys, touch, text, records and the engine rules they rest on. */
public class EngineTest {

    /** A field of the object's class or of a superclass, private ones included. */
    static Object field(Object owner, String name) throws Exception {
        // Walks from the object's own class up the superclass chain, so a field declared in a
        // parent is found too; the nearest class declaring the name wins, and once a class with no
        // superclass has been searched the NoSuchFieldException is rethrown.
        for (Class c = owner.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed for private fields; without it get throws IllegalAccessException.
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    @Test
    void midletBootsThroughItsProgressBarToTheTitle() throws Exception {
        // A fresh store makes this a first boot, so the title opens on the music question checked
        // below.
        MeTestSupport.clearRecords();
        Common common = (Common) MIDletBridge.getMicroEmulator();
        // Boots GameMidlet through MicroEmulator's own start path, with the system class loader
        // and the default device entry, instead of building the screen by hand.
        common.initParams(new ArrayList(Arrays.asList("--appclassloader", "system", "GameMidlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        GameScreen game = (GameScreen) field(MIDletBridge.getCurrentMIDlet(), "screen");
        // Polls every 50 ms for up to 20 s and then asserts, so a boot that stalls fails showing
        // the state it stalled in instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while ((Integer) field(game, "state") != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, field(game, "state"), "the title is reached");
        assertEquals(9, field(game, "loadStep"), "after the progress bar's nine steps");
        assertEquals(10, ((MenuScreen) field(game, "menuScreen")).getState(), "it opens on the music question");
        assertNull(SaveData.readRecord(21), "the storage probe is deleted again");
        game.sendEvent(3);
    }

    @Test
    void keysReachTheGamesCodesForOneFrame() throws Exception {
        GameScreen game = MeTestSupport.newGame();
        // Each pair is a phone key code and one game code it must set; one phone key can set
        // several codes, so -1, for example, is checked against 1, 30 and 18 in separate rows.
        int[][] cases = {{-6, 27}, {-7, 29}, {-8, 15}, {48, 16}, {57, 25}, {-1, 1}, {-1, 30}, {-1, 18}, {-3, 2}, {-3, 20},
                {-4, 5}, {-4, 22}, {-2, 6}, {-2, 24}, {-5, 8}, {-5, 34}, {53, 21}, {53, 8}, {52, 32}};
        for (int i = 0; i < cases.length; ++i) {
            game.keyPressed(cases[i][0]);
            // Key events only reach the pressed, held and released state through pollInput, so
            // every check follows a poll.
            game.pollInput();
            assertTrue(game.isKeyPressed((byte) cases[i][1]), "key " + cases[i][0] + " gives " + cases[i][1]);
            assertTrue(game.isKeyHeld((byte) cases[i][1]));
            game.pollInput();
            assertFalse(game.isKeyPressed((byte) cases[i][1]), "a press lasts one frame");
            game.keyReleased(cases[i][0]);
            game.pollInput();
            assertTrue(game.isKeyReleased((byte) cases[i][1]));
            assertFalse(game.isKeyHeld((byte) cases[i][1]));
        }
        // A code that appears in no row of the table.
        game.keyPressed(42);
        game.pollInput();
        assertFalse(game.anyKeyPressed(), "a key with no meaning gives no code");
    }

    @Test
    void aTouchZonePressesItsCodeAndTheListRegionGivesPointerEvents() throws Exception {
        GameScreen game = MeTestSupport.newGame();
        // Zone arguments are x, y, width, height: an 80 by 35 block in the bottom-left corner of
        // the 240 by 320 screen, with (10, 300) inside it.
        game.addTouchZone(0, 285, 80, 35, (byte) 27);
        game.pointerPressed(10, 300);
        game.pollInput();
        assertTrue(game.isKeyPressed((byte) 27));
        game.pointerReleased(10, 300);
        game.pollInput();
        assertTrue(game.isKeyReleased((byte) 27));

        // Covers the whole screen, so it overlaps the first zone at (10, 300).
        game.addTouchZone(0, 0, 240, 320, (byte) 29);
        game.pointerPressed(10, 300);
        game.pollInput();
        assertTrue(game.isKeyPressed((byte) 29) && !game.isKeyPressed((byte) 27), "a zone added later lies on top");
        game.pointerReleased(10, 300);
        game.removeTouchZone((byte) 29);
        game.pointerPressed(100, 100);
        game.pollInput();
        assertFalse(game.isKeyPressed((byte) 29), "a removed zone presses nothing");
        // With no zone under (100, 100) and touch not yet enabled the game reports pointer zone 3;
        // inside the list region below it reports 1 for a press and 2 for a drag.
        assertEquals(3, game.getPointerZone());

        game.setTouchEnabled(true);
        game.setListRegion(50, 50, 100, 100);
        game.pointerPressed(60, 70);
        game.pollInput();
        assertTrue(game.isPointerPressed());
        assertEquals(1, game.getPointerZone());
        assertEquals(70, game.getPointerY());
        game.pointerDragged(60, 90);
        game.pollInput();
        assertEquals(2, game.getPointerZone(), "a drag");
        // The press was already polled once, so neither clearing nor a later poll may bring it
        // back.
        game.clearKeys();
        assertFalse(game.isPointerPressed(), "cleared events are gone");
        game.pollInput();
        assertFalse(game.isPointerPressed(), "and each touch is one event");
    }

    @Test
    void heldArrowsRepeatAfterTheInputDelayAndSimulatedKeysArriveNextFrame() throws Exception {
        GameScreen game = MeTestSupport.newGame();
        // A 10 s delay keeps the repeat below from counting as a new press.
        game.setInputDelay(10000);
        game.keyPressed(-2);
        game.pollInput();
        game.keyRepeated(-2);
        game.pollInput();
        assertFalse(game.isKeyPressed((byte) 6), "no repeat within the delay");
        assertTrue(game.isKeyHeld((byte) 24));
        // With no delay the next repeats count: the arrow's codes 6 and 24 are pressed again, the
        // soft key's 27 is not.
        game.setInputDelay(0);
        game.keyRepeated(-2);
        game.keyRepeated(-6);
        game.pollInput();
        assertTrue(game.isKeyPressed((byte) 6) && game.isKeyPressed((byte) 24), "an arrow repeats");
        assertFalse(game.isKeyPressed((byte) 27), "a soft key never repeats");
        // The simulated press and release survive clearKeys and both show on the next poll, so one
        // frame sees the code pressed and released together.
        game.simulateKeyPress((byte) 18);
        game.simulateKeyRelease((byte) 18);
        game.clearKeys();
        game.pollInput();
        assertTrue(game.isKeyPressed((byte) 18) && game.isKeyReleased((byte) 18));
    }

    @Test
    void recordsGoThroughTheCodecAndTheStore() throws Exception {
        GameScreen game = MeTestSupport.newGame();
        // Twelve bytes hold exactly the three ints written next.
        SaveData.buffer = new byte[12];
        SaveData.bufferPos = 0;
        SaveData.writeInt(-5);
        SaveData.writeInt(123456789);
        // Read back below as a short and two bytes: ints are stored most significant byte first,
        // so the bytes are 00 7F 01 80, the short is 0x007F and the last byte reads as (byte)
        // 0x80, which is -128.
        SaveData.writeInt(0x7F0180);
        assertTrue(game.writeRecord(7, SaveData.buffer));
        // The record's bytes go into the static data and position cursor that the read methods
        // use.
        SaveData.data = SaveData.readRecord(7);
        SaveData.position = 0;
        assertEquals(-5, SaveData.readInt());
        assertEquals(123456789, SaveData.readInt());
        assertEquals(0x7F, SaveData.readShort());
        assertEquals((byte) 0x01, SaveData.readByte());
        assertEquals((byte) 0x80, SaveData.readByte());
        assertTrue(game.writeRecord(7, new byte[] {1}));
        assertArrayEquals(new byte[] {1}, SaveData.readRecord(7), "a second write replaces the record");
        assertTrue(game.writeRecord(7, null));
        assertNull(SaveData.readRecord(7), "null deletes");
        assertTrue(game.writeRecord(8, new byte[1]));
        game.deleteRecord(8);
        assertNull(SaveData.readRecord(8));

        // A manager reporting no free space makes the 50000-byte write fail; writeRecord must
        // return false rather than throw. The next newGame installs a fresh manager, so this does
        // not carry into other tests.
        MeTestSupport.common.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(org.microemu.util.RecordStoreImpl rs) {
                return 0;
            }
        });
        assertFalse(game.writeRecord(9, new byte[50000]), "a store that refuses");
    }

    @Test
    void textWrapsToTheBoxAndBreaksAtBars() throws Exception {
        GameScreen game = MeTestSupport.newGame();
        String text = GameScreen.getString(15);
        // A box 100 px wide at 0, 0 and tall enough for every line; its lines are read back from
        // the private field.
        WrappedText box = new WrappedText(game, null, text, 0, 0, 100, 1000, 0);
        String[] lines = (String[]) field(box, "lines");
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(game.getTextWidth(lines[i]) <= 100, lines[i]);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 3);
        // Joining the lines gives the text back, so wrapping breaks between characters and drops
        // none, spaces included.
        assertEquals(text, joined.toString(), "no character is lost");
        lines = (String[]) field(new WrappedText(game, null, "ab||cd|e", 0, 0, 100, 1000, 0), "lines");
        // A bar forces a break and is not kept; two bars in a row still give one break, not an
        // empty line.
        assertArrayEquals(new String[] {"ab", "cd", "e"}, lines);
    }

    @Test
    void animationsAdvanceEndAndLoop() throws Exception {
        GameScreen game = MeTestSupport.newGame();
        // The set is loaded first; slots are then started from it by its id.
        game.loadAnimationSet(8193);
        game.startAnimation(90, 8193, 3);
        // Slot 90 plays once: two updates of 100 ms reach its last frame, state 2, where later
        // updates leave it.
        assertTrue(game.updateAnimation(90, 100));
        assertEquals(1, game.getAnimationState(90));
        assertFalse(game.updateAnimation(90, 100), "the opening ends after its three frames");
        assertFalse(game.updateAnimation(90, 10));
        assertEquals(2, game.getAnimationState(90), "and keeps its last frame");
        game.startAnimation(91, 8193, 4);
        // A single update of 100 s cannot end it.
        assertTrue(game.updateAnimation(91, 100000), "a looping animation never ends");
        assertFalse(game.updateAnimation(93, 10), "a slot never started");
    }

    @Test
    void sineTableIsAQuarterWaveInTwelveBits() throws Exception {
        MeTestSupport.newGame();
        // The table has 256 steps per turn scaled by 4096: 64 is a quarter turn, so sin(64) is
        // about 4096; 32 is 45 degrees, and 4096 × 0.7071 is about 2896; 138 is 10 plus half a
        // turn, which flips the sign.
        assertTrue(Math.abs(TrigMath.sin(0)) < 60);
        assertTrue(Math.abs(TrigMath.sin(64) - 4096) < 16);
        assertEquals(TrigMath.sin(10), -TrigMath.sin(138));
        assertEquals(TrigMath.cos(0), TrigMath.sin(64));
        assertTrue(Math.abs(TrigMath.sin(32) - 2896) < 40, "sin 45 degrees");
    }
}
