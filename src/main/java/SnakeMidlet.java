/*
 * MIDlet entry point: the first startApp loads the text table and the packed resources, then
 * creates GameScreen, makes it current and waits on its transition, while later startApp calls
 * restore the saved screen state. pauseApp and startApp share SnakeMidlet.savedState and
 * GameScreen flags with SnakeCanvas.hideNotify and showNotify, and pauseEnabled decides whether
 * they take part. It also holds the image path table, sequential index constants into it, text
 * lookup and formatting, and shutdown, which stops the game loop and saves scores.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet front-end responsible for wiring together the game screen and media.
 */
public class SnakeMidlet extends MIDlet {
    /**
     * Set on the first startApp; startApp uses it to tell first launch from resume, and loadText
     * uses it to locate resources.
     */
    public static SnakeMidlet instance;
    /**
     * When false, pauseApp only sets paused and a later startApp restores nothing.
     */
    public static boolean pauseEnabled;
    public static boolean paused;
    /**
     * Screen state saved on pause or hide and restored on resume.
     */
    public static int savedState;
    public static boolean initialized;
    public static boolean loaded;
    public static boolean optionFlag;
    public static boolean running;
    public static boolean started;
    public static int boardWidth;
    public static int boardHeight;
    public static int constantIndex;
    public static final int idxSnakeSheet;
    public static final int idxBg01;
    public static final int idxItems;
    public static final int idxWalls;
    public static final int idxSelector;
    public static final int idxMenuTiles;
    public static final int idxLogo;
    public static final int idxIcon;
    public static final int idxButton;
    public static final int idxBanner;
    public static final int idxDigits;
    public static final int idxHead;
    public static final int idxPanel;
    public static final int idxPickup;
    public static final int idxMenuArrow;
    public static final int idxTooltips;
    public static final int idxSplash;
    public static final int idxPillIcons;
    public static final int idxCountdown;
    public static final int idxGo;
    public static final int idxClock;
    public static final int idxBg02;
    public static final int idxSnake;
    public static final Boolean trueFlag;
    public static final Boolean falseFlag;
    /**
     * Each row pairs an image path with a Boolean that getResourceLabel sets to true when the path
     * is requested.
     */
    public static final Object[][] resourceTable;
    public static String lastText;
    public static boolean drawBackground;
    public static String[] textTable;

    static {
        SnakeMidlet.instance = null;
        SnakeMidlet.pauseEnabled = true;
        SnakeMidlet.paused = false;
        SnakeMidlet.savedState = 0;
        SnakeMidlet.initialized = false;
        SnakeMidlet.loaded = false;
        SnakeMidlet.optionFlag = false;
        SnakeMidlet.running = false;
        SnakeMidlet.started = false;
        SnakeMidlet.constantIndex = 0;
        // Hands out 0..22 in declaration order; each constant is the row of resourceTable at the
        // same position, so adding an image means adding both a row and a constant in the same
        // place.
        idxSnakeSheet = constantIndex++;
        idxBg01 = constantIndex++;
        idxItems = constantIndex++;
        idxWalls = constantIndex++;
        idxSelector = constantIndex++;
        idxMenuTiles = constantIndex++;
        idxLogo = constantIndex++;
        idxIcon = constantIndex++;
        idxButton = constantIndex++;
        idxBanner = constantIndex++;
        idxDigits = constantIndex++;
        idxHead = constantIndex++;
        idxPanel = constantIndex++;
        idxPickup = constantIndex++;
        idxMenuArrow = constantIndex++;
        idxTooltips = constantIndex++;
        idxSplash = constantIndex++;
        idxPillIcons = constantIndex++;
        idxCountdown = constantIndex++;
        idxGo = constantIndex++;
        idxClock = constantIndex++;
        idxBg02 = constantIndex++;
        idxSnake = constantIndex++;
        // Shared Boolean instances stored in resourceTable and compared through booleanValue.
        trueFlag = new Boolean(true);
        falseFlag = new Boolean(false);
        resourceTable = new Object[][]{{"/53_snake01.png", SnakeMidlet.trueFlag}, {"/bg01.png", SnakeMidlet.falseFlag}, {"/02_items01.png", SnakeMidlet.falseFlag}, {"/04_tiles01.png", SnakeMidlet.falseFlag}, {"/07_selecter.png", SnakeMidlet.falseFlag}, {"/menutiles.png", SnakeMidlet.trueFlag}, {"/06_snake_big.png", SnakeMidlet.falseFlag}, {"/08_snakelogo.png", SnakeMidlet.falseFlag}, {"/09_macrospace.png", SnakeMidlet.falseFlag}, {"/10_macrospaceicon.png", SnakeMidlet.falseFlag}, {"/50_numbers.png", SnakeMidlet.falseFlag}, {"/51_head.png", SnakeMidlet.falseFlag}, {"/52_panel.png", SnakeMidlet.falseFlag}, {"/03_pickup.png", SnakeMidlet.falseFlag}, {"/11_menuarrow.png", SnakeMidlet.falseFlag}, {"/12_tooltips.png", SnakeMidlet.falseFlag}, {"/01_base_logo.png", SnakeMidlet.falseFlag}, {"/13_pill_icons.png", SnakeMidlet.falseFlag}, {"/00_1_2_3.png", SnakeMidlet.falseFlag}, {"/14_go.png", SnakeMidlet.falseFlag}, {"/15_clock.png", SnakeMidlet.falseFlag}, {"/bg02.png", SnakeMidlet.trueFlag}, {"/snake.png", SnakeMidlet.falseFlag}};
        SnakeMidlet.lastText = "";
        SnakeMidlet.drawBackground = true;
    }

