/*
 * Plays one arcade game through GameHarness from the colour menu to game over, each test going on
 * from where the one before left it. The first test stores the session in a static field, and the
 * later tests read it through head(), so they only work in the name-sorted order and after that
 * first test. A test puts the head where it wants with GameHarness.place, writes item values into
 * GameBoard.tileMap, then waits for frames or screen states before it checks facing, score, lives
 * and level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One arcade game from the colour menu to game over. Runs in the order of the names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {

    /**
     * Set only by the first test and shared by the rest.
     */
    private static GameSession session;

    private static Resources head() {
        return session.board.focusUnit;
    }

    @Test
    public void a_snakeOfTheChosenColourMovesTurnsAndEats() {
        // Mode 0 with colour entry 1; play returns once the countdown is over and two frames have
        // run.
        session = GameHarness.play(0, 1);
        assertEquals(0, session.mode);
        assertTrue(head().sprite == Resources.spriteByColor[1]);
        GameHarness.place(head(), 3, 10, 3);
        // tileMap is indexed [row][col], so this puts item 2 on row 10 at column 6, ahead of the
        // head, which moves towards higher x while facing 3.
        GameBoard.tileMap[10][6] = 2;
        GameHarness.frames(4);
        assertTrue(head().tileX > 3);
        // Reversing is refused and the snake goes on.
        GameHarness.key(GameHarness.LEFT);
        GameHarness.frames(3);
        assertEquals(3, head().facing);
        GameHarness.frames(8);
        // The session starts with a score of 0, so the whole 500 comes from the one item eaten.
        assertEquals(500, session.score);
        GameHarness.key(GameHarness.UP);
        GameHarness.frames(6);
        assertEquals(2, head().facing);
        assertTrue(head().tileY < 10);
        // GameSession.draw compares stepCount with stepLimit in mode 0, and the default limit of
        // 20 is far enough off that the level goes on.
        assertEquals(5, head().stepCount);
    }

    @Test
    public void b_warpMovesTheHeadToItsPartnerAndAnArrowTurnsIt() {
        // place clears only tile values 0 to 31, so the level's cells of 32 and above, such as the
        // warp and the arrow, are left on the board.
        GameHarness.place(head(), 9, 3, 3);
        GameHarness.frames(10);
        assertEquals(11, head().tileY);
        assertEquals(3, head().facing);
        GameHarness.place(head(), 7, 4, 0);
        GameHarness.frames(10);
        assertEquals(7, head().tileY);
        assertEquals(1, head().facing);
    }

    @Test
    public void c_greyBlockReversesTheKeysForSevenSeconds() {
        GameScreen.unlockBonus = true;
        GameHarness.place(head(), 3, 10, 3);
        GameBoard.tileMap[10][5] = 8;
        GameHarness.frames(8);
        // GameSession.draw sets reversed when a turn ends with result 0.
        assertTrue(session.reversed);
        assertTrue(head().sprite == Resources.spriteByColor[4]);
        // Up now turns the snake down.
        GameHarness.key(GameHarness.UP);
        GameHarness.frames(6);
        // Facing 0 where the same key gave facing 2 in the first test.
        assertEquals(0, head().facing);
        // Seven seconds on, the keys and the colour come back.
        GameHarness.place(head(), 3, 10, 3);
        // The HUD shows the outcome while currentMillis minus pausedTime is at most 7000 ms;
        // backdated by 6800, that window closes 200 ms into the sleep.
        session.pausedTime = System.currentTimeMillis() - 6800;
        GameHarness.sleep(1000);
        assertFalse(session.reversed);
        assertTrue(head().sprite == Resources.spriteByColor[1]);
    }

    @Test
    public void d_crashCostsALifeAndFireRestartsAfterACountdown() {
        int score = session.score;
        GameHarness.place(head(), 11, 10, 3);
        assertTrue(GameHarness.until(4, 5000));
        GameHarness.waitPanel();
        // Lives start at 3 and the death screen counts one off.
        assertEquals(2, session.timeLeft);
        GameHarness.key(GameHarness.FIRE);
        // State 14 runs GameSession.run on a new thread; newLevel is false by now, so the board is
        // reset rather than loaded again.
        assertTrue(GameHarness.until(14, 5000));
        // A plain wait, because until(1) would also wait out the countdown that this test watches.
        while (GameScreen.screenState != 1) {
            GameHarness.sleep(5);
        }
        // The snake stands still through 3, 2, 1 and GO, and moves after it.
        int x = head().tileX;
        int y = head().tileY;
        GameHarness.frames(30);
        assertEquals(x, head().tileX);
        assertEquals(y, head().tileY);
        assertTrue(GameHarness.until(1, 2000));
        GameHarness.frames(3);
        assertTrue(head().tileX != x || head().tileY != y);
        assertFalse(head().dying);
        // restart() only reloads, so the score and the lives stay as they were.
        assertEquals(score, session.score);
        assertEquals(2, session.timeLeft);
    }

    @Test
    public void e_levelCompleteCountsTheBonusAndLoadsTheNextLevel() {
        // In mode 0, draw switches to state 13 once head.stepCount reaches this limit.
        session.stepLimit = 5;
        GameHarness.place(head(), 3, 10, 3);
        GameBoard.tileMap[10][6] = 0;
        assertTrue(GameHarness.until(13, 5000));
        GameHarness.waitPanel();
        // Ten seconds played: a bonus of (200 - 10) * 20, no multiple of the 133 counted a frame.
        session.startTime = System.currentTimeMillis() - 10100;
        int score = session.score;
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.until(14, 20000));
        assertEquals(score + 3800, session.score);
        assertTrue(GameHarness.until(1, 5000));
        // nextLevel moves currentPhase from 0 to 1, and levelTimes[1] is 2, so /2.lvl is loaded.
        assertEquals(2, session.board.levelNumber);
    }

    @Test
    public void f_gameOverWithoutAHighScoreReturnsToTheMenu() {
        // With no lives and a score of 0, the game-over screen (state 16) leads on to the menu,
        // not to the name form.
        session.score = 0;
        session.timeLeft = 0;
        GameHarness.place(head(), 11, 11, 3);
        assertTrue(GameHarness.until(16, 5000));
        assertTrue(GameHarness.fireUntil(2, 20000));
        GameScreen screen = GameScreen.instance;
        assertFalse(screen.inGame);
        assertNull(screen.session);
        assertTrue(screen.currentMenu == GameScreen.mainMenu);
    }
}
