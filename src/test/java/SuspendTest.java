import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The host pausing the game or hiding its canvas, and the codes typed on the number keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuspendTest {

    /** Types the digits one after another, well within 1.5 s of each other. */
    private static void type(String digits) {
        // Two frames between keys keep each digit well inside the 1.5 s limit, unlike in
        // f_slowTypingDoesNothing.
        for (int i = 0; i < digits.length(); i++) {
            GameScreen.instance.keyPressed(digits.charAt(i));
            GameHarness.frames(2);
        }
    }

    private static void musicRestarts(int track) {
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the music restart to be carried out.
        while (GameScreen.restartPending && System.currentTimeMillis() < end) {
            GameHarness.sleep(5);
        }
        assertFalse(GameScreen.restartPending);
        assertEquals(track, SnakeCanvas.currentTrack);
        assertEquals(Player.STARTED, ((Player) SnakeCanvas.currentPlayer).getState());
    }

    /** The same snake goes on from where it stopped. */
    private static void movesOn(Resources head, int x) {
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for one step; direction 3 moves tileX up by one.
        while (head.tileX == x && System.currentTimeMillis() < end) {
            GameHarness.sleep(5);
        }
        assertEquals(x + 1, head.tileX);
        assertFalse(head.dying);
    }

    @Test
    public void a_pausedMenuComesBackAsItWas() throws Exception {
        GameScreen screen = GameHarness.toMainMenu();
        SnakeMidlet midlet = screen.midlet;
        midlet.pauseApp();
        // Pausing the MIDlet gives state 18 even on the menu, and starting it again restores state
        // 2.
        assertEquals(18, GameScreen.screenState);
        midlet.startApp();
        assertEquals(2, GameScreen.screenState);
        GameHarness.waitMenu();
        assertTrue(screen.currentMenu == GameScreen.mainMenu);
    }

    /**
     * Suspends a running game, by the host pausing the MIDlet or by another screen over the
     * canvas, and checks that it stands still in state 18 and comes back with its music.
     */
    private static void suspendAndResume(boolean host) throws Exception {
        GameScreen screen = GameScreen.instance;
        GameSession session = screen.session;
        Resources head = session.board.focusUnit;
        GameHarness.place(head, 3, 10, 3);
        if (host) {
            screen.midlet.pauseApp();
        } else {
            // Hiding the canvas releases the music player.
            screen.hideNotify();
            assertEquals(null, SnakeCanvas.currentPlayer);
        }
        assertEquals(18, GameScreen.screenState);
        int x = head.tileX;
        GameHarness.frames(5);
        // Five frames in state 18 leave the snake where it was.
        assertEquals(x, head.tileX);
        if (host) {
            screen.midlet.startApp();
        } else {
            screen.showNotify();
        }
        // Resuming goes straight back to play in state 1, not to a menu.
        assertEquals(1, GameScreen.screenState);
        movesOn(head, x);
        musicRestarts(1);
        assertTrue(screen.session == session);
    }

    @Test
    public void b_pausedGameComesBackWithItsMusic() throws Exception {
        GameHarness.play(0, 0);
        suspendAndResume(true);
    }

    @Test
    public void c_hiddenCanvasComesBackToTheSameGame() throws Exception {
        // The snake of the last test has run into the border by now; fire starts it again.
        assertTrue(GameHarness.until(4, 8000));
        assertTrue(GameHarness.fireUntil(1, 8000));
        suspendAndResume(false);
    }

    @Test
    public void d_gameCodesPlaceABlockReverseTheKeysAndCompleteTheLevel() {
        assertTrue(GameHarness.until(4, 8000));
        // Typed in state 4 after the crash, this code turns cheat mode on; typed again at the end,
        // it turns it off.
        type("7391");
        assertTrue(GameScreen.cheatMode);
        assertTrue(GameHarness.fireUntil(1, 8000));
        GameSession session = GameScreen.instance.session;
        Resources head = session.board.focusUnit;
        GameHarness.place(head, 3, 3, 0);
        // The keys are frozen, so the digits of the codes do not steer the snake.
        type("33319");
        // REVERSE makes the next block's outcome the reversed keys.
        GameHarness.place(head, 3, 3, 0);
        type("7383773");
        assertTrue(GameScreen.unlockBonus);
        GameHarness.place(head, 3, 10, 3);
        // Item 8 lies two cells ahead, and reaching it sets session.reversed.
        GameBoard.tileMap[10][5] = 8;
        GameHarness.frames(8);
        assertTrue(session.reversed);
        // ...PILL asks the board for a block on one random cell, so it may take a few tries.
        for (int i = 0; i < 30 && session.board.blockX == 0; i++) {
            GameHarness.place(head, 1, 11, 2);
            type("333745");
            // The board's own timer may have put a block down meanwhile; placing clears it.
            GameHarness.place(head, 1, 11, 2);
            type("5");
            // The digits typed here leave unlockAll off.
            assertFalse(GameScreen.unlockAll);
        }
        assertTrue(GameBoard.tileMap[session.board.blockY][session.board.blockX] == GameBoard.frameCount - 1);
        // This code completes the level, giving state 13.
        type("53835");
        assertEquals(13, GameScreen.screenState);
        // Unfreezes the keys before cheat mode is turned off again.
        type("33319");
        type("7391");
        assertFalse(GameScreen.cheatMode);
    }

    @Test
    public void e_cheatCodesToggleOverlayFreezeAndPause() {
        GameScreen screen = GameScreen.instance;
        type("7391");
        assertTrue(GameScreen.cheatMode);
        type("46366633");
        // The same code toggles the overlay on and off.
        assertTrue(GameScreen.debugOverlay);
        type("46366633");
        assertFalse(GameScreen.debugOverlay);
        type("33319");
        assertTrue(screen.frozen);
        int state = GameScreen.screenState;
        // While the keys are frozen, FIRE does not change the state.
        screen.keyPressed(GameHarness.FIRE);
        GameHarness.frames(3);
        assertEquals(state, GameScreen.screenState);
        type("33319");
        assertFalse(screen.frozen);
        // '#' pauses to state 18, and a second '#' returns to the state before.
        screen.keyPressed('#');
        assertEquals(18, GameScreen.screenState);
        screen.keyPressed('#');
        assertEquals(state, GameScreen.screenState);
    }

    @Test
    public void f_slowTypingDoesNothing() {
        boolean cheat = GameScreen.cheatMode;
        for (int i = 0; i < 4; i++) {
            GameScreen.instance.keyPressed("7391".charAt(i));
            // 1.7 s between digits is over the 1.5 s limit, so the code is not taken.
            GameHarness.sleep(1700);
        }
        assertEquals(cheat, GameScreen.cheatMode);
    }
}
