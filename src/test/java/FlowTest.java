/*
 * Drives GameScreen frame by frame through the flows around play: the intro and ending cutscenes,
 * the screen shown when a save is refused, the pause menu with its help, restart, tutorial and
 * main-menu rows, and the phone's hideNotify, showNotify and sizeChanged events. Each test builds
 * a game with newGame, often goes on to level 20 through level20, then sends keys with press and
 * advances with until or MeTestSupport.frames. Checks read private state through get, soft-key
 * labels and painted pixels. Static flags on GameScreen and MenuScreen outlive a game, so newGame
 * sets them and the AfterEach hook resets logoShown.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** GameScreen's other flows: cutscenes, the save-error screen, the pause menu, the phone's events. */
public class FlowTest {

    /**
     * Reads a field declared on exactly the given class, not on its parents; for a static field
     * the owner argument is ignored.
     */
    static Object get(Object owner, Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int state(GameScreen game) throws Exception {
        return (Integer) get(game, GameScreen.class, "state");
    }

    static boolean flag(GameScreen game, String name) throws Exception {
        return (Boolean) get(game, GameScreen.class, name);
    }

    /** A key as a player presses it; the wall-clock input delay means nothing to a test. */
    static void press(GameScreen game, int keyCode) {
        game.setInputDelay(0);
        MeTestSupport.key(game, keyCode);
    }

    static void until(GameScreen game, int wanted, int maxFrames) throws Exception {
        // Ticks 35 ms frames until the state is reached or maxFrames run out; the assertion then
        // reports the state actually reached.
        for (int i = 0; i < maxFrames && state(game) != wanted; ++i) {
            MeTestSupport.frame(game, 35);
        }
        assertEquals(wanted, state(game));
    }

    static int pixel(GameScreen game, int x, int y) {
        int[] rgb = new int[1];
        // Paints a whole frame for every pixel read; the mask drops the alpha byte so colors
        // compare as 0xRRGGBB.
        MeTestSupport.paint(game).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The first title after a boot asks about music: other tests count on that. */
    @AfterEach
    void askAboutMusicAgain() {
        GameScreen.logoShown = false;
    }

    static GameScreen newGame() throws Exception {
        // logoShown skips the music question, tutorialOn starts with the tutorial on, and menuMode
        // -1 is the value the menu returns to once a popup has closed, as the help test shows.
        GameScreen.logoShown = true;
        GameScreen.tutorialOn = true;
        MenuScreen.menuMode = -1;
        return MeTestSupport.newGame();
    }

    /** The title's menu, as a player who has already answered the music question sees it. */
    static GameScreen title(GameScreen game) throws Exception {
        until(game, 1, 40);
        return game;
    }

    /** Every level reached: the title's Continue, level select on level 20, its load, its play. */
    static GameScreen level20() throws Exception {
        GameScreen game = newGame();
        // A level record is six ints, 24 bytes, in the order PlayTest checks: here a time of 1000
        // and zeros for the rest.
        SaveData.buffer = new byte[24];
        SaveData.bufferPos = 0;
        SaveData.writeInt(1000);
        for (int i = 0; i < 20; ++i) {
            game.writeRecord(GameScreen.levelIds[i], SaveData.buffer);
        }
        // The record just past the last level's id holds the highest unlocked level index in its
        // first byte; 19 unlocks the twentieth level.
        game.writeRecord(GameScreen.levelIds[19] + 1, new byte[] {19, 0});
        title(game);
        press(game, -5);
        press(game, -5);
        until(game, 2, 60);
        return game;
    }

    static void refuseWrites() {
        // Swaps in a store with no free space, so every later write fails until the next newGame
        // replaces the manager.
        MeTestSupport.common.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl rs) {
                return 0;
            }
        });
    }

    /** Selects the pause menu's row (0 resume, 1 help, 2 restart, 3 tutorial, 4 main menu) and chooses it. */
    static void choose(GameScreen game, int row) throws Exception {
        MenuView menu = (MenuView) get(game, GameScreen.class, "menuModel");
        // Presses down until the row is selected, so the row must exist in the menu or the loop
        // never ends.
        while (menu.selectedIndex != row) {
            press(game, -2);
        }
        press(game, -5);
    }

    static String dialogText(GameScreen game, String field) throws Exception {
        // Joins the dialog's wrapped lines; wrapping keeps every character, so the result compares
        // equal to the source string.
        String[] lines = (String[]) get(get(game, GameScreen.class, field), WrappedText.class, "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Whether the open popup's text is drawn dark inside its box. */
    static boolean popupTextIsDark(GameScreen game) throws Exception {
        Object box = get(game, GameScreen.class, "popupDialog");
        int[] area = new int[4];
        String[] names = {"x", "y", "width", "height"};
        for (int i = 0; i < 4; ++i) {
            area[i] = (Integer) get(box, WrappedText.class, names[i]);
        }
        // Copies the box's rectangle from a fresh paint; a pixel counts as dark when masking with
        // 0xC0C0C0 leaves nothing, that is when each of red, green and blue is below 0x40.
        int[] rgb = new int[area[2] * area[3]];
        MeTestSupport.paint(game).getRGB(rgb, 0, area[2], area[0], area[1], area[2], area[3]);
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xC0C0C0) == 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    void newGameShowsTheIntroWhichTheLeftSoftKeySkipsToTheLevelLoad() throws Exception {
        GameScreen game = title(newGame());
        press(game, -5);
        assertEquals(7, state(game), "new game's own state first");
        // Within three frames the intro cutscene, state 3, has started.
        until(game, 3, 3);
        assertEquals(GameScreen.getString(27), game.labelTexts[0], "skip");
        assertEquals(0x203060, pixel(game, 5, 5), "the intro's own backdrop");
        press(game, -6);
        assertEquals(6, state(game), "the level loads");
    }

    @Test
    void cutscenesPlayTheirFramesAndEndByThemselves() throws Exception {
        GameScreen game = title(newGame());
        press(game, -5);
        until(game, 3, 3);
        assertEquals(0xF0C020, pixel(game, 30, 160), "the first frame");
        // 100 frames of 35 ms are 3.5 s, which the intro outlasts; its frames are told apart by
        // the color at (30, 160).
        MeTestSupport.frames(game, 100);
        assertEquals(3, state(game), "still running at 3.5 s");
        assertEquals(0x203060, pixel(game, 30, 160), "a later frame");
        until(game, 6, 20);

        game = level20();
        // Wins level 20 directly: the left soft key goes to the results, state 9, and again to the
        // ending cutscene, state 4, which returns to the title's menu by itself.
        game.endLevel(true);
        press(game, -6);
        until(game, 9, 2);
        press(game, -6);
        until(game, 4, 40);
        assertEquals(0x104020, pixel(game, 5, 5), "after level 20 comes the ending");
        MeTestSupport.frames(game, 100);
        assertEquals(4, state(game));
        until(game, 1, 60);
        assertEquals(2, ((MenuScreen) get(game, GameScreen.class, "menuScreen")).getState(), "the title's menu");
    }

    @Test
    void aRefusedStorageCheckShowsTheErrorAndTheRightSoftKeyQuits() throws Exception {
        GameScreen game = newGame();
        // Refused before the first tick, so the boot's storage check is what fails and the game
        // goes to the error state 11.
        refuseWrites();
        until(game, 11, 20);
        MeTestSupport.frame(game, 35);
        assertEquals(GameScreen.getString(59), dialogText(game, "hintDialog"));
        assertEquals(GameScreen.getString(18), game.labelTexts[1]);
        MeTestSupport.paint(game);
        press(game, -2);
        assertEquals(11, state(game), "other keys scroll");
        press(game, -7);
        // The MIDlet base class's private destroyed flag shows the quit went through.
        assertTrue((Boolean) get(game.getMidlet(), MIDlet.class, "destroyed"), "the MIDlet ends");
    }

    @Test
    void refusedWritesOfResultsAndOfTheTutorialOptionShowTheErrorToo() throws Exception {
        GameScreen game = level20();
        game.endLevel(true);
        // Refused after the win, so it is the save on leaving the fireworks that fails.
        refuseWrites();
        press(game, -6);
        MeTestSupport.frame(game, 35);
        assertEquals(11, state(game), "saving the results");
        assertEquals(GameScreen.getString(59), dialogText(game, "hintDialog"));

        game = level20();
        press(game, -7);
        // Refused after the pause menu opens, so only the tutorial row's save is affected.
        refuseWrites();
        choose(game, 3);
        assertEquals(11, state(game), "saving the tutorial option");
        MeTestSupport.paint(game);
    }

    @Test
    void rightSoftKeyPausesAndResumeRestoresTheLabelsAndTheClock() throws Exception {
        GameScreen game = level20();
        press(game, -7);
        assertTrue(flag(game, "menuOpen"));
        assertNull(game.labelTexts[0]);
        assertNull(game.labelTexts[1]);
        assertNotNull(game.elapsedTimeText, "the time shows");
        MeTestSupport.paint(game);
        // Clock taken before a 200 ms sleep and five menu frames; the second right soft key pauses
        // again, and the clock must have grown by less than that sleep.
        long paused = GameScreen.totalElapsedMillis;
        Thread.sleep(200);
        MeTestSupport.frames(game, 5);
        choose(game, 0);
        assertFalse(flag(game, "menuOpen"));
        assertEquals(GameScreen.getString(62), game.labelTexts[0]);
        assertEquals(GameScreen.getString(34), game.labelTexts[1]);
        press(game, -7);
        assertTrue(GameScreen.totalElapsedMillis - paused < 200, "time in the menu does not count");
    }

    @Test
    void helpRestartAndTheTutorialOptionInThePauseMenu() throws Exception {
        GameScreen game = level20();
        press(game, -7);
        choose(game, 1);
        assertTrue(flag(game, "infoDialogOpen"));
        // menuMode goes through 0 while the popup opens, 1 while shown and 2 while closing, then
        // back to -1; eight frames are enough for each change.
        assertEquals(0, MenuScreen.menuMode, "opening");
        MeTestSupport.frames(game, 8);
        assertEquals(1, MenuScreen.menuMode, "shown");
        assertEquals(GameScreen.getString(15), dialogText(game, "popupDialog"));
        assertEquals(GameScreen.getString(19), game.labelTexts[1]);
        MeTestSupport.paint(game);
        press(game, -7);
        assertTrue(flag(game, "menuOpen"));
        assertEquals(2, MenuScreen.menuMode, "closing");
        MeTestSupport.paint(game);
        MeTestSupport.frames(game, 8);
        assertEquals(-1, MenuScreen.menuMode);

        choose(game, 2);
        assertTrue(flag(game, "restartConfirmOpen"));
        assertEquals(GameScreen.getString(58), dialogText(game, "popupDialog"));
        assertEquals(GameScreen.getString(22), game.labelTexts[0]);
        press(game, -7);
        assertTrue(flag(game, "menuOpen"), "no goes back to the menu");
        // A large clock shows whether the restart below starts a fresh one.
        GameScreen.totalElapsedMillis = 600000;
        choose(game, 2);
        // The left soft key answers yes to the restart question.
        press(game, -6);
        assertEquals(6, state(game), "yes reloads the level");
        until(game, 2, 60);
        press(game, -7);
        assertTrue(GameScreen.totalElapsedMillis < 600000, "on a fresh clock");

        MenuView menu = (MenuView) get(game, GameScreen.class, "menuModel");
        choose(game, 3);
        assertFalse(GameScreen.tutorialOn, "fire turns the tutorial off");
        // Record 20 holds the tutorial option as one byte, 0 off and 1 on.
        assertArrayEquals(new byte[] {0}, SaveData.readRecord(20));
        assertEquals(1, menu.getValue(3));
        // Up then down leaves row 3 and returns to it without changing the option; right then
        // turns it on again and saves it.
        press(game, -1);
        press(game, -2);
        assertFalse(GameScreen.tutorialOn, "moving onto the option leaves it");
        press(game, -4);
        assertTrue(GameScreen.tutorialOn);
        assertArrayEquals(new byte[] {1}, SaveData.readRecord(20));
    }

    @Test
    void mainMenuAsksThenGoesToTheTitleAndRowsTakeTaps() throws Exception {
        GameScreen game = level20();
        press(game, -7);
        int[] list = new int[4];
        String[] names = {"listX", "listY", "listW", "listH"};
        for (int i = 0; i < 4; ++i) {
            // These are static fields of SaveData, so passing the game as owner changes nothing.
            list[i] = (Integer) get(game, SaveData.class, names[i]);
        }
        int rows = (Integer) get(get(game, GameScreen.class, "menuScreen"), MenuScreen.class, "visibleRows");
        // Middle of the second row: listH is split evenly into rows, so 1.5 row heights below
        // listY; with listH 200 and 5 rows that is 200 × 3 / 10 = 60.
        int y = list[1] + list[3] * 3 / (2 * rows);
        MenuView menu = (MenuView) get(game, GameScreen.class, "menuModel");
        // A press and release on a row selects it; the next press alone chooses it.
        game.pointerPressed(list[0] + list[2] / 2, y);
        game.pointerReleased(list[0] + list[2] / 2, y);
        MeTestSupport.frame(game, 35);
        assertEquals(1, menu.selectedIndex, "a tap selects the row");
        assertFalse(flag(game, "infoDialogOpen"));
        game.pointerPressed(list[0] + list[2] / 2, y);
        MeTestSupport.frame(game, 35);
        assertTrue(flag(game, "infoDialogOpen"), "a second tap chooses it");
        press(game, -7);

        choose(game, 4);
        assertEquals(GameScreen.getString(57), dialogText(game, "popupDialog"));
        press(game, -6);
        until(game, 1, 40);
    }

    @Test
    void resultsAndGameOverOpenTheSameMenuAndResumeToTheirOwnLabels() throws Exception {
        GameScreen game = level20();
        game.endLevel(true);
        // Clock at the win; the sleep, the pause menu and a phone pause all happen before the
        // results, whose time must still equal it.
        long won = GameScreen.totalElapsedMillis;
        Thread.sleep(50);
        press(game, -7);
        choose(game, 0);
        game.hideNotify();
        game.showNotify();
        choose(game, 0);
        press(game, -6);
        until(game, 9, 2);
        // resultTime is an int, so it is unboxed and widened to compare with the long clock.
        assertEquals(won, (long) (Integer) get(game, GameScreen.class, "resultTime"), "pauses in the fireworks add no time");
        press(game, -7);
        assertTrue(flag(game, "menuOpen"));
        MeTestSupport.paint(game);
        choose(game, 2);
        // Eight frames let the confirmation finish opening before its text is checked on a paint.
        MeTestSupport.frames(game, 8);
        assertTrue(popupTextIsDark(game), "the confirmation reads on its panel");
        press(game, -7);
        choose(game, 0);
        // Resuming from the results brings back the results' own label, not play's.
        assertEquals(GameScreen.getString(35), game.labelTexts[0]);

        game = level20();
        // A lost level goes to game over, state 10.
        game.endLevel(false);
        until(game, 10, 2);
        press(game, -7);
        assertTrue(flag(game, "menuOpen"));
        MeTestSupport.paint(game);
        choose(game, 1);
        MeTestSupport.frames(game, 8);
        assertTrue(popupTextIsDark(game), "and so does the help");
        press(game, -7);
        MeTestSupport.frames(game, 8);
        choose(game, 0);
        assertEquals(GameScreen.getString(56), game.labelTexts[0], "retry");
    }

    /** Records what the game asks of its music. */
    static final class Music implements AudioPlayer {
        /**
         * Only play and stop are logged, each followed by a space, so tests compare whole call
         * sequences.
         */
        final StringBuffer log = new StringBuffer();

        public void load(int slot, int id, int loops, int unused) {
        }

        public void select(int slot) {
        }

        public void play(int slot) {
            log.append("play" + slot + " ");
        }

        public void stop() {
            log.append("stop ");
        }

        public void setEnabled(boolean enabled) {
        }
    }

    @Test
    void thePhonesPauseOpensTheMenuStopsTimeAndMusicAndResumeWaitsForIt() throws Exception {
        GameScreen game = level20();
        // Music is turned on and the player replaced so its calls are logged.
        game.musicEnabled = true;
        Music music = new Music();
        GameScreen.musicPlayer = music;
        game.hideNotify();
        assertTrue(flag(game, "menuOpen"));
        assertTrue(music.log.toString().endsWith("stop "));
        long paused = GameScreen.totalElapsedMillis;
        Thread.sleep(100);
        // A second hideNotify while already paused must not add the 100 ms slept.
        game.hideNotify();
        assertEquals(paused, GameScreen.totalElapsedMillis, "a second pause adds nothing");
        music.log.setLength(0);
        game.showNotify();
        assertEquals(-1, music.log.indexOf("play"), "the menu stays, silent");
        music.log.setLength(0);
        choose(game, 0);
        // The log was cleared just before, so resume must give exactly one play and no stop.
        assertEquals("play3 ", music.log.toString(), "resume plays the level's tune");
    }

    @Test
    void theTitleResumesItsMusicAndASizeChangeRedoesTheLayout() throws Exception {
        GameScreen game = title(newGame());
        game.musicEnabled = true;
        Music music = new Music();
        GameScreen.musicPlayer = music;
        game.hideNotify();
        game.showNotify();
        // One stop from hideNotify and one from showNotify, then slot 0 plays: the title restarts
        // its music where the paused level stays silent.
        assertEquals("stop stop play0 ", music.log.toString());
        // Zeroed first so the checks show sizeChanged recomputed them: centerX is half the width
        // and softKeyY is 320 − 35.
        ScreenSize.width = ScreenSize.centerX = ScreenSize.softKeyY = 0;
        game.sizeChanged(240, 320);
        assertEquals(240, ScreenSize.width);
        assertEquals(120, ScreenSize.centerX);
        assertEquals(285, ScreenSize.softKeyY);
    }
}
