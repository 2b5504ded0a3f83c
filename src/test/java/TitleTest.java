/*
 * Drives the title screen through the emulator test helpers: each test boots a fresh game, sends
 * soft-key, direction or pointer events, runs frames, then reads private state through reflection.
 * boot and restart replace the shared game and menu fields, so every helper acts on the instance
 * they last created. The static flags logoShown, tutorialOn and menuMode outlive one GameScreen,
 * so boot sets them again before each game is built. finishedLevelOne writes records straight into
 * the store before restart, so that the second start reads them back the way a player's saved
 * progress would be read.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The title: music question, menu pages, dialogs, settings, reset, level select, touch. */
public class TitleTest {
    /**
     * Replaced by every boot and restart call; helpers always use the latest instance.
     */
    GameScreen game;
    MenuScreen menu;

    /** Boots a new player to the title; ask: whether it opens on the music question. */
    void boot(boolean ask) throws Exception {
        // The flag is static and outlives the previous game, so it is set here. Leaving logoShown
        // false is what makes the title open on the music question.
        GameScreen.logoShown = !ask;
        GameScreen.tutorialOn = true;
        game = MeTestSupport.newGame();
        MeTestSupport.frames(game, 12);
        menu = (MenuScreen) EngineTest.field(game, "menuScreen");
        // State 10 is the music question and state 2 is the main menu, as the tests below assert.
        assertEquals(ask ? 10 : 2, menu.getState());
    }

    /** Restarts the game on the same record store, as a second start of the MIDlet. */
    void restart() throws Exception {
        GameScreen.logoShown = true;
        game = new GameScreen(new GameMidlet());
        game.sendEvent(0);
        MeTestSupport.frames(game, 12);
        menu = (MenuScreen) EngineTest.field(game, "menuScreen");
    }

    /**
     * Sends each code as a separate key event, in order. Judging by the tests, -5 chooses, -7 goes
     * back or answers no, -6 answers yes, and -2 moves down one row.
     */
    void keys(int... codes) {
        for (int i = 0; i < codes.length; ++i) {
            MeTestSupport.key(game, codes[i]);
        }
    }

    /** Lets fades and panel animations run out. */
    void settle() {
        MeTestSupport.frames(game, 200);
    }

    /**
     * Returns the item for the current page's row. Option rows hold an Object[] of choices, which
     * getValue(row) indexes.
     */
    Object label(int row) {
        return menu.menuView.getItems()[row];
    }

    @Test
    void musicQuestionYesTurnsPlaybackOnNoLeavesItOff() throws Exception {
        boot(true);
        // Runs frames so the question has opened before it is answered.
        MeTestSupport.frames(game, 60);
        keys(-6);
        assertTrue(game.musicEnabled);
        settle();
        assertEquals(2, menu.getState(), "the fade ends on the menu");
        assertEquals(GameScreen.getString(36), label(0), "a new player gets New game");

        boot(true);
        MeTestSupport.frames(game, 60);
        keys(-7);
        assertFalse(game.musicEnabled);
        settle();
        assertEquals(2, menu.getState());
    }

    @Test
    void pagesAndDialogsOpenAndCloseWithKeys() throws Exception {
        boot(false);
        keys(-2, -5);
        assertEquals(3, menu.menuView.getCurrentPage(), "settings");
        keys(-7);
        assertEquals(1, menu.menuView.getCurrentPage(), "the right soft key goes back a page");
        keys(-2, -2, -5);
        assertEquals(2, menu.menuView.getCurrentPage(), "help");
        int[] texts = {15, 16, 17};
        for (int i = 0; i < 3; ++i) {
            keys(-5);
            assertEquals(4, menu.getState(), "a help text");
            // Only the first character of the first wrapped line is compared, because wrapping
            // splits the help string across lines.
            assertEquals(GameScreen.getString(texts[i]).charAt(0), ((String[]) EngineTest.field(EngineTest.field(menu, "dialog"), "lines"))[0].charAt(0));
            settle();
            assertEquals(1, MenuScreen.menuMode, "shown once the opening ends");
            // Painting while the dialog is fully shown exercises its drawing path before it
            // closes.
            MeTestSupport.paint(game);
            keys(-7);
            assertEquals(2, MenuScreen.menuMode, "closing");
            settle();
            assertEquals(-1, MenuScreen.menuMode);
            assertEquals(2, menu.getState());
            // Moves to the next help row, so the loop opens texts 15, 16 and 17 in turn.
            keys(-2);
        }
        // Backs out of help, then steps down three rows to the about entry.
        keys(-7, -2, -2, -2, -5);
        assertEquals(3, menu.getState(), "about");
        settle();
        MeTestSupport.paint(game);
        keys(-7, -2, -5);
        assertEquals(14, menu.getState(), "exit asks first");
        settle();
        keys(-7);
        settle();
        assertEquals(2, menu.getState(), "no keeps the game");
        keys(-5);
        settle();
        // Reopening the exit question and answering yes should stop the game loop.
        keys(-6);
        assertEquals(Boolean.FALSE, EngineTest.field(game, "running"), "yes quits");
    }

