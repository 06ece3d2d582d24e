import javax.microedition.lcdui.Graphics;

/**
 * A running game: the board of the current level, the score, the lives and the turn counters of
 * the mode chosen in the menu. It is built on its own thread while screen state 14 is shown, and
 * it moves the game from state 14 to play.
 */
public class GameSession implements Runnable {
    /** One high-score table per mode, see GameScreen.modeNames. */
    public static final int slotCount = 5;
    public static SpriteImage headSprite = null;
    /** The HUD bar along the bottom of the screen (52_panel.png). */
    public static SpriteImage hudSprite = null;
    /** The HUD digits (50_numbers.png), frames 0 to 9. */
    public static SpriteImage digitSprite = null;
    public static boolean hudVisible = false;
    /** When set, the board is drawn below the HUD rather than above it. */
    public static boolean offsetHud = false;
    /**
     * Filled by prepare; draw reads both for its layout, so prepare has to run before the first
     * frame.
     */
    public static final Hud hud = new Hud();
    public static final Digits font = new Digits();

    /** Height of the HUD bar in pixels. */
    public static class Hud {
        public int barHeight;
    }

    /** Height of a HUD digit in pixels. */
    public static class Digits {
        public int height;
    }

    /** Frames played since the last death. */
    public static class Counter {
        public int count;
    }

    public GameScreen screen;
    public GameBoard board = null;
    public int mode;
    /** Level numbers played in turn: level N is loaded from /N.lvl. */
    public int[] levelTimes = {1, 2};
    public int score = 0;
    /** Lives left; the death screen counts one off before it shows them. */
    public int timeLeft = 3;
    public int lives = 3;
    /** In mode 1 the snakes grow until they have this many links; in mode 0 it ends the level. */
    public int stepLimit = 20;
    /**
     * Both are refilled to 10 at every start and restart; in mode 2 the HUD shows playerTurns in
     * place of the lives.
     */
    public int playerTurns = 0;
    public int enemyTurns = 0;
    public boolean redraw = true;
    public boolean needsRedraw = true;
    public boolean ready = false;
    public boolean started = false;
    public boolean canShow = false;
    public boolean showHud = true;
    public boolean resumable = false;
    public boolean reversed = false;
    public boolean drawn = false;
    public boolean levelDone = false;
    public boolean turnEnded = false;
    public boolean awaitingInput = false;
    /**
     * -1 while nothing is pending; draw treats 0 as reversed keys and 1 as a death, and any value
     * from 0 up is also the frame of outcomeSprite.
     */
    public int result = -1;
    public int lastMove = -1;
    public int focusedUnit = -1;
    public int animTick = 0;
    public Counter timer = new Counter();
    /**
     * Time of GO; begin moves it on by the time spent paused, so pauses stay out of the time
     * bonus.
     */
    public long startTime = 0L;
    public long levelStart = 0L;
    /**
     * Start of the 7-second window in which the HUD shows the outcome icon.
     */
    public long pausedTime = 0L;
    public long turnStartTime = 0L;
    public long lastChangeTime = 0L;
    /**
     * True builds a fresh board for currentPhase, false resets the current one; run clears it
     * after use.
     */
    private boolean newLevel = true;

    /**
     * run is called directly, not on a thread, so the constructor returns only after the 1.5 s and
     * 1 s pauses.
     */
    public GameSession(GameScreen screen, SnakeMidlet midlet, int mode) {
        this.screen = screen;
        this.mode = mode;
        // A new session starts at the first entry of levelTimes.
        GameBoard.currentPhase = 0;
        if (GameScreen.isPractice) {
            screen.stage = 0;
        }
        run();
    }

