/*
 * Takes the game from its start through loading, splash and intro to the main menu, then tries the
 * main menu's jobs. These cover moving the highlight and going back, the help pages, the credits,
 * the sound switch and how it is saved, the high-score table, coming back after a call, a music
 * track that did not load, and exit. Each test begins with GameHarness.toMainMenu, which returns
 * at once if the main menu is already showing and plays the intro otherwise. Most tests end by
 * leaving their submenus with the right soft key, so the next test finds the main menu. The z_
 * prefix runs the exit test last, because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game starting to its menus, and the jobs of the main menu. Runs in the order of the names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_startsThroughLoadingSplashAndIntroToTheMainMenu() {
        // The first start of the MIDlet in this test run.
        GameScreen screen = GameHarness.start();
        // Every resourceTable row is loaded, so the loading bar is full.
        assertEquals(GameScreen.screenWidth, SnakeMidlet.countEnabled(SnakeMidlet.resourceTable, GameScreen.screenWidth));
        assertTrue(GameHarness.until(10, 5000));
        long splash = System.currentTimeMillis();
        assertTrue(GameHarness.until(7, 5000));
        // The splash (state 10) stays up for more than a second before the intro (state 7).
        assertTrue(System.currentTimeMillis() - splash > 1000);
        // The intro ignores the key until its prompt shows.
        screen.keyPressed(53);
        assertEquals(7, GameScreen.screenState);
        GameHarness.toMainMenu();
        // Texts 32 to 35, then 60, then 36 to 38, in that order.
        String[] expected = {SnakeMidlet.getText(32), SnakeMidlet.getText(33), SnakeMidlet.getText(34), SnakeMidlet.getText(35),
            SnakeMidlet.getText(60), SnakeMidlet.getText(36), SnakeMidlet.getText(37), SnakeMidlet.getText(38)};
        assertEquals(java.util.Arrays.asList(expected), java.util.Arrays.asList(screen.currentMenu));
        // On reaching the menu, music track 0 is playing.
        assertNotNull(SnakeCanvas.currentPlayer);
        assertEquals(0, SnakeCanvas.currentTrack);
        assertEquals(Player.STARTED, ((Player) SnakeCanvas.currentPlayer).getState());
    }

    @Test
    public void b_movesTheHighlightAndGoesBack() {
        GameScreen screen = GameHarness.toMainMenu();
        GameHarness.key(GameHarness.DOWN);
        GameHarness.waitMenu();
        // 56 is the 8 key and moves down like DOWN, so two steps from 0 give index 2.
        GameHarness.key(56);
        GameHarness.waitMenu();
        assertEquals(2, screen.menuIndex);
        GameHarness.key(GameHarness.UP);
        GameHarness.waitMenu();
        // 50 is the 2 key and moves up; with UP before and after it, the highlight goes from 2
        // back to 0.
        GameHarness.key(50);
        GameHarness.waitMenu();
        GameHarness.key(GameHarness.UP);
        GameHarness.waitMenu();
        assertEquals(0, screen.menuIndex);
        // The left soft key selects like fire; the right soft key leaves a submenu.
        GameHarness.key(GameHarness.LEFT_SOFT);
        GameHarness.waitMenu();
        assertTrue(screen.currentMenu == GameScreen.optionsMenu);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitMenu();
        assertTrue(screen.currentMenu == GameScreen.mainMenu);
    }

    @Test
    public void c_helpPagesOpenAndScroll() {
        GameScreen screen = GameHarness.toMainMenu();
        // Text 36 opens the help submenu, whose first entry is text 40.
        GameHarness.select(36);
        GameHarness.waitMenu();
        assertEquals(SnakeMidlet.getText(40), screen.currentMenu[0]);
        GameHarness.select(42);
        assertTrue(GameHarness.until(11, 5000));
        GameHarness.waitPanel();
        assertTrue(screen.listItems == GameScreen.infoMenus[2]);
        // The page has more rows than it shows, so DOWN and UP move scrollOffset to 1 and back to
        // 0.
        assertTrue(screen.listItems.length > screen.visibleCount);
        GameHarness.key(GameHarness.DOWN);
        assertEquals(1, screen.scrollOffset);
        GameHarness.key(GameHarness.UP);
        assertEquals(0, screen.scrollOffset);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitMenu();
        // Leaving the page returns to the help submenu, the array held in difficultyMenu; the
        // second right soft key goes back to the main menu.
        assertTrue(screen.currentMenu == GameScreen.difficultyMenu);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitMenu();
    }

    @Test
    public void d_aboutShowsTheCredits() {
        GameScreen screen = GameHarness.toMainMenu();
        // Text 37 opens the credits in state 12.
        GameHarness.select(37);
        assertTrue(GameHarness.until(12, 5000));
        GameHarness.waitPanel();
        assertTrue(screen.listItems == GameScreen.creditsText);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitMenu();
        assertTrue(screen.currentMenu == GameScreen.mainMenu);
    }

    @Test
    public void e_soundOffStopsTheMusicAndIsSaved() {
        GameScreen screen = GameHarness.toMainMenu();
        GameHarness.select(34);
        GameHarness.waitMenu();
        // The first row reads text 58, a colon and the current setting, text 19 while the sound is
        // on.
        assertEquals(SnakeMidlet.getText(58) + ": " + SnakeMidlet.getText(19), screen.currentMenu[0]);
        GameHarness.select(GameScreen.soundMenu[0]);
        // Choosing text 20 turns the sound off; the player is dropped, and the row's label changes
        // to match.
        GameHarness.select(20);
        GameHarness.waitMenu();
        assertFalse(GameScreen.soundEnabled);
        assertEquals(null, SnakeCanvas.currentPlayer);
        assertEquals(SnakeMidlet.getText(58) + ": " + SnakeMidlet.getText(20), screen.currentMenu[0]);
        // The setting is written when the game saves and read back at the next start.
        GameScreen.saveScores();
        GameScreen.soundEnabled = true;
        GameScreen.loadScores();
        assertFalse(GameScreen.soundEnabled);
        GameHarness.select(GameScreen.soundMenu[0]);
        // Choosing text 19 turns the sound on again, and the music starts playing.
        GameHarness.select(19);
        GameHarness.waitMenu();
        assertTrue(GameScreen.soundEnabled);
        assertEquals(Player.STARTED, ((Player) SnakeCanvas.currentPlayer).getState());
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitMenu();
    }

    @Test
    public void f_highScoreTableShowsTenDefaultRows() {
        GameScreen screen = GameHarness.toMainMenu();
        GameHarness.select(35);
        // Text 35 opens the mode list, and text 24 shows mode 2's table in state 9.
        GameHarness.select(24);
        assertTrue(GameHarness.until(9, 5000));
        assertEquals(2, screen.scoreSlot);
        Object[] table = GameScreen.highScores[2];
        assertEquals(20, table.length);
        // Each of the ten default rows has text 56 as its name and a score of 0.
        for (int i = 0; i < 20; i += 2) {
            assertEquals(SnakeMidlet.getText(56), table[i]);
            assertEquals(new Integer(0), table[i + 1]);
        }
        GameHarness.waitPanel();
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitMenu();
        // The first right soft key goes back to the mode list, the second to the main menu.
        assertTrue(screen.currentMenu == GameScreen.modeMenu);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitMenu();
    }

    @Test
    public void g_tableSeenWithoutAGameOffersNoUpload() throws Exception {
        GameScreen screen = GameHarness.toMainMenu();
        GameHarness.select(35);
        GameHarness.select(22);
        assertTrue(GameHarness.until(9, 5000));
        // Back from a call (the host pauses the game, then hides it), the table has the left key;
        // with no game it leads to the menu.
        screen.midlet.pauseApp();
        screen.hideNotify();
        screen.midlet.startApp();
        screen.showNotify();
        assertTrue(GameHarness.until(9, 5000));
        GameHarness.waitPanel();
        // The table shows a left-key option after coming back; with no game running, that key goes
        // to the main menu (state 2).
        assertTrue(screen.hasLeftArrow);
        GameHarness.key(GameHarness.LEFT_SOFT);
        GameHarness.waitMenu();
        assertEquals(2, GameScreen.screenState);
        assertTrue(screen.currentMenu == GameScreen.mainMenu);
    }

    /**
     * If playTrack keeps waiting on the empty slot, the timeout ends the test instead of blocking
     * the run.
     */
    @Test(timeout = 30000)
    public void h_aTrackThatDidNotLoadIsNotPlayed() {
        GameHarness.toMainMenu();
        Object track = SnakeCanvas.players[1];
        SnakeCanvas.players[1] = null;
        try {
            SnakeCanvas.playTrack(1, 0);
            assertNull(SnakeCanvas.currentPlayer);
        } finally {
            // The track is put back so that later playTrack calls find it.
            SnakeCanvas.players[1] = track;
        }
    }

    @Test
    public void z_exitSavesAndEndsTheMidlet() {
        GameHarness.toMainMenu();
        // Set just before exit; reading it back from the store after exit shows that the exit
        // saved it.
        GameScreen.playerName = "Quitter";
        GameHarness.select(38);
        // Gives the exit time to save and stop before running is checked.
        GameHarness.sleep(500);
        assertFalse(GameScreen.running);
        GameScreen.playerName = "";
        GameScreen.loadScores();
        assertEquals("Quitter", GameScreen.playerName);
    }
}