    @Test
    void tutorialOptionIsKeptAcrossARestart() throws Exception {
        boot(false);
        keys(-2, -5, -2);
        // With tutorialOn set by boot, option row 1 shows string 53. The -4 key then flips it and
        // stores {0} in record 20.
        assertEquals(GameScreen.getString(53), ((Object[]) label(1))[menu.menuView.getValue(1)]);
        keys(-4);
        assertFalse(GameScreen.tutorialOn);
        assertArrayEquals(new byte[] {0}, SaveData.readRecord(20));
        // The static flag is reset by hand, so the later assertion can only pass if the value is
        // read back from record 20.
        GameScreen.tutorialOn = true;
        restart();
        keys(-2, -5);
        assertFalse(GameScreen.tutorialOn, "read back at the next start");
        assertEquals(GameScreen.getString(54), ((Object[]) label(1))[menu.menuView.getValue(1)]);
        keys(-2, -5);
        assertTrue(GameScreen.tutorialOn, "fire cycles the option too");
    }

    /** Records of a player who finished level 1: its figures, the progress, level 2 seeded. */
    static void finishedLevelOne(GameScreen game) {
        // 24 bytes hold the six ints written below, four bytes each. writeInt appends at
        // bufferPos, so the position is cleared first.
        SaveData.buffer = new byte[24];
        SaveData.bufferPos = 0;
        int[] figures = {83456, 7, 12, 2, 4, 1500};
        for (int i = 0; i < 6; ++i) {
            SaveData.writeInt(figures[i]);
        }
        game.writeRecord(GameScreen.levelIds[0], SaveData.buffer);
        // The progress record sits one id past the last level's record.
        game.writeRecord(GameScreen.levelIds[19] + 1, new byte[] {1, 0});
        SaveData.buffer = new byte[24];
        SaveData.bufferPos = 0;
        // Level 2 gets zero time and zero counts, which is why the level select first shows
        // "0:00:00".
        SaveData.writeInt(0);
        SaveData.writeInt(0);
        SaveData.writeInt(9);
        game.writeRecord(GameScreen.levelIds[1], SaveData.buffer);
    }

    @Test
    void levelSelectShowsSavedFiguresAndStartsTheChosenLevel() throws Exception {
        boot(false);
        finishedLevelOne(game);
        restart();
        assertEquals(GameScreen.getString(35), label(0), "Continue");
        keys(-5);
        assertEquals(11, menu.getState());
        // The cursor opens on the highest level reached, which is index 1 here.
        assertEquals(1, menu.selectedLevel, "on the level reached");
        assertEquals("0:00:00", game.elapsedTimeText);
        keys(-4);
        // With two levels reached, each step, -4 or -3, moves to the other one.
        assertEquals(0, menu.selectedLevel, "wraps within the levels reached");
        keys(-4);
        assertEquals(1, menu.selectedLevel);
        keys(-3);
        // These figures are the ones finishedLevelOne wrote, in the same order.
        assertEquals("1:23:45", game.elapsedTimeText);
        assertEquals(7, EngineTest.field(menu, "collected"));
        assertEquals(12, EngineTest.field(menu, "total"));
        assertEquals(2, EngineTest.field(menu, "secrets"));
        assertEquals(4, EngineTest.field(menu, "survivors"));
        assertEquals(1500, EngineTest.field(menu, "score"));
        MeTestSupport.paint(game);
        keys(-4, -5);
        assertEquals(6, EngineTest.field(game, "state"), "level 2 loads at once");
        assertEquals(1, EngineTest.field(game, "selectedLevel"));
    }

