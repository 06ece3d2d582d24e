/*
 * Exercises four game modes and the pause menu by starting each game through GameHarness, either
 * directly with play or by walking the main menu. Each test then moves the focused unit with
 * place, writes item values straight into GameBoard.tileMap, steps frames and waits for numbered
 * screen states with a timeout in milliseconds. State 1 is the running game throughout. The
 * methods run in name order and share the static GameScreen and GameBoard state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The other four modes and the pause menu, each a new game started from the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

    /** A row away from the computer's short snake, so that the player's run does not meet it. */
    private static int rowAwayFrom(Resources computer) {
        // Keeps at least four rows between the two snakes: a computer on row 6 sends the player to
        // row 11, one on row 7 sends it to row 3.
        return computer.tileY < 7 ? 11 : 3;
    }

    @Test
    public void a_versusComputerSnakeGrowsAndItsDeathCompletesTheLevel() {
        GameSession session = GameHarness.play(1, 2);
        assertEquals(2, session.board.units.size());
        Resources player = session.board.focusUnit;
        // units is read with elementAt, so its elements come back untyped and need the cast.
        Resources computer = (Resources) session.board.units.elementAt(1);
        assertTrue(computer.autoMove);
        // This is the sprite that the second argument of play(1, 2) is expected to select.
        assertTrue(player.sprite == Resources.spriteByColor[2]);
        GameHarness.place(player, 3, rowAwayFrom(computer), 3);
        GameHarness.frames(6);
        assertTrue(player.stepCount > 2);
        assertTrue(computer.stepCount > 2);
        // Drawing is switched off for 200 ms before die() is called from the test thread, and
        // switched back on afterwards.
        GameScreen.renderEnabled = false;
        GameHarness.sleep(200);
        computer.die();
        GameScreen.renderEnabled = true;
        // The computer's death alone should lead to state 13 within 5 s, with the player left
        // alive.
        assertTrue(GameHarness.until(13, 5000));
        assertFalse(player.dying);
        // Once the level's four spawn points are used up, a snake is placed at (1, 1).
        int[] spawn = null;
        // Only the fifth result is kept and checked.
        for (int i = 0; i < 5; i++) {
            spawn = session.board.takeSpawnPoint();
        }
        assertEquals(1, spawn[0]);
        assertEquals(1, spawn[1]);
        assertTrue(GameHarness.fireUntil(1, 20000));
    }

    @Test
    public void b_battleItemsUseTurnsAndRunningOutEndsTheRound() {
        GameSession session = GameHarness.play(2, 0);
        assertEquals(2, session.board.units.size());
        Resources player = session.board.focusUnit;
        // With no turns left, the next item eaten should end the round.
        session.playerTurns = 0;
        int row = rowAwayFrom((Resources) session.board.units.elementAt(1));
        GameHarness.place(player, 3, row, 3);
        // Puts item value 1 at column 6 of the player's row, in the path of a run that starts at
        // column 3.
        GameBoard.tileMap[row][6] = 1;
        assertTrue(GameHarness.until(4, 5000));
        // The item leaves the turn count at 0 and adds 100 to the score.
        assertEquals(0, session.playerTurns);
        assertEquals(100, session.score);
        assertTrue(GameHarness.until(13, 5000));
        assertTrue(GameHarness.fireUntil(1, 20000));
    }

    @Test
    public void c_survivalEatingDoesNotGrowAndACrashEndsTheGame() {
        GameSession session = GameHarness.play(3, 0);
        Resources player = session.board.focusUnit;
        GameHarness.place(player, 3, 10, 3);
        // In this mode, item value 2 is worth 500 points.
        GameBoard.tileMap[10][6] = 2;
        GameHarness.frames(10);
        assertEquals(500, session.score);
        // The count stays at 2 after eating, so the snake has not grown.
        assertEquals(2, player.stepCount);
        assertTrue(GameHarness.until(4, 5000));
        assertTrue(GameHarness.until(16, 5000));
        // The score is cleared before the game ends, and the test then expects state 2, the main
        // menu.
        session.score = 0;
        assertTrue(GameHarness.fireUntil(2, 20000));
    }

    @Test
    public void d_classicStartsWithoutColourOnTheOpenBoard() {
        GameScreen screen = GameHarness.toMainMenu();
        GameHarness.select(32);
        GameHarness.select(GameScreen.optionsMenu[4]);
        GameHarness.frames(2);
        assertFalse(screen.currentMenu == GameScreen.colorMenu);
        // Its result is not asserted; only the later state 1 is.
        GameHarness.until(14, 20000);
        assertTrue(GameHarness.until(1, 10000));
        GameSession session = screen.session;
        assertEquals(4, session.mode);
        assertTrue(session.board.cursorSprite == GameBoard.paletteSprite);
        assertTrue(GameBoard.activeSprite == GameBoard.backgroundSprite);
        // The loops skip the outer ring of cells, so only the open interior is checked against 32.
        for (int row = 1; row < GameBoard.tileMap.length - 1; row++) {
            for (int col = 1; col < GameBoard.tileMap[0].length - 1; col++) {
                assertTrue(GameBoard.tileMap[row][col] < 32);
            }
        }
    }

    @Test
    public void e_pauseMenuContinuesTheSameGame() {
        GameScreen screen = GameHarness.start();
        GameSession session = screen.session;
        Resources player = session.board.focusUnit;
        // The snake starts only three free cells from what lies ahead; here it has room to go on.
        GameHarness.place(player, 3, 6, 3);
        GameHarness.key(GameHarness.LEFT_SOFT);
        GameHarness.waitMenu();
        assertTrue(screen.currentMenu == GameScreen.pauseMenu);
        assertEquals(SnakeMidlet.getText(39), screen.currentMenu[0]);
        int x = player.tileX;
        int y = player.tileY;
        // While the pause menu is shown, ten frames must leave the head where it was.
        GameHarness.frames(10);
        assertEquals(x, player.tileX);
        assertEquals(y, player.tileY);
        GameHarness.select(39);
        assertTrue(GameHarness.until(1, 5000));
        GameHarness.frames(2);
        assertTrue(screen.session == session);
        int moved = Math.abs(player.tileX - x) + Math.abs(player.tileY - y);
        // Within the two frames after play resumes, the head moves one or two cells, so it goes on
        // from the same spot.
        assertTrue(moved >= 1 && moved <= 2);
    }
}
