import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard {

    /** Frame table assigned to the palette sprite sheet. */
    public static final int[][] frameTable = {
        { 7,  0, 2,  0,  8},
        { 9,  0, 8,  0,  8},
        {10,  0, 3,  0, 16},
        {11,  0, 4,  0, 8},
        {12,  0, 5,  0, 4},
        {13,  0, 6,  0, 4},
        {14,  0, 5,  0, 2},
        {15,  0, 6,  0, 2},
        {16,  0, 5,  0, 1},
        {17,  0, 6,  0, 1},
        {18,  0, 7,  0, 0}
    };

    /** First board colour; replaced when the board is set up in mode 4. */
    public static int primaryColor   = 4227385;

    /** Second board colour; replaced when the board is set up in mode 4. */
    public static int secondaryColor = 7974974;

    // ── Sprite sheet instances ──────────────────────────────────────────────────

    /** Sprite sheet currently drawn as the board background. */
    public static SpriteImage activeSprite = null;

    /** Background sprite sheet (bg03.png), used in mode 4. */
    public static SpriteImage backgroundSprite = null;

    /** Default board background tile sheet. */
    public static SpriteImage tileSprite = null;

    /** Sprite sheet for item cells; its frame count is cached in frameCount. */
    public static SpriteImage markerSprite = null;

    /** Sprite sheet for map cells and the bottom strip. */
    public static SpriteImage wallSprite = null;

    /** Colour-swapped copy of the wall sprite sheet, used in mode 4. */
    public static SpriteImage paletteSprite = null;

    /** Overlay animation sheet drawn at the marker position. */
    public static SpriteImage overlaySprite = null;

    /** Optional animated sheet (dir.png) for cells 40-49; null when it has no image. */
    public static SpriteImage arrowSprite = null;

    // ── Rendering ───────────────────────────────────────────────────────────────

    /** Offscreen image buffer used when rendering is buffered. */
    public static Image offscreenImage = null;

    /** Graphics context for the offscreen image. */
    public static Graphics offscreenGraphics = null;

    /** Current horizontal scroll offset in pixels. */
    public int   scrollX           = 0;

    /** Current vertical scroll offset in pixels. */
    public int   scrollY           = 0;

    /** Number of frames in the marker sprite sheet. */
    public static int frameCount   = 0;

    /**
     * Tile map indexed [row][col]; -1 is an empty cell and 32 a border cell.
     */
    public static byte[][] tileMap = new byte[20][20];

    /** Reference to the owning GameSession. */
    public GameSession session = null;

    /** Time at which the last item cell was placed. */
    private long           lastSpawnTime  = 0;

    /** Maps "col:row" of a linked cell to "col:row" of its partner cell. */
    public Hashtable       pathLookup     = null;

    /** The currently focused unit. */
    public Resources       focusUnit;

    /** All units currently on the board. */
    public Vector          units          = new Vector();

    /**
     * Tile positions of cells 40-49, drawn on every frame.
     * short[n][2], where each entry is {col, row}.
     */
    public short[][]       itemPositions  = null;

    private static int lastRandom   = -1;
    private static Random random     = new Random();

    public int             cachedX       = -1;
    public int             cachedY       = -1;
    public int[]           cachedPos     = new int[2];

    public static final int[] initialTurn = { 1, 0 };

    /** Game time recorded by applyCommand during tutorial step 5. */
    public static long lastAlertTime = 0;

    private Vector blockedCells = new Vector();

    /** Maximum horizontal scroll offset = (cols*16 - viewport width). */
    public  int            maxScrollX = 0;

    /** Maximum vertical scroll offset = (rows*16 - viewport height + HUD height). */
    public  int            maxScrollY = 0;

    public int[]           nextPos    = new int[2];

    private Vector         pathQueue  = new Vector();

    /** Spawns stored at level load; copied to pathQueue on each game round reset. */
    private Vector         spawnQueue = new Vector();

    public static int      selectedIndex = -1;

    /** True once startTurn() has completed and the board is ready to play. */
    public boolean         ready          = false;

    /** Index into the session's level list; reset to 0 in tutorial mode. */
    public static int      currentPhase    = 0;

    public static int      tileBits        = 0xf;

    public static int      initialTile     =  SnakeMidlet.idxBg01;

    /** Frame offset subtracted from border and strip frame indices. */
    public static int      difficulty     = 0;
    public boolean         moving         = false;

    private int    glideStart = 0;
    private int    stepsLeft  = 0;
    private int    stepDX     = 0;
    private int    stepDY     = 0;

    /** Pairs of frame indices for cells 40-43: arrow-sheet frame, cursor-sheet frame. */
    public static final byte[] tileFrames = {
        0,   5,
        1,  12,
        2,  14,
        3,  16
    };

    /** Palette swap table; row 0 holds the source colours, row 1 their replacements. */
    public static final int[][] paletteColors = {
        { 12370893, 6712439, 8094352, 9455892, 10989242, 9541798 },
        { 16579708, 8158268, 12368988, 3947548, 3947548, 8158268 }
    };

    /** Minimum vertical scroll offset. */
    public int     minScrollY         = 0;

    public boolean clampScroll        = true;
    public static boolean renderBuffered = true;

    /** Tile column of the overlay animation; -1 when none. */
    public static int markerX = -1;
    /** Tile row of the overlay animation. */
    public static int markerY = -1;

    /** Current frame of the overlay animation. */
    public static int markerFrame = 0;

    /** When true, a new item cell is placed on the next draw. */
    public boolean dirty         = true;
    public int     lastX         = 0;
    public int     lastY         = 0;

    /** Sprite sheet for map cells; the palette sheet in mode 4, else the wall sheet. */
    public SpriteImage     cursorSprite;
    public int             blockX         = 0;
    public int             blockY         = 0;

    /**
     * Bottom strip animation offset.
     * -1 until drawCountdown first runs; drawHud only draws the upper rows while it is negative
     * (or when GameScreen.debugOverlay is set).
     */
    public int             scrollBlend    = -1;

    public static boolean  initialized       = false;

    /** Current level number. */
    public int             levelNumber       = 0;

    public int lastDrawX = -1;
    public int lastDrawY = -1;

    public GameBoard(GameSession s) {
        this.session = s;
        if (s.mode == 4)
            cursorSprite = paletteSprite;
        else
            cursorSprite = wallSprite;
        resetLevel(true);
    }

    /**
     * Apply a command of the given type for the acting unit and update game state.
     *
     * <p>Types 0-7 add points; type 8 ends the turn with a random (or forced) outcome.
     * In mode 2 each command uses up one turn of the acting side.
     *
     * @param unit  the acting unit
     * @param cmd   the command type
     * @return 3 (1 in mode 4), or 0 for type 8
     */
    public int applyCommand(Resources unit, int cmd) {
        int  handlerResult = 3;
        int  pointsGained  = 0;
        if (session.mode == 4) handlerResult = 1;

        dirty = true;

        switch (cmd) {

        case 0:
        case 1:
            pointsGained = 100;
            break;

        case 2:
        case 3:
            pointsGained = 500;
            break;

        case 4:
        case 5:
            pointsGained = 2000;
            break;

        case 6:
        case 7:
            pointsGained = 1000;
            break;

        case 8:
            handlerResult = 0;
            dirty         = false;

            session.turnStartTime = GameScreen.currentMillis;
            session.turnEnded     = true;
            session.awaitingInput = true;

            blockX = 0;
            blockY = 0;

            // Outcome: 2 (reversed keys) when code 7383773 forced it, otherwise random in 0..2
            int outcome = GameScreen.unlockBonus ? 2 : randomInt(0, 3);

            switch (outcome) {

            case 0:
                unit.dying = true;
                session.result = 1;
                break;

            case 1:
                pointsGained  = 5000;
                session.result = 2;
                break;

            case 2:
                session.lastChangeTime = GameScreen.currentMillis;
                session.result     = 0;

                if (session.mode == 0) {
                    // Remember the previous frame only the first time
                    if (!session.levelDone)
                        focusUnit.savedSprite = focusUnit.sprite;
                    focusUnit.sprite = Resources.spriteByColor[4];
                    focusUnit.needsRedraw = true;
                }
                session.levelDone = true;
                break;

            default:
                break;
            }

            if (GameScreen.isPractice && GameScreen.instance.stage == 5) {
                lastAlertTime = GameScreen.currentMillis;
            }

            break;
        default:
            break;
        }

        // Consume the forced-outcome flag of code 7383773
        GameScreen.unlockBonus = false;

        // Apply points
        session.score += pointsGained;

        // ── Mode-specific turn accounting ──────────────────────────────────────
        if (session.mode == 2) {
            if (unit.equals(focusUnit)) {
                --session.playerTurns;
                if (session.playerTurns < 0) {
                    session.playerTurns = 0;
                    // Out of turns: switch to screen state 4
                    GameScreen.screenState  = 4;
                    GameScreen.screenParam  = 0;
                }
            } else {
                --session.enemyTurns;
                if (session.enemyTurns < 0) {
                    session.enemyTurns = 0;
                    GameScreen.screenState = 4;
                    GameScreen.screenParam = 0;
                }
            }
        }

        if (GameScreen.isPractice && GameScreen.instance.stage == 2 && GameScreen.screenState != 17) {
            GameScreen.screenParam = 0;
            GameScreen.screenState = 17;
        }
        return handlerResult;
    }

    /**
     * Reset the board to a fresh state for a new round within the same session.
     *
     * <p>Clears item cells, restores the spawn points and calls
     * {@link #resetLevel(boolean)} to prepare for the next turn.
     */
    public void reset() {
        dirty = false;
        session.turnStartTime = 0;
        blockX = 0;
        blockY = 0;
        // Only interior cells holding item values 0 to 9 are cleared. Border cells (32), walls
        // (90) and cells 40 to 59 keep their values.
        for (int row = 1; row < SnakeMidlet.boardHeight; row++) {
            for (int col = 1; col < SnakeMidlet.boardWidth; col++) {
                if (tileMap[row][col] >= 0 && tileMap[row][col] < 10)
                    tileMap[row][col] = -1;
            }
        }

        // This restores every spawn point from the level load, since takeSpawnPoint consumed them
        // during the last round.
        pathQueue.removeAllElements();
        for (int i = 0; i < spawnQueue.size(); i++)
            pathQueue.addElement(spawnQueue.elementAt(i));

        resetLevel(false);
    }


    /**
     * Sprites are checked against the view only when drawn straight to the screen; the board
     * buffer holds the whole map.
     */
    public static boolean isCullingEnabled() {
        return !renderBuffered;
    }

    public static void loadSprites() {
        if (initialized) return;
        try {
            if (tileSprite == null)
                tileSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxBg01),
                                             16, 16, 0);

            if (backgroundSprite == null)
                backgroundSprite = new SpriteImage("/bg03.png", 16, 16, 0);

            if (GameBoard.markerSprite == null) {
                GameBoard.markerSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxItems),
                        16, 16, 0);
                // Cache total marker animation frames once at load time.
                GameBoard.frameCount = GameBoard.markerSprite.imageWidth / GameBoard.markerSprite.drawWidth;
                GameBoard.overlaySprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxPickup),
                                                          16, 16, 0);
            }

            if (GameBoard.wallSprite == null) {
                GameBoard.wallSprite = new SpriteImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxWalls),
                                                       16, 16, 0);

                // Build the palette sprite by colour-swapping the same image
                PngImage srcPng = new PngImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxWalls));
                int pairCount   = GameBoard.paletteColors[0].length;
                for (int pi = 0; pi < pairCount; pi++) {
                    srcPng.replacePaletteColor(GameBoard.paletteColors[0][pi], GameBoard.paletteColors[1][pi]);
                }
                srcPng.updateChunkCrc("PLTE");
                GameBoard.paletteSprite = new SpriteImage(srcPng.toImage(), 16, 16, 0);
                GameBoard.paletteSprite.frameData = GameBoard.frameTable;
            }

            // Unbuffered: small 32x32 pattern image; buffered: 240x240 board buffer.
            if (!GameBoard.renderBuffered)
                GameBoard.offscreenImage = Image.createImage(32, 32);
            else
                GameBoard.offscreenImage = Image.createImage(240, 240);
            GameBoard.offscreenGraphics = GameBoard.offscreenImage.getGraphics();
            fillBackground();

            if (GameBoard.arrowSprite == null) {
                GameBoard.arrowSprite = new SpriteImage("/dir.png", 4, 4, 1);
                // A missing dir.png leaves arrowSprite null, and drawCell then falls back to
                // cursor-sheet frames for cells 40 to 43.
                if (GameBoard.arrowSprite.image == null) GameBoard.arrowSprite = null;
            }
        } catch (Exception ex) {
        }
        // initialized is set even when loading threw, so later calls do not retry and any sheet
        // left null stays null.
        initialized = true;
    }

    /*
     * Fill the offscreen image with a tiled background pattern.
     * Alternates between sprite rows 0 and 1, and columns 0 and 1,
     * creating a checkerboard-like pattern for the game board background.
     */
    public static void fillBackground() {
        GameBoard.activeSprite = GameBoard.tileSprite;
        // The <= bounds draw one extra tile column and row past the edge, so the image is fully
        // covered.
        for (int y = 0; y <= GameBoard.offscreenImage.getHeight(); y += 16) {
            int tileRow = (y / 16) % 2;  // alternate between sprite rows 0 and 1
            for (int x = 0; x <= GameBoard.offscreenImage.getWidth(); x += 16) {
                int tileCol = (x / 16) % 2;  // alternate between sprite cols 0 and 1
                GameBoard.activeSprite.drawAnchored(
                    GameBoard.offscreenGraphics, x, y,
                    tileCol, tileRow, 0, false, false);
            }
        }
    }

    /*
     * Find up to maxResults cells holding the given tile value, skipping the
     * positions listed in excluded. Returns {col, row} pairs.
     */
    private int[][] findCellsOfType(byte value, int[][] excluded, int maxResults) {
        // blocked and blockedCells are the same Vector, so clearing one clears both. findPlacement
        // reuses this vector to hold direction indices.
        Vector blocked = blockedCells;
        blockedCells.removeAllElements();

        for (int i = 0; i < excluded.length; i++)
            blocked.addElement("" + excluded[i][0] + ":" + excluded[i][1]);

        int count = 0;
        // At least one slot is always allocated. Unfilled slots stay {0, 0}, so a cell with no
        // partner links to (0, 0).
        int[][] result = new int[maxResults <= 0 ? 1 : maxResults][2];

        for (int row = 0; row < SnakeMidlet.boardHeight; row++) {
            for (int col = 0; col < SnakeMidlet.boardWidth; col++) {
                if (tileMap[row][col] != value) continue;
                if (!blocked.contains("" + col + ":" + row)) {
                    result[count][0] = col;
                    result[count][1] = row;
                    count++;
                    // The break leaves only the column loop; the matching check after the loop
                    // ends the row loop.
                    if (count == result.length) break;
                }
            }
            if (count == result.length) break;
        }

        return result;
    }

    public int[] takeSpawnPoint() {
        int[] spawnPoint = null;

        try {
            // Entries come in {col, row} pairs, so the random pair number is doubled into an even
            // index. With 6 entries, pair 0..2 maps to index 0, 2 or 4. An empty queue divides by
            // zero inside randomInt and lands in the fallback below.
            int index = randomInt(0, pathQueue.size() >> 1) << 1;
            Short shortA = (Short) pathQueue.elementAt(index);
            nextPos[0] = shortA.shortValue();
            Short shortB = (Short) pathQueue.elementAt(index + 1);
            nextPos[1] = shortB.shortValue();

            // The returned array is the shared nextPos field, so the next call overwrites it.
            // Callers must read it before taking another spawn point.
            spawnPoint = nextPos;

            // The first removal shifts the row value down into the same index, so both removals
            // use index rather than index + 1.
            if (shortA != null) pathQueue.removeElementAt(index);
            if (shortB != null) pathQueue.removeElementAt(index);

            return spawnPoint;
        } catch (Exception ex) {
            // Fallback: default spawn at (1, 1).
            this.nextPos[0] = 1;
            this.nextPos[1] = 1;
            return this.nextPos;
        }
    }

    /*
     * Pick a random direction in which the next six cells from (tileX, tileY) are
     * free interior cells. Returns {x, y, direction} two steps in that direction;
     * if no direction fits, retries from another spawn point.
     */
    public int[] findPlacement(int tileX, int tileY) {
        this.blockedCells.removeAllElements();
        Vector blocked = this.blockedCells;

        for (int d = 0; d < Resources.dirOffsets.length; d++) {
            byte stepX = Resources.dirOffsets[d][0];
            byte stepY = Resources.dirOffsets[d][1];
            boolean fits = true;

            // Six cells (steps 0 to 5, the start cell included) must be free interior cells. Cells
            // on the border ring at index 0 or size - 1 count as blocked.
            for (int outwardStep = 0; outwardStep <= 5; outwardStep++) {
                int testX = tileX + stepX * outwardStep;
                int testY = tileY + stepY * outwardStep;

                if (testX <= 0 || testY <= 0
                        || testX >= SnakeMidlet.boardWidth - 1
                        || testY >= SnakeMidlet.boardHeight  - 1
                        || tileMap[testY][testX] != -1) {
                    fits = false;
                }
            }

            if (fits) blocked.addElement(new Short((short) d));
        }

        if (blocked.size() != 0) {
            short chosenDir = ((Short) blocked.elementAt(randomInt(0, blocked.size()))).shortValue();
            // The unit is placed two cells along the chosen direction, inside the checked run of
            // free cells. The third entry is the direction index, passed to createUnit as dimFlag.
            return new int[] { tileX + 2 * Resources.dirOffsets[chosenDir][0],
                               tileY + 2 * Resources.dirOffsets[chosenDir][1], chosenDir };
        }

        // No direction fits, so the search retries from another spawn point. Once pathQueue is
        // empty every retry returns (1, 1), so a map where (1, 1) has no free run recurses without
        // end.
        int[] nextCoord = takeSpawnPoint();
        return findPlacement(nextCoord[0], nextCoord[1]);
    }

    /**
     * Load a level file and build the tile map, spawn points and cell links.
     *
     * <p>Sets {@link #levelNumber}. In tutorial mode "/tutorial.lvl" is loaded instead.
     *
     * @param levelIndex level number (0 is treated as 1)
     * @return always null
     */
    public byte[][] loadLevel(int levelIndex) {
        dirty         = false;
        session.turnStartTime = 0;
        blockX        = 0;
        blockY        = 0;
        if (GameScreen.isPractice)
            currentPhase = 0;
        try {

            if (levelIndex == 0)
                levelIndex = 1;
            String levelRes = GameScreen.isPractice ? "/tutorial.lvl" : "/"+levelIndex+".lvl";
            this.levelNumber=levelIndex;
            byte [] level=PackedResources.readResource(levelRes);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(level));
            int w = dis.readInt();
            int h = dis.readInt();
            // The map is read as w x h interior cells plus a one-cell border ring, so a 10 x 8
            // level gives 12 columns and 10 rows. boardWidth holds the column count and
            // boardHeight the row count.
            SnakeMidlet.boardWidth = w+2;
            SnakeMidlet.boardHeight = h+2;

            tileMap = new byte[h+2][w+2];
            pathQueue = new Vector();

            // Cell bytes are read column by column: the outer loop is the column and the inner
            // loop the row. Border cells read no byte.
            for (int c=0;c<w+2;c++)
                for (int r=0;r<h+2;r++) {
                    if (r==0||c==0||c==w+1||r==h+1) {
                        tileMap[r][c]=32;
                        continue;
                    }
                    // Byte 0 becomes 90 (mode 4 uses -1 instead), and byte 5 becomes a spawn point
                    // stored in both queues. Bytes 1 to 4 become cells 40 to 43, but only off the
                    // palette sheet and only in modes 0 and 3. Anything else becomes -1.
                    byte srcIdx = dis.readByte();
                    switch (srcIdx) {
                        case 0:
                            if (this.session.mode==4)
                                tileMap[r][c]= -1;
                            else
                                tileMap[r][c]= 90;
                            break;

                        case 5:
                            pathQueue.addElement(new Short((short) c));
                            pathQueue.addElement(new Short((short) r));
                            // spawnQueue keeps its entries across levels, because only pathQueue
                            // is replaced above. reset() copies all of spawnQueue back into
                            // pathQueue.
                            spawnQueue.addElement(new Short((short) c));
                            spawnQueue.addElement(new Short((short) r));
                            tileMap[r][c] = -1;
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (this.cursorSprite!=GameBoard.paletteSprite)
                                if (this.session.mode==0||this.session.mode==3 ) {
                                    tileMap[r][c] = (byte) (40 + (srcIdx -1));
                                }
                                else
                                    tileMap[r][c] = -1;
                            else
                                tileMap[r][c] = -1;
                            break;
                        default:
                            tileMap[r][c] = -1;
                            break;
                    }
                }
            // The first table gives the number of shorts for each entry kind. It is indexed by the
            // kind byte that follows, so a kind outside the table throws and the rest of the load
            // is skipped.
            int kindCount = dis.readInt();
            int[] entryCounts = new int[kindCount];
            for (int i=0;i<kindCount;i++) {
                entryCounts[i]=dis.readInt();
            }
            kindCount = dis.readInt();
            for (int i=0;i<kindCount;i++) {
                byte kind = dis.readByte();
                short [] coords = new short[entryCounts[kind]];
                for (int x=0;x<entryCounts[kind];x++) {
                    coords[x]=dis.readShort();
                }
                if (this.cursorSprite!=GameBoard.paletteSprite)
                    if (kind==0&&( this.session.mode==0||this.session.mode==3 ))
                        tileMap[coords[1]/12+1][coords[0]/12+1] = (byte) (50 + coords[2]);

            }
            dis.close();
            pathLookup = new Hashtable();
            int[][] src = null;
            Vector itemList = new Vector();
            for (int r=0;r<SnakeMidlet.boardHeight;r++)
                for (int c =0;c<SnakeMidlet.boardWidth;c++) {
                    // Integer division groups values by tens, so 40 to 49 fall under 40 and 50 to
                    // 59 under 50. Negative values give 0 and match neither case.
                    int mod=(tileMap[r][c]/10)*10;
                    switch(mod) {
                    case 40:
                        if (this.cursorSprite!=GameBoard.paletteSprite) {
                            itemList.addElement(new Short((short) c));
                            itemList.addElement(new Short((short) r));
                        }
                        break;

                    case 50:
                        if (this.cursorSprite!=GameBoard.paletteSprite) {
                            // The partner is the first other cell holding the same value in
                            // row-major order. Both cells of a pair map to each other, and the
                            // result is stored as "col:row" text.
                            src = findCellsOfType(tileMap[r][c], new int[][]{{c,r}},1);
                            pathLookup.put(c + ":" + r, src[0][0] + ":" + src[0][1]);
                        }
                        break;
                    }
                }
            if (this.cursorSprite!=GameBoard.paletteSprite) {
                int sz = itemList.size();
                itemPositions = new short[sz / 2][2];
                for (int k = 0; k < sz; k += 2) {
                    itemPositions[k / 2][0] = ((Short)itemList.elementAt(k)).shortValue();
                    itemPositions[k / 2][1] = ((Short)itemList.elementAt(k+1)).shortValue();
                }
            }

        }
        catch (Exception ex) {  }
        System.out.println (""+tileMap[0][0]+", "+tileMap[1][0]);
            return null;

    }

    /*
     * Internal level reset: clears the session's round state, optionally loads
     * the level data, and starts the first turn. Called from reset() and the constructor.
     *
     * @param firstSpawn  true = load the level first (constructor only)
     */
    private void resetLevel(boolean firstSpawn) {
        // initialTurn is a shared static array, and startTurn writes into it, so its contents
        // persist between rounds.
        int[] turnConfig = initialTurn;
        try {
            session.levelDone      = false;
            session.lastChangeTime = 0;
            session.result         = -1;
            markerX       = -1;
            markerFrame   = 0;

            // Mode 4 switches both board colours and the background sheet. The colours are static,
            // so they are not restored when a later board is in another mode.
            if (this.session.mode == 4) {
                primaryColor   = 12368988;
                secondaryColor = 16579708;
                activeSprite   = backgroundSprite;
            } else {
                activeSprite = tileSprite;
            }

            if (firstSpawn)
                loadLevel(GameScreen.isPractice ? 0 : session.levelTimes[currentPhase]);

            startTurn(turnConfig);
            ready = true;
        } catch (Exception ex) {
        }

    }

    /*
     * Start a new game round: create the units, set the scroll limits,
     * call GameSession.beginTurn() and centre the view on the focused unit.
     */
    public void startTurn(int[] unitCfg) {
        this.units.removeAllElements();
        // This writes into the caller's array, which is the shared initialTurn.
        unitCfg[0] = GameScreen.chosenColor;
        if (this.session.mode == 4)
            unitCfg[0] = 2;

        int[] posA = null;
        int[] posB = null;
        Resources player = null;
        if (this.session.mode != 4) {
            int[] raw = takeSpawnPoint();
            int[] pos = findPlacement(raw[0], raw[1]);
            player = createUnit(pos[0], pos[1], unitCfg[0], false, pos[2]);
        } else
            player = createUnit(SnakeMidlet.boardWidth / 2 - 2, SnakeMidlet.boardHeight / 2, 2, false, 1);
        focusUnit=player;

        switch (this.session.mode) {

        case 0:
            player.setcolor(4);
            player.setcolor(unitCfg[0]);
            break;

        case 1:
            focusUnit.setFlag(0, true);
            posA = takeSpawnPoint();
            posB = findPlacement(posA[0], posA[1]);
            Resources ai = createUnit(posB[0], posB[1], 0, true, posB[2]);
            unitCfg[1] = ai.colorIndex;
            ai.setFlag(0, true);
            break;

        case 2:
            posA = takeSpawnPoint();
            posB = findPlacement(posA[0], posA[1]);
            unitCfg[1] = createUnit(posB[0], posB[1], 0, true, posB[2]).colorIndex;
            break;

        case 4:
            // Assigning a new array here leaves the caller's array unchanged. beginTurn is skipped
            // in mode 4 in any case.
            unitCfg = new int[] { 2, 2 };
            break;
        }

        // These limits can be negative when the map is smaller than the screen. setScroll then
        // clamps to 0 first and to the negative maximum last, so the negative maximum wins.
        this.maxScrollX = SnakeMidlet.boardWidth * 16 - GameScreen.screenWidth;
        this.maxScrollY = SnakeMidlet.boardHeight * 16 - GameScreen.screenHeight+ GameSession.hud.barHeight;
        if (this.session.mode != 4)
            GameSession.beginTurn(unitCfg);
        // The buffer must be redrawn after the units are created and before scrolling, so the new
        // map shows.
        refreshBuffer();
        this.setScroll(focusUnit.tileX * 16 - (GameScreen.screenWidth >> 1),
                       focusUnit.tileY * 16 - (GameScreen.screenHeight >> 1));
    }

    /*
     * Create a new unit at map position (x,y) and assign its phase; AI units
     * get a random phase, otherwise the new unit becomes the focused unit.
     */
    public Resources createUnit(int x, int y, int phase, boolean playAnim, int dimFlag) {
        Resources child = new Resources(this, x, y, dimFlag);
        units.addElement(child);
        child.setAutoMove(playAnim);

        // The AI phase is drawn from [0, length - 1), so the last unit type is never chosen. A
        // non-AI unit replaces focusUnit.
        if (playAnim)
            phase = randomInt(0, Resources.paletteColors.length - 1);
        else
            focusUnit = child;

        child.setcolor(phase);
        return child;
    }

    /**
     * Translate a board coordinate to the position of its linked cell.
     *
     * <p>Uses cached result ({@link #cachedX}, {@link #cachedY}, {@link #cachedPos}) when the
     * same tile is queried consecutively. The cached entry stores a single key. When a different
     * key is queried, it overwrites the cache.
     *
     * @param gridX  board column
     * @param gridY  board row
     * @return {col, row} of the linked cell, or null if not found
     */
    public int[] lookupPosition(int gridX, int gridY) {
        // This is a single-entry cache. A miss returns null without clearing the cache, so a
        // following query for the cached key still hits.
        if (this.cachedX == gridX && this.cachedY == gridY)
            return cachedPos;

        String entry = (String) pathLookup.get(gridX + ":" + gridY);
        if (entry != null) {
            this.cachedPos[0] = Integer.parseInt(entry.substring(0, entry.indexOf(":")));
            this.cachedPos[1] = Integer.parseInt(entry.substring(entry.indexOf(":") + 1));
            this.cachedX = gridX;
            this.cachedY = gridY;
            return cachedPos;
        }
        return null;
    }

    /**
     * Draw the board; same as {@code drawWorld(g, in, false)}.
     *
     * @param g   graphics context
     * @param in  context passed on to the units
     */
    public void drawScene(Graphics g, Object in) {
        this.drawWorld(g, in, false);
    }

    /** Return a random integer in {@code [min, max)}. */
    public static final int randomInt(int min, int max) {
        int v = -1;
        // The loop would redraw a value equal to the previous one, but the assignment in the second
        // clause only runs on such a repeat, so lastRandom keeps its first value, -1, which no draw
        // can equal.
        do v = Math.abs(random.nextInt()); while (v == lastRandom && (lastRandom = v) == v);
        // The result lies in [min, max) and needs max > min; equal bounds divide by zero. For
        // example, randomInt(0, 3) gives 0, 1 or 2. Math.abs of Integer.MIN_VALUE stays negative,
        // so that one draw yields a value below min.
        return v % (max - min) + min;
    }

    /**
     * Draw one map cell.
     *
     * @param g      graphics target
     * @param in     unused context parameter
     * @param x      column (tile index when scroll is 1, otherwise pixel x)
     * @param y      row (tile index when scroll is 1, otherwise pixel y)
     * @param scroll 1 for tile coordinates, otherwise pixel coordinates
     */
    public final void drawCell(Graphics g, Object in, int x, int y, int scroll) {
        int savedScrollX = this.scrollX;
        int savedScrollY = this.scrollY;

        // Buffered cells are drawn at absolute board pixels into the offscreen image. The scroll
        // values are zeroed here and restored after drawing.
        if (renderBuffered) { this.scrollX = 0; this.scrollY = 0; }

        try {
          int tileCol = 0;
          int tileRow = 0;
          int pixelX, pixelY;
          if (scroll == 1) {
            pixelX = x * 16 - this.scrollX;  pixelY = y * 16 - this.scrollY;  tileCol = x;  tileRow = y;
          } else {
            pixelX = x       - this.scrollX;  pixelY = y       - this.scrollY;  tileCol = x / 16;  tileRow = y / 16;
          }

            int hsCol;
            // difficulty shifts the border frame columns left. Corner frames add 5 to 7 to this
            // base, while straight edges set the column to 3 or 4 first.
            int nCol        = 2 - difficulty;
            hsCol       = 0;
            SpriteImage spr = this.cursorSprite;

            if (renderBuffered || SpriteImage.isVisible(pixelX, pixelY, 16, 16)) {
                byte v = tileMap[tileRow][tileCol];
                if (v == 32) {
                    // Border cell: pick the frame from the neighbouring border cells
                    boolean left = false;
                    boolean right = false;
                    boolean down = false;
                    boolean up = false;
                    if (tileCol > 0 && tileMap[tileRow][tileCol - 1] == 32) left = true;
                    if (tileRow > 0 && tileMap[tileRow - 1][tileCol] == 32) up = true;
                    if (tileRow < tileMap.length - 1 && tileMap[tileRow + 1][tileCol] == 32) down = true;
                    if (tileCol < tileMap[0].length - 1 && tileMap[tileRow][tileCol + 1] == 32) right = true;
                    if (up && right)
                        nCol += 7;
                    else if (left && down)
                        nCol += 5;
                    else if (left && up)
                        nCol += 6;
                    else if (left && right) {
                        nCol = 3;
                        if (tileRow != 0)
                            nCol += 7 - difficulty;
                    } else if (down && up) {
                        nCol = 4;
                        if (tileCol == 0)
                            nCol += 7 - difficulty;
                    }
                } else
                if (v > -1 && v < 32 && v != -1) {
                    spr = markerSprite;
                    nCol = v;
                    hsCol = 0;
                } else
                    if (v / 10 * 10 == 40 && this.cursorSprite!=GameBoard.paletteSprite) {
                        int ar = tileFrames[(v % 40)*2+1];
                        // Without the arrow sheet, the cursor-sheet frame toggles between two
                        // adjacent frames every 10 ticks. With the arrow sheet, it cycles through
                        // 4 rows every 6 ticks.
                        nCol = ar + (this.session.animTick / 10) % 2;

                        hsCol = 0;
                        if (arrowSprite != null) {
                            spr = arrowSprite;
                            nCol = tileFrames[(v % 40)*2];
                            hsCol = (this.session.animTick / 6) % 4;
                        }
                    } else
                        if (v == 90) {
                            nCol   = 1;
                            hsCol = 0;
                        } else
                            if (v / 10 * 10 == 50&& this.cursorSprite!=GameBoard.paletteSprite) {
                                nCol       = 0;
                                hsCol = 0;
                            } else {
                                spr = null;
                            }

                // The background tile is always drawn under the cell, so empty cells (-1) show
                // only the background.
                GameBoard.activeSprite.drawAnchored(g, pixelX, pixelY, tileCol % 2, tileRow % 2, 0, false, !renderBuffered);
                if (spr != null) {
                    spr.drawAnchored(g, pixelX, pixelY, nCol, hsCol, 0, false, !renderBuffered);
                }
            }

            if (renderBuffered)
                this.setScroll(savedScrollX, savedScrollY);
        } catch (Exception ex) {
        }

    }

    /** Draw the background and all visible map cells into the given graphics context. */
    public void drawBackground(Graphics g, Object in) {
        int startX = 0, startY = 0;

        if (renderBuffered) { this.scrollX = 0; this.scrollY = 0; }
        if (!renderBuffered) { startX = this.scrollX / 16; startY = this.scrollY / 16; }

        if (renderBuffered) {
            // Negative remainders keep the drawn image aligned to the 32-pixel checker pattern.
            g.drawImage(GameBoard.offscreenImage, -this.scrollX % 32, -this.scrollY % 32, Graphics.TOP | Graphics.LEFT);
        }

        int rowY = -this.scrollY % 16;

        for (int y = startY; y < tileMap.length; rowY += 16, y++) {
            // Unbuffered drawing skips rows below the HUD line. In buffered mode every row is
            // drawn into the offscreen image.
            if (!renderBuffered && rowY > GameScreen.screenHeight - GameSession.hud.barHeight)
                continue;

            int tx = -this.scrollX % 16;
            for (int x = startX; x < tileMap[0].length; tx += 16, x++) {
                if (renderBuffered || tx <= GameScreen.screenWidth)
                    this.drawCell(g, in, x, y, 1);
            }
        }
    }

    /**
     * Set the scroll position.
     *
     * <p>Clamps to {@code [0, maxScrollX]} x {@code [minScrollY, maxScrollY]}
     * when {@link #clampScroll} is enabled.
     *
     * @param newScrollX  horizontal scroll offset in pixels
     * @param newScrollY  vertical scroll offset in pixels
     */
    public void setScroll(int newScrollX, int newScrollY) {
        this.scrollX = newScrollX;
        this.scrollY = newScrollY;
        if (this.clampScroll) {
            if (this.scrollX < 0)                  this.scrollX = 0;
            if (this.scrollY < this.minScrollY)     this.scrollY = this.minScrollY;
            if (this.scrollX > this.maxScrollX)    this.scrollX = this.maxScrollX;
            if (this.scrollY > this.maxScrollY)    this.scrollY = this.maxScrollY;
        }
    }

    public final void startGlide(int targetX, int targetY, int durationMs) {
        glideTo(targetX, targetY, durationMs, true);
    }

    public final void glideTo(int targetX, int targetY, int durationMs) {
        glideTo(targetX, targetY, durationMs, false);
    }

    public final void glideTo(int targetX, int targetY, int durationMs, boolean oneShot) {
        // startGlide does nothing while a glide is running, whereas glideTo always restarts.
        // durationMs is the step count and must be non-zero.
        if ((oneShot && !this.moving) || !oneShot) {
            this.glideStart = GameScreen.frameNumber;
            // Steps are in 8.8 fixed point, so for example 160 px over 10 steps gives 4096, which
            // is 16 px per step.
            this.stepDX    = (targetX - this.scrollX << 8) / durationMs;
            this.stepDY    = (targetY - this.scrollY << 8) / durationMs;
            this.stepsLeft = durationMs;
            this.moving    = true;
        }
    }

    /** Advance one frame of the scroll glide animation. */
    public void stepGlide() {
        if (this.moving) {
            // Fractions are dropped on each step, since scrollX is stored as a whole number, so
            // small steps under one pixel never move. The glide runs durationMs + 1 steps before
            // it stops.
            setScroll((this.scrollX << 8) + this.stepDX >> 8,
                      (this.scrollY << 8) + this.stepDY >> 8);
            --this.stepsLeft;
            if (this.stepsLeft < 0) {
                this.moving = false;
            }
        }
    }

    /**
     * Rebuild the offscreen rendering buffer when rendering is buffered.
     */
    public void refreshBuffer() {
        if (GameBoard.offscreenImage == null && renderBuffered) {
            GameBoard.offscreenImage = Image.createImage(240, 240);
            GameBoard.offscreenGraphics = GameBoard.offscreenImage.getGraphics();
        }
        if (renderBuffered) this.drawBackground(GameBoard.offscreenGraphics, null);
    }

    /**
     * Draw the complete board: item cells, units, the overlay animation and,
     * in screen state 1, newly placed item cells.
     *
     * <p>In buffered mode everything is drawn into the offscreen image, which is
     * then copied to the screen.
     */
    public void drawWorld(Graphics g, Object ob, boolean isFieldDraw) {
        // Every early return must undo this translate. The final undo follows the drawing.
        if (GameSession.offsetHud) g.translate(0, GameSession.hud.barHeight);

        // In tutorial step 5, switch to screen state 17 after 4 seconds when no unit is active
        if (GameScreen.isPractice && GameScreen.instance.stage == 5
                && GameScreen.currentMillis - lastAlertTime > 4000L
                && lastAlertTime != 0L && !focusUnit.waiting
                && Resources.chaser == null) {
            GameScreen.screenState = 17;
            // The translate must be undone before returning, so later drawing is not shifted.
            if (GameSession.offsetHud) g.translate(0, -GameSession.hud.barHeight);
            return;
        }

        int clipH = GameScreen.screenHeight - GameSession.hud.barHeight;

        try {
            if (this.ready) g.setClip(0, 0, GameScreen.screenWidth, clipH);
            if (!renderBuffered) {
                this.drawBackground(g, ob);
                this.session.drawn = true;
            }

            Graphics target = g;
            if (renderBuffered) target = offscreenGraphics;

            // Redraw the cells 40-49
            if (this.itemPositions != null)
                for (int i = 0; i < this.itemPositions.length; i++)
                    this.drawCell(target, null, this.itemPositions[i][0], this.itemPositions[i][1], 1);

            int unitCount = this.units.size();
            int redrawAll = 0;
            int cycled = 0;

            // When Resources.pauseFlag is set, every unit is marked for redraw and,
            // once a later unit has been reached, the first unit is drawn again.
            if (Resources.pauseFlag)
                redrawAll = 1;

            // Draw in reverse order while another unit than the focused one is active.
            if (Resources.chaser != null && Resources.chaser != focusUnit) {
                for (int i = unitCount - 1; i >= 0; i--) {
                    Resources u = (Resources) units.elementAt(i);
                    // With pauseFlag, the first unit is drawn again the first time a later
                    // unit is reached. Stepping i back up makes the loop go on with unit i, so
                    // every unit is still drawn.
                    if (redrawAll != 0) {
                        u.needsRedraw = true;
                        if (i > 0 && cycled == 0) {
                            cycled = 1;
                            u = (Resources) units.elementAt(0);
                            i++;
                        }
                    }
                    u.render(target, ob, this.scrollX, this.scrollY);
                }
            } else {
                for (int i = 0; i < unitCount; i++) {
                    Resources u = (Resources) units.elementAt(i);
                    if (redrawAll != 0) {
                        u.needsRedraw = true;
                        if (i > 0 && cycled == 0) {
                            cycled = 1;
                            u = (Resources) units.elementAt(i = 0);
                        }
                    }
                    u.render(target, ob, this.scrollX, this.scrollY);
                }
            }
            // The request is consumed after one frame.
            Resources.pauseFlag = false;

            if (renderBuffered) {
                g.setClip(0, 0, GameScreen.screenWidth, clipH);
                g.drawImage(GameBoard.offscreenImage, -this.scrollX, -this.scrollY, Graphics.TOP | Graphics.LEFT);
            }

            if (this.session.mode != 4) {
                // The overlay runs for 4 frames, advancing one frame every 3 ticks, and then
                // clears itself.
                if (markerX != -1 && markerFrame < 4) {
                    GameBoard.overlaySprite.draw(g, markerX * 16 - this.scrollX, markerY * 16 - this.scrollY, markerFrame, 0, 0, false);
                    if (GameScreen.frameNumber % 3 == 0)
                        ++markerFrame;
                } else {
                    markerX = -1;
                    markerFrame = 0;
                }
            }

            if (GameScreen.screenState == 1) {
                if (this.session.mode != 1) {
                    int scrollOffX = 0, scrollOffY = 0;
                    if (!renderBuffered) { scrollOffX = this.scrollX; scrollOffY = this.scrollY; }
                    int devCol  = randomInt(1, SnakeMidlet.boardWidth - 2);
                    // Both picks exclude the last interior row and column, because the range is
                    // [1, size - 2).
                    int devRow  = randomInt(1, SnakeMidlet.boardHeight - 2);
                    boolean spawned = false;

                    if (this.session.mode == 0
                            && (GameScreen.unlockAll || (!GameScreen.isPractice || (GameScreen.isPractice && GameScreen.instance.stage == 5)))
                            && ((!(GameScreen.unlockAll || (GameScreen.isPractice && GameScreen.instance.stage == 5))
                                 && (GameScreen.currentMillis - this.session.startTime) / 1000L % 30L == 0L)
                                || (GameScreen.isPractice && GameScreen.instance.stage == 5)
                                || GameScreen.unlockAll)) {
                        // A new block is placed only while one of the two block coordinates is 0.
                        // Type 8 and reset() clear these coordinates. Code 3337455 asks for one at
                        // once; its flag is spent on this one try.
                        if (this.blockX == 0 || this.blockY == 0) {
                            GameScreen.unlockAll = false;
                            if (!Resources.visited[devRow][devCol] && tileMap[devRow][devCol] == -1
                                    && Math.abs(this.focusUnit.tileX - devCol) > 4
                                    && Math.abs(this.focusUnit.tileY - devRow) > 4 && devCol > 0 && devRow > 0) {
                                this.blockX = devCol;
                                this.blockY = devRow;
                                // The block uses the last marker frame as its cell value. That
                                // value is in 0..31, so drawCell draws it from the marker sheet.
                                tileMap[devRow][devCol] = (byte) (frameCount - 1);
                                GameBoard.markerSprite.drawAnchored(target,
                                    blockX * 16 - scrollOffX, blockY * 16 - scrollOffY,
                                    tileMap[devRow][devCol], 0, 0, false, !renderBuffered);
                                spawned = true;
                            }
                        }
                    }

                    long elapsed = GameScreen.currentMillis;
                    // && binds tighter than ||, so outside the tutorial a cell is placed after 20
                    // s or when dirty. In the tutorial it needs step 2 or later, dirty set and no
                    // block placed this frame.
                    if ((elapsed - lastSpawnTime > 20000L || this.dirty)
                            && !GameScreen.isPractice
                            || (GameScreen.isPractice
                                && GameScreen.instance.stage >= 2
                                && this.dirty && !spawned)) {
                        int spawnFrame = 0;
                        if (this.session.mode != 4 && !GameScreen.isPractice)
                            spawnFrame = randomInt(0, frameCount - 1);
                        if (GameScreen.isPractice && GameScreen.instance.stage < 5)
                            spawnFrame = 0;
                        if (!Resources.visited[devRow][devCol] && tileMap[devRow][devCol] == -1
                                && Math.abs(this.focusUnit.tileX - devCol) > 4
                                && Math.abs(this.focusUnit.tileY - devRow) > 4) {
                            // The previous item is removed only when it was not consumed. dirty
                            // means applyCommand already accounted for it.
                            if (!this.dirty && lastY > 0 && lastX > 0) {
                                tileMap[this.lastY][this.lastX] = -1;
                                drawCell(target, null, this.lastX, this.lastY, 1);
                            }
                            this.lastX = devCol;
                            this.lastY = devRow;
                            this.dirty = false;
                            lastSpawnTime = elapsed;
                            tileMap[devRow][devCol] = (byte) spawnFrame;
                            SpriteImage spawnSpr   = GameBoard.markerSprite;
                            byte cellFrame         = tileMap[devRow][devCol];
                            if (this.cursorSprite == GameBoard.paletteSprite) {
                                cellFrame = 18;
                                if (difficulty != 0) cellFrame = 10;
                                spawnSpr = this.cursorSprite;
                            }
                            spawnSpr.drawAnchored(target,
                                devCol * 16 - scrollOffX, devRow * 16 - scrollOffY,
                                cellFrame, 0, 0, false, !renderBuffered);
                        }
                    }
                }

                // Restore the full screen clip
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }

            this.lastDrawX = this.scrollX;
            lastDrawY = this.scrollY;
        } catch (Exception ex) {
        }
        if (GameSession.offsetHud) g.translate(0, -GameSession.hud.barHeight);

    }

    /*
     * Draw the strip at the bottom of the screen: the cursor-sheet rows (only while
     * scrollBlend is negative or GameScreen.debugOverlay is set) and the background row.
     */
    public void drawHud(Graphics g) {
        for (int x = 0; x <= GameScreen.screenWidth; x += 16) {
            if (this.scrollBlend < 0 || GameScreen.debugOverlay) {
                this.cursorSprite.drawAnchored(g,
                    x, GameScreen.screenHeight - 64,
                    3, 0, 0, false, false);
                this.cursorSprite.drawAnchored(g,
                    x, GameScreen.screenHeight - 32,
                    10 - difficulty, 0, 0, false, false);
            }
            GameBoard.activeSprite.drawAnchored(g,
                x, GameScreen.screenHeight - 48,
                x / 16 % 2, 0, 0, false, false);
        }
    }

    /*
     * Draw the bottom strip with a row of the focused unit's frames running
     * leftwards from the given x position.
     * Returns true once the moving row has passed the right edge of the screen.
     *
     * @param g         graphics target
     * @param startX    x position of the first frame
     * @param direction amount added to scrollBlend per call when drawMode is set
     * @param drawMode  true = advance the row, false = reset scrollBlend
     */
    public boolean drawCountdown(Graphics g, int startX, int direction, boolean drawMode) {
        // With drawMode false, scrollBlend is reset to 0. That stops drawHud from drawing the
        // upper rows until scrollBlend goes negative or debugOverlay is set.
        int endX = -this.focusUnit.sprite.drawWidth;
        if (drawMode) {
            this.scrollBlend += direction;
            endX = this.scrollBlend - this.focusUnit.sprite.drawWidth;
        } else {
            this.scrollBlend = 0;
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        this.drawHud(g);

        int limitX = startX;
        int fillFrame = 2;
        int sx;
        // Each step moves left by the frame width minus 1, so frames overlap by one pixel. The
        // first frame uses column 2 and later frames use column 3.
        for (sx = startX; sx > endX; sx -= this.focusUnit.sprite.drawWidth - 1) {
            this.focusUnit.sprite.drawAnchored(g,
                sx, GameScreen.screenHeight - 48,
                fillFrame, 2, 0, false, false);
            if (sx == limitX)
                fillFrame = 3;
        }

        if (drawMode) {
            this.focusUnit.sprite.drawAnchored(g,
                sx, GameScreen.screenHeight - 48,
                9, 2, 0, false, false);
            // Returns true once the row, minus two frame widths, has passed the right screen edge.
            if (this.scrollBlend - this.focusUnit.sprite.drawWidth > GameScreen.screenWidth + this.focusUnit.sprite.drawWidth)
                return true;
        }

        return false;
    }

}
