/*
 * Base full-screen canvas that the game's screens build on, holding static UI state shared by all
 * of them: menu texts, commands, fonts, the snake sprite and MIDI players. It supplies default
 * soft-key handling, high-score name submission, and three background animations driven by
 * GameScreen.screenParam, with drawDrop switching GameScreen.screenState to 2 when it finishes.
 * hideNotify saves screenState into SnakeMidlet.savedState and parks the game in state 18, and
 * showNotify restores it and flags redraws or restarts. loadSounds must run before playTrack can
 * play anything, because playTrack skips a track whose player slot is missing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Base Canvas implementation providing common menu/transition functionality.
 */
public class SnakeCanvas extends Canvas implements CommandListener {
    public static Graphics sharedGraphics = null;
    public static String[] menuTexts;
    /**
     * Same entries as menuTexts with text 39 placed first, giving eight items instead of seven.
     */
    public static String[] menuTextsExtended;

    private Command exitCommand = new Command(SnakeMidlet.getText(2), Command.EXIT, 0);
    public static Command submitCommand;
    private Command backCommand = new Command("", Command.BACK, 1);
    private Command extraExitCommand = new Command("", Command.EXIT, 0);
    private Command secondBackCommand = new Command("", Command.BACK, 1);
    public static Command pauseCommand;
    public static Command returnCommand;

    public static boolean renderOffscreen;
    public static boolean menuOpen;
    public static SpriteImage snakeImage;

    public boolean hasLeftArrow;
    public boolean hasRightArrow;

    /**
     * Set once a name has been submitted, so a second submit from this canvas is ignored.
     */
    public boolean submitted;

    /**
     * Scroll offsets of the tiled background, moved one pixel per animated frame (x down, y up)
     * and drawn at -16 + (offset % 16); for a negative scrollX, Java's % gives -15..0, so scrollX
     * -17 draws at x -17.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Cumulative frame boundaries per phase used by advanceSegment: phase 0 has segment 0 covering
     * frames 0..29 and segment 1 covering 30..44. drawIntro divides by the first entry, so it must
     * not be zero.
     */
    public int[][] segmentBounds = {{30, 45}};
    /**
     * Set by drawIntro to ten pixels above the bottom edge and read by drawDrop as the icon's
     * starting baseline.
     */
    public static int groundY;

    public static final Font smallFont;
    /**
     * Bottom edge of the icon computed by drawDrop and reused by drawClipped to keep the icon in
     * place.
     */
    public int landingY;
    public static final Font boldFont;
    /**
     * Bold font height plus four pixels of spacing.
     */
    public static final int lineHeight;

    public boolean stateFlag;
    public int speedFactor = 1;

    /**
     * Set by hideNotify and cleared by pauseApp and by name submission; showNotify restores saved
     * state only while it is true.
     */
    public static boolean wasHidden;
    public static boolean soundsLoaded;
    public static Object[] players;
    /**
     * Player started by playTrack, or null after stopMusic.
     */
    public static Object currentPlayer;
    public static int previousTrack;
    public static int currentTrack;

    /**
     * Track 0 is set to loop forever when loaded.
     */
    public static final String[] musicPaths;

