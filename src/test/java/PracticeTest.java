/*
 * Plays practice mode, started with menu item 33, stage by stage. Each stage title is state 17,
 * and fire moves play into the next stage. The snake is placed and steered so that each stage's
 * goal is met. The two tests run in name order and share the static screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Practice on /tutorial.lvl: six stage titles, five stages, then back to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeTest {

    private static GameScreen screen;

    private static Resources head() {
        return screen.session.board.focusUnit;
    }

    private static void nextStage(int stage) {
        assertTrue(GameHarness.until(17, 8000));
        // At the title, screen.stage still holds the previous stage, for example 0 before stage 1;
        // fire then raises it.
        assertEquals(stage - 1, screen.stage);
        assertTrue(GameHarness.fireUntil(1, 5000));
        assertEquals(stage, screen.stage);
    }

    /** Presses a direction once the snake has no turn waiting, so the key is not buffered. */
    private static void press(int key) {
        long end = System.currentTimeMillis() + 3000;
        // A nextDir of -1 means no turn is waiting. The wait is capped at 3 s.
        while (head().nextDir != -1 && System.currentTimeMillis() < end) {
            GameHarness.sleep(5);
        }
        GameHarness.key(key);
    }

    @Test
    public void a_stagesRunInOrderAndReturnToTheMenu() {
        screen = GameHarness.toMainMenu();
        // Kept so the end of the test can check that practice left the high-score table object in
        // place.
        Object[] table = GameScreen.highScores[0];
        GameHarness.select(33);
        assertTrue(GameHarness.until(17, 10000));
        assertTrue(GameScreen.isPractice);
        nextStage(1);
        GameHarness.place(head(), 4, 12, 3);
        press(GameHarness.UP);
        press(GameHarness.RIGHT);
        press(GameHarness.LEFT);
        GameHarness.frames(2);
        // Up, right and left have not ended the stage; only the down key that follows does.
        assertEquals(1, GameScreen.screenState);
        press(GameHarness.DOWN);
        nextStage(2);
        GameHarness.place(head(), 3, 12, 3);
        // Clears the cell in the snake's path.
        GameBoard.tileMap[12][6] = 0;
        nextStage(3);
        GameHarness.place(head(), 8, 4, 3);
        nextStage(4);
        GameHarness.place(head(), 10, 3, 0);
        nextStage(5);
        GameScreen.unlockBonus = true;
        GameHarness.place(head(), 3, 12, 3);
        // frameCount - 1 is the value SuspendTest finds where the board puts a block, so this sets
        // a block in the snake's path.
        GameBoard.tileMap[12][6] = (byte) (GameBoard.frameCount - 1);
        // The alert ends the stage 4 s after the block, also when the grey snake crashed meanwhile.
        while (GameScreen.screenState == 1) {
            GameHarness.sleep(5);
        }
        // State 4 means the grey snake crashed, and its panel has to be dismissed with fire.
        if (GameScreen.screenState == 4) {
            GameHarness.waitPanel();
            GameHarness.key(GameHarness.FIRE);
        }
        assertTrue(GameHarness.until(17, 10000));
        assertTrue(GameHarness.fireUntil(15, 5000));
        assertTrue(GameHarness.until(2, 20000));
        assertTrue(screen.currentMenu == GameScreen.mainMenu);
        // The same object is still in place, so practice did not replace the table.
        assertTrue(GameScreen.highScores[0] == table);
    }

    @Test
    public void b_dyingInPracticeCostsNoLife() {
        screen = GameHarness.toMainMenu();
        GameHarness.select(33);
        nextStage(1);
        GameHarness.place(head(), 11, 12, 3);
        assertTrue(GameHarness.until(4, 5000));
        GameHarness.waitPanel();
        // timeLeft is still 3 after the crash.
        assertEquals(3, screen.session.timeLeft);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.until(1, 8000));
        // After the crash the game returns to stage 1 rather than moving on.
        assertEquals(1, screen.stage);
    }
}
