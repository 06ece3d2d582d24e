import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless host, with the record store in memory and the
 * game's classes on the system class loader. The host paints the game's frames itself; a test
 * presses keys and waits for the screen states that follow.
 */
public class GameHarness {
    /**
     * Key codes as keyPressed takes them: negative for the arrows, fire and the soft keys.
     */
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    /** Starts the MIDlet the first time and waits until its loading has finished. */
    public static synchronized GameScreen start() {
        if (SnakeMidlet.instance == null) {
            // The system class loader lets the tests read the game's static fields directly; the
            // record store lives in memory only for this run.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", "target/snake.jad", "SnakeMidlet"});
            long end = System.currentTimeMillis() + 20000;
            // GameScreen's texts come from lang.dat, so the class is first touched once it is read.
            while (SnakeMidlet.textTable == null && System.currentTimeMillis() < end) {
                sleep(20);
            }
            // The MIDlet counts as started once the screen exists and has left state 5.
            while ((GameScreen.instance == null || GameScreen.screenState == 5) && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }
        return GameScreen.instance;
    }

    /** Waits for the given number of frames of the current screen. */
    public static void frames(int count) {
        // Gives up after 200 ms a frame plus 1 s, so 10 frames wait at most 3 s; a timeout returns
        // quietly and leaves the caller's checks to report it.
        int target = GameScreen.frameNumber + count;
        long end = System.currentTimeMillis() + count * 200L + 1000L;
        while (GameScreen.frameNumber < target && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    /**
     * Waits until the screen state is the given one; false when it is not within the time. Play
     * (state 1) is waited for until its countdown is over and the snakes move.
     */
    public static boolean until(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameScreen.screenState != state && System.currentTimeMillis() < end) {
            sleep(5);
        }
        // Play counts as reached only once currentMillis passes the session's startTime.
        while (state == 1 && GameScreen.screenState == 1 && GameScreen.currentMillis < GameScreen.instance.session.startTime) {
            sleep(5);
        }
        return GameScreen.screenState == state;
    }

    /** Presses a key and lets one frame pass. */
    public static void key(int keyCode) {
        // Called on the test thread, not on the host's event thread.
        GameScreen.instance.keyPressed(keyCode);
        frames(1);
    }

    /** Once the panel of the current screen is open, fire leads on to the given state. */
    public static boolean fireUntil(int state, long millis) {
        waitPanel();
        key(FIRE);
        return until(state, millis);
    }

    /**
     * Plays an arcade game to its game over with the given score and waits for the name form.
     */
    public static GameSession toNameForm(int score) {
        // A crash with no lives left leads to game over (state 16), and fire then leads to the
        // name form (state 18).
        GameSession session = play(0, 0);
        session.score = score;
        session.timeLeft = 0;
        place(session.board.focusUnit, 11, 10, 3);
        until(16, 5000);
        if (!fireUntil(18, 20000)) {
            throw new AssertionError("no name form");
        }
        // The form replaces the canvas before a name can be typed.
        sleep(500);
        return session;
    }

    /** Waits until the menu panel is open and takes keys. */
    public static void waitMenu() {
        until(2, 10000);
        long end = System.currentTimeMillis() + 10000;
        // The menu takes keys only once screenParam reaches 3000 and the menu is neither hidden
        // nor queued.
        while ((GameScreen.screenParam < 3000 || GameScreen.instance.menuHidden || GameScreen.instance.menuQueued)
                && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    /** Waits until the panel of the current screen is fully open. */
    public static void waitPanel() {
        frames(2);
        long end = System.currentTimeMillis() + 10000;
        // A panel counts as open from screenParam 2000.
        while ((GameScreen.screenParam < 2000 || GameScreen.instance.menuHidden) && System.currentTimeMillis() < end) {
            sleep(5);
        }
        frames(2);
    }

    /** Moves the highlight to the item and selects it with fire. */
    public static void select(String item) {
        waitMenu();
        GameScreen screen = GameHarness.start();
        int target = java.util.Arrays.asList(screen.currentMenu).indexOf(item);
        if (target < 0) {
            throw new AssertionError("no menu item " + item);
        }
        while (screen.menuIndex != target) {
            // One step per key, with a wait for the menu in between, so menuIndex is read only
            // after it has moved.
            key(screen.menuIndex < target ? DOWN : UP);
            waitMenu();
        }
        key(FIRE);
    }

    public static void select(int textId) {
        select(SnakeMidlet.getText(textId));
    }

    /** Plays the intro to the main menu. */
    public static GameScreen toMainMenu() {
        start();
        // Already at the main menu, so there is no intro to play through.
        if (GameScreen.instance.currentMenu == GameScreen.mainMenu && GameScreen.screenState == 2) {
            waitMenu();
            return GameScreen.instance;
        }
        until(7, 10000);
        // The intro ignores keys until screenParam passes 50.
        while (GameScreen.screenState == 7 && GameScreen.screenParam <= 50) {
            sleep(5);
        }
        // 53 is Canvas.KEY_NUM5.
        key(53);
        waitMenu();
        return GameScreen.instance;
    }

    /**
     * Starts a game of the given mode (0-3 with the colour, 4 without) from the main menu, or from
     * the pause menu of a running game, and waits for play.
     */
    public static GameSession play(int mode, int colour) {
        GameScreen screen = start();
        if (GameScreen.screenState == 1) {
            // The left soft key pauses the running game and opens its menu.
            key(LEFT_SOFT);
        } else {
            toMainMenu();
        }
        // Text 32 is the first entry of the main menu.
        select(32);
        select(GameScreen.optionsMenu[mode]);
        if (mode != 4) {
            select(GameScreen.colorMenu[colour]);
        }
        until(14, 10000);
        until(1, 10000);
        frames(2);
        return screen.session;
    }

    /**
     * Stops the frames, puts the snake's head at (x, y) facing dir with its three-cell body behind
     * it on a board without items, and lets the game go on from there.
     */
    public static void place(Resources unit, int x, int y, int dir) {
        // A turn under way is let finish first.
        long end = System.currentTimeMillis() + 3000;
        while (unit.nextDir != -1 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        // Stops the frames; the 200 ms let a frame in progress end before the unit is changed.
        GameScreen.renderEnabled = false;
        sleep(200);
        unit.tileX = x;
        unit.tileY = y;
        unit.facing = dir;
        unit.queueHead = 0;
        unit.resetQueue();
        unit.pendingDir = -1;
        unit.stuck = false;
        // Items already on the board are taken away, so only those a test puts down are eaten.
        for (int row = 0; row < GameBoard.tileMap.length; row++) {
            for (int col = 0; col < GameBoard.tileMap[0].length; col++) {
                // Cells from 0 to 31 hold items and are emptied to -1, while other values stay;
                // distanceMap gets 0 for empty cells and 90 for the rest.
                if (GameBoard.tileMap[row][col] >= 0 && GameBoard.tileMap[row][col] < 32) {
                    GameBoard.tileMap[row][col] = -1;
                }
                Resources.distanceMap[row][col] = (byte) (GameBoard.tileMap[row][col] == -1 ? 0 : 90);
            }
        }
        unit.world.blockX = 0;
        unit.world.blockY = 0;
        // Passed cells are cleared and the buffer is rebuilt from the changed map.
        Resources.resetVisited(unit.world);
        unit.world.refreshBuffer();
        GameScreen.renderEnabled = true;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