    static {
        // Runs getText during class initialisation, so SnakeMidlet.textTable must already be
        // loaded before this class is first used.
        menuTexts = new String[]{SnakeMidlet.getText(32), SnakeMidlet.getText(33), SnakeMidlet.getText(34), SnakeMidlet.getText(35), SnakeMidlet.getText(36), SnakeMidlet.getText(37), SnakeMidlet.getText(38)};
        menuTextsExtended = new String[]{SnakeMidlet.getText(39), SnakeMidlet.getText(32), SnakeMidlet.getText(33), SnakeMidlet.getText(34), SnakeMidlet.getText(35), SnakeMidlet.getText(36), SnakeMidlet.getText(37), SnakeMidlet.getText(38)};
        submitCommand = new Command(SnakeMidlet.getText(1), Command.EXIT, 0);
        pauseCommand = null;
        returnCommand = new Command(SnakeMidlet.getText(0), Command.BACK, 1);
        renderOffscreen = false;
        menuOpen = false;
        snakeImage = null;
        groundY = 0;
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = SnakeCanvas.boldFont.getHeight() + 4;
        soundsLoaded = false;
        currentPlayer = null;
        previousTrack = 0;
        currentTrack = 0;
        musicPaths = new String[]{"/theme.mid", "/bg.mid"};
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is on screen when this
     * returns.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    public void drawOverlay(Graphics g) {
    }

    public void renderFrame(Graphics g) {
    }

    /**
     * Resets GameScreen.frameDelay and pendingParam and turns off SnakeMidlet.pauseEnabled, after
     * which pauseApp only sets the paused flag. The snake sprite is loaded once and shared by
     * every instance; only the left arrow is shown by default.
     */
    public SnakeCanvas() {
        GameScreen.frameDelay = 5;
        SnakeMidlet.pauseEnabled = false;
        GameScreen.pendingParam = -1;
        setFullScreenMode(true);
        if (snakeImage == null) {
            snakeImage = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxSnake));
        }
        setArrows(true, false);
    }

    public void setArrows(boolean hasLeft, boolean hasRight) {
        this.hasLeftArrow = hasLeft;
        this.hasRightArrow = hasRight;
    }

    public void paint(Graphics g) {
    }

    /**
     * Every key is stored in lastKey first. Key -7 calls goBack only while the right arrow is
     * shown and is marked handled either way; key -6 quits to the menu only in screenState 1;
     * other keys are left to subclasses.
     */
    public void keyPressed(int keyCode) {
        GameScreen.instance.lastKey = keyCode;
        if (this.hasRightArrow && keyCode == -7) {
            GameScreen.instance.keyHandled = true;
            goBack();
            return;
        }
        if (keyCode == -7) {
            GameScreen.instance.keyHandled = true;
            return;
        }
        if (keyCode == -6) {
            if (GameScreen.screenState == 1) {
                GameScreen.instance.keyHandled = true;
                GameScreen.instance.quitToMenu();
            }
        }
    }

    /**
     * Default back action reopens the menu; subclasses can override it.
     */
    public void goBack() {
        GameScreen.instance.reopenMenu();
    }

    /**
     * Each arrow sits 10 px in from its side edge and 2 px above the bottom, using the soft-key
     * sprite's draw size for placement.
     */
    public void drawArrows(Graphics g) {
        if (this.hasLeftArrow) {
            GameScreen.softKeySprite.drawAnchored(g, 10, GameScreen.screenHeight - 2 - GameScreen.softKeySprite.drawHeight, 0, 0, 0, false, false);
        }
        if (this.hasRightArrow) {
            GameScreen.softKeySprite.drawAnchored(g, GameScreen.screenWidth - 10 - GameScreen.softKeySprite.drawWidth, GameScreen.screenHeight - 2 - GameScreen.softKeySprite.drawHeight, 1, 0, 0, false, false);
        }
    }

    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * Segment segIdx spans [bounds[segIdx-1], bounds[segIdx]), starting at 0 for the first one.
     * When screenParam is inside it, screenParam is incremented and progress is returned in 512ths
     * of the span, otherwise -1. With {30,45}, segIdx 1 and screenParam 30, screenParam becomes 31
     * and the result is 1*512/15 = 34; at 44 it becomes 45 and returns 512.
     */
    public int advanceSegment(GameScreen screen, int phase, int segIdx) {
        int end;
        int start2 = segIdx - 1 < 0 ? 0 : this.segmentBounds[phase][segIdx - 1];
        end = this.segmentBounds[phase][segIdx];
        if (GameScreen.screenParam >= start2 && GameScreen.screenParam < end) {
            GameScreen.screenParam++;
            return ((GameScreen.screenParam - start2) * 512) / (end - start2);
        }
        return -1;
    }

    /**
     * Multiplies by a fraction stored in 512ths: progress 256 with scale 100 gives 25600 >> 9 =
     * 50.
     */
    public int scaleFixed(int val, int scale) {
        return (scale * val) >> 9;
    }

    /**
     * Frames 0..29 draw four shrinking white bars, frames 30..44 slide the logo in from the right
     * and the icon in from the left, and later frames draw both centred. Prompt text 17 blinks
     * once screenParam passes 50.
     */
    public void drawIntro(GameScreen screen, Graphics g) {
        groundY = GameScreen.screenHeight - 10;
        int logoOffsetY = -10;
        if (SnakeMidlet.drawBackground) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(GameBoard.offscreenImage, -16 + (this.scrollX % 16), -16 + (this.scrollY % 16), Graphics.TOP | Graphics.LEFT);
        }
        this.scrollX--;
        this.scrollY++;
        int quarterWidth = GameScreen.screenWidth / 4;
        int quarterHeight = GameScreen.screenHeight / 4;
        // Pixels the bars shrink per frame: on a 240x320 screen, (60 + 80) / 30 = 4.
        int speedValue = (quarterHeight + quarterWidth) / this.segmentBounds[0][0];
        int barPos = 0;
        if (SnakeMidlet.drawBackground) {
            g.drawImage(GameScreen.buttonSprite.image, (GameScreen.screenWidth >> 1) - 5, GameScreen.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(GameScreen.bannerSprite.image, GameScreen.screenWidth - 1, GameScreen.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        int progress;
        if ((progress = advanceSegment(screen, 0, 0)) > 0) {
            if (SnakeMidlet.drawBackground) {
                setColor(g, 0xFFFFFF);
                for (int barIndex = 0; barIndex < 4; barIndex++) {
                    // Shrinks by speedValue each frame, so on 240x320 it is 80 - 10*4 = 40 at
                    // frame 10; once it is zero or less, fillRect draws nothing.
                    int barWidth = quarterHeight - (GameScreen.screenParam * speedValue);
                    // The same offset is used as the x of a vertical bar and the y of a horizontal
                    // bar, giving a grid of four bars each way.
                    barPos = (quarterWidth / 2) + (barIndex * quarterWidth) - ((quarterWidth - (GameScreen.screenParam * speedValue)) / 2);
                    g.fillRect(barPos, 0, barWidth, GameScreen.screenHeight);
                    g.fillRect(0, barPos, GameScreen.screenWidth, quarterHeight - (GameScreen.screenParam * speedValue));
                }
            }
        } else if ((progress = advanceSegment(screen, 0, 1)) > 0) {
            if (SnakeMidlet.drawBackground) {
                // Distance the logo travels: it starts at screenWidth + half its width (just off
                // the right edge) and at progress 512 reaches screenWidth/2. The icon likewise
                // moves from -half its width to the centre.
                int headImageX = (GameScreen.screenWidth >> 1) + (GameScreen.logoSprite.drawWidth >> 1);
                int tailImageX = (GameScreen.screenWidth >> 1) + (GameScreen.iconSprite.drawWidth >> 1);
                g.drawImage(GameScreen.logoSprite.image, (GameScreen.screenWidth + (GameScreen.logoSprite.drawWidth >> 1)) - scaleFixed(progress, headImageX), (GameScreen.screenHeight >> 1) + logoOffsetY, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(GameScreen.iconSprite.image, (-(GameScreen.iconSprite.drawWidth >> 1)) + scaleFixed(progress, tailImageX), groundY + logoOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            if (SnakeMidlet.drawBackground) {
                g.drawImage(GameScreen.logoSprite.image, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + logoOffsetY, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(GameScreen.iconSprite.image, GameScreen.screenWidth >> 1, groundY + logoOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Keeps counting after the slide so the blink test below keeps advancing.
            GameScreen.screenParam++;
        }
        // Blinks on for frames 11..19 of every 20; two black copies offset by one pixel are drawn
        // first as a shadow under the white text.
        if (SnakeMidlet.drawBackground && GameScreen.screenParam > 50 && GameScreen.screenParam % 20 > 10) {
            g.setFont(SnakeCanvas.smallFont);
            SnakeCanvas.setColor(g, 0);
            g.drawString(SnakeMidlet.getText(17), GameScreen.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString(SnakeMidlet.getText(17), 1 + (GameScreen.screenWidth >> 1), 1, Graphics.TOP | Graphics.HCENTER);
            SnakeCanvas.setColor(g, 0xFFFFFF);
            g.drawString(SnakeMidlet.getText(17), GameScreen.screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Moves the logo down 10 px per frame from the centre while raising the icon from groundY +
     * 10, clamping its bottom at its image height + 5. Depends on groundY having been set by
     * drawIntro. Once the icon is clamped and the logo centre is below screenHeight + half the
     * logo height, screenParam is reset and screenState becomes 2.
     */
    public void drawDrop(GameScreen screen, Graphics g) {
        if (SnakeMidlet.drawBackground) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(GameBoard.offscreenImage, -16 + (this.scrollX % 16), -16 + (this.scrollY % 16), Graphics.TOP | Graphics.LEFT);
        }
        this.scrollX--;
        this.scrollY++;
        int logoOffsetY = -10;
        g.drawImage(GameScreen.logoSprite.image, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + logoOffsetY + GameScreen.screenParam, Graphics.VCENTER | Graphics.HCENTER);
        this.landingY = groundY - logoOffsetY - GameScreen.screenParam;
        if (this.landingY < GameScreen.iconSprite.imageHeight + 5) {
            this.landingY = GameScreen.iconSprite.imageHeight + 5;
        }
        if (this.landingY == GameScreen.iconSprite.imageHeight + 5 && ((GameScreen.screenHeight >> 1) + logoOffsetY + GameScreen.screenParam) > (GameScreen.screenHeight + (GameScreen.logoSprite.imageHeight >> 1))) {
            GameScreen.screenParam = 0;
            GameScreen.screenState = 2;
        } else {
            GameScreen.screenParam += 10;
        }
        g.drawImage(GameScreen.iconSprite.image, GameScreen.screenWidth >> 1, this.landingY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Does not advance screenParam; the caller's counter decides when the full redraw (screenParam
     * up to 8) gives way to the partial one.
     */
    public void drawClipped(GameScreen screen, Graphics g) {
        if (GameScreen.screenParam <= 8) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(GameBoard.offscreenImage, -16 + (this.scrollX % 16), -16 + (this.scrollY % 16), Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameScreen.iconSprite.image, GameScreen.screenWidth >> 1, this.landingY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            // Redraw the background only around the rectangle spanned by the hole bounds
            g.setClip(0, 0, GameScreen.screenWidth, screen.panelTop);
            g.drawImage(GameBoard.offscreenImage, -16 + (this.scrollX % 16), -16 + (this.scrollY % 16), Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameScreen.iconSprite.image, GameScreen.screenWidth >> 1, this.landingY, Graphics.BOTTOM | Graphics.HCENTER);
            // Bottom strip below the panel, then the left and right strips beside it, leave the
            // panel rectangle itself untouched.
            g.setClip(0, screen.panelBottom, GameScreen.screenWidth, GameScreen.screenHeight - screen.panelBottom);
            g.drawImage(GameBoard.offscreenImage, -16 + (this.scrollX % 16), -16 + (this.scrollY % 16), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, screen.panelTop, screen.panelLeft, screen.panelBottom - screen.panelTop);
            g.drawImage(GameBoard.offscreenImage, -16 + (this.scrollX % 16), -16 + (this.scrollY % 16), Graphics.TOP | Graphics.LEFT);
            g.setClip(screen.panelRight, screen.panelTop, GameScreen.screenWidth - screen.panelRight, screen.panelBottom - screen.panelTop);
            g.drawImage(GameBoard.offscreenImage, -16 + (this.scrollX % 16), -16 + (this.scrollY % 16), Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full clip so later drawing is not confined to the last strip.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        this.scrollX--;
        this.scrollY++;
    }

    public SpriteImage getSnakeImage() {
        return snakeImage;
    }

    /**
     * returnCommand puts this canvas back on screen. submitCommand acts only for a non-empty name
     * and only once per canvas: it stores the score on a new thread, then opens the main menu,
     * moves to screenState 9 and shows this canvas.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == returnCommand) {
            Display.getDisplay(SnakeMidlet.instance).setCurrent(this);
        } else if (cmd == submitCommand) {
            String name = GameScreen.nameField.getString();
            if (name != null && !name.equals("") && !this.submitted) {
                SnakeCanvas.wasHidden = false;
                // runWith sets the name before start(), so run always sees the submitted name
                // rather than the initial empty string. Exceptions from addScore are ignored.
                new Thread() {
                    public String name;

                    {
                        this.name = "";
                    }

                    public void run() {
                        try {
                            GameScreen.addScore(GameScreen.instance.session.mode, GameScreen.playerName = this.name, GameScreen.instance.session.score);
                        } catch (Exception ex) {
                        }
                    }

                    public void runWith(String s) {
                        this.name = s;
                        start();
                    }
                }.runWith(name);

                GameScreen.instance.openMenu(GameScreen.mainMenu);
                GameScreen.instance.pendingFlag = false;
                GameScreen.screenParam = 0;
                GameScreen.instance.scoreSlot = GameScreen.instance.session.mode;
                GameScreen.screenState = 9;
                Display.getDisplay(GameScreen.instance.midlet).setCurrent(this);
                // Set last; the guard above reads it, so any earlier return would allow a repeat
                // submission.
                this.submitted = true;
            }
        }
    }

    /**
     * Records the current state as prevScreen and stops music. The state is saved only when not
     * already 18, so a second hide does not overwrite savedState with 18.
     */
    public void hideNotify() {
        GameScreen.instance.prevScreen = GameScreen.screenState;
        stopMusic();
        SnakeCanvas.wasHidden = true;
        if (GameScreen.screenState != 18) {
            SnakeMidlet.savedState = GameScreen.screenState;
            GameScreen.screenState = 18;
        }
    }

    /**
     * Acts only after hideNotify. State 14, or 13/15/16 with a session and skipFrames above zero,
     * forces a redraw; states 1 or 4, or 13/15/16 with skipFrames zero, mark a restart when a
     * session exists. Every resume then sets skipFrames 20 and restartCountdown 40.
     * SnakeMidlet.paused is cleared on every call.
     */
    public void showNotify() {
        if (SnakeCanvas.wasHidden) {
            GameScreen.screenState = SnakeMidlet.savedState;
            int state = GameScreen.screenState;
            GameScreen.repaintRequested = true;
            if (state == 14 || ((state == 15 || state == 16 || state == 13) && GameScreen.instance.session != null && GameScreen.skipFrames > 0)) {
                GameScreen.forceRedraw = true;
                GameScreen.repaintRequested = true;
            } else if ((state == 1 || state == 4 || ((state == 15 || state == 16 || state == 13) && GameScreen.instance.session != null && GameScreen.skipFrames == 0)) && GameScreen.instance.session != null) {
                GameScreen.restartPending = true;
                GameScreen.instance.needsRedraw = true;
            }
            // A state-1 session that is not resumable, with pendingFlag set, gets the pause menu
            // on return.
            if (GameScreen.instance != null && GameScreen.instance.session != null && GameScreen.instance.pendingFlag && GameScreen.screenState == 1 && !GameScreen.instance.session.resumable) {
                GameScreen.pendingPauseMenu = true;
            }
            // A resumable session restarts its timer from now.
            if (GameScreen.screenState == 1 && GameScreen.instance.session.resumable) {
                GameScreen.instance.session.startTime = System.currentTimeMillis();
            }
            if (GameScreen.screenState == 1) {
                GameScreen.instance.session.needsRedraw = true;
            }
            if (GameScreen.instance != null) {
                GameScreen.skipFrames = 20;
                GameScreen.restartCountdown = 40;
                GameScreen.clearBuffer = true;
            }
            GameScreen.titleShown = true;
        }
        SnakeMidlet.paused = false;
    }

    /**
     * Runs once: each track is realized and prefetched, and a failure on one track is logged and
     * leaves its slot null while the rest still load. soundsLoaded is set even after failures, so
     * loading is never retried.
     */
    public void loadSounds() {
        if (!SnakeCanvas.soundsLoaded) {
            try {
                int index = 0;
                try {
                    // The array is created as Player[] but held as Object[], so each use casts
                    // back to Player.
                    players = new Player[SnakeCanvas.musicPaths.length];
                    for (index = 0; index < SnakeCanvas.musicPaths.length; ++index) {
                        try {
                            players[index] = Manager.createPlayer(this.getClass().getResourceAsStream(SnakeCanvas.musicPaths[index]), "audio/midi");
                            ((Player) players[index]).realize();
                            ((Player) players[index]).prefetch();
                            if (index == 0) {
                                ((Player) players[index]).setLoopCount(-1);
                            }
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("SND : ").append(SnakeCanvas.musicPaths[index]).append(" ").append(ex.toString()).toString());
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex2) {
                    System.out.println(new StringBuffer().append("Can't load sound! : ").append(SnakeCanvas.musicPaths[index]).append(" ").append(ex2.toString()).toString());
                }
            } catch (Exception ex3) {
                System.out.println("snd init failed");
            }
            SnakeCanvas.soundsLoaded = true;
        }
    }

    /**
     * A loopCount of 0 or less means loop forever. The loop retries until start succeeds; a track
     * whose player was never loaded is not played.
     */
    public static void playTrack(int track, int loopCount) {
        // Does nothing, not even recording the track, when sound is disabled. A track index
        // outside players throws inside the outer try and is ignored, though currentTrack has
        // already changed.
        if (GameScreen.soundEnabled) {
            try {
                try {
                    if (SnakeCanvas.currentPlayer != null) {
                        stopMusic();
                    }
                } catch (Exception ex) {
                }
                SnakeCanvas.previousTrack = SnakeCanvas.currentTrack;
                SnakeCanvas.currentTrack = track;

                boolean playing = false;
                while (!playing && players != null && players[track] != null) {
                    try {
                        SnakeCanvas.currentPlayer = players[track];
                        ((Player) SnakeCanvas.currentPlayer).realize();
                        ((Player) SnakeCanvas.currentPlayer).prefetch();
                        ((Player) SnakeCanvas.currentPlayer).setLoopCount((loopCount <= 0) ? -1 : loopCount);
                        ((Player) SnakeCanvas.currentPlayer).start();
                        playing = true;
                    } catch (Exception ex2) {
                    }
                }
            } catch (Exception ex3) {
            }
        }
    }

    /**
     * Errors from stop are ignored; currentPlayer is always cleared, so playTrack will not stop
     * the same player again.
     */
    public static void stopMusic() {
        try {
            if (SnakeCanvas.currentPlayer != null) {
                ((Player) SnakeCanvas.currentPlayer).stop();
            }
        } catch (Exception ex) {
        }
        SnakeCanvas.previousTrack = SnakeCanvas.currentTrack;
        SnakeCanvas.currentPlayer = null;
    }
}