    public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        // Ends the game loop and saves scores before the MIDlet is destroyed.
        shutdown();
    }

    public static final void shutdown() {
        GameScreen.running = false;
        GameScreen.saveScores();
    }

    public void pauseApp() {
        SnakeMidlet.paused = true;
        if (SnakeMidlet.pauseEnabled) {
            SnakeCanvas.wasHidden = false;
            // States 18 and 24 are kept as they are, so savedState is never overwritten with one
            // of them.
            if (GameScreen.screenState != 18 && GameScreen.screenState != 24) {
                SnakeMidlet.savedState = GameScreen.screenState;
                GameScreen.screenState = 18;
            }
        }
    }

    public void startApp() throws MIDletStateChangeException {
        SnakeMidlet.started = true;
        if (SnakeMidlet.instance == null) {
            SnakeMidlet.instance = this;

            try {
                // Texts are loaded before anything that calls getText, including SnakeCanvas's
                // static initialiser. Exceptions from either load are ignored.
                loadText("/lang.dat");

                PackedResources.initialize("/game.pak", false);
            } catch (Exception ex) {
            }

            GameScreen gameScreen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(gameScreen);
            gameScreen.waitForTransition();
        } else if (SnakeMidlet.pauseEnabled) {
            GameScreen.screenState = SnakeMidlet.savedState;
            int screenState = GameScreen.screenState;
            GameScreen.repaintRequested = true;
            if (screenState == 14 || ((screenState == 15 || screenState == 16 || screenState == 13) && GameScreen.instance.session != null && GameScreen.skipFrames > 0)) {
                GameScreen.forceRedraw = true;
                GameScreen.repaintRequested = true;
            } else if ((screenState == 1 || screenState == 4 || ((screenState == 15 || screenState == 16 || screenState == 13) && GameScreen.instance.session != null && GameScreen.skipFrames == 0)) && GameScreen.instance.session != null) {
                GameScreen.restartPending = true;
                GameScreen.instance.needsRedraw = true;
            }
            if (GameScreen.screenState == 1 && GameScreen.instance.session.resumable) {
                GameScreen.instance.session.startTime = System.currentTimeMillis();
            }
            if (GameScreen.screenState == 1) {
                GameScreen.instance.session.needsRedraw = true;
            }
            if (GameScreen.instance != null) {
                GameScreen.skipFrames = 20;
                GameScreen.clearBuffer = true;
            }
        }
    }

    /**
     * Scales the number of flagged rows to 0..max: with 23 rows, 3 flagged and max 100, the result
     * is 3*100/23 = 13. The result rises as getResourceLabel flags more rows.
     */
    public static int countEnabled(final Object[][] resources, final int max) {
        int count = 0;
        for (int i = resources.length - 1; i >= 0; --i) {
            if (((Boolean) resources[i][1]).booleanValue()) {
                ++count;
            }
        }
        return count * max / resources.length;
    }

    /**
     * Marks the row as used and returns its path, also keeping it in lastText.
     */
    public static final String getResourceLabel(final int idx) {
        resourceTable[idx][1] = SnakeMidlet.trueFlag;
        return lastText = (String) resourceTable[idx][0];
    }

    public static boolean isDrawBackground() {
        return drawBackground;
    }

    public static void setDrawBackground(final boolean enable) {
        drawBackground = enable;
    }

    /**
     * Reads a big-endian int count followed by that many readUTF strings and returns the count.
     * textTable is nulled first, so a failed read leaves it null; the stream is closed in finally.
     */
    public static int loadText(final String langfile) throws Exception {
        InputStream is = null;
        DataInputStream dis = null;
        textTable = null;

        is = SnakeMidlet.instance.getClass().getResourceAsStream(langfile);
        dis = new DataInputStream(is);
        try {
            textTable = new String[dis.readInt()];

            for (int i = 0; i < textTable.length; ++i) {
                textTable[i] = dis.readUTF();
            }

            return textTable.length;
        } finally {
            dis.close();
        }
    }

    /**
     * An index past the end of the table returns a visible placeholder such as "No text: 40"
     * instead of throwing.
     */
    public static String getText(final int index) {
        if (index < textTable.length) {
            return textTable[index];
        }
        return new StringBuffer().append("No text: ").append(index).toString();
    }

    /**
     * Each value replaces the next remaining %U in turn: a text "Level %U of %U" with {"2","5"}
     * gives "Level 2 of 5". A value that itself contains %U can be replaced again by a later
     * value.
     */
    public static String formatText(final int stringID, final String[] formatValues) {
        String formatString = new String(getText(stringID));
        if (formatValues.length == 1) {
            formatString = replaceFirst(formatString, "%U", formatValues[0]);
        } else {
            for (int i = 0; i < formatValues.length; ++i) {
                formatString = replaceFirst(formatString, "%U", formatValues[i]);
            }
        }
        return formatString;
    }

    /**
     * The match is literal, found with indexOf, so regex is not read as a pattern. Only the first
     * occurrence is replaced, and input comes back unchanged when there is no match.
     */
    public static String replaceFirst(final String input, final String regex, final String replace) {
        String newString = "";
        final int index = input.indexOf(regex);
        if (index != -1) {
            newString = new StringBuffer().append(input.substring(0, index)).append(replace).append(input.substring(index + regex.length())).toString();
        } else {
            newString = input;
        }
        return newString;
    }
}
