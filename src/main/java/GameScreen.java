/*
 * Runs the game canvas as a small state machine: a worker thread renders one frame of the current
 * screenState per tick, while key presses, menu choices and server replies change screenState and
 * screenParam. screenParam counts frames within a state and, through marker values such as 2000,
 * 3000 and 9000, records how far an animated panel has opened and whether its content is drawn.
 * Menu selections made in keyPressed are queued and applied by render at the start of the next
 * frame. Settings and local score tables live in a record store, and online scores are submitted
 * and parsed here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends SnakeCanvas implements Runnable {
    /**
     * Both stay null until initResources builds them from the localized texts. When the upload
     * property is on they gain an extra entry, so code has to match entries by text rather than by
     * position.
     */
    public static String[] mainMenu = null;
    public static String[] pauseMenu = null;
    public static int fontScale = 1;
    public static int spareInt = 0;
    public static boolean musicEnabled = true;
    /**
     * optionsMenu and modeMenu hold the same five texts but are separate arrays. handleMenu
     * compares menus with equals, which for arrays is identity, so the same visible list starts a
     * game when it comes from optionsMenu and opens a score table when it comes from modeMenu.
     */
    public static final String[] optionsMenu = {SnakeMidlet.getText(22), SnakeMidlet.getText(23), SnakeMidlet.getText(24), SnakeMidlet.getText(25), SnakeMidlet.getText(26)};
    public static final String[] modeMenu = {SnakeMidlet.getText(22), SnakeMidlet.getText(23), SnakeMidlet.getText(24), SnakeMidlet.getText(25), SnakeMidlet.getText(26)};
    public static final String[] difficultyMenu = {SnakeMidlet.getText(40), SnakeMidlet.getText(41), SnakeMidlet.getText(42)};
    /**
     * Its one entry is overwritten by updateTitle with the sound label followed by the current on
     * or off text, so it must stay a mutable array.
     */
    public static String[] soundMenu = {SnakeMidlet.getText(58)};
    public static final String[] onOffMenu = {SnakeMidlet.getText(19), SnakeMidlet.getText(20)};
    public static final String[] confirmMenu = {SnakeMidlet.getText(67), SnakeMidlet.getText(68)};
    public static final String[] scoreMenu = {"score"};
    public static final String[] helpMenu = {"help"};
    public static final String[] aboutMenu = {"about"};
    public static boolean soundEnabled = true;
    public static boolean hintsEnabled = true;
    /**
     * Each entry starts with '#', which makes drawMenuItems draw a colour swatch instead of text.
     * parseHexColor reads the six characters after the '#' as an uppercase RGB value. The chosen
     * index is kept in chosenColor.
     */
    public static final String[] colorMenu = {"#6AAA3C#", "#E95E91#", "#FFD91C#", "#188FD9#"};
    public String[] currentMenu = mainMenu;
    public static String gameCode;
    public static String scoreUrl;
    public static String portalCode;
    /**
     * Current screen id. Everything that changes screens writes it, and render reads it once at
     * the start of each frame, so a change made partway through a frame takes effect on the next
     * one.
     */
    public static int screenState = 0;
    /**
     * Per-screen counter, reset on screen changes. The panel helpers use it as the half-width of a
     * growing panel and then move it into marker ranges such as 2000, 2999/3000/3001 or 9000/10000
     * to record that the content has been drawn.
     */
    public static int screenParam = 0;
    public static int idleDelay = 500;
    public boolean pendingFlag = false;
    public int idleCounter = 0;
    public long lastTick = 0L;
    public boolean refreshPending = false;
    public Vector queuedMessages = new Vector();
    public static int frameDelay = 40;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static Image offscreenImage = null;
    public static SpriteImage unusedSprite = null;
    public static SpriteImage selectorSprite = null;
    public static SpriteImage logoSprite = null;
    public static SpriteImage buttonSprite = null;
    public static SpriteImage iconSprite = null;
    public static SpriteImage bannerSprite = null;
    public static SpriteImage scrollArrowSprite = null;
    public static SpriteImage softKeySprite = null;
    public static SpriteImage splashSprite = null;
    public static SpriteImage outcomeSprite = null;
    public static SpriteImage countdownSprite = null;
    public static SpriteImage goSprite = null;
    public static SpriteImage clockSprite = null;
    public static GameScreen instance = null;
    public static Graphics offscreenGraphics = null;
    public SnakeMidlet midlet = null;
    public GameSession session = null;
    public static boolean initialized = false;
    public static int pendingIndex = 0;
    /**
     * Indexed by difficulty. State 11 draws the entry picked through difficultyMenu.
     */
    public static String[][] infoMenus = new String[3][];
    public static String[] creditsText = null;
    /**
     * initResources fills slots 0 to 4, and the loading screen of state 14 indexes the array by
     * optionIndex.
     */
    public static String[][] stageMenus = new String[6][];
    public int moveDirection = -1;
    public long pauseStart = 0L;
    /**
     * Practice stage 1 sets one flag per direction pressed. The order matches the non-reversed
     * direction codes: 0 down, 1 left, 2 up, 3 right.
     */
    public boolean[] armedArrows = {false, false, false, false};
    public int optionIndex = 0;
    public static int chosenColor = 0;
    public int scoreSlot = 0;
    public boolean pausePressed = false;
    public long startTime = System.currentTimeMillis();
    public short menuIndex = 0;
    public int lastSelected = -1;
    public static Image menuBuffer = null;
    private String[] bufferedMenu = null;
    public int panelLeft = 0;
    public int panelTop = 0;
    public int panelRight = 0;
    public int panelBottom = 0;
    public int pendingScreen = -1;
    public boolean inGame = false;
    public boolean menuHidden = false;
    public int scrollOffset = 0;
    public String[] listItems = null;
    public int visibleCount = 0;
    public boolean needsRedraw = true;
    private int unusedInt = 0;
    public static int frameNumber = 0;
    public static boolean isPractice = false;
    public static boolean pendingPauseMenu = false;
    /**
     * Built during class loading, while screenWidth is still 0, so every title wraps into the
     * narrowest possible lines. initResources replaces the table with text wrapped to the screen
     * width minus menuMargin. Indexed by stage.
     */
    public static String[][] stageTitles = {wrapText(SnakeMidlet.getText(47), screenWidth, SnakeCanvas.boldFont), wrapText(SnakeMidlet.getText(48), screenWidth, SnakeCanvas.boldFont), wrapText(SnakeMidlet.getText(49), screenWidth, SnakeCanvas.boldFont), wrapText(SnakeMidlet.getText(50), screenWidth, SnakeCanvas.boldFont), wrapText(SnakeMidlet.getText(51), screenWidth, SnakeCanvas.boldFont), wrapText(SnakeMidlet.getText(52), screenWidth, SnakeCanvas.boldFont)};
    public short stage = -1;
    public long splashStart = 0L;
    public int difficulty = 0;
    public int countdownBase = 0;
    public int countdownStep = 0;
    public int timeBonus = 0;
    public static final String blankName = SnakeMidlet.getText(56);
    /**
     * One row per score slot. Each row holds ten entries as alternating name String and Integer
     * score, 20 objects in all. loadScores and saveScores keep this same layout in the record
     * store.
     */
    public static Object[][] highScores = new Object[GameSession.slotCount][20];
    /**
     * Same layout as highScores, filled from server replies by readScoreEntry. Entries past the
     * count a server returns are set to null.
     */
    public static Object[][] onlineScores = new Object[GameSession.slotCount][20];
    public static Form nameForm = null;
    public static TextField nameField = null;
    public static int unusedLevel = 2;
    public int settingsIndex = 0;
    public String[] textLines = null;
    public Thread worker = null;
    public boolean unusedFlag = false;
    public static boolean batchingEnabled = true;
    public static boolean uploadEnabled = false;
    /**
     * Upper bound applied to the name field. saveScores stores each name length in a single byte,
     * so names must stay short.
     */
    public static int maxNameLength = 8;
    public static Graphics menuGraphics = null;
    public static int menuMargin = 30;
    public static boolean painting = false;
    public static boolean quitRequested = false;
    public boolean keyHandled = false;
    public int transitionStep = 0;
    public int lastKey = 0;
    public static boolean absKeys = false;
    public static boolean restartPending = false;
    public static boolean trackStarted = false;
    public static boolean renderEnabled = true;
    public boolean unusedToggle = false;
    public static boolean repaintRequested = false;
    private long lastDigitTime = 0L;
    /**
     * Digits typed recently. matchCheatCode compares this buffer as a whole.
     */
    private String typedCode = "";
    public static boolean unlockAll = false;
    public static boolean unlockBonus = false;
    public static boolean debugOverlay = false;
    public static boolean cheatMode = false;
    public boolean frozen = false;
    public int savedScreen = -1;
    public String unusedText = "";
    public static int stageMarker = -1;
    public boolean menuQueued = false;
    public String[] queuedMenu = null;
    public int queuedParam = -1;
    public long unusedTime = 0L;
    public int nextScreen = -1;
    public static int textOffset = 0;
    public static int unusedM = 0;
    public static int unusedN = 0;
    public static int unusedO = 0;
    public static int unusedP = 0;
    public static boolean clearBuffer = false;
    public int barLevel = 0;
    public int prevScreen = -1;
    public static int pendingParam = 0;
    public int transitionFrom = -1;
    public boolean drawn = false;
    public long frameStamp = 0L;
    public static int menuOffset = 0;
    public static boolean forceRedraw = false;
    /**
     * Frames to wait before the current track is replayed once restartPending is set. render
     * counts it down.
     */
    public static int restartCountdown = 50;
    public static int skipFrames = 0;
    public boolean onlineHighScores = false;
    public static int spareOffset = 0;
    public static Object spareObject = null;
    public String errorText = "Ok";
    public String[] pendingMenu = null;
    public static boolean titleShown = false;
    public static boolean running = true;
    public static String playerName = SnakeMidlet.getText(56);
    public static long currentMillis = System.currentTimeMillis();
    public long spareTime = 0L;
    /**
     * Indexed by session.mode. Sent as the score group when submitting, and matched in lowercase
     * against the group names in server replies.
     */
    public static final String[] modeNames = { "arcade", "versus", "battle", "survival", "classic" };
    public String lastMessage = "";

    /**
     * Sets up the canvas in loading state 5, whose progress bar render draws. Saved settings and
     * scores are read before the render thread starts, so the first frames already see them.
     */
    public GameScreen(SnakeMidlet midlet) {
        // instance is assigned first because initResources and other static code reach the canvas
        // through it.
        instance = this;
        this.midlet = midlet;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        System.gc();
        screenState = 5;
        screenParam = -1;
        // With offscreen rendering, the worker thread draws into this image and paint only copies
        // it to the screen.
        if (SnakeCanvas.renderOffscreen) {
            offscreenGraphics = (offscreenImage = Image.createImage(screenWidth, screenHeight)).getGraphics();
        }
        // If no store exists yet, loadScores writes defaults first, so the score tables are filled
        // from here on.
        loadScores();
        updateTitle();
        // The thread runs run(), which calls render and repaints for as long as running stays
        // true.
        new Thread(this).start();
    }

    /**
     * Loads all resources while the packed resource stream is open. It then moves to the splash
     * screen of state 10 and lets the host pause the game.
     */
    public void waitForTransition() {
        PackedResources.openStream();
        initResources();
        // Spins, yielding the CPU, while state 18 or 24 is active. This keeps the splash from
        // replacing a screen that is still showing.
        while (screenState == 18 || screenState == 24) {
            Thread.yield();
        }
        // screenParam 0 makes the splash case of render draw the image and stamp its start time on
        // the first frame.
        screenParam = 0;
        screenState = 10;
        // The canvas turned pausing off while it loads; from here on the host may pause the game.
        SnakeMidlet.pauseEnabled = true;
        PackedResources.closeStream();
    }

    /**
     * Rebuilds the sound label from the current soundEnabled value. It reuses the on and off texts
     * of onOffMenu, where index 0 means on.
     */
    private void updateTitle() {
        soundMenu[0] = SnakeMidlet.getText(58) + ": " + SnakeMidlet.getText(soundEnabled ? 19 : 20);
    }

    /**
     * Switches to the loading screen of state 14 and builds a new GameSession in the background
     * for the given mode index. render shows the plain loading text until the session exists and
     * reports canShow.
     */
    public void startSession(final int mode) {
        screenState = 14;
        screenParam = 1;
        // Clearing the old session first lets the garbage collector reclaim it before the new one
        // is built. It also makes state 14 draw the loading text instead of an old board.
        this.session = null;
        System.gc();
        // The session is built on its own thread while the loading screen is shown
        new Thread() {
            public int mode;

            // An anonymous class cannot take constructor arguments, so the mode is handed over
            // here and the thread is started only after the mode is set.
            public void setMode(int value) {
                this.mode = value;
                this.start();
            }

            public void run() {
                // Gameplay runs at the slower 90 ms frame delay.
                GameScreen.frameDelay = 90;
                GameSession.prepare();
                GameScreen.this.session = new GameSession(GameScreen.instance, GameScreen.this.midlet, this.mode);
                GameScreen.this.submitted = false;
            }
        }.setMode(mode);
    }

    /**
     * Loads sprites, sound, the name entry form, wrapped texts and menus once; later calls do
     * nothing. All the work sits in one try block, so a failure leaves initialized false and a
     * later call starts over from the first step.
     */
    public static void initResources() {
        if (!initialized) {
            try {
                instance.loadSounds();
                countdownSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxCountdown), 3, 1, 1);
                splashSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxSplash));
                Resources.initSprites();
                GameBoard.loadSprites();
                GameSession.prepare();
                logoSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxLogo));
                selectorSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxSelector));
                selectorSprite.batching = batchingEnabled;
                iconSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxIcon));
                buttonSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxButton));
                bannerSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxBanner));
                scrollArrowSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxMenuArrow), 2, 1, 1);
                scrollArrowSprite.batching = batchingEnabled;
                softKeySprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxTooltips), 2, 1, 1);
                outcomeSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxPillIcons), 3, 1, 1);
                goSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxGo));
                clockSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxClock));
                GameSession.headSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxHead));
                nameForm = new Form(SnakeMidlet.getText(45));
                // The field is created with a limit of 10 and then narrowed to maxNameLength. It
                // is prefilled with the saved player name.
                nameForm.append(nameField = new TextField(SnakeMidlet.getText(46), "", 10, 0));
                nameField.setMaxSize(maxNameLength);
                nameField.setString(playerName);
                // pauseCommand may be null, in which case the form only offers the submit command.
                if (SnakeCanvas.pauseCommand != null) {
                    nameForm.addCommand(SnakeCanvas.pauseCommand);
                }
                nameForm.addCommand(SnakeCanvas.submitCommand);
                nameForm.setCommandListener(instance);
                // Texts are wrapped 20 pixels narrower than the screen to leave room for the panel
                // border drawn by openPanel.
                infoMenus[0] = wrapText(SnakeMidlet.getText(4), screenWidth - 20, SnakeCanvas.boldFont);
                infoMenus[1] = wrapText(SnakeMidlet.formatText(5, new String[] {
                    musicEnabled ? SnakeMidlet.getText(6) : ""
                }), screenWidth - 20, SnakeCanvas.boldFont);
                infoMenus[2] = wrapText(SnakeMidlet.formatText(7, new String[] {
                    SnakeMidlet.getText(8), SnakeMidlet.getText(9), SnakeMidlet.getText(10), SnakeMidlet.formatText(11, new String[] { SnakeMidlet.getText(12) }), SnakeMidlet.getText(13)
                }), screenWidth - 20, SnakeCanvas.boldFont);
                creditsText = wrapText(SnakeMidlet.getText(3), screenWidth - 22, SnakeCanvas.boldFont);
                stageMenus[0] = wrapText(SnakeMidlet.getText(8), screenWidth - 5, SnakeCanvas.boldFont);
                stageMenus[1] = wrapText(SnakeMidlet.getText(9), screenWidth - 5, SnakeCanvas.boldFont);
                stageMenus[2] = wrapText(SnakeMidlet.getText(10), screenWidth - 5, SnakeCanvas.boldFont);
                stageMenus[3] = wrapText(SnakeMidlet.getText(11), screenWidth - 5, SnakeCanvas.boldFont);
                stageMenus[4] = wrapText(SnakeMidlet.getText(13), screenWidth - 5, SnakeCanvas.boldFont);
                // Rebuilt here because the class-load version was wrapped before screenWidth was
                // known.
                stageTitles = new String[][] {
                    wrapText(SnakeMidlet.getText(47), screenWidth - menuMargin, SnakeCanvas.boldFont),
                    wrapText(SnakeMidlet.getText(48), screenWidth - menuMargin, SnakeCanvas.boldFont),
                    wrapText(SnakeMidlet.getText(49), screenWidth - menuMargin, SnakeCanvas.boldFont),
                    wrapText(SnakeMidlet.getText(50), screenWidth - menuMargin, SnakeCanvas.boldFont),
                    wrapText(SnakeMidlet.getText(51), screenWidth - menuMargin, SnakeCanvas.boldFont),
                    wrapText(SnakeMidlet.getText(52), screenWidth - menuMargin, SnakeCanvas.boldFont)
                };

                try {
                    // Each JAD application property is read in its own try, so one failure does
                    // not skip the others. A missing value falls back to a fixed default, and a
                    // present value is trimmed.
                    scoreUrl = SnakeMidlet.instance.getAppProperty("ProvisionX-Highscore-Url");
                    if (scoreUrl == null) {
                        scoreUrl = "http://scores.example/in";
                    } else {
                        scoreUrl = scoreUrl.trim();
                    }
                } catch (Exception e) {}

                try {
                    portalCode = SnakeMidlet.instance.getAppProperty("ProvisionX-Highscore-portalCode");
                    if (portalCode == null) {
                        portalCode = "PORTAL_CODE";
                    } else {
                        portalCode = portalCode.trim();
                    }
                } catch (Exception e) {}

                try {
                    gameCode = SnakeMidlet.instance.getAppProperty("ProvisionX-Highscore-gameCode");
                    if (gameCode == null) {
                        gameCode = "GAME_CODE";
                    } else {
                        gameCode = gameCode.trim();
                    }
                } catch (Exception e) {}

                // Without the upload property both menus use these lists. pauseMenu is mainMenu
                // with the resume text in front, so positions differ by one between the two menus.
                mainMenu = new String[]{
                    SnakeMidlet.getText(32), SnakeMidlet.getText(33), SnakeMidlet.getText(34),
                    SnakeMidlet.getText(35), SnakeMidlet.getText(36), SnakeMidlet.getText(37), SnakeMidlet.getText(38)
                };

                pauseMenu = new String[]{
                    SnakeMidlet.getText(39), SnakeMidlet.getText(32), SnakeMidlet.getText(33),
                    SnakeMidlet.getText(34), SnakeMidlet.getText(35), SnakeMidlet.getText(36),
                    SnakeMidlet.getText(37), SnakeMidlet.getText(38)
                };

                try {
                    // Any value containing the digit 1 turns uploading on and swaps in menus with
                    // text 60, the online scores entry, inserted before text 36. Any other present
                    // value turns uploading off. A missing property leaves uploadEnabled
                    // unchanged.
                    String uploadSetting = SnakeMidlet.instance.getAppProperty("ms-highscoreUpload");
                    if (uploadSetting != null) {
                        if (uploadSetting.trim().indexOf("1") != -1) {
                            uploadEnabled = true;
                            mainMenu = new String[]{
                                SnakeMidlet.getText(32), SnakeMidlet.getText(33), SnakeMidlet.getText(34),
                                SnakeMidlet.getText(35), SnakeMidlet.getText(60), SnakeMidlet.getText(36),
                                SnakeMidlet.getText(37), SnakeMidlet.getText(38)
                            };

                            pauseMenu = new String[]{
                                SnakeMidlet.getText(39), SnakeMidlet.getText(32), SnakeMidlet.getText(33),
                                SnakeMidlet.getText(34), SnakeMidlet.getText(35), SnakeMidlet.getText(60),
                                SnakeMidlet.getText(36), SnakeMidlet.getText(37), SnakeMidlet.getText(38)
                            };
                        } else {
                            uploadEnabled = false;
                        }
                    }
                } catch (Exception e) {}

                instance.currentMenu = mainMenu;
                // Set only after every step above has succeeded.
                initialized = true;

            } catch (Exception e) {}
        }
    }

    /**
     * Called by the platform. It marks painting while it runs and swallows any exception, so
     * painting is cleared again even when drawing fails.
     */
    public void paint(Graphics g) {
        painting = true;

        try {
            // With renderOffscreen, frames are rendered into offscreenImage by the worker thread
            // and paint only copies it. Otherwise paint renders directly.
            if (!SnakeCanvas.renderOffscreen) {
                render(System.currentTimeMillis(), g);
            }

            if (SnakeCanvas.renderOffscreen) {
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            // Sprites drawn with batching on are queued by SpriteImage and reach the screen only
            // when they are flushed here.
            if (batchingEnabled) {
                SpriteImage.flushBatches(g, null);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            SnakeCanvas.setColor(g, 0);
            super.paint(g);

            // The debug overlay, toggled by a cheat code, lists state values down the left edge
            // and board values down the right edge. Each row is lineHeight plus one pixel below
            // the last.
            if (debugOverlay) {
                int firstRow = 3;
                int leftAnchor = Graphics.LEFT;
                int rightAnchor = Graphics.RIGHT;
                drawOutlinedText(g, "FRM: " + frameNumber, 3, firstRow, leftAnchor);
                int leftY = firstRow + (SnakeCanvas.lineHeight + 1);
                if (session != null) {
                    drawOutlinedText(g, "MODE: " + session.mode, 3, leftY, leftAnchor);
                    leftY += SnakeCanvas.lineHeight + 1;
                }

                drawOutlinedText(g, "EVENT: " + screenState, 3, leftY, leftAnchor);
                leftY += SnakeCanvas.lineHeight + 1;
                drawOutlinedText(g, "PARAM: " + screenParam, 3, leftY, leftAnchor);
                leftY += SnakeCanvas.lineHeight + 1;
                drawOutlinedText(g, "BW: " + SnakeMidlet.boardWidth, 3, leftY, leftAnchor);
                leftY += SnakeCanvas.lineHeight + 1;
                drawOutlinedText(g, "BH: " + SnakeMidlet.boardHeight, 3, leftY, leftAnchor);
                leftY += SnakeCanvas.lineHeight + 1;
                drawOutlinedText(g, "CHG: " + transitionFrom, 3, leftY, leftAnchor);
                leftY += SnakeCanvas.lineHeight + 1;
                int rightY = 3;
                if (session != null && session.board != null) {
                    drawOutlinedText(g, "CU: " + session.board.maxScrollX, screenWidth - 2, rightY, rightAnchor);
                    rightY += SnakeCanvas.lineHeight + 1;
                    drawOutlinedText(g, "CV: " + session.board.maxScrollY, screenWidth - 2, rightY, rightAnchor);
                    rightY += SnakeCanvas.lineHeight + 1;
                    drawOutlinedText(g, "CT: " + session.board.minScrollY, screenWidth - 2, rightY, rightAnchor);
                    rightY += SnakeCanvas.lineHeight + 1;
                    drawOutlinedText(g, "LVL: " + GameBoard.currentPhase, screenWidth - 2, rightY, rightAnchor);
                    rightY += SnakeCanvas.lineHeight + 1;
                    drawOutlinedText(g, "FL: " + session.board.levelNumber, screenWidth - 2, rightY, rightAnchor);
                    rightY += SnakeCanvas.lineHeight + 1;
                }

                drawOutlinedText(g, "LST: " + prevScreen, screenWidth - 2, rightY, rightAnchor);
                rightY += SnakeCanvas.lineHeight + 1;
            }
        } catch (Exception e) {}

        painting = false;
    }

    /**
     * Draws the text in black, then in white one pixel right and down. The black copy shows as an
     * edge on the top and left of the white text.
     */
    public static final void drawOutlinedText(Graphics g, String s, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(s, x, y, Graphics.TOP | anchor);
        g.setColor(0xFFFFFF);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | anchor);
    }

    /**
     * Returns true only when the whole typed buffer equals s. On a match the buffer is cleared, so
     * the same digits cannot trigger a second code during the same key press.
     */
    public boolean matchCheatCode(String s) {
        boolean matched = false;
        if (s.equals(typedCode)) {
            typedCode = "";
            matched = true;
        }
        return matched;
    }

    // Collects digit keys into the cheat code buffer; a pause over 1.5 s starts a new code
    private void recordDigit(int keyCode) {
        // Only number keys count. Their key codes equal the characters '0' to '9', so the cast
        // below appends the digit itself.
        if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
            return;
        }
        // currentMillis is updated once per frame by run, so the gap is measured between frame
        // timestamps, not exact key times.
        if (currentMillis - lastDigitTime > 1500L) {
            typedCode = "";
        }
        lastDigitTime = currentMillis;
        typedCode += (char) keyCode;
    }

    /**
     * Handles every key in layers: cheat code matching, the freeze check, the superclass, mapping
     * to a game action, then per-state handling of direction and select. In gameplay a direction
     * reaches the session directly, while a menu selection is only queued for render to pass to
     * handleMenu.
     */
    public void keyPressed(int keyCode) {
        recordDigit(keyCode);

        // The first code toggles cheatMode. Every later code below acts only while cheatMode is
        // on, and the two unlock codes also need a game in progress.
        if (matchCheatCode("7391")) {
            cheatMode = !cheatMode;
        }

        if (matchCheatCode("2650002") && cheatMode) {
            GameScreen.quitRequested = true;
        }

        if (matchCheatCode("33319") && cheatMode) {
            frozen = !frozen;
        }

        if (matchCheatCode("46366633") && cheatMode) {
            debugOverlay = !debugOverlay;
        }

        // This code jumps straight to the banner of state 13 and skips all further handling of the
        // key.
        if (matchCheatCode("53835") && cheatMode) {
            screenParam = 0;
            screenState = 13;
            return;
        }

        // With cheat mode on, '#' (KEY_POUND) toggles state 18 and restores the screen saved
        // here on the second press.
        if (cheatMode && keyCode == KEY_POUND) {
            // The first press saves the current state and switches to state 18, which render
            // skips. The second press restores the saved state.
            if (screenState != 18) {
                savedScreen = screenState;
                screenState = 18;
            } else {
                screenState = savedScreen;
            }
        }

        if (matchCheatCode("3337455") && inGame && cheatMode) {
            unlockAll = true;
        }

        if (matchCheatCode("7383773") && inGame && cheatMode) {
            unlockBonus = true;
        }

        // While frozen, only the cheat codes above are processed, so the freeze code is the only
        // way back.
        if (frozen) {
            return;
        }

        if (screenState == 8) {
            return;
        }

        // keyHandled is cleared before the superclass call, so a true value afterwards means the
        // key was consumed there.
        keyHandled = false;
        super.keyPressed(keyCode);
        if (keyHandled) {
            return;
        }

        int action;
        // Key -6, and +6 when absKeys compares absolute values, becomes action -6, as does any key
        // while the menu panel is hidden. The select handling below treats -6 like FIRE.
        // getGameAction can throw for unmapped codes, and those keys then count as FIRE.
        if ((absKeys ? Math.abs(keyCode) : keyCode) != -6 && !menuHidden) {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
                action = FIRE;
            }
        }
        else {
            action = -6;
        }
        repaintRequested = true;
        lastKey = keyCode;
        // Number keys 2, 4, 6 and 8 act as directions
        switch (keyCode) {
            // Applied after getGameAction, so the number keys steer even on devices that map them
            // to other actions.
            case KEY_NUM2:
                action = UP;
                break;
            case KEY_NUM4:
                action = LEFT;
                break;
            case KEY_NUM6:
                action = RIGHT;
                break;
            case KEY_NUM8:
                action = DOWN;
                break;
        }

        // Gameplay. Nothing happens while the player's unit is dying. With reversed controls each
        // direction maps to its opposite code; for example, UP gives 0 instead of 2.
        if (screenState == 1) {
            if (!session.board.focusUnit.dying) {
                // A turn is still pending in focusUnit, so this one is only buffered in
                // moveDirection instead of being applied now.
                if (session.board.focusUnit.nextDir != -1) {
                    switch (action) {
                        case UP:
                            if(session.reversed) {
                                moveDirection = 0;
                            }
                            else {
                                moveDirection = 2;
                            }
                            break;

                        case LEFT:
                            if(session.reversed) {
                                moveDirection = 3;
                            }
                            else {
                                moveDirection = 1;
                            }
                            break;

                        case DOWN:
                            if(session.reversed) {
                                moveDirection = 2;
                            }
                            else {
                                moveDirection = 0;
                            }
                            break;

                        case RIGHT:
                            if(session.reversed) {
                                moveDirection = 1;
                            }
                            else {
                                moveDirection = 3;
                            }
                            break;
                    }
                } else {
                    // With no turn pending, the direction goes to the session at once. In practice
                    // stage 1 the matching armedArrows flag is set as well.
                    switch (action) {
                        case UP:
                            if (isPractice && stage == 1 && !session.board.focusUnit.dying) {
                                armedArrows[2] = true;
                            }
                            if(session.reversed) {
                                session.setDirection(0);
                            }
                            else {
                                session.setDirection(2);
                            }
                            break;

                        case LEFT:
                            if (isPractice && stage == 1 && !session.board.focusUnit.dying) {
                                armedArrows[1] = true;
                            }
                            if(session.reversed) {
                                session.setDirection(3);
                            }
                            else {
                                session.setDirection(1);
                            }
                            break;

                        case RIGHT:
                            if (isPractice && stage == 1 && !session.board.focusUnit.dying) {
                                armedArrows[3] = true;
                            }
                            if(session.reversed) {
                                session.setDirection(1);
                            }
                            else {
                                session.setDirection(3);
                            }
                            break;

                        case DOWN:
                            if (isPractice && stage == 1 && !session.board.focusUnit.dying) {
                                armedArrows[0] = true;
                            }
                            if(session.reversed) {
                                session.setDirection(2);
                            }
                            else {
                                session.setDirection(0);
                            }
                            break;
                    }

                    // Practice stage 1 ends once every direction has been pressed
                    if (armedArrows[0]
                       && armedArrows[1]
                       && armedArrows[2]
                       && armedArrows[3]
                       && isPractice
                       && stage == 1) {
                        // Moves to state 17, which shows the next stage text. The flags are reset
                        // so this check does not fire again.
                        screenParam = 0;
                        screenState = 17;
                        armedArrows = new boolean[] {
                            false, false, false, false
                        };
                    }
                }
            }
        } else if (screenState == 2 || screenState == 20) {
            // Menu screens react only after screenParam has reached 3000, which drawScrollMenu
            // sets once the panel and items are drawn. Resetting it to exactly 3000 makes the next
            // frame redraw the highlight at the new menuIndex, which is clamped to the list
            // bounds.
            if (!menuHidden && !menuQueued) {
                switch (action) {
                    case UP:
                        if (screenParam >= 3000) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            }

                            screenParam = 3000;
                        }
                        break;
                    case DOWN:
                        if (screenParam >= 3000) {
                            screenParam = 3000;
                            menuIndex++;
                            if (menuIndex == currentMenu.length) {
                                menuIndex = (short)(currentMenu.length - 1);
                            }
                        }
                        break;
                }
            }
        } else if (!menuHidden
                   && (screenState == 23 || screenState == 12 || screenState == 9 || screenState == 11
                   || screenState == 17)
                   && keyCode != -7) {
            // List and text screens scroll only once their content is drawn, that is at a
            // screenParam of 2000 or more. Setting 2999 makes drawHighScores and drawList redraw
            // at the new offset. Key -7 is excluded from this scrolling.
            try {
                switch (action) {
                    case UP:
                        if (screenParam >= 2000) {
                            scrollOffset--;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }

                            screenParam = 2999;
                        }
                        break;

                    case DOWN:
                        if (screenParam >= 2000) {
                            screenParam = 2999;
                            scrollOffset++;
                            // High score tables set listItems to null and always hold ten entries,
                            // hence the default of 10.
                            int itemCount = 10;
                            if (listItems != null) {
                                itemCount = listItems.length;
                            }

                            // State 9 shows six rows, the same count drawHighScores uses.
                            if (screenState == 9) {
                                visibleCount = 6;
                            }

                            // Clamps the offset so the last page stays full: with 10 items and 6
                            // visible, the largest offset is 4. A list shorter than the view never
                            // scrolls.
                            if (scrollOffset > itemCount - visibleCount) {
                                scrollOffset = itemCount - visibleCount;
                            }

                            if (visibleCount > itemCount) {
                                scrollOffset = 0;
                            }
                        }
                        // DOWN returns here and never reaches the select handling below. UP falls
                        // through with an action that the select handling ignores.
                        return;
                }
            } catch (Exception e) {}
        }

        // In state 7, the number 5 key or FIRE is accepted once screenParam has passed 50. It
        // leads to state 8, where every key is ignored.
        if (screenState == 7 && screenParam > 50
           && (keyCode == KEY_NUM5 || action == FIRE)
           && !menuHidden) {
            screenParam = 0;
            screenState = 8;
            return;
        }

        // Select handling for action -6 or FIRE. Each branch below checks its own state and acts
        // only while the menu panel is shown.
        if ((action == -6
           || action == FIRE || screenState == 2 && action == FIRE) && !menuHidden) {
            if (screenState == 1 && !menuHidden) {
                // Only records the request and the pause start time. pauseStart is set once, and
                // render later adds the pause length to session.pausedTime when play resumes.
                pausePressed = true;
                if (session.started && session.ready && pauseStart <= 0L) {
                    pauseStart = System.currentTimeMillis();
                }
            } else if (screenParam >= 2000
                       && (screenState == 9 || screenState == 23)
                       && super.hasLeftArrow && !menuHidden) {
                // The upload sends the session's score, so a table seen without a game goes back.
                if (uploadEnabled && screenState == 9 && session != null) {
                    screenState = 20;
                    screenParam = 0;
                } else {
                    // Otherwise the player goes back to the main menu, which openMenu swaps for
                    // the pause menu during a game.
                    openMenu(mainMenu);
                }
            } else if ((screenState == 16 || screenState == 13 || screenState == 15)
                       && session.ready && !menuHidden) {
                // transitionStep 1 makes render start the time bonus count on the next frame.
                // Clearing session.ready stops a second press from restarting it.
                if (session.ready && transitionStep == 0) {
                    transitionStep = 1;
                    session.ready = false;
                    screenParam = 0;
                    countdownStep = 0;
                }
            } else if (screenState == 17 && !menuHidden) {
                // Closes the stage text: timing restarts and any buffered turn is dropped. Stages
                // below 5 advance by one and return to play. The last stage goes to state 15 with
                // the score reset and the bonus count started.
                session.levelStart = System.currentTimeMillis();
                session.started = true;
                session.ready = false;
                moveDirection = -1;
                session.redraw = true;
                if (stage < 5) {
                    stage++;
                    screenState = 1;
                    screenParam = 0;
                } else {
                    screenParam = 0;
                    session.score = 0;
                    countdownStep = 0;
                    screenState = 15;
                    transitionStep = 1;
                }
            } else if ((screenState == 2 || screenState == 20) && !menuHidden
                       && !menuQueued) {
                // Queued instead of handled here, because handleMenu changes the menus and screens
                // that render is drawing. render processes the queue at the start of its next
                // frame.
                queueMenu(currentMenu, menuIndex);
                lastSelected = -1;
            } else if (screenState == 22 && !menuHidden && !menuQueued) {
                // A text screen with no follow-up menu leads to the online score table of state
                // 23.
                if (pendingMenu != null) {
                    openMenu(pendingMenu);
                } else {
                    screenState = 23;
                }
            } else if (screenState == 4 && screenParam >= 2000 && !menuHidden) {
                // In state 4, once the panel is fully drawn, select restarts the same session and
                // returns to play with a full redraw.
                screenParam = 0;
                needsRedraw = true;
                screenState = 1;
                session.restart();
            }
        }
    }

    /**
     * Keeps the first selection until handleMenu clears menuQueued, so repeated presses within one
     * frame can neither replace nor stack selections.
     */
    public void queueMenu(String[] menu, int index) {
        if (!menuQueued) {
            menuQueued = true;
            queuedMenu = menu;
            queuedParam = index;
        }
    }

    // An index of 1000 means the menu was left with the back command
    public void handleMenu(String[] menu, int index) {
        // With the back index, item stays empty, so none of the text comparisons below match and
        // only the branches testing index 1000 act. Menus are compared with equals, which for
        // arrays is identity.
        String item = "";
        if (index < 1000) {
            item = menu[index];
        }

        // Main and pause menus are matched by entry text, so the same code serves both despite
        // their shifted positions.
        if (menu.equals(pauseMenu) || menu.equals(mainMenu)) {
            if (item.equals(SnakeMidlet.getText(38))) {
                SnakeMidlet.shutdown();
                midlet.notifyDestroyed();
            } else if (item.equals(SnakeMidlet.getText(39))
                       || menu.equals(pauseMenu) && index == 1000) {
                needsRedraw = true;
                screenParam = 0;
                screenState = 1;
                session.redraw = true;
                super.hasLeftArrow = true;
                session.begin();
                frameDelay = 90;
            } else if (item.equals(SnakeMidlet.getText(32))) {
                openMenu(optionsMenu);
            } else if (item.equals(SnakeMidlet.getText(35)) || item.equals(SnakeMidlet.getText(60))) {
                if (item.equals(SnakeMidlet.getText(35))) {
                    nextScreen = 9;
                    openMenu(modeMenu);
                } else {
                    nextScreen = 23;
                    if (onlineHighScores) {
                        openMenu(modeMenu);
                    } else {
                        screenState = 19;
                    }
                }
            } else if (item.equals(SnakeMidlet.getText(37))) {
                // State 12 shows creditsText. With helpMenu as the current menu, the back command
                // is routed to the helpMenu branch of handleMenu.
                screenState = 12;
                currentMenu = helpMenu;
                lastSelected = -1;
            } else if (item.equals(SnakeMidlet.getText(36))) {
                openMenu(difficultyMenu);
            } else if (item.equals(SnakeMidlet.getText(34))) {
                openMenu(soundMenu);
            } else if (item.equals(SnakeMidlet.getText(33))) {
                // Practice always starts mode 0 with stage -1.
                stage = -1;
                optionIndex = 0;
                isPractice = true;
                startSession(optionIndex);
                needsRedraw = true;
            }
        }

        // Index 0 of confirmMenu sends the score, because entering state 21 submits it. Any other
        // index, or back, returns to the main menu.
        if (menu.equals(confirmMenu)) {
            if (index == 0) {
                screenState = 21;
            } else {
                openMenu(mainMenu);
            }
        }

        boolean enable;
        if (menu.equals(onOffMenu)) {
            if (index == 1000) {
                openMenu(soundMenu);
            } else {
                // Index 0 means on. settingsIndex, set by soundMenu, selects which setting to
                // change; only 0, sound, is handled. Music is stopped or restarted only when the
                // value actually changes.
                enable = false;
                if (index == 0) {
                    enable = true;
                }

                switch (settingsIndex) {
                    case 0:
                        if (enable != soundEnabled) {
                            soundEnabled = enable;
                            if (!enable) {
                                SnakeCanvas.stopMusic();
                            } else {
                                SnakeCanvas.playTrack(0, 0);
                            }
                        }
                        break;
                }

                openMenu(soundMenu);
                updateTitle();
            }
        }

        if (menu.equals(soundMenu)) {
            if (index == 1000) {
                openMenu(mainMenu);
            } else {
                settingsIndex = index;
                switch (index) {
                    case 0:
                        // Preselects the current value in onOffMenu: 0 when sound is on, 1 when it
                        // is off.
                        menuIndex = (short)(soundEnabled ? 0 : 1);
                        break;
                }
                openMenu(onOffMenu, menuIndex);
            }
        }

        if (menu.equals(difficultyMenu)) {
            // Any use of difficultyMenu leads to the info text of state 11 for the chosen level.
            // For the back index the last branch of the chain below also runs, and its openMenu
            // wins because it writes screenState afterwards.
            lastSelected = -1;
            currentMenu = helpMenu;
            screenState = 11;
            screenParam = 0;
            if (item.equals(SnakeMidlet.getText(40))) {
                difficulty = 0;
            } else if (item.equals(SnakeMidlet.getText(41))) {
                difficulty = 1;
            } else if (item.equals(SnakeMidlet.getText(42))) {
                difficulty = 2;
            }
        }

        if (menu.equals(modeMenu)) {
            // The index picks the score slot. screenState becomes nextScreen, either 9 or 23, and
            // scoreMenu becomes current so the back command returns here.
            screenParam = 0;
            if (index == 1000) {
                openMenu(mainMenu);
            } else {
                setArrows(false, true);
                screenState = nextScreen;
                currentMenu = scoreMenu;
                menuIndex = 0;
                lastSelected = -1;
                scoreSlot = index;
            }
        } else if (menu.equals(colorMenu)) {
            // After a colour is picked, the game starts in the mode index stored from optionsMenu.
            switch (index) {
                case 1000:
                    openMenu(optionsMenu);
                    break;

                default:
                    chosenColor = index;
                    isPractice = false;
                    startSession(optionIndex);
                    screenParam = 0;
                    needsRedraw = true;
                    break;
            }
        } else if (menu.equals(optionsMenu)) {
            if (1000 == index) {
                menuIndex = 0;
                openMenu(mainMenu);
            } else if (optionsMenu.length - 1 == index) {
                optionIndex = 4;
                isPractice = false;
                startSession(optionIndex);
                screenParam = 0;
                needsRedraw = true;
            } else {
                optionIndex = index;
                openMenu(colorMenu);
            }
        } else if (menu.equals(scoreMenu)) {
            if (index == 1000) {
                // Back from a score table goes to modeMenu, or to the main menu when the previous
                // rendered state was 15 or 16.
                if (prevScreen != 16 && prevScreen != 15) {
                    openMenu(modeMenu);
                } else {
                    openMenu(mainMenu);
                }

                setArrows(true, true);
            }
        } else if (menu.equals(helpMenu)) {
            if (index == 1000) {
                // Back from state 12 returns to the main menu, and back from state 11 returns to
                // difficultyMenu.
                if (screenState == 12) {
                    if (!inGame) {
                        setArrows(true, false);
                    }

                    openMenu(mainMenu);
                } else {
                    openMenu(difficultyMenu);
                    setArrows(true, true);
                }
            }
        } else if (menu.equals(difficultyMenu) && index == 1000) {
            openMenu(mainMenu);
            if (inGame) {
                setArrows(true, true);
            } else {
                setArrows(true, false);
            }
        }

        // Cleared last, so the key handler can queue a new selection only after this one is fully
        // applied.
        menuQueued = false;
    }

    public void quitToMenu() {
        // Opens the pause menu over the game. It switches to the menu frame delay, stamps the
        // pause start once, hides the panel so openPanel animates it, and asks the session to
        // redraw behind it.
        frameDelay = 40;
        if (pauseStart <= 0L) {
            pauseStart = System.currentTimeMillis();
        }

        super.hasLeftArrow = false;
        menuHidden = true;
        pausePressed = true;
        if (inGame) {
            session.redraw = true;
        }
        openMenu(pauseMenu);
    }

    public void openMenu(String[] menu) {
        openMenu(menu, 0);
    }

    public void openMenu(String[] menu, int index) {
        // Switches to the scroll menu of state 2 with the given preselected index. menuHidden and
        // a screenParam of 0 make drawScrollMenu grow the panel again from nothing.
        menuHidden = true;
        // Outside a game, opening any menu ends practice mode.
        if (!inGame) {
            isPractice = false;
        }
        screenParam = 0;
        if (session != null) {
            session.redraw = true;
        }

        // During a game the main menu is replaced by the pause menu
        if (menu == mainMenu) {
            if (inGame) {
                menu = pauseMenu;
                setArrows(true, true);
            } else {
                setArrows(true, false);
            }
        } else {
            setArrows(true, true);
        }

        menuIndex = (short)index;
        screenParam = 0;
        currentMenu = menu;
        screenState = 2;
    }

    public void drawShadowText(Graphics g, String s, int x, int y, int color, int anchor) {
        // Two black copies, one pixel right and one pixel down, give a shadow behind the coloured
        // text.
        SnakeCanvas.setColor(g, 0);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);
        SnakeCanvas.setColor(g, color);
        g.drawString(s, x, y, anchor);
    }

    // Entries starting with '#' are drawn as colour swatches instead of text
    public void drawMenuItems(Graphics g, String[] items, int x, int y, int width,
                              int height, int selected, SpriteImage icon, int offsetY) {
        // Rows are lineHeight apart, starting at offsetY, so a caller scrolls the list by moving
        // offsetY. The optional icon sits at the right edge of the panel, centred vertically.
        int centerX = x + (width >> 1);
        if (icon != null) {
            icon.drawAnchored(g, panelRight - 5 - icon.imageWidth,
                              (SnakeCanvas.menuOpen ? 0 : panelTop)
                              + (panelBottom - panelTop) / 2
                              - icon.imageHeight / 2 - 5, 0, 0,
                              0, false, false);
        }

        g.setFont(SnakeCanvas.boldFont);
        SnakeCanvas.setColor(g, 0);
        for (int row = 0; row < items.length; row++) {
            // A swatch is a black box twice lineHeight plus 2 pixels wide, with the colour filled
            // inside a 2 pixel inset. Characters 1 to 6 of the entry give the colour.
            if (items[row].startsWith("#")) {
                SnakeCanvas.setColor(g, 0);
                g.fillRect(x + 9, row * SnakeCanvas.lineHeight + offsetY + 2, (SnakeCanvas.lineHeight << 1) + 2, SnakeCanvas.lineHeight - 4);
                SnakeCanvas.setColor(g, parseHexColor(items[row].substring(1, 7)));
                g.fillRect(x + 11, row * SnakeCanvas.lineHeight + 2 + offsetY + 2, (SnakeCanvas.lineHeight << 1) - 2, SnakeCanvas.lineHeight - 3 - 5);
            } else {
                g.drawString(items[row], centerX + (SnakeCanvas.menuOpen
                         ? 3 : 0), row * SnakeCanvas.lineHeight + super.speedFactor + offsetY,
                             Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public void drawScrollMenu(Graphics g, String[] items, int x, int y,
                               int width, int height, int highlight, SpriteImage icon) {
        // Draws a menu panel in phases held in screenParam. Below 2000, openPanel grows the frame.
        // From 2000 to 2999, or at 30000 for icon menus, the items are drawn once, into menuBuffer
        // when menuOpen is set, and screenParam becomes 3000. At 3000 the highlight of the
        // selected row is drawn. At 3001 only the selector and scroll arrows are redrawn each
        // frame. Without menuOpen, screenParam stays at 3000 and everything is redrawn every
        // frame.
        try {
            short selected = menuIndex;
            int halfWidth = width >> 1;
            int halfHeight = height >> 1;
            int centerX = x + (width >> 1);
            int top = y + 4;
            g.setFont(SnakeCanvas.boldFont);

            // rows is how many lines fit in the panel. halfRows is the row the selection stays on
            // while the list scrolls.
            int rows = height / SnakeCanvas.lineHeight;
            int halfRows = rows / 2;

            if (!openPanel(g, x, y, width, height)) {
                if (!inGame) {
                    drawClipped(this, g);
                }
                return;
            }

            // Icon menus skip the plain 2000 range and use the 30000 marker, so the buffer branch
            // below runs once per opening.
            if (icon != null && screenParam < 3000) {
                screenParam = 30000;
            }

            // && binds tighter than ||, so only the 30000 marker also requires the panel to be
            // shown; the 2000 range does not.
            if (screenParam >= 2000 && screenParam < 3000 || screenParam == 30000
               && !menuHidden) {
                try {
                    if (SnakeCanvas.menuOpen) {
                        menuBuffer = Image.createImage(width + 6, SnakeCanvas.lineHeight * items.length + SnakeCanvas.lineHeight);
                        menuGraphics = menuBuffer.getGraphics();
                        SnakeCanvas.setColor(g, 0xA9834F);
                        g.setClip(x + 6, y + 4, halfWidth * 2 - 13, halfHeight * 2 - 8);
                        if (bufferedMenu != items) {
                            SnakeCanvas.setColor(menuGraphics, 0xA9834F);
                            menuGraphics.fillRect(0, 0, width + 6, menuBuffer.getHeight());
                            drawMenuItems(menuGraphics, items, x, y, width, height, highlight, icon, 0);
                            bufferedMenu = items;
                        }

                        SnakeCanvas.setColor(g, 0xFFFFFF);
                    }

                    screenParam = 3000;
                    if (menuBuffer != null) {
                        g.drawImage(menuBuffer, centerX - 10, top, Graphics.HCENTER | Graphics.TOP);
                    }

                    return;
                } catch (Exception e) {
                    return;
                }
            }

            if (screenParam < 3000) {
                return;
            }

            try {
                g.setClip(x + 6, y + 4, halfWidth * 2 - 13, halfHeight * 2 - 8);
                int shift = 0;
                // Long menus scroll so that the selection stays in the middle row
                if (selected >= halfRows && rows < items.length) {
                    // Near the end of the list the highlight moves below the middle row. For
                    // example, with 8 items, 5 rows and halfRows 2, selecting item 6 gives shift 3
                    // - 2 = 1. The list is then drawn 3 rows up, and item 6 appears on row 3.
                    if (items.length - selected <= rows - halfRows) {
                        shift = rows - halfRows - (items.length - selected);
                    }

                    // Only at exactly 3000 are the list and highlight redrawn. At 3001 drawing
                    // skips straight to the selector and arrows.
                    if (screenParam == 3000) {
                        if (menuBuffer != null) {
                            g.drawImage(menuBuffer, centerX - 10, top - (selected - (halfRows + shift)) * SnakeCanvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            SnakeCanvas.setColor(g, 0xA9834F);
                            g.fillRect(panelLeft + 5, panelTop + 5, panelRight - panelLeft - 10, panelBottom - panelTop - 10);
                            drawMenuItems(g, items, x, y, width, height, selected, icon, (top - (selected - (halfRows + shift)) * SnakeCanvas.lineHeight));
                        }

                        if (icon == null) {
                            SnakeCanvas.setColor(g, 0xF5C700);
                            g.fillRect(centerX - (width >> 1), top + SnakeCanvas.lineHeight
                                * (halfRows + shift) + 1, width, SnakeCanvas.lineHeight - 3);
                            SnakeCanvas.setColor(g, 0xE10052);
                            g.drawString(items[selected], centerX, top
                                + SnakeCanvas.lineHeight * (halfRows + shift)
                                + super.speedFactor,
                                Graphics.HCENTER | Graphics.TOP);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }

                        // With menuOpen set, the next frames only refresh the sprites; otherwise
                        // the full redraw repeats every frame.
                        screenParam = SnakeCanvas.menuOpen ? 3001 : 3000;
                        lastSelected = selected;
                        if (inGame && pausePressed) {
                            pausePressed = false;
                        }
                    }

                    if (!inGame) {
                        drawClipped(this, g);
                    }

                    if (pausePressed) {
                        pausePressed = false;
                    }

                    // The selector sits left of the panel on the highlighted row. The up and down
                    // scroll arrows show only when entries exist above or below the selection.
                    selectorSprite.drawAnchored(g, x
                            - selectorSprite.imageWidth / 2, top + SnakeCanvas.lineHeight
                            * (halfRows + shift), 0, 0, 0, false, false);
                    if (selected > 0) {
                        scrollArrowSprite
                        .drawAnchored(
                                 g,
                                 panelLeft
                                 + (panelRight - panelLeft - scrollArrowSprite.drawWidth >> 1),
                                 panelTop - 4, 0, 0, 0, false, false);
                    }

                    if (selected < items.length - 1) {
                        scrollArrowSprite.drawAnchored(g, panelLeft
                                    + (panelRight - panelLeft - scrollArrowSprite.drawWidth >> 1),
                                    panelBottom + 4 - scrollArrowSprite.drawHeight, 1,
                                    0, 0, false, false);
                    }

                    return;
                }

                // For short lists, or selections above the middle row, the list is drawn unshifted
                // and the highlight follows menuIndex directly.
                if (screenParam == 3000) {
                    if (menuBuffer != null) {
                        g.drawImage(menuBuffer, centerX - 10, top, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        SnakeCanvas.setColor(g, 0xA9834F);
                        g.fillRect(panelLeft + 5, panelTop + 5, panelRight - panelLeft - 10, panelBottom - panelTop - 10);
                        drawMenuItems(g, items, x, y, width, height, menuIndex, icon, top);
                    }

                    if (icon == null) {
                        try {
                            SnakeCanvas.setColor(g, 0xF5C700);
                            g.fillRect(centerX - (width >> 1), top + SnakeCanvas.lineHeight
                                * menuIndex + 1, width, SnakeCanvas.lineHeight - 3);
                            SnakeCanvas.setColor(g, 0xE10052);
                            g.drawString(items[menuIndex], centerX, top + SnakeCanvas.lineHeight * menuIndex + super.speedFactor, Graphics.HCENTER | Graphics.TOP);
                        } catch (Exception e) {}
                    }

                    screenParam = SnakeCanvas.menuOpen ? 3001 : 3000;
                    lastSelected = menuIndex;
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                if (!inGame) {
                    drawClipped(this, g);
                } else if (pausePressed) {
                    pausePressed = false;
                }

                selectorSprite.drawAnchored(g, x
                        - (selectorSprite.imageWidth >> 1), top +
                        SnakeCanvas.lineHeight * menuIndex, 0, 0, 0, false, false);
                if (menuIndex > 0) {
                    scrollArrowSprite
                    .drawAnchored(
                             g,
                             panelLeft
                             + (panelRight - panelLeft - scrollArrowSprite.drawWidth >> 1),
                             panelTop - 4, 0, 0, 0, false, false);
                }

                if (menuIndex < items.length - 1) {
                    scrollArrowSprite.drawAnchored(g, panelLeft
                        + (panelRight - panelLeft - scrollArrowSprite.drawWidth >> 1),
                        panelBottom + 4 - scrollArrowSprite.drawHeight, 1,
                        0, 0, false, false);
                }

                return;
            } catch (Exception e) {
                // On a drawing failure during a game, the board is redrawn so the frame is not
                // left half drawn.
                if (!inGame || session == null) {
                    return;
                }
                session.board.drawScene(g, null);

                return;
            }
        } catch (Exception e) {
            return;
        }
    }

    public static final int parseHexColor(String s) {
        // Reads an uppercase hexadecimal string by reversing it, so the character at position pos
        // carries weight 16 to the power pos. For "00FF00", positions 2 and 3 hold F, giving 15 <<
        // 8 plus 15 << 12, which is 0xFF00. A character outside 0-9 and A-F adds -1 shifted
        // instead of a digit.
        String digits = "0123456789ABCDEF";
        StringBuffer reversed = new StringBuffer(s).reverse();
        int value = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            value += digits.indexOf(reversed.charAt(pos)) << pos * 4;
        }

        return value;
    }

    public void drawState(Graphics g, int x, int y) {
        // Draws the banner for states 13, 15 and 16. In state 4 it instead decides from
        // session.mode which of those states follows. The labelled block lets modes 1 to 3, and
        // unknown modes, leave right after choosing, while modes 0 and 4 go on to the dying check
        // below.
        if (clearBuffer && session != null) {
            session.board.drawScene(g, null);
            clearBuffer = false;
        }

        states: {
            if (screenState == 13) {
                drawTitleBanner(g, SnakeMidlet.getText(43), -1, 10);
            } else if (screenState == 15) {
                drawTitleBanner(g, SnakeMidlet.getText(44), -1, 10);
            } else if (screenState == 16) {
                drawTitleBanner(g, SnakeMidlet.getText(31), -1, 10);
            } else {
                session.ready = true;
                switch (session.mode) {
                    case 0:
                        session.showHud = true;
                        break;

                    case 1:
                        // Mode 1 also ends on zero lives: a dying unit or no lives leads to state
                        // 16, otherwise to state 13.
                        if (session.board.focusUnit.dying || session.lives == 0) {
                            screenState = 16;
                        } else {
                            screenState = 13;
                        }
                        break states;

                    case 2:
                        if (session.board.focusUnit.dying) {
                            screenState = 16;
                        } else {
                            screenState = 13;
                        }
                        break states;

                    case 3:
                        screenState = 16;
                        break states;

                    case 4:
                        break;

                    default:
                        break states;
                }
                // timeLeft drops by one only on frames where screenParam is still 0, normally the
                // first frame of state 4, because openPanel raises screenParam on every frame
                // after. Once timeLeft falls below 0, the game moves to state 16 and the phase
                // resets.
                if (session.board.focusUnit.dying) {
                    if (screenParam == 0 && !isPractice) {
                        session.timeLeft--;
                    }

                    if (session.timeLeft >= 0) {
                        if (!isPractice) {
                            drawTitleBanner(g, SnakeMidlet.formatText(30, new String[] {
                                "" + session.timeLeft
                            }), -1, 10);
                        } else {
                            drawTitleBanner(g, SnakeMidlet.getText(53),
                                            -1, 10);
                        }
                    } else {
                        screenState = 16;
                        GameBoard.currentPhase = 0;
                    }
                }
            }
        }
        // The session is drawn over the panel only once the panel is fully open.
        if (!menuHidden) {
            session.ready = true;
            session.redraw = true;
            session.draw(g, null);
        }
    }

    public void showNotify() {
        // Sets repaintRequested so that openPanel redraws the game scene behind panels when the
        // canvas becomes visible again.
        super.showNotify();
        repaintRequested = true;
    }

    // Draws the panel frame, growing it a step per frame; returns true once fully open
    public boolean openPanel(Graphics g, int x, int y, int width, int height) {
        // screenParam is the half-width of a horizontal bar that widens by 8 per frame from the
        // centre. Once the bar reaches x, barLevel holds its last value and screenParam - barLevel
        // becomes the vertical half-height, also growing by 8. Example: x 10 and width 100 give
        // centerX 60; the bar grows through 0, 8, up to 48, and barLevel ends at 56 once 60 - 56
        // no longer exceeds 10.
        try {
            // The panel is always at least one and a half lines tall.
            if (height < SnakeCanvas.lineHeight + SnakeCanvas.lineHeight / 2) {
                height = SnakeCanvas.lineHeight + SnakeCanvas.lineHeight / 2;
            }

            short centerX = (short)(x + (width >> 1));
            short centerY = (short)(y + (height >> 1));
            // Outside loading, the board is redrawn behind the panel on the first frame or after
            // showNotify. During loading, the session is redrawn only if the game came from state
            // 1 or state 4.
            if (screenState != 14) {
                if ((repaintRequested || screenParam == 0)
                   && session != null && inGame) {
                    session.board.drawScene(g, null);
                }
            } else if (inGame
                   && (transitionFrom == 1
                   || transitionFrom == 4)) {
                session.redraw = true;
                session.draw(g, null);
            }

            if (!inGame) {
                drawClipped(this, g);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // Horizontal phase: an 8 pixel bar drawn with the same layered colours as the full
            // frame.
            if (centerX - screenParam > x) {
                panelTop = centerY - 4;
                panelLeft = centerX - screenParam;
                panelRight = panelLeft
                    + (screenParam << 1);

                panelBottom = panelTop + 8;

                SnakeCanvas.setColor(g, 0);
                g.fillRect(panelLeft, panelTop, screenParam << 1, 11);
                SnakeCanvas.setColor(g, 0xC8A46D);
                g.fillRect(panelLeft + 1, panelTop + 1, (screenParam << 1) - 2, 8);
                SnakeCanvas.setColor(g, 0x52443C);
                g.fillRect(panelLeft + 2, panelTop + 3, (screenParam << 1) - 4, 4);
                SnakeCanvas.setColor(g, 0xA9834F);
                g.fillRect(panelLeft + 3, panelTop + 5, (screenParam << 1) - 6, 1);

                screenParam += 8;
                barLevel = screenParam;
            } else {
                int centerOffset = screenParam - barLevel;
                // panelTop was set on the previous frame. Once it has reached y, the full frame is
                // drawn, screenParam is raised to at least 2000 as the opened marker, and
                // menuHidden is cleared.
                if (panelTop <= y) {
                    if (screenParam < 2000) {
                        screenParam = 2000;
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    panelLeft = x;
                    panelTop = y;
                    panelRight = x + width;
                    panelBottom = y + height;

                    SnakeCanvas.setColor(g, 0);

                    g.fillRect(panelLeft, panelTop, width, height + 1);
                    SnakeCanvas.setColor(g, 0xC8A46D);
                    g.fillRect(panelLeft + 1, panelTop + 1, width - 2, height - 2);

                    SnakeCanvas.setColor(g, 0x52443C);
                    g.fillRect(panelLeft + 2, panelTop + 3, width - 4, height - 6);

                    SnakeCanvas.setColor(g, 0xA9834F);
                    g.fillRect(panelLeft + 3, panelTop + 5, width - 6, height - 10);
                    menuHidden = false;
                    return true;
                } else {
                    panelLeft = x;
                    panelTop = centerY - centerOffset - 4;
                    panelRight = x + width;
                    panelBottom = panelTop + (centerOffset + 4 << 1);

                    SnakeCanvas.setColor(g, 0);
                    int panelHeight = panelBottom - panelTop;

                    g.fillRect(panelLeft, panelTop, width, panelHeight + 1);
                    SnakeCanvas.setColor(g, 0xC8A46D);
                    g.fillRect(panelLeft + 1, panelTop + 1, width - 2, panelHeight - 2);

                    SnakeCanvas.setColor(g, 0x52443C);
                    g.fillRect(panelLeft + 2, panelTop + 3, width - 4, panelHeight - 6);

                    SnakeCanvas.setColor(g, 0xA9834F);
                    g.fillRect(panelLeft + 3, panelTop + 5, width - 6, panelHeight - 10);
                    screenParam += 8;
                    // Snaps panelTop to the final top when it is within 8 pixels, so the next
                    // frame finds the panel open.
                    if (panelTop - 8 < y) {
                        panelTop = y;
                    }
                }
            }
        } catch (Exception e) {}

        // Every path that does not finish the panel leaves menuHidden set, which callers use to
        // skip their content and arrows.
        menuHidden = true;
        return false;
    }

    public boolean drawTitleBanner(Graphics g, String text, int x, int y) {
        // Shows one line of text in a panel two lines tall, sized to the text plus 10 pixels on
        // each side, centred horizontally and placed 25 pixels above the middle. Once the panel is
        // open the text is drawn with a black shadow; the return value reports whether that
        // happened.
        g.setFont(SnakeCanvas.boldFont);
        short textWidth = (short) SnakeCanvas.boldFont.stringWidth(text);
        if (openPanel(g, (short)((screenWidth >> 1) - (textWidth >> 1) - 10), (short)((screenHeight >> 1) - (SnakeCanvas.lineHeight >> 1) - 25), textWidth + 20, SnakeCanvas.lineHeight << 1)) {
            int textX = panelLeft + (panelRight - panelLeft - textWidth >> 1);
            int textY = panelTop + (panelBottom - panelTop >> 1) + (SnakeCanvas.lineHeight >> 1)
                    - super.speedFactor;
            g.setClip(panelLeft + 5, panelTop + 8, panelRight - panelLeft - 10, panelBottom - panelTop - 16);
            g.setClip(0, 0, screenWidth, screenHeight);
            SnakeCanvas.setColor(g, 0);
            g.drawString(text, textX + 1, textY + textOffset, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(text, textX, textY + 1 + textOffset, Graphics.BOTTOM | Graphics.LEFT);
            SnakeCanvas.setColor(g, 0xFFFFFF);
            g.drawString(text, textX, textY + textOffset, Graphics.BOTTOM | Graphics.LEFT);
            return true;
        }
        return false;
    }

    public void drawList(Graphics g, String[] items) {
        drawList(g, items, false);
    }

    public void drawList(Graphics g, String[] items, boolean shadowed) {
        // Shows text lines in a full-width panel. Its height is the screen minus the HUD, less a
        // 10% margin, rounded down to whole rows. For example, screenHeight 320, HUD 40 and row
        // height 14 give a margin of 28 and 252 pixels, exactly 18 rows. Shorter lists shrink the
        // panel to their length plus one row and centre it.
        g.setFont(SnakeCanvas.boldFont);
        int hudHeight = 0;
        int hudOffset = 0;
        // In a game the HUD height is always subtracted, but the panel is moved up by it only when
        // the HUD is visible.
        if (inGame && session != null) {
            if (GameSession.hudSprite != null) {
                hudHeight = GameSession.hudSprite.imageHeight;
                if (GameSession.hudVisible) {
                    hudOffset = hudHeight;
                }
            }
        }

        int margin = (screenHeight - hudHeight) * 10 / 100;
        short panelHeight = (short)((screenHeight - hudHeight - margin) / (SnakeCanvas.lineHeight / fontScale)
                       * (SnakeCanvas.lineHeight / fontScale));

        short panelY = (short)((margin >> 1) - hudOffset);
        int fitRows = panelHeight / (SnakeCanvas.lineHeight / fontScale);
        if (items.length < fitRows) {
            panelHeight = (short)((items.length + 1) * (SnakeCanvas.lineHeight / fontScale));
            panelY = (short)((screenHeight - hudHeight >> 1) - (panelHeight >> 1) - hudOffset);
        }

        if (openPanel(g, 0, panelY, screenWidth, panelHeight) && screenParam < 10000) {
            // Kept so that keyPressed can clamp scrolling to this list's length.
            listItems = items;
            short left = (short)(panelLeft + 4);
            short top = (short)(panelTop + 12);
            g.setClip(left + 1, top, panelRight - panelLeft - 10, panelBottom - panelTop - 16);

            SnakeCanvas.setColor(g, 0);
            // visibleCount is also read by keyPressed to clamp scrollOffset.
            visibleCount = (short)((panelBottom - panelTop - 8) / (SnakeCanvas.lineHeight / fontScale));
            short centerX = (short)(panelLeft + (panelRight - panelLeft >> 1));
            for (int row = 0; row < visibleCount && row + scrollOffset < items.length; row++) {
                short rowY = (short)(top + row * (SnakeCanvas.lineHeight / fontScale));
                if (shadowed) {
                    drawShadowText(g, items[row + scrollOffset].trim(), centerX, rowY, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(items[row + scrollOffset].trim(), centerX, rowY, Graphics.HCENTER | Graphics.TOP);
                }
            }

            // 10000 stops further redraws while menuOpen is set. 9000 is below that threshold, so
            // without menuOpen the rows are drawn again every frame.
            screenParam = SnakeCanvas.menuOpen ? 10000 : 9000;
        } else if (screenParam < 9000) {
            // scrollOffset restarts at 0 while the panel is still opening.
            scrollOffset = 0;
        }
        if (!inGame) {
            drawClipped(this, g);
        }

        if (!menuHidden) {
            short arrowX = (short)(panelLeft + (panelRight - panelLeft - scrollArrowSprite.drawWidth >> 1));
            if (scrollOffset > 0) {
                scrollArrowSprite.drawAnchored(g, arrowX, panelTop - 2, 0, 0, 0, false, false);
            }
            if (visibleCount + scrollOffset < items.length) {
                scrollArrowSprite.drawAnchored(g, arrowX,
                                               panelBottom + 2 - scrollArrowSprite.drawHeight, 1, 0, 0, false, false);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Splits text into lines no wider than maxWidth, honouring newlines
    public static String[] wrapText(String s, int maxWidth, Font font) {
        // Grows each line one break point at a time while the trimmed text still fits. If the very
        // first piece is already too wide, it is cut one character at a time; otherwise the line
        // falls back to the last piece that fit. Example: if "hello world" fits but "hello world
        // again" does not, the line ends after "world " and the next line starts at "again".
        Vector lines = new Vector();
        int start = 0;
        int length = s.length();
        String line = null;
        do {
            int end = start;
            int newline = s.indexOf('\n', end);
            do {
                int prevEnd = end;
                String prevLine = line;
                end = nextLineBreak(s, end);
                // A newline before the next break point cuts the piece there. When that line fits,
                // end moves past the newline so it is consumed and not carried into the next line.
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = s.substring(start, end).trim();

                if (font.stringWidth(line) <= maxWidth)
                {
                    if (end == newline)
                    {
                        end++;
                        break;
                    }
                    continue;
                }
                if (prevEnd == start)
                {
                    int cut = line.length() - 1;
                    do
                    {
                        // If even a single character is too wide, the loop stops and the piece is
                        // kept as it is.
                        if (cut <= 0)
                        {
                            break;
                        }

                        String shorter = line.substring(0, cut);
                        if (font.stringWidth(shorter) <= maxWidth)
                        {
                            end = prevEnd + cut;
                            line = shorter;
                            break;
                        }

                        cut--;
                    } while (true);
                }
                else
                {
                    end = prevEnd;
                    line = prevLine;
                }
                break;
            } while (end < length);

            lines.addElement(line);
            start = end;
        } while (start < length);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Wide (CJK) characters may break anywhere, other text breaks after spaces
    private static int nextLineBreak(String s, int from) {
        // Returns the index just past the next space, or the string length when no space is left.
        // A wide character at the start breaks right after it, and one further in breaks before
        // it, so CJK text can wrap between any two characters. A space found at index 0 is stepped
        // over.
        if (isWideChar(s.charAt(from))) {
            return from + 1;
        }
        int space = 0;
        do
        {
            space = s.indexOf(' ', from);
            if (space != 0) {
                break;
            }
            from++;
        } while (true);

        int end = space;
        if (end == -1) {
            end = s.length();
        } else {
            end++;
        }
        for (int pos = from + 1; pos < end; pos++) {
            if (isWideChar(s.charAt(pos))) {
                return pos;
            }
        }

        return end;
    }

    private static boolean isWideChar(int c) {
        // True for the Unicode ranges from the CJK radicals up to the start of the Hangul
        // syllables, for the CJK compatibility ideographs, and for the fullwidth part of the
        // halfwidth and fullwidth forms block.
        if (c >= 0x2e80 && c < 0xac00 || c >= 0xf900 && c < 0xfb00
           || c >= 0xff00 && c < 0xffe0) {
            return true;
        }
        return false;
    }

    // Entries alternate between name and score
    public void drawHighScores(Graphics g, String title, Object[] entries) {
        // Draws a ten-entry score table in a six-line panel near the middle of the screen: ranks
        // on the left, names after them and scores right aligned. listItems is cleared so that
        // keyPressed assumes ten entries. A null name, as in online tables with fewer than ten
        // entries, leaves only the rank on its row.
        listItems = null;
        try {
            int scroll = scrollOffset;
            int panelHeight = SnakeCanvas.lineHeight * 6 + 8;
            if (openPanel(g, 5, screenHeight / 2
                           - SnakeCanvas.lineHeight * 6 / 2 - 4,
                           screenWidth - 10, panelHeight) && screenParam < 3000) {
                if (screenParam < 3000) {
                    g.setFont(SnakeCanvas.boldFont);
                    SnakeCanvas.setColor(g, 0);
                    g.setClip(panelLeft + 4, panelTop + 4, panelRight - panelLeft - 8, panelBottom - panelTop - 8);
                    SnakeCanvas.setColor(g, 0xA9834F);
                    g.fillRect(panelLeft + 5, panelTop + 5, panelRight - panelLeft - 10, panelBottom - panelTop - 10);
                    int rows = (panelBottom - panelTop) / SnakeCanvas.lineHeight;
                    int line = 0;
                    // Entries are pairs of name and Integer, so entry i is at 2*i and its score at
                    // 2*i+1. Rank numbers are computed as pos/2+1.
                    // The scroll is clamped so the last page is filled. For example, with 10
                    // entries and 5 rows, scroll cannot exceed 5.
                    if (entries.length / 2 - scroll < rows) {
                        scroll = scrollOffset = entries.length / 2 - rows;
                    }
                    for (int pos = scroll * 2; pos < entries.length && (pos >> 1) - scroll < rows; pos += 2) {
                        SnakeCanvas.setColor(g, 0);
                        g.drawString((pos >> 1) + 1 + ".", 12, panelTop + SnakeCanvas.lineHeight / 2 + line * SnakeCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                        if (entries[pos] != null) {
                            g.drawString((String) entries[pos], 30, panelTop + SnakeCanvas.lineHeight / 2 + line * SnakeCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                            g.drawString(((Integer) entries[pos + 1]).intValue() + "", screenWidth - 20, panelTop + SnakeCanvas.lineHeight / 2 + line * SnakeCanvas.lineHeight, Graphics.TOP | Graphics.RIGHT);
                        }
                        line++;
                    }

                    // 2999 lets the next frame redraw the rows when menuOpen is off. 3000 stops
                    // further redraws.
                    screenParam = SnakeCanvas.menuOpen ? 3000 : 2999;
                }

                if (!inGame) {
                    drawClipped(this, g);
                }
                int visibleRows = (panelBottom - panelTop - 10) / SnakeCanvas.lineHeight;
                if (scrollOffset > 0) {
                    scrollArrowSprite.drawAnchored(g, panelLeft +
                                 (panelRight - panelLeft - scrollArrowSprite.drawWidth >> 1), panelTop - 2, 0, 0, 0, false, false);
                }
                // Tables always hold ten entries, so the down arrow shows while rows remain below
                // the view.
                if (scrollOffset + visibleRows < 10) {
                    scrollArrowSprite.drawAnchored( g, panelLeft +
                            (panelRight - panelLeft - scrollArrowSprite.drawWidth >> 1),
                            panelBottom + 2 - scrollArrowSprite.drawHeight, 1,
                            0, 0, false, false);
                }
            } else {
                scrollOffset = 0;
                if (!inGame) {
                    drawClipped(this, g);
                }
            }
            // The game behind is drawn on the first frame in a game. It is also drawn every frame
            // when offscreen rendering is on without buffered board rendering and the panel is
            // shown.
            if (screenParam == 0 && inGame
               || SnakeCanvas.renderOffscreen
               && !GameBoard.renderBuffered && !menuHidden && inGame) {
                session.redraw = true;
                session.draw(g, null);
            }
        } catch (Exception e) {}
    }

    /**
     * Empty hook, called after each gameplay frame.
     */
    public void drawOverlay(Graphics g) {}

    public void onScreenChanged(Graphics g) {
        // Runs once on the first frame of a new state, before that state is drawn, to set music,
        // arrow flags, scrolling and per-state counters. State 18 is left alone. screenParam
        // starts from pendingParam, which is then cleared, and some states reset it again.
        if (screenState == 18) {
            return;
        }

        screenParam = pendingParam;
        pendingParam = 0;
        switch (screenState) {
            case 1:
                menuHidden = false;
                if (transitionFrom != 17 && prevScreen != 17) {
                    SnakeCanvas.playTrack(1, 0);
                }
                break;

            case 2:
                pendingPauseMenu = false;
                screenParam = 0;
                // Menu music starts unless the menu was reached from state 8 or one of the text
                // and table screens, so the music keeps playing while the player browses.
                if (prevScreen != 8 && prevScreen != 12
                   && prevScreen != 11 && prevScreen != 9) {
                    SnakeCanvas.playTrack(0, 0);
                }
                if (inGame) {
                    menuHidden = true;
                    session.redraw = true;
                    session.draw(g, null);
                }

                break;

            case 4:
                armedArrows[0] = armedArrows[1] = armedArrows[2] = armedArrows[3] = false;
                break;

            case 7:
                SnakeCanvas.playTrack(0, 0);
                break;

            case 9:
                scrollOffset = 0;
                if (prevScreen == 16 || prevScreen == 15 || prevScreen == 18) {
                    setArrows(true, false);
                    SnakeCanvas.playTrack(0, 0);
                } else if (inGame) {
                    setArrows(false, true);
                }
                menuHidden = true;
                if (inGame) {
                    session.redraw = true;
                    session.draw(g, null);
                }

                break;

            case 11:
            case 12:
                scrollOffset = 0;
                setArrows(false, true);
                menuHidden = true;
                if (inGame) {
                    session.redraw = true;
                    session.draw(g, null);
                }

                break;

            case 13:
            case 15:
            case 16:
                // Coming from the stage texts skips the banner and goes straight to the bonus
                // count. Reversed controls are undone before the level ends.
                if (prevScreen == 17) {
                    transitionStep = 1;
                } else {
                    transitionStep = 0;
                }

                super.hasLeftArrow = false;
                if (session.reversed) {
                    session.board.focusUnit.sprite = session.board.focusUnit.savedSprite;
                    session.reversed = false;
                }
                countdownStep = 0;
                screenParam = 0;
                break;

            case 14:
                if (prevScreen == 4) {
                    super.hasLeftArrow = false;
                    setArrows(false, false);
                }

                // Entering loading from state 13 clears the screen to the background colour, which
                // differs for mode 4.
                if (prevScreen == 13) {
                    SnakeCanvas.setColor(g, session.mode != 4 ? 0xBDC4CE : 0xFCFC7C);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    super.hasLeftArrow = false;
                    setArrows(false, false);
                }
                break;

            case 17:
                if (stage == 0) {
                    SnakeCanvas.playTrack(1, 0);
                }
                scrollOffset = 0;
                session.focusedUnit = -1;
                setArrows(false, false);
                menuHidden = true;
                session.redraw = true;
                session.draw(g, null);
                session.redraw = true;
                break;

            case 19:
                // Entering state 19 starts the online table request. State 21 likewise sends the
                // score as soon as it is entered.
                fetchScoreTable();
                break;

            case 20:
                currentMenu = confirmMenu;
                setArrows(true, false);
                break;

            case 21:
                submitScore();
                break;
        }
    }

    public boolean render(long now, Graphics g) {
        // Draws one frame of the current state and returns whether the screen should be refreshed.
        // run calls it with a null Graphics, which selects offscreenGraphics when offscreen
        // rendering is on; paint calls it with the real Graphics otherwise. screenState and
        // screenParam are read once at the top, so changes made while drawing show on the next
        // frame.
        onExit();
        onEnter();
        int event = screenState;
        int param = screenParam;
        boolean refreshNeeded = false;
        // Returns false for disabled rendering, for state 18 and for skipped frames, so run does
        // not repaint.
        if (!renderEnabled) {
            return false;
        }

        if (event == 18) {
            return false;
        }

        if (skipFrames > 0) {
            skipFrames--;
            return false;
        }

        super.renderFrame(g);
        if (SnakeCanvas.sharedGraphics != null) {
            g = SnakeCanvas.sharedGraphics;
        }

        if (event != 24) {
            // A pending music restart waits restartCountdown frames. If it comes due during
            // loading, it is pushed back by another 15 frames.
            if (restartPending && restartCountdown <= 0) {
                if (screenState != 14) {
                    try {
                        restartPending = false;
                        SnakeCanvas.playTrack(SnakeCanvas.currentTrack, 0);

                        trackStarted = true;
                    } catch (Exception e) {}
                } else {
                    restartCountdown = 15;
                }
            } else if (restartPending && restartCountdown > 0) {
                restartCountdown--;
            }
        }

        try {
            if (g == null && SnakeCanvas.renderOffscreen && offscreenGraphics != null) {
                g = offscreenGraphics;
            } else if (g == null && !SnakeCanvas.renderOffscreen) {
                return true;
            }

            // A queued menu selection is applied before the state-change check below, so a screen
            // it opens gets its entry setup on this same frame.
            if (menuQueued) {
                frameStamp = System.currentTimeMillis() % 100L;
                handleMenu(queuedMenu, queuedParam);
            }

            // When entering any state except 24 and 18, transitionFrom records the state just
            // left.
            if (prevScreen != event) {
                onScreenChanged(g);
                if (event != 24 && event != 18) {
                    transitionFrom = prevScreen;
                }
            }

            // Gameplay runs at 90 ms per frame, every other screen at 40 ms.
            if (event != 1) {
                frameDelay = 40;
            } else {
                frameDelay = 90;
            }
            switch (event) {
                case 1:
                    // The pause length is added only once, because pauseStart is zeroed at the end
                    // of this case.
                    if (pauseStart > 0L)
                    {
                        session.pausedTime += currentMillis - pauseStart;
                    }
                    // Reversed controls end once now minus session.pausedTime passes 7000 ms. The
                    // saved sprite is then restored and a redraw is requested.
                    if (session.reversed && now - session.pausedTime > 7000L)
                    {
                        session.reversed = false;
                        session.lastMove = -1;
                        session.board.focusUnit.sprite = session.board.focusUnit.savedSprite;
                        session.board.focusUnit.needsRedraw = true;
                    }
                    // needsRedraw asks for one full redraw, for example after resuming or
                    // restarting. Later frames draw incrementally.
                    if (needsRedraw)
                    {
                        if (session != null)
                        {
                            session.draw(g, null, true);
                            needsRedraw = false;
                        }
                    } else
                    {
                        try
                        {
                            if (session != null)
                            {
                                session.draw(g, null, false);
                            }
                        }
                        catch (Exception e) { }
                    }
                    drawOverlay(g);
                    refreshNeeded = true;
                    pauseStart = 0L;
                    break;

                case 2:
                    if (pauseStart == 0L) {
                        pauseStart = System.currentTimeMillis();
                    }

                    // The menu is centred on at most five rows plus half a line, moved by
                    // menuOffset, and raised by the HUD height in a game. The colour menu gets the
                    // snake image as its icon.
                    drawScrollMenu(g, currentMenu, 10, menuOffset + (screenHeight / 2) - ((currentMenu.length < 5 ? currentMenu.length : 5) * SnakeCanvas.lineHeight / 2) - (inGame ? GameSession.hudSprite.imageHeight : 0), screenWidth - 20, (SnakeCanvas.lineHeight * (currentMenu.length < 5 ? currentMenu.length : 5)) + SnakeCanvas.lineHeight / 2, 0, currentMenu.equals(colorMenu) ? getSnakeImage() : null);

                    refreshNeeded = true;
                    if (session != null && session.redraw && inGame) {
                        session.draw(g, null);
                    }
                    if (!menuHidden) {
                        drawArrows(g);
                    }
                    break;

                case 4:
                    drawState(g, 2, 2);
                    refreshNeeded = true;
                    pauseStart = 0L;
                    break;

                case 5:
                    // Loading progress bar
                    int progress = SnakeMidlet.countEnabled(SnakeMidlet.resourceTable, screenWidth);
                    // The bar is redrawn only when progress changes. Its fill is 4 pixels narrower
                    // than progress and never negative.
                    if (progress != screenParam) {
                        screenParam = progress;
                        SnakeCanvas.setColor(g, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        SnakeCanvas.setColor(g, 0xFFFFFF);
                        g.drawString(SnakeMidlet.getText(14), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        SnakeCanvas.setColor(g, 0x880000);
                        g.drawRect(2, screenHeight - 10, screenWidth - 4, 7);
                        SnakeCanvas.setColor(g, 0xFF1100);
                        g.fillRect(2, screenHeight - 9, progress - 4 < 0 ? 0 : progress - 4, 6);
                    }
                    refreshNeeded = true;
                    pauseStart = 0L;
                    break;

                case 7:
                    drawIntro(this, g);
                    refreshNeeded = true;
                    pauseStart = 0L;
                    break;

                case 8:
                    drawDrop(this, g);
                    refreshNeeded = true;
                    pauseStart = 0L;
                    break;

                case 9:
                    if (session != null && inGame && session.redraw) {
                        session.draw(g, null);
                    }

                    try {
                        drawHighScores(g, "bla", highScores[scoreSlot]);
                    } catch (Exception e) {}

                    refreshNeeded = true;
                    if (!menuHidden) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawArrows(g);
                    }
                    break;

                case 10:
                    // Splash screen shown for 1.5 seconds
                    if (screenParam == 0) {
                        // The first frame draws the splash and stamps the time. screenParam 1 then
                        // waits out the interval before moving to state 7.
                        SnakeCanvas.setColor(g, 0xFFFFFF);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        splashSprite.drawBatched(g, screenWidth >> 1, screenHeight >> 1, 0,
                                                 0, Graphics.HCENTER | Graphics.VCENTER, 0, false, false);
                        splashStart = System.currentTimeMillis();
                        screenParam = 1;
                    } else if (screenParam > 0
                               && System.currentTimeMillis() - splashStart > 1500L) {
                        screenParam = 0;
                        screenState = 7;
                    }
                    refreshNeeded = true;
                    pauseStart = 0L;
                    break;

                case 11:
                    if (session != null && inGame && session.redraw) {
                        session.draw(g, null);
                    }

                    drawList(g, infoMenus[difficulty]);
                    if (!menuHidden) {
                        drawArrows(g);
                    }
                    refreshNeeded = true;
                    break;

                case 12:
                    if (session != null && inGame && session.redraw) {
                        session.draw(g, null);
                    }

                    drawList(g, creditsText);
                    if (!menuHidden) {
                        drawArrows(g);
                    }
                    refreshNeeded = true;
                    break;

                case 13:
                case 15:
                case 16:
                    // transitionStep 0 shows the banner, step 1 resets the counters for one frame,
                    // and step 2 runs the time bonus count in drawTimeBonus.
                    if (transitionStep == 0) {
                        if (clearBuffer) {
                            session.board.drawScene(g, null);
                            clearBuffer = false;
                        }

                        drawState(g, 2, 2);
                        if (!menuHidden) {
                            drawArrows(g);
                        }
                    } else if (transitionStep == 1) {
                        screenParam = 0;
                        countdownStep = 0;
                        transitionStep = 2;
                    } else if (transitionStep == 2) {
                        drawTimeBonus(g);
                    }
                    refreshNeeded = true;
                    pauseStart = 0L;
                    break;
                case 14:
                    // Once the new session can be shown, a banner is drawn over it. Before that, a
                    // plain loading screen with the chosen mode's description is drawn.
                    // screenParam 1 keeps later frames from clearing the screen again unless
                    // forceRedraw is set or buffered offscreen rendering is off.
                    if (session != null && session.canShow) {
                        if (forceRedraw) {
                            SnakeCanvas.setColor(g, session.mode != 4 ? 0xBDC4CE : 0xFCFC7C);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }

                        if (screenParam == 0) {
                            setArrows(false, false);
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawTitleBanner(g, SnakeMidlet.getText(54), screenWidth - 10, 10);

                        g.setClip(0, 0, screenWidth, screenHeight);
                        session.redraw = true;
                        if (session.redraw && (prevScreen == 4 || transitionFrom == 4)
                               && !menuHidden && !forceRedraw) {
                            session.ready = false;
                            session.draw(g, null);
                        } else if (session.redraw && (prevScreen == 4 || transitionFrom == 4)
                                  && menuHidden && !forceRedraw) {
                            setArrows(false, false);
                            session.draw(g, null);
                        }
                        forceRedraw = false;
                    } else {
                        SnakeCanvas.setColor(g, 0);
                        if (screenParam == 0 || forceRedraw) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            setArrows(false, false);
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (!GameBoard.renderBuffered || !SnakeCanvas.renderOffscreen || screenParam == 0 || forceRedraw) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            SnakeCanvas.setColor(g, 0xFFFFFF);
                            g.drawString(SnakeMidlet.getText(14),
                                         screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);

                            int rowY = screenHeight / 2 - stageMenus[optionIndex].length * SnakeCanvas.lineHeight / 2;

                            g.setFont(SnakeCanvas.boldFont);
                            // Practice shows no mode description.
                            if (!isPractice) {
                                for (int row = 0; row < stageMenus[optionIndex].length; row++) {
                                    String rowText = stageMenus[optionIndex][row];
                                    int rowX = screenWidth / 2;
                                    g.drawString(rowText, rowX, rowY, Graphics.HCENTER | Graphics.TOP);
                                    rowY += SnakeCanvas.lineHeight;
                                }
                            }
                        }
                        pauseStart = 0L;
                        screenParam = 1;
                    }
                    refreshNeeded = true;
                    break;

                case 17:
                    if (session != null && inGame && session.redraw) {
                        session.draw(g, null);
                    }

                    drawStageTitle(g);
                    session.redraw = true;

                    session.draw(g, null);
                    refreshNeeded = true;
                    break;

                case 19:
                    drawTitleBanner(g, SnakeMidlet.getText(64),
                                    20, 20);
                    if (!inGame) {
                        drawClipped(this, g);
                    }
                    refreshNeeded = true;
                    break;

                case 20:
                    drawScrollMenu(g, confirmMenu, 20, screenHeight / 2, screenWidth - 40, SnakeCanvas.lineHeight * 2 + 8, 0, null);
                    if (!inGame) {
                        drawClipped(this, g);
                    }

                    drawShadowText(g, SnakeMidlet.getText(61), screenWidth / 2, screenHeight / 2 - SnakeCanvas.lineHeight * 1, 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
                    if (!menuHidden) {
                        drawArrows(g);
                    }
                    refreshNeeded = true;
                    break;

                case 21:
                    drawTitleBanner(g, SnakeMidlet.getText(65), 20, 20);
                    drawClipped(this, g);
                    refreshNeeded = true;
                    break;

                case 22:
                    drawList(g, textLines, true);
                    if (!inGame) {
                        drawClipped(this, g);
                    }

                    if (!menuHidden) {
                        drawArrows(g);
                    }
                    refreshNeeded = true;
                    break;

                case 23:
                    if (session != null && inGame && session.redraw) {
                        session.draw(g, null);
                    }

                    drawHighScores(g, "bla", onlineScores[scoreSlot]);
                    refreshNeeded = true;
                    if (!menuHidden) {
                        drawArrows(g);
                    }
                    break;

                case 24:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    SnakeCanvas.setColor(g, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    SnakeCanvas.setColor(g, 0xFFFFFF);
                    g.drawString(SnakeMidlet.getText(21), screenWidth
                                 >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    refreshNeeded = true;
                    break;
            }
            // A pause requested from elsewhere opens the pause menu only after a full gameplay
            // frame has been drawn.
            if (pendingPauseMenu && event == 1) {
                openMenu(pauseMenu);
                pendingPauseMenu = false;
            }
            // Without offscreen rendering, the board is drawn again on menu and list screens
            // during a game.
            if (!SnakeCanvas.renderOffscreen && (event == 2
               || event == 11 || event == 9 || event == 12)
               && session != null && inGame) {
                session.redraw = true;
                session.draw(g, null);
            }
            drawn = false;
            clearBuffer = false;
            repaintRequested = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            // prevScreen feeds the next frame's change check, so onScreenChanged runs once per new
            // state.
            prevScreen = event;
            return refreshNeeded;
        } catch (Exception e) {
            // On failure, the message is kept in errorText and true is returned, so the frame is
            // still shown.
            errorText = e.getMessage();
            prevScreen = event;
            drawn = false;
            clearBuffer = false;
            repaintRequested = false;
        }
        return true;
    }

    public void showText(String text, String[] menu) {
        // Shows wrapped text in state 22. Select then opens menu, or the online table of state 23
        // when menu is null.
        textLines = wrapText(text, screenWidth - 20, SnakeCanvas.boldFont);
        screenState = 22;
        screenParam = 0;
        pendingMenu = menu;
        setArrows(true, false);
    }

    public void drawStageTitle(Graphics g) {
        // Shows the text for the current stage, then draws the session over it once the list panel
        // is open.
        drawList(g, stageTitles[stage]);
        if (screenParam >= 2000) {
            g.setClip(0, 0, screenWidth, screenHeight);
            session.redraw = true;
            session.ready = true;
            if (!menuHidden) {
                session.draw(g, null);
            }
        }
    }

    // Counts the time bonus into the score, then stores a high score or returns to the menu
    public void drawTimeBonus(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int bottomY = screenHeight - 48 + 8;
        // On the first frame the bonus is computed from the seconds since session.startTime, plus
        // 30, and 30 points move from the score into the bonus. The score is kept at or above
        // zero.
        if (screenParam == 0) {
            int seconds = (int) ((System.currentTimeMillis() - session.startTime) / 1000L);
            timeBonus = session.scoreForTime(seconds);
            timeBonus += 30;
            session.score -= 30;
            if (session.score < 0) {
                session.score = 0;
            }
            screenParam = 1;
        }
        if (countdownStep <= 3) {
            // The title and HUD are repainted only while screenParam is less than 5 past
            // countdownBase, or while titleShown is set.
            if (screenParam - countdownBase < 5 || titleShown) {
                g.setClip(0, 0, screenWidth, screenHeight);
                SnakeCanvas.setColor(g, session.mode != 4 ? 0xBDC4CE : 0xFCFC7C);
                if (screenParam - countdownBase < 5) {
                    titleShown = true;
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                session.board.drawHud(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                SnakeCanvas.setColor(g, 0);
                g.setFont(SnakeCanvas.boldFont);
                int titleId = 0;
                switch (screenState) {
                    case 13:
                        titleId = 43;
                        break;

                    case 15:
                        titleId = 44;
                        break;

                    case 16:
                        titleId = 31;
                        break;

                    default:
                        break;
                }
                g.drawString(SnakeMidlet.getText(titleId), (screenWidth >> 1) + 1, 6, Graphics.HCENTER | Graphics.TOP);
            }

            SnakeCanvas.setColor(g, session.mode != 4 ? 0xBDC4CE : 0xFCFC7C);
            // The remaining bonus and its clock icon are shown except in state 16 and in practice.
            // The score row below follows the same rule for practice.
            if (screenState != 16 && !isPractice) {
                g.fillRect(screenWidth / 2 - GameSession.digitSprite.drawWidth * 3, screenHeight / 3
                               - (GameSession.digitSprite.imageHeight >> 1), 8 * GameSession.digitSprite.drawWidth,
                                  GameSession.digitSprite.drawHeight);
                clockSprite.drawAnchored(g, screenWidth / 2 - GameSession.digitSprite.drawWidth * 3
                                                  - clockSprite.imageWidth - 3, screenHeight / 3
                                                  - clockSprite.imageHeight, 0, 0, 0, false, false);

                session.draw(g, screenWidth / 2 - GameSession.digitSprite.drawWidth * 3, screenHeight / 3
                                 - (GameSession.digitSprite.imageHeight >> 1), timeBonus, 6);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(screenWidth / 2 - GameSession.digitSprite.drawWidth * 3, screenHeight / 3
                       + GameSession.digitSprite.imageHeight, 8 * GameSession.digitSprite.drawWidth, GameSession.digitSprite.drawHeight);

            if (!isPractice) {
                session.draw(g, screenWidth / 2 - GameSession.digitSprite.drawWidth * 3, screenHeight / 3
                                 + GameSession.digitSprite.imageHeight, session.score, 6);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            screenParam += 4;
            int savedScore = session.score;
            // The bonus is drained 133 per frame into the score, while any overshoot below zero is
            // taken off again. On screen 16 the score is restored after each step, so it does not
            // grow.
            if (timeBonus > 0) {
                // Example outside practice, with bonus 300 and score 1000. Frame one: bonus 167,
                // score 1133. Frame two: bonus 34, score 1266. Frame three: the bonus reaches -99,
                // which is added to the score before the 133, so the score ends at 1300 and the
                // bonus at 0; exactly 300 was added.
                timeBonus -= 133;
                if (timeBonus < 0) {
                    session.score += timeBonus;
                    timeBonus = 0;
                }
                if (!isPractice) {
                    session.score += 133;
                }
            }
            if (screenState == 16) {
                session.score = savedScore;
            }
            // While bonus remains, the countdown bar may advance at most screenWidth past
            // countdownBase, so it waits for the bonus to drain.
            if (screenParam - countdownBase > screenWidth && timeBonus > 0) {
                screenParam = countdownBase + screenWidth;
            }
            int progress = screenParam - countdownBase;
            // When the countdown reports done, state 13 moves on to the next level. A new high
            // score outside practice opens the name form in state 18, which render skips. Anything
            // else returns to the main menu and drops the session.
            if (session.board.drawCountdown(g, progress, 4, timeBonus == 0)) {
                SnakeCanvas.setColor(g, session.mode != 4 ? 0xBDC4CE : 0xFCFC7C);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (screenState == 13) {
                    session.nextLevel();
                } else if (isHighScore(session.mode, session.score) && !isPractice) {
                    inGame = false;
                    GameBoard.fillBackground();
                    frameDelay = 90;
                    screenState = 18;
                    Display.getDisplay(midlet).setCurrent(nameForm);
                } else {
                    try {
                        inGame = false;
                        screenParam = 0;
                        GameBoard.fillBackground();
                        drawClipped(this, g);
                    }
                    catch (Exception e) {}
                    frameDelay = 40;
                    openMenu(mainMenu);
                    session = null;
                }
            }
            titleShown = false;
        }
    }

    public void reopenMenu() {
        // Back command on a shown menu: queues the current menu with index 1000, which handleMenu
        // treats as back.
        if (!menuHidden && !menuQueued) {
            menuIndex = 1000;
            queueMenu(currentMenu, menuIndex);
            lastSelected = -1;
        }
    }

    // Record 1 holds the player name and settings, the following records one score table each
    public static void loadScores() {
        // Record 1 holds an int name length, that many chars, then the sound and hint bytes. Each
        // table record holds ten entries, each a byte length, chars and an int score. Any read
        // failure resets the flags, deletes the store and rewrites defaults from the current
        // tables.
        try {
            RecordStore recordstore;
            try {
                // With create set to false, a missing store throws. Defaults are then written and
                // the method reads them back through the recursive call, if they could be written.
                recordstore = RecordStore.openRecordStore("scores", false);
            } catch (RecordStoreNotFoundException e) {
                if (saveScores()) {
                    loadScores();
                }
                return;
            }
            try {
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(recordstore.getRecord(1)));
                int nameLength = in.readInt();
                playerName = "";
                int n = 0;
                while (n < nameLength) {
                    playerName += in.readChar();
                    n++;
                }
                soundEnabled = in.readByte() == 1;
                hintsEnabled = in.readByte() == 1;
                in.close();
                // One record per score slot, at ids 2 onward in slot order, matching the write
                // order of saveScores.
                for (int slot = 0; slot < highScores.length; slot++) {
                    DataInputStream tableIn = new DataInputStream(
                        new ByteArrayInputStream(recordstore
                                .getRecord(slot + 2)));
                    for (int entry = 0; entry < 10; entry++) {
                        byte nameLen = tableIn.readByte();
                        String name = "";
                        for (int c = 0; c < nameLen; c++) {
                            name += tableIn.readChar();
                        }

                        int value = tableIn.readInt();
                        highScores[slot][entry * 2] = new String(name);
                        highScores[slot][entry * 2 + 1] = new Integer(value);
                    }

                    tableIn.close();
                }

                recordstore.closeRecordStore();
                return;
            } catch (Exception e) {
                // After the delete, saveScores writes blankName and 0 for every null table entry,
                // so the reload fills every slot.
                soundEnabled = true;
                hintsEnabled = true;
                try {
                    recordstore.closeRecordStore();
                } catch (Exception e1) {}
                try {
                    RecordStore.deleteRecordStore("scores");
                } catch (Exception e1) {}
                if (saveScores()) {
                    loadScores();
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isHighScore(int mode, int score) {
        // True when score beats any of the ten stored scores of the mode. Every score entry is
        // read as an Integer, so the tables must be loaded first.
        boolean better = false;
        for (int pos = 0; pos < 20; pos += 2) {
            if (score > ((Integer)highScores[mode][pos + 1]).intValue()) {
                better = true;
                break;
            }
        }

        return better;
    }

    public static void addScore(int mode, String name, int score) {
        // Builds a new table by copying the old one and inserting score before the first entry it
        // beats. score then becomes -1, so no later entry is replaced, and the old last entry
        // drops off. Example: 500, 300, 100 with a new 400 gives 500, 400, 300, 100. Scores of 0
        // or less never enter. The table is saved right away.
        int source = 0;
        Object[] table = new Object[20];
        for (int pos = 0; pos < 20; pos += 2) {
            String oldName = (String)highScores[mode][source];
            int oldScore = ((Integer)highScores[mode][source + 1]).intValue();
            if (score > oldScore && score > 0) {
                table[pos] = name;
                table[pos + 1] = new Integer(score);
                score = -1;
            } else {
                table[pos] = oldName;
                table[pos + 1] = new Integer(oldScore);
                source += 2;
            }
        }

        highScores[mode] = table;
        saveScores();
    }

    /**
     * The store is deleted and recreated on every save, so record ids start again at 1 and follow
     * write order: settings first, then one table per slot. That is the numbering loadScores
     * expects. Returns whether every record was written.
     */
    public static synchronized boolean saveScores() {
        // Names are written with a one-byte length and two bytes per char. Null entries are
        // written as blankName with score 0.
        RecordStore recordstore = null;
        try {
            try {
                RecordStore.deleteRecordStore("scores");
            } catch (Exception e) {}
            recordstore = RecordStore.openRecordStore("scores", true);
            ByteArrayOutputStream bytes;
            DataOutputStream out = new DataOutputStream(
                bytes = new ByteArrayOutputStream());
            out.writeInt(playerName.length());
            out.writeChars(playerName);
            out.writeByte(soundEnabled ? 1 : 0);
            out.writeByte(hintsEnabled ? 1 : 0);
            byte[] record = bytes.toByteArray();
            recordstore.addRecord(record, 0, record.length);
            bytes.close();
            out.close();
            for (int slot = 0; slot < highScores.length; slot++) {
                ByteArrayOutputStream tableBytes;
                DataOutputStream tableOut = new DataOutputStream(
                    tableBytes = new ByteArrayOutputStream());
                for (int pos = 0; pos < 20; pos += 2) {
                    tableOut
                    .writeByte(highScores[slot][pos] == null ? (byte) blankName
                            .length() : (byte)((String) highScores[slot][pos])
                            .length());
                    tableOut
                    .writeChars(highScores[slot][pos] == null ? blankName
                            : (String) highScores[slot][pos]);
                    tableOut
                    .writeInt(highScores[slot][pos + 1] == null ? 0
                            : ((Integer) highScores[slot][pos + 1]).intValue());
                }

                byte[] tableRecord = tableBytes.toByteArray();
                recordstore.addRecord(tableRecord, 0, tableRecord.length);
                tableBytes.close();
                tableOut.close();
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // If openRecordStore failed, recordstore is null and this close throws, which the
                // catch absorbs.
                recordstore.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    public void run() {
        // Render loop of the worker thread. It stamps currentMillis, renders the frame, repaints
        // when asked, then waits out the rest of frameDelay on this object's monitor. A negative
        // elapsed time, as after a clock change, skips the wait. frameNumber wraps to 0 after
        // 10000.
        currentMenu = mainMenu;
        while (running) {
            long frameStart;
            try {
                currentMillis = frameStart = System.currentTimeMillis();
                if (render(frameStart, null)) {
                    repaintNow();
                }

                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed >= 0L && elapsed < frameDelay && frameDelay - elapsed > 0L) {
                    try {
                        synchronized (this) {
                            wait(frameDelay - elapsed);
                        }
                    } catch (Exception e) {}
                }

                frameNumber++;
                if (frameNumber > 10000)
                {
                    frameNumber = 0;
                }

            } catch (Exception e) {}
        }
    }

    public void submitScore() {
        // Sends the session's score with request type 1, together with the player name and the
        // mode's group name from modeNames. chosenColor goes along as an extra parameter.
        ScoreSubmitter scoreSubmitter = new ScoreSubmitter(scoreUrl, 1, gameCode, portalCode);
        scoreSubmitter.playerName = playerName;
        scoreSubmitter.score = session.score + "";
        scoreSubmitter.scoreGroup = modeNames[session.mode];
        scoreSubmitter.extraParams.put("ap-detailedResponse", "yes");
        scoreSubmitter.extraParams.put("ep-ep", "" + chosenColor);
        scoreSubmitter.submit();
    }

    public void fetchScoreTable() {
        // Requests the score tables of every group with request type 2 and detailed responses.
        // lastMessage records the call.
        lastMessage = "getOnlineScoreTable()";
        ScoreSubmitter scoreSubmitter = new ScoreSubmitter(scoreUrl, 2, gameCode, portalCode);
        scoreSubmitter.extraParams.put("ap-detailedResponse", "yes");
        scoreSubmitter.extraParams.put("ap-returnScoreGroup", "All");
        scoreSubmitter.submit();
    }

    // Reads one score group from a server response; a negative rank means it is read from the stream
    public int readScoreEntry(DataInputStream in, int index, boolean detailed, int rank) {
        // Reads an int rank only when rank is negative, then a UTF group name, an int count, and
        // count pairs of UTF name and UTF numeric score. In detailed replies each pair is followed
        // by an int count of UTF pairs, which are skipped. The group picks the onlineScores row
        // through modeNames, falling back to row 0, and rows past count are cleared. Returns the
        // rank, or -3 on any read or parse failure.
        int result = -2;
        try {
            if (rank < 0) {
                result = in.readInt();
            } else {
                result = rank;
            }
            String group = in.readUTF();
            int slot = 0;
            boolean found = false;
            for (int m = 0; m < modeNames.length && !found; m++) {
                if (group.trim().toLowerCase().equals(modeNames[m])) {
                    slot = m;
                    found = true;
                }
            }

            int count = in.readInt();
            for (int entry = 0; entry < 10; entry++) {
                if (entry < count) {
                    String name = in.readUTF();
                    String value = in.readUTF();
                    onlineScores[slot][entry * 2] = new String(name);
                    onlineScores[slot][entry * 2 + 1] = new Integer(Integer.parseInt(value));
                    lastMessage = group + " " + name + " " + value;
                    if (detailed) {
                        int extraCount = in.readInt();
                        for (int extra = 0; extra < extraCount; extra++) {
                            in.readUTF();
                            in.readUTF();
                        }

                    }
                } else {
                    onlineScores[slot][entry * 2] = null;
                    onlineScores[slot][entry * 2 + 1] = null;
                }
            }

            return result;
        } catch (Exception e) {
            return -3;
        }
    }

    public void onServerResponse(byte[] data) {
        // Parses a reply: a long that is skipped, then an int code. Null data or a parse failure
        // shows text 66 and then the pause or main menu; code -1 shows text 15. Codes 1 and 2
        // carry one group with the player's rank, codes 3 and 4 carry all groups, and the even
        // codes add detail records. Any other code is ignored.
        if (data == null) {
            showText(SnakeMidlet.getText(66), inGame ? pauseMenu : mainMenu);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readLong();
            int response = in.readInt();
            boolean detailed = false;
            lastMessage = "response: " + response;
            switch (response) {
                case -1:
                    showText(SnakeMidlet.getText(15), inGame ? pauseMenu : mainMenu);
                    break;

                default:
                    break;

                case 2:
                    // Falls through to case 1 with detailed set; case 4 does the same into case 3.
                    detailed = true;
                case 1:
                    int rank = readScoreEntry(in, session.mode, detailed, -1);
                    // A positive rank is shown, and the text screen then leads to the online table
                    // for the session's mode.
                    if (rank > 0) {
                        showText(SnakeMidlet.formatText(70, new String[] { "" + rank }), null);
                        nextScreen = 23;
                        scoreSlot = session.mode;
                    } else {
                        openMenu(mainMenu);
                    }
                    break;

                case 4:
                    detailed = true;
                case 3:
                    // An int is skipped, then each group is read with rank 0 so no rank comes from
                    // the stream. modeMenu afterwards picks which online table to show.
                    in.readInt();
                    int groups = in.readInt();
                    int group = 0;
                    while (group < groups) {
                        readScoreEntry(in, group, detailed, 0);
                        group++;
                    }
                    nextScreen = 23;
                    onlineHighScores = true;
                    openMenu(modeMenu);
                    break;
            }
        } catch (Exception e) {
            showText(SnakeMidlet.getText(66), inGame ? pauseMenu : mainMenu);
        }
    }

}