    @Test
    void resetDeletesProgressAndTheMenuShowsNewGame() throws Exception {
        boot(false);
        finishedLevelOne(game);
        restart();
        keys(-2, -5, -5);
        assertEquals(13, menu.getState());
        // The first yes confirms the reset. The second yes comes once the fade has settled, and
        // only after it are the three records checked as deleted.
        keys(-6);
        settle();
        keys(-6);
        assertNull(SaveData.readRecord(GameScreen.levelIds[0]));
        assertNull(SaveData.readRecord(GameScreen.levelIds[1]));
        assertNull(SaveData.readRecord(GameScreen.levelIds[19] + 1));
        keys(-7);
        settle();
        keys(-7);
        assertEquals(GameScreen.getString(36), label(0));
        keys(-5);
        assertEquals(7, EngineTest.field(game, "state"), "a new game again");
    }

    @Test
    void tapsSelectAndActivateRowsAndSoftKeyLabelsAct() throws Exception {
        boot(false);
        int top = (Integer) EngineTest.field(menu, "cachedY");
        // One row's height. For example, with cachedY 100, cachedH 150 and 5 visible rows, pitch
        // is 30, so the tap at 100 + 60 + 15 = 175 lands mid-row 2.
        int pitch = (Integer) EngineTest.field(menu, "cachedH") / (Integer) EngineTest.field(menu, "visibleRows");
        tap(120, top + 2 * pitch + pitch / 2);
        assertEquals(2, menu.menuView.selectedIndex, "a tap selects");
        assertEquals(1, menu.menuView.getCurrentPage());
        tap(120, top + 2 * pitch + pitch / 2);
        assertEquals(2, menu.menuView.getCurrentPage(), "a tap on the selected row chooses it");
        tap(200, 310);
        assertEquals(1, menu.menuView.getCurrentPage(), "the back label");
        java.lang.reflect.Field first = MenuScreen.class.getDeclaredField("firstVisible");
        first.setAccessible(true);
        // Scrolling the list by one means the top visible row maps to item 1. It is reset to 0
        // afterwards so the key presses that follow reach the about row.
        first.setInt(menu, 1);
        tap(120, top + pitch / 2);
        assertEquals(1, menu.menuView.selectedIndex, "the top row of a list scrolled by one is item 1");
        first.setInt(menu, 0);
        keys(-2, -2, -2, -5);
        settle();
        tap(200, 310);
        settle();
        assertEquals(2, menu.getState(), "the about dialog closes on its label");
    }

    @Test
    void aDragScrollsADialog() throws Exception {
        boot(false);
        keys(-2, -2, -5, -5);
        settle();
        WrappedText text = (WrappedText) EngineTest.field(menu, "dialog");
        java.lang.reflect.Field first = WrappedText.class.getDeclaredField("firstLine");
        java.lang.reflect.Field visible = WrappedText.class.getDeclaredField("visibleLines");
        first.setAccessible(true);
        visible.setAccessible(true);
        // Two visible lines make the help text taller than its view, so a drag has room to scroll
        // it.
        visible.setInt(text, 2);
        // Dragging from y 200 up to 160 should scroll down by one line. The reverse drag from 160
        // to 190 brings it back to the top.
        drag(200, 180, 160);
        assertEquals(1, first.getInt(text), "dragging up moves the text up");
        drag(160, 170, 190);
        assertEquals(0, first.getInt(text));
    }

    /** A drag at x 120 through two points, each seen by its own frames. */
    void drag(int from, int via, int to) {
        game.pointerPressed(120, from);
        MeTestSupport.frame(game, 35);
        game.pointerDragged(120, via);
        MeTestSupport.frames(game, 2);
        game.pointerDragged(120, to);
        MeTestSupport.frames(game, 2);
        game.pointerReleased(120, to);
    }

    /**
     * Runs frames after both the press and the release, so the menu handles each one as a separate
     * event.
     */
    void tap(int x, int y) {
        game.pointerPressed(x, y);
        MeTestSupport.frame(game, 35);
        game.pointerReleased(x, y);
        MeTestSupport.frame(game, 35);
    }
}