    /**
     * Loads the HUD images once.
     */
    public static void prepare() {
        if (hudSprite == null) {
            digitSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxDigits), 10, 1, 1);
            hudSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxPanel));
            hud.barHeight = hudSprite.imageHeight;
            font.height = digitSprite.drawHeight;
        }
    }

    /**
     * Starts a round with the snakes of unitCfg (player colour, computer colour): no snake is
     * dying, so every snake moves again, and no cell is marked as passed.
     */
    public static void beginTurn(int[] unitCfg) {
        // With no chaser set, a result of 1 in draw kills the head.
        Resources.chaser = null;
        Resources.resetVisited(null);
    }

    /**
     * Sets the board up (a new level, or the same one again after a death), shows it for a moment
     * in state 14 and starts play; a practice session starts with its first stage title.
     */
    public void run() {
        // The board is null only on the first run, so this longer wait happens once per session.
        if (board == null) {
            pause(1500);
        }
        if (newLevel) {
            board = new GameBoard(this);
        } else {
            board.reset();
        }
        // Cleared so that a restart after a death resets this board rather than building a new
        // one.
        newLevel = false;
        if (mode == 4) {
            beginTurn(GameBoard.initialTurn);
        }
        // A new board holds no item yet, so one is placed on the first frame.
        board.dirty = true;
        playerTurns = 10;
        enemyTurns = 10;
        reversed = false;
        turnEnded = false;
        canShow = true;
        GameScreen.forceRedraw = true;
        // Keeps the board on show in state 14 for a second before play begins.
        pause(1000);
        // Only a practice session at stage 0 opens with its stage title (state 17), and that state
        // gets no countdown.
        int state = GameScreen.isPractice && screen.stage == 0 ? 17 : 1;
        // Play begins with a countdown of 3, 2, 1 and GO, a second each; the time counts from GO.
        startTime = System.currentTimeMillis() + (state == 1 ? 4000L : 0L);
        started = true;
        // The screen state is set last, once the session and the screen's flags are in place.
        screen.session = this;
        screen.inGame = true;
        screen.needsRedraw = true;
        GameScreen.screenParam = 0;
        GameScreen.screenState = state;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The same level again after a death, with the score kept.
     */
    public void restart() {
        load();
    }

    /**
     * The next level of the list, after the last one the first again.
     */
    public void nextLevel() {
        // Wraps round: with levelTimes {1, 2}, phase 1 goes back to 0.
        GameBoard.currentPhase = (GameBoard.currentPhase + 1) % levelTimes.length;
        newLevel = true;
        load();
    }

    /**
     * State 14 shows at once and run goes on its own thread, so the caller is not held up by its
     * pauses.
     */
    private void load() {
        GameScreen.screenParam = 0;
        GameScreen.screenState = 14;
        new Thread(this).start();
    }

    /**
     * Continues after the pause menu; the time spent there does not count against the time bonus.
     */
    public void begin() {
        // A pauseStart of 0 means there is nothing to make up. Paused at 10 000 ms and resumed at
        // 13 000 ms, startTime moves on 3000 ms.
        if (screen.pauseStart > 0L) {
            startTime += System.currentTimeMillis() - screen.pauseStart;
        }
        needsRedraw = true;
    }

    /**
     * The player's key: the head turns that way unless that is straight on or back.
     */
    public void setDirection(int dir) {
        lastMove = dir;
        tryCommand(board.focusUnit, dir);
    }

    /**
     * Asks the unit to turn to dir and tells whether it will. A turn asked between two steps is
     * taken after the next step, one asked on a step before the following one.
     */
    public boolean tryCommand(Resources unit, int dir) {
        if (!unit.canMoveDirection(dir)) {
            return false;
        }
        unit.nextDir = (byte) dir;
        // Only the first request since the last turn records the phase; a later key changes
        // nextDir but not when the turn is taken.
        if (unit.turnAt == -1) {
            unit.turnAt = unit.phase;
        }
        return true;
    }

    /**
     * Bonus points for finishing a level in the given number of seconds.
     */
    public int scoreForTime(int seconds) {
        // 10 s gives (200 - 10) * 20 = 3800 points; 200 s or more gives none.
        return seconds < 200 ? (200 - seconds) * 20 : 0;
    }

    /**
     * One frame of play: every snake takes its step, then the board and the HUD are drawn. Until
     * startTime the snakes stand still under the countdown. The outcome of the block item is
     * applied, and in mode 0 a snake of stepLimit links ends the level.
     */
    public boolean draw(Graphics g, Object ob, boolean full) {
        if (full || needsRedraw) {
            needsRedraw = false;
            board.refreshBuffer();
        }
        // Measured against the frame time GameScreen.currentMillis, not the system clock.
        long countdown = startTime - GameScreen.currentMillis;
        if (countdown <= 0L) {
            animTick++;
            timer.count++;
            for (int i = 0; i < board.units.size(); i++) {
                ((Resources) board.units.elementAt(i)).update();
            }
        }
        Resources head = board.focusUnit;
        if (board.moving) {
            board.stepGlide();
        } else {
            // Centres the head in the area above the HUD; the subtraction binds before the shift,
            // so a 320-pixel screen with a 40-pixel bar gives 140.
            board.setScroll(head.pixelX - (GameScreen.screenWidth >> 1), head.pixelY - (GameScreen.screenHeight - hud.barHeight >> 1));
        }
        board.drawWorld(g, ob, full);
        if (countdown > 0L) {
            // One is taken off so that the last 1000 ms show GO: 4000 to 3001 ms left gives second
            // 3 and countdown frame 2, and 1000 to 1 ms gives GO.
            int second = (int) ((countdown - 1L) / 1000L);
            SpriteImage sign = second > 0 ? GameScreen.countdownSprite : GameScreen.goSprite;
            sign.drawBatched(g, GameScreen.screenWidth >> 1, GameScreen.screenHeight - hud.barHeight >> 1, second > 0 ? second - 1 : 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, true, false);
        }
        if (awaitingInput) {
            // A block item was eaten: its outcome shows on the HUD as long as reversed keys last.
            awaitingInput = false;
            pausedTime = turnStartTime;
        }
        if (turnEnded) {
            turnEnded = false;
            // A result of 1 kills the head only while no snake is set as chaser.
            if (result == 1 && Resources.chaser == null) {
                head.die();
            } else if (result == 0) {
                reversed = true;
            }
        }
        // Checked only in state 1, so state 13 is entered once; practice sessions have no step
        // limit.
        if (mode == 0 && !GameScreen.isPractice && head.stepCount >= stepLimit && GameScreen.screenState == 1) {
            GameScreen.screenParam = 0;
            GameScreen.screenState = 13;
        }
        redraw = true;
        draw(g, ob);
        return true;
    }

    /**
     * Draws the HUD bar when redraw is set: the head and the lives (the turns left in mode 2) on
     * the left, the icon of the block item's outcome for 7 s and the score on the right.
     */
    public void draw(Graphics g, Object ob) {
        if (!redraw || !showHud) {
            return;
        }
        redraw = false;
        int top = GameScreen.screenHeight - hud.barHeight;
        // The clip keeps the bar's drawing off the board; it is set back to the whole screen at
        // the end for what is drawn next.
        g.setClip(0, top, GameScreen.screenWidth, hud.barHeight);
        SnakeCanvas.setColor(g, 0);
        g.fillRect(0, top, GameScreen.screenWidth, hud.barHeight);
        hudSprite.drawAnchored(g, 0, top, 0, 0, 0, false, false);
        int y = top + (hud.barHeight - font.height >> 1);
        headSprite.drawAnchored(g, 4, top + (hud.barHeight - headSprite.drawHeight >> 1), 0, 0, 0, false, false);
        // Two digits, so a count over 99 shows only its last two.
        draw(g, 6 + headSprite.drawWidth, y, mode == 2 ? playerTurns : timeLeft, 2);
        if (result >= 0 && GameScreen.currentMillis - pausedTime <= 7000L) {
            GameScreen.outcomeSprite.drawAnchored(g, GameScreen.screenWidth - GameScreen.outcomeSprite.drawWidth >> 1, top + (hud.barHeight - GameScreen.outcomeSprite.drawHeight >> 1), result, 0, 0, false, false);
        }
        // Six digits right-aligned with a 4-pixel margin; only the last six digits of a score
        // show.
        draw(g, GameScreen.screenWidth - 4 - 6 * digitSprite.drawWidth, y, score, 6);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws value in HUD digits from x rightwards, padded with zeros to the given number of
     * digits.
     */
    public void draw(Graphics g, int x, int y, int value, int digits) {
        // Drawn from the lowest digit: 42 in four digits shows 0042.
        for (int i = digits - 1; i >= 0; i--) {
            digitSprite.drawAnchored(g, x + i * digitSprite.drawWidth, y, value % 10, 0, 0, false, false);
            value /= 10;
        }
    }
}
