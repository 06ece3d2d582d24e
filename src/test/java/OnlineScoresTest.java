/*
 * Uploads scores to a score server that the class starts as a child process, then checks the ranks
 * it returns, the online table it serves and the error shown once it is gone. The tests must run
 * in name order because they share the process and the field uploaded. Test a stores two scores,
 * test b reads them back, and test c stops the server before it uploads again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Uploading and viewing online scores against the stand-in score server of stubs/. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {

    private static Process server;
    /**
     * Score of the first upload in a, which b expects to find in the server's table.
     */
    private static int uploaded;

    @BeforeClass
    public static void startServer() throws Exception {
        // Uses the java binary of the JVM that runs the tests to launch the server's single source
        // file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merges the error stream into standard output, so one reader sees everything the server
        // prints.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its start line, which it does after it has begun
        // listening, so no upload is sent too early.
        assertTrue(out.readLine().startsWith("score server"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** From the local table of state 9: the left soft key, then the answer (text 67 or 68). */
    private static void upload(int answer) {
        assertTrue(GameHarness.until(9, 5000));
        // The panel needs a few frames and must be ready before the soft key is sent.
        GameHarness.frames(3);
        GameHarness.waitPanel();
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.until(20, 5000));
        GameHarness.select(answer);
    }

    private static String join(String[] lines) {
        // lines must have at least one element: {"a", "b"} gives "a b".
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }

    @Test
    public void a_uploadedScoresAreRanked() {
        GameSession session = GameHarness.toNameForm(3000);
        GameScreen screen = GameScreen.instance;
        GameScreen.nameField.setString("Ann");
        // Submits the form the way the submit command would.
        screen.commandAction(SnakeCanvas.submitCommand, GameScreen.nameForm);
        uploaded = session.score;
        upload(67);
        assertTrue(GameHarness.until(22, 5000));
        // Against an empty table the server inserts at index 0 and answers rank 0 + 1 = 1.
        assertEquals(SnakeMidlet.formatText(70, new String[] {"1"}), screen.textLines[0]);
        assertTrue(GameHarness.fireUntil(23, 5000));
        assertEquals("Ann", GameScreen.onlineScores[0][0]);
        // A second, lower score ranks below it.
        GameHarness.frames(2);
        GameScreen.playerName = "Bob";
        session.score = 100;
        // Forcing state 9 reuses the upload path without playing a second game.
        GameScreen.screenState = 9;
        upload(67);
        assertTrue(GameHarness.until(22, 5000));
        // The server moves past every entry whose score is at least the new one, so Bob's 100
        // ranks 2 whenever Ann's score is 100 or more.
        assertEquals(SnakeMidlet.formatText(70, new String[] {"2"}), screen.textLines[0]);
    }

    @Test
    public void b_onlineTableShowsWhatTheServerHolds() {
        assertTrue(GameHarness.fireUntil(23, 5000));
        GameHarness.waitPanel();
        GameHarness.key(GameHarness.LEFT_SOFT);
        GameScreen screen = GameHarness.toMainMenu();
        // Blanking the cached table means its values can only come from the server.
        GameScreen.onlineScores[0] = new Object[20];
        screen.onlineHighScores = false;
        GameHarness.select(60);
        assertTrue(GameHarness.until(19, 5000));
        GameHarness.waitMenu();
        assertTrue(screen.currentMenu == GameScreen.modeMenu);
        GameHarness.select(22);
        assertTrue(GameHarness.until(23, 5000));
        Object[] table = GameScreen.onlineScores[0];
        assertEquals("Ann", table[0]);
        // The table holds name and score pairs one after the other, with scores as Integers.
        assertEquals(new Integer(uploaded), table[1]);
        assertEquals("Bob", table[2]);
        assertEquals(new Integer(100), table[3]);
        assertNull(table[4]);
    }

    @Test
    public void c_serverDownShowsTheMessageAndReturnsToTheMenu() throws Exception {
        server.destroy();
        // Waiting for the process to exit ensures nothing is listening when the upload is tried.
        server.waitFor();
        GameScreen screen = GameScreen.instance;
        GameHarness.waitPanel();
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitMenu();
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitMenu();
        assertTrue(screen.currentMenu == GameScreen.mainMenu);
        GameScreen.screenState = 9;
        upload(67);
        assertTrue(GameHarness.until(22, 10000));
        // The message can wrap over several lines, so they are joined before the comparison.
        assertEquals(SnakeMidlet.getText(66), join(screen.textLines));
        GameHarness.waitPanel();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitMenu();
        assertTrue(screen.currentMenu == GameScreen.mainMenu);
        // No uploads nothing and returns to the menu.
        GameScreen.screenState = 9;
        upload(68);
        GameHarness.waitMenu();
        assertTrue(screen.currentMenu == GameScreen.mainMenu);
    }
}
