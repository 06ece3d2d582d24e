/*
 * Checks the high-score path: the name form after a game over, where a new score goes in a mode's
 * table, which scores qualify, and how loadScores behaves with a damaged or missing record store.
 * Each table is an Object[20] of ten pairs, a name at an even index and its Integer score just
 * after it. The first test plays a real game to the name form; the others call the static
 * GameScreen methods directly on tables made by table(). The last test swaps the emulator's record
 * store manager for reflection proxies and puts the real one back in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

/** The name entry after a game over, and the rules of the saved tables. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

    /**
     * Ten entries P0 to P9 whose scores fall by step from top: table(1000, 100) gives 1000, 900,
     * down to 100, and table(0, 0) gives all zeros.
     */
    private static Object[] table(int top, int step) {
        Object[] table = new Object[20];
        for (int i = 0; i < 10; i++) {
            table[i * 2] = "P" + i;
            table[i * 2 + 1] = new Integer(top - i * step);
        }
        return table;
    }

    @Test
    public void a_qualifyingScoreIsEnteredWithTheNameAndShownInTheTable() {
        GameSession session = GameHarness.toNameForm(5000);
        GameScreen screen = GameScreen.instance;
        Display display = Display.getDisplay(screen.midlet);
        assertTrue(display.getCurrent() == GameScreen.nameForm);
        // The field is filled in beforehand with text 56.
        assertEquals(SnakeMidlet.getText(56), GameScreen.nameField.getString());
        // An empty name is not submitted.
        GameScreen.nameField.setString("");
        // A submit with the field empty leaves the form in state 18.
        screen.commandAction(SnakeCanvas.submitCommand, GameScreen.nameForm);
        assertEquals(18, GameScreen.screenState);
        GameScreen.nameField.setString("Ann");
        screen.commandAction(SnakeCanvas.submitCommand, GameScreen.nameForm);
        assertTrue(GameHarness.until(9, 5000));
        GameHarness.sleep(300);
        // scoreSlot is the mode whose table is shown, here mode 0.
        assertEquals(0, screen.scoreSlot);
        assertEquals("Ann", GameScreen.highScores[0][0]);
        assertEquals(new Integer(session.score), GameScreen.highScores[0][1]);
        // Index 2 is the name of the second row: the old first row, pushed down one place by the
        // insert.
        assertEquals(SnakeMidlet.getText(56), GameScreen.highScores[0][2]);
        // Read back as at the next start.
        GameScreen.highScores[0] = new Object[20];
        GameScreen.playerName = "";
        GameScreen.loadScores();
        assertEquals("Ann", GameScreen.highScores[0][0]);
        assertEquals("Ann", GameScreen.playerName);
    }

    @Test
    public void b_scoreIsInsertedBeforeTheFirstEntryItBeats() {
        GameHarness.start();
        GameScreen.highScores[1] = table(1000, 100);
        // 550 lies between P4 (600) and P5 (500), so it takes index 10, each later pair moves down
        // one, and P9 drops off, leaving P8 at index 18.
        GameScreen.addScore(1, "New", 550);
        Object[] scores = GameScreen.highScores[1];
        assertEquals("P4", scores[8]);
        assertEquals("New", scores[10]);
        assertEquals(new Integer(550), scores[11]);
        assertEquals("P5", scores[12]);
        assertEquals("P8", scores[18]);
    }

    @Test
    public void c_tiesAndZeroDoNotQualify() {
        GameHarness.start();
        GameScreen.highScores[1] = table(1000, 100);
        // A score equal to the lowest entry does not qualify; one point more does.
        assertFalse(GameScreen.isHighScore(1, 100));
        assertTrue(GameScreen.isHighScore(1, 101));
        GameScreen.addScore(1, "Tie", 100);
        // The tie was refused, so P9 is still last.
        assertEquals("P9", GameScreen.highScores[1][18]);
        GameScreen.highScores[1] = table(0, 0);
        assertFalse(GameScreen.isHighScore(1, 0));
        // On a table of zeros a score of 0 does not qualify, and P0 stays first.
        GameScreen.addScore(1, "Zero", 0);
        assertEquals("P0", GameScreen.highScores[1][0]);
    }

    @Test
    public void d_brokenRecordStoreIsRebuiltWithDefaults() throws Exception {
        GameHarness.start();
        GameScreen.highScores[3] = table(1000, 100);
        GameScreen.soundEnabled = false;
        // Saves mode 3's table with the sound off, so the store holds values that are not the
        // defaults.
        GameScreen.saveScores();
        RecordStore store = RecordStore.openRecordStore("scores", false);
        // Record 4 is overwritten with two bytes.
        store.setRecord(4, new byte[] {5, 1}, 0, 2);
        store.closeRecordStore();
        // As at a start: nothing in memory yet.
        GameScreen.highScores[3] = new Object[20];
        GameScreen.loadScores();
        // After the damaged record, loadScores gives the defaults: the sound is on again, and mode
        // 3's first row has blankName and 0.
        assertTrue(GameScreen.soundEnabled);
        assertEquals(GameScreen.blankName, GameScreen.highScores[3][0]);
        assertEquals(new Integer(0), GameScreen.highScores[3][1]);
        RecordStore.deleteRecordStore("scores");
        GameScreen.highScores[3] = table(1000, 100);
        // With no store at all, the table set in memory is left as it is.
        GameScreen.loadScores();
        assertEquals(new Integer(1000), GameScreen.highScores[3][1]);
    }

    @Test
    public void e_storeThatCannotBeCreatedLeavesTheTablesInMemory() {
        GameHarness.start();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // A full device: no store exists and none can be created.
        final Object full = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {RecordStoreManager.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                    // The second argument of openRecordStore is the create-if-necessary flag:
                    // creating fails as a full store, and every other call finds no store.
                    if (method.getName().equals("openRecordStore") && Boolean.TRUE.equals(args[1])) {
                        throw new RecordStoreFullException();
                    }
                    throw new RecordStoreNotFoundException();
                }
            });
        // Every call goes on to the real emulator except getRecordStoreManager, which returns the
        // failing manager.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    return method.getName().equals("getRecordStoreManager") ? full : method.invoke(host, args);
                }
            }));
        try {
            GameScreen.highScores[4] = table(800, 50);
            GameScreen.loadScores();
            assertEquals(new Integer(800), GameScreen.highScores[4][1]);
        } finally {
            // The tests after this one run on the same emulator, so the real host is put back.
            MIDletBridge.setMicroEmulator(host);
        }
    }
}
