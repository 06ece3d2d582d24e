/*
 * Moves a snake over GameBoard.tileMap in 16-pixel cells and draws it. The body is a circular
 * buffer of direction codes read from the head. update advances the head cell on every second call
 * (phase 0), handleTile reacts to the cell the head enters, and render draws head, body and tail
 * and rebuilds the shared visited grid. update and render must alternate: update runs only while
 * updated is false, and render clears that flag, advances frameTicks and commits a drawn turn by
 * setting blocked. A static distanceMap marks occupied cells and also serves as the field for the
 * breadth-first search that steers the snake when autoMove is set.
 */
import javax.microedition.lcdui.Graphics;

public class Resources {
   public int queueLast = 0;
   /**
    * Index in moveQueue of the head segment's entry; dequeueMove moves it one slot backwards,
    * wrapping to the end, on every step.
    */
   public int queueHead = 0;
   /**
    * Turn held back while stuck, during a shrink or across a warp; update copies it into nextDir
    * once delay is 0 and the snake is not stuck.
    */
   public byte pendingDir = -1;
   public static final int[][] spriteFrames = new int[][]{{12, 1, 12, 0, 1}, {11, 1, 11, 0, 1}, {12, 3, 12, 0, 4}, {11, 3, 11, 0, 4}, {-1, 3, -1, 0, 1}, {-1, 2, -1, 0, 2}, {-1, 1, -1, 0, 4}};
   /**
    * One row of seven colours per sprite colour. applyPalette swaps each entry of row 0 for the
    * entry at the same index in the chosen row, so every row must be as long as row 0.
    */
   public static final int[][] paletteColors = new int[][]{{16031388, 14212879, 11783454, 6990396, 1538131, 19538, 10658681}, {16107264, 16756683, 16749497, 15294097, 11416415, 8507, 29550}, {16031388, 16579708, 16579708, 12368988, 12368988, 19538, 12368988}, {16031388, 12171519, 10592255, 6053119, 2171357, 19538, 1208948}, {16031388, 13027014, 11711154, 9145227, 3552822, 19538, 10658681}};
   /**
    * Index one past the last body entry. Each method that moves it writes -1 into the slot it ends
    * on, so walks over moveQueue stop there.
    */
   public int queueTail = 0;
   public SpriteImage sprite = null;
   /**
    * Static cache with one SpriteImage per palette row, filled by setcolor; an entry stays null
    * until its row has been built.
    */
   public static SpriteImage[] spriteByColor = new SpriteImage[paletteColors.length];
   public SpriteImage savedSprite = null;
   /**
    * Cell step per direction code: 0 is +y, 1 is -x, 2 is -y, 3 is +x. oppositeDir pairs 0 with 2
    * and 1 with 3, and dirPixelOffsets is this table scaled by 16.
    */
   public static final byte[][] dirOffsets = new byte[][]{{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
   public static final byte[] oppositeDir = new byte[]{2, 3, 0, 1};
   public static final int[][] dirPixelOffsets = new int[][]{{0, 16}, {-16, 0}, {0, -16}, {16, 0}};
   /**
    * Direction the head travels in; update recomputes it at phase 0 as the opposite of the head's
    * queue entry.
    */
   public int facing = 1;
   public int lastDir = -1;
   /**
    * Turn waiting to start. turnAt decides whether update calls queueTurn before the step (0) or
    * after it (1), and render draws the turn piece while this is set.
    */
   public byte nextDir = -1;
   /**
    * Circular buffer of 400 direction codes read from queueHead. Each entry is the direction from
    * one body cell to the next cell towards the tail, which is the reverse of travel, and -1 ends
    * the body.
    */
   public byte[] moveQueue;
   public int tileX = 0;
   public int tileY = 0;
   public int prevTileX = 0;
   public int prevTileY = 0;
   /**
    * Pixel position of the tail end drawn by the previous render, -1 before the first; render
    * repaints and frees that cell.
    */
   private int lastPixelX = -1;
   private int lastPixelY = -1;
   /**
    * Head position in pixels; at phase 1 update places it one full cell ahead in the facing
    * direction.
    */
   public int pixelX;
   public int pixelY;
   public GameBoard world;
   private boolean blocked = false;
   public int turnAt = -1;
   /**
    * frameTicks % 2. It is 0 when the head has just entered a cell and the body shifts, and 1 on
    * the in-between tick.
    */
   public int phase = 0;
   /**
    * Number of body entries in moveQueue. resetQueue starts it at 2, pushMove adds one, the shrink
    * branch of update removes one, and adjustDelay keeps planned shrinking from taking it below 2.
    */
   public int stepCount = 0;
   public boolean justWarped = false;
   /**
    * Counts render calls that followed an update. render sets it to -1 when it draws a turn, so
    * the next tick lands on phase 0.
    */
   private int frameTicks = 0;
   /**
    * True until the first render after an update; growth is not applied while it is set.
    */
   public boolean waiting = true;
   /**
    * Rows are SnakeMidlet.boardHeight and columns SnakeMidlet.boardWidth. render sets it and handleTile
    * reads it.
    */
   public static boolean[][] visited = null;
   /**
    * Segments still to add; update spends one per step through pushMove.
    */
   public int pendingGrowth = 0;
   /**
    * Direction from queueTurn, already reversed into queue form; update writes it into the head
    * slot when the turn is taken.
    */
   private byte queuedDir = -1;
   public boolean updated = false;
   /**
    * While flags[0] is set, each update requests one segment of growth. handleTile clears it once
    * stepLimit is reached in mode 1.
    */
   public boolean[] flags = new boolean[]{false, false, false};
   private GameSession state = null;
   public boolean autoMove = false;
   public static boolean initialized = false;
   public int colorIndex = 0;
   /**
    * Shared PNG sheet reused between setcolor calls; initSprites sets it back to null after all
    * rows are built.
    */
   public static PngImage paletteImage = null;
   /**
    * Segments still to remove. While it is above 0 the head stays put, and each phase-0 update
    * drops one tail segment instead of moving.
    */
   public int delay = 0;
   public int hold = 0;
   public byte[] targetTile = null;
   public boolean dying = false;
   public int targetX = 0;
   public int targetY = 0;
   public byte lastStatus = -1;
   /**
    * Set when a turn cannot be taken on a base-40 cell. stuckX and stuckY record that cell, and
    * update releases the state once the head has left it.
    */
   public boolean stuck = false;
   public byte stuckX = 0;
   public byte stuckY = 0;
   public static boolean pauseFlag = false;
   /**
    * Set when a warp's destination is already drawn as part of the snake; the next handleTile then
    * calls die.
    */
   public boolean blockedAhead = false;
   public byte bufferedDir = -1;
   public int prevPhase = 0;
   /**
    * While this is set, the next pickup is eaten without calling applyCommand, and each update
    * requests growth as flags[0] does.
    */
   public boolean skipNextTile = false;
   public int visitX = 0;
   public int visitY = 0;
   /**
    * Set by die. render then advances chaseTimer, which sweeps an overlay animation from head to
    * tail.
    */
   private boolean chasing = false;
   private int chaseTimer = 0;
   /**
    * The instance that died. While it is non-null, update skips movement for every instance.
    */
   public static Resources chaser = null;
   public boolean needsRedraw = true;
   public int animCounter = 4;
   public boolean hasPowerUp = false;
   /**
    * Cell the path search floods from. A negative value makes the next searchPath call choose a
    * new target.
    */
   public int searchX = -1;
   public int searchY = -1;
   /**
    * Cell the search must reach, taken from the start position passed to searchPath.
    */
   public int goalX;
   public int goalY;
   /**
    * Cells from the start towards the search target, filled by tracePath. pathIndex is the next
    * entry nextPathTile returns, and pathLength counts the valid entries.
    */
   public byte[][] path = null;
   public int pathIndex = 0;
   public int pathLength = 0;
   public int maxDist = -1;
   /**
    * Last chosen search target, kept as the fallback when no better one is found.
    */
   private int homeX = 0;
   private int homeY = 0;
   private byte[][] scratchPath = null;
   // 90 marks an occupied cell, values from 100 up are search distances
   public static byte[][] distanceMap = null;
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Cell just past the last body entry, found by update's walk; the next update sets it free in
    * distanceMap.
    */
   public int predictedX = 0;
   public int predictedY = 0;
   /**
    * Two 50-cell buffers that searchPath alternates between, one for the current flood level and
    * one for the next.
    */
   private byte[][] queueA = new byte[50][2];
   private byte[][] queueB = new byte[50][2];
   public int pathTargetX = -1;
   public int pathTargetY = -1;
   public byte[] lastPath;

   /**
    * Replaces visited with a new grid of SnakeMidlet's board size in which every cell is false,
    * dropping all marks from earlier frames.
    */
   public static final void resetVisited(GameBoard world) {
      visited = new boolean[SnakeMidlet.boardHeight][SnakeMidlet.boardWidth];
      if(visited != null) {
         for(int y = 0; y < SnakeMidlet.boardHeight; ++y) {
            for(int x = 0; x < SnakeMidlet.boardWidth; ++x) {
               visited[y][x] = false;
            }
         }
      }

   }

   public void setFlag(int idx, boolean value) {
      this.flags[idx] = value;
   }

   /**
    * Places the snake at tile (x, y) facing initialDirection, centres the scroll on it and
    * rebuilds the shared distanceMap from tileMap. facing must be set before resetQueue, which
    * seeds the first two queue entries from it.
    */
   public Resources(GameBoard world, int x, int y, int initialDirection) {
      this.world = world;
      this.state = world.session;
      // sprite is an instance field and still null in a new instance, so this always reaches
      // initSprites; its initialized flag makes the loading happen only once.
      if(sprite == null) {
         initSprites();
      }

      this.facing = initialDirection;
      this.resetQueue();
      this.tileX = x;
      this.tileY = y;
      this.pixelX = x * 16;
      this.pixelY = y * 16;
      world.setScroll(this.tileX * 16 - GameScreen.screenWidth / 2, this.tileY * 16 - GameScreen.screenHeight / 2);
      this.sprite = spriteByColor[0];
      // Map size comes from tileMap and may differ from SnakeMidlet's board size, which sizes
      // visited.
      mapWidth = GameBoard.tileMap[0].length;
      mapHeight = GameBoard.tileMap.length;
      if(distanceMap == null) {
         distanceMap = new byte[mapHeight][mapWidth];
      } else {
         this.clearDistances();
      }

      // Every non-empty tile (anything but -1) counts as occupied for the search, and empty tiles
      // start free.
      for(int i = 0; i < mapHeight; ++i) {
         for(int j = 0; j < mapWidth; ++j) {
            if(GameBoard.tileMap[i][j] != -1) {
               distanceMap[i][j] = 90;
            } else {
               distanceMap[i][j] = 0;
            }
         }
      }

   }

   /**
    * Switching on plans a path at once from the head cell; switching off leaves the current path
    * in place.
    */
   public void setAutoMove(boolean value) {
      this.autoMove = value;
      if(value) {
         this.findNextStep(this.tileX, this.tileY);
      }

   }

   /**
    * Builds an instance with no world or session. Only methods that need neither, such as
    * setcolor, can run on it. The two arguments set only the pixel position.
    */
   public Resources(int dirX, int dirY) {
      this.resetQueue();
      this.tileX = SnakeMidlet.boardWidth >> 1;
      this.tileY = SnakeMidlet.boardHeight >> 1;
      this.pixelX = dirX * 16;
      this.pixelY = dirY * 16;
   }

   /**
    * Builds and caches the sprite for every palette row through a throwaway instance, then drops
    * the shared PNG so it can be collected. Once initialized is set, later calls do nothing.
    */
   public static void initSprites() {
      if(!initialized) {
         Resources loader = new Resources(0, 0);

         for(int p = 0; p < paletteColors.length; ++p) {
            loader.setcolor(p);
         }

         paletteImage = null;
         loader = null;
      }

      initialized = true;
   }

   /**
    * Selects the sprite for palette row color and builds it on first use. The sheet PNG is loaded
    * once into paletteImage and recoloured by applyPalette. Its PLTE chunk CRC is then recomputed
    * so the altered palette chunk stays valid, and the image is cut into 16x16 frames. An
    * exception, including an out-of-range color, is printed and leaves sprite unchanged, although
    * colorIndex has already been updated.
    */
   public void setcolor(int color) {
      try {
         System.gc();
         this.colorIndex = color;
         if(spriteByColor[color] == null) {
            if(paletteImage == null) {
               paletteImage = new PngImage(SnakeMidlet.getResourceLabel(SnakeMidlet.idxSnakeSheet));
            } else {
               paletteImage.applyPendingEdits();
            }

            applyPalette(paletteImage, color);
            paletteImage.updateChunkCrc("PLTE");
            spriteByColor[color] = new SpriteImage(paletteImage.toImage(), 16, 16, 0);
         }

         this.sprite = spriteByColor[color];
      } catch (Exception ex) {
         System.out.println("setcolor failed: " + ex);
         ex.printStackTrace();
      }

      System.gc();
   }

   /**
    * Restores a two-segment body. Both entries point away from facing, so the body trails straight
    * behind the head; for example, facing 1 (-x) gives entries 3 (+x). queueHead is not reset, so
    * the seeded entries form the body only when queueHead is 0, as in a new instance.
    */
   public void resetQueue() {
      if(this.moveQueue == null) {
         this.moveQueue = new byte[400];
      }

      this.queueLast = this.moveQueue.length - 1;

      for(int i = 0; i < this.moveQueue.length; ++i) {
         if(i < 2) {
            this.moveQueue[i] = oppositeDir[this.facing];
         } else {
            this.moveQueue[i] = -1;
         }
      }

      this.stepCount = 2;
      this.queueTail = 2;
      this.moveQueue[this.stepCount] = -1;
   }

   /**
    * Allows only a quarter turn. Horizontal facing (1 or 3) accepts 0 or 2, and vertical facing
    * accepts 1 or 3; reversing or repeating the current direction is refused.
    */
   public final boolean canMoveDirection(int dir) {
      return (this.facing == 1 || this.facing == 3) && (dir == 2 || dir == 0) || (this.facing == 2 || this.facing == 0) && (dir == 1 || dir == 3);
   }

   /**
    * On a valid quarter turn, stores the reversed direction in queuedDir for update to write into
    * the head slot and remembers the old facing in lastDir. A refused turn clears every
    * pending-turn field, so update keeps going straight.
    */
   public final boolean queueTurn(int direction) {
      if(this.canMoveDirection(direction)) {
         byte lastDirValue = oppositeDir[this.moveQueue[this.queueHead]];
         this.queuedDir = oppositeDir[direction];
         this.lastDir = this.facing;
         return true;
      } else {
         this.queuedDir = -1;
         this.nextDir = -1;
         this.turnAt = -1;
         return false;
      }
   }

   /**
    * Row 0 is the sheet's own palette and needs no change. Other rows replace each row-0 colour
    * with the colour at the same index. image must be a PngImage; a null one is only reported
    * before the loop uses it.
    */
   public static void applyPalette(Object image, int colorIndex) {
      if(colorIndex != 0) {
         PngImage p = (PngImage)image;
         if(p == null) {
            System.out.println("p == null!!!!!!!!");
         }

         for(int i = 0; i < paletteColors[0].length; ++i) {
            p.replacePaletteColor(paletteColors[0][i], paletteColors[colorIndex][i]);
         }

      }
   }

   /**
    * Shifts the body one step without changing its length. The head index moves back one slot and
    * receives a copy of the old head entry, then the tail slot moves back and is set to -1.
    * Example with queueHead 0 and queueTail 3: head becomes 399 and tail 2, leaving three entries
    * at 399, 0 and 1. Callers then overwrite the new head entry when the snake turns.
    */
   public int dequeueMove() {
      byte moveToQueue = this.moveQueue[this.queueHead];
      --this.queueHead;
      if(this.queueHead < 0) {
         this.queueHead = this.moveQueue.length - 1;
      }

      this.moveQueue[this.queueHead] = moveToQueue;
      --this.queueTail;
      if(this.queueTail < 0) {
         this.queueTail = this.moveQueue.length - 1;
      }

      this.moveQueue[this.queueTail] = -1;
      return this.stepCount;
   }

   /**
    * Grows the body by one. The last entry is duplicated into the tail slot, so the new segment
    * continues straight behind the old tail, and the slot after it is set to -1.
    */
   public void pushMove() {
      if(this.state.mode == 0) {
         this.state.redraw = true;
      }

      byte moveToQueue = this.moveQueue[this.moveQueue.length - 1];
      if(this.queueTail != 0) {
         moveToQueue = this.moveQueue[this.queueTail - 1];
      }

      this.moveQueue[this.queueTail] = moveToQueue;
      ++this.queueTail;
      if(this.queueTail == this.moveQueue.length) {
         this.moveQueue[0] = -1;
      } else {
         this.moveQueue[this.queueTail] = -1;
      }

      ++this.stepCount;
   }

   /**
    * Adds value to the pending shrink but caps delay at stepCount - 2 so that two segments remain.
    * Example: stepCount 6, delay 1 and value 2 give 6 - 3 = 3 > 2, so delay becomes 3. Value 4
    * would give 1, so delay is capped at 4.
    */
   public void adjustDelay(int value) {
      if(this.stepCount - (this.delay + value) > 2) {
         this.delay += value;
      } else {
         this.delay = this.stepCount - 2;
      }

   }

   /**
    * Advances the snake by one tick. It frees its own cells in distanceMap and lets autoMove issue
    * a command. At phase 0 it applies growth, shrinking, turns and the step. It then sets the
    * pixel and target position, lets handleTile react to the new cell and marks the body in
    * distanceMap again. While a death plays out, only the dying branch runs.
    */
   public void update() {
      // Tiles group by tens; base 40 and base 50 cells get special handling in handleTile.
      byte tile = (byte)(GameBoard.tileMap[this.tileY][this.tileX] / 10 * 10);
      if(!this.updated && !this.dying && chaser == null) {
         // Leaves the stuck state only at a cell boundary after the head has left the stuck cell,
         // and resumes the held turn if one exists.
         if(this.stuck && (this.stuckX != this.tileX || this.stuckY != this.tileY) && this.phase == 0 && !this.autoMove) {
            if(this.pendingDir != -1) {
               this.turnAt = 0;
            } else {
               this.turnAt = -1;
            }

            this.stuck = false;
            this.stuckX = -1;
            this.stuckY = -1;
         }

         if(!this.stuck) {
            // On a base-50 cell at a boundary, every planned turn is dropped, including the
            // direction buffered in GameScreen.
            if(tile == 50 && this.phase == 0) {
               this.nextDir = -1;
               this.pendingDir = -1;
               GameScreen.instance.moveDirection = -1;
               this.turnAt = -1;
               this.blocked = false;
            }
         }

         // The head cell and the cell past the tail are freed here; the walk further down marks
         // the body again after the move.
         distanceMap[this.tileY][this.tileX] = 0;
         // Each such update sets growth to exactly one segment, replacing any earlier amount, and
         // in mode 0 adds 10 to the score.
         if(this.flags[0] || this.skipNextTile) {
            this.pendingGrowth = 1;
            if(this.state.mode == 0) {
               this.state.score += 10;
               this.state.redraw = true;
            }
         }

         distanceMap[this.predictedY][this.predictedX] = 0;
         if(this.autoMove) {
            try {
               // Plans only at a cell boundary, and only when there is no target yet or the head
               // has reached it.
               if((this.targetTile == null || this.tileX == this.targetTile[0] && this.tileY == this.targetTile[1]) && this.phase == 0) {
                  this.targetTile = this.nextPathTile();
                  byte targetCol = this.targetTile[0];
                  byte targetRow = this.targetTile[1];
                  // If the next path cell has become occupied, the current target is dropped and a
                  // new path is planned from the head.
                  if(distanceMap[targetRow][targetCol] == 90) {
                     this.searchX = -1;
                     distanceMap[this.tileY][this.tileX] = 0;
                     this.findNextStep(this.tileX, this.tileY);
                     this.targetTile = this.nextPathTile();
                     targetCol = this.targetTile[0];
                     targetRow = this.targetTile[1];
                  }

                  // backDir is the reverse of the needed direction and gets flipped when
                  // passed on. A target to the left (tileX > x) gives 3, and oppositeDir[3] = 1
                  // moves in -x.
                  int backDir = -1;
                  if(this.tileX > targetCol) {
                     backDir = 3;
                  } else if(this.tileX < targetCol) {
                     backDir = 1;
                  } else if(this.tileY > targetRow) {
                     backDir = 0;
                  } else if(this.tileY < targetRow) {
                     backDir = 2;
                  }

                  // turnAt 0 lets update start the turn before this tick's step.
                  if(backDir != -1) {
                     this.turnAt = 0;
                     this.state.tryCommand(this, oppositeDir[backDir]);
                  }
               }
            } catch (Exception ignored) {
            }
         }

         // A held turn becomes active only when no shrink is pending and the snake is not stuck.
         if(this.delay == 0 && !this.stuck && this.pendingDir != -1) {
            this.nextDir = this.pendingDir;
            this.pendingDir = -1;
         }

         this.prevPhase = this.phase;
         // frameTicks counts renders, so the phase flips each tick and the head changes cell only
         // at phase 0.
         this.phase = this.frameTicks % 2;
         this.prevTileX = this.tileX;
         this.prevTileY = this.tileY;
         if(this.phase == 0) {
            // The head entry points back towards the body, so its opposite is the travel
            // direction.
            byte headDir = this.moveQueue[this.queueHead];
            this.facing = oppositeDir[headDir];
            // Growth waits while shrinking, before the first render and while a drawn turn is
            // being committed.
            if(this.pendingGrowth > 0 && this.delay == 0 && !this.waiting && !this.blocked) {
               this.pushMove();
               --this.pendingGrowth;
            }

            if(this.delay == 0) {
               // The body shifts first; the branches below then overwrite the new head entry and
               // move the head.
               this.dequeueMove();
               if(!this.stuck && this.nextDir != -1 && this.turnAt == 0) {
                  this.queueTurn(this.nextDir);
               }

               // render sets blocked once it has drawn the turn, so the turn is committed here.
               // The head moves in nextDir, and the head entry gets the reversed direction.
               if(!this.stuck && this.blocked) {
                  this.facing = this.nextDir;
                  this.tileX += dirOffsets[this.facing][0];
                  this.tileY += dirOffsets[this.facing][1];
                  if(this.queuedDir != -1) {
                     this.moveQueue[this.queueHead] = this.queuedDir;
                  }

                  this.queuedDir = -1;
                  this.nextDir = -1;
                  this.blocked = false;
                  this.turnAt = -1;
                  // A direction pressed during the turn is replayed now that the turn is done.
                  if(GameScreen.instance.moveDirection != -1) {
                     this.state.tryCommand(this, GameScreen.instance.moveDirection);
                     GameScreen.instance.moveDirection = -1;
                  }
               } else if(this.queuedDir == -1 || this.nextDir == -1) {
                  this.moveQueue[this.queueHead] = headDir;
                  this.tileX += dirOffsets[this.facing][0];
                  this.tileY += dirOffsets[this.facing][1];
               }

               // turnAt 1 starts the turn after the step. On a base-40 cell the turn is held in
               // pendingDir and the snake becomes stuck instead.
               if(!this.stuck && this.nextDir != -1 && this.turnAt == 1) {
                  int cellBase = GameBoard.tileMap[this.tileY][this.tileX] / 10 * 10;
                  if(cellBase == 40) {
                     this.stuck = true;
                     this.pendingDir = this.nextDir;
                     this.nextDir = -1;
                  } else {
                     this.queueTurn(this.nextDir);
                  }
               }

               if(!this.stuck) {
                  this.bufferedDir = this.nextDir;
               }
            } else {
               // Shrinking: the head stays, the last body entry is cut, and stepCount drops by one
               // per tick until delay reaches 0.
               --this.delay;
               int lastIndex = this.queueTail - 1;
               if(this.queueTail == 0) {
                  lastIndex = this.moveQueue.length - 1;
               }

               this.moveQueue[lastIndex] = -1;
               --this.stepCount;
               this.queueTail = lastIndex;
               if(this.delay < 0) {
                  this.delay = 0;
               }

               this.prevPhase = 1;
            }
         }

         this.updated = true;
         this.pixelX = this.tileX * 16;
         this.pixelY = this.tileY * 16;
         // At phase 1 the head is drawn a full cell ahead, and the target is that next cell.
         if(this.phase == 0) {
            this.targetX = this.tileX;
            this.targetY = this.tileY;
         } else {
            this.pixelX += dirPixelOffsets[this.facing][0];
            this.pixelY += dirPixelOffsets[this.facing][1];
            this.targetX = this.tileX + dirOffsets[this.facing][0];
            this.targetY = this.tileY + dirOffsets[this.facing][1];
         }

         // handleTile may warp the head, so the occupancy walk below starts from the final head
         // cell.
         this.handleTile();
         distanceMap[this.tileY][this.tileX] = 90;
         int cellX = this.tileX;
         int cellY = this.tileY;
         int index = this.queueHead;

         // mark the body cells as occupied, following warps
         while(this.moveQueue[index] != -1) {
            // Warp cells stay free, and the walk continues from the warp's destination, so cells
            // after a warp are marked where they actually lie.
            if(GameBoard.tileMap[cellY][cellX] / 10 * 10 == 50) {
               distanceMap[cellY][cellX] = 0;
               int[] dest = this.world.lookupPosition(cellX, cellY);
               cellX = dest[0];
               cellY = dest[1];
            } else {
               distanceMap[cellY][cellX] = 90;
            }

            cellX += dirOffsets[this.moveQueue[index]][0];
            cellY += dirOffsets[this.moveQueue[index]][1];
            ++index;
            if(index == this.moveQueue.length) {
               index = 0;
            }
         }

         // After the last entry the walk stands on the cell past the body, which render draws as
         // the tail end. It is remembered so the next update can free it.
         this.predictedX = cellX;
         this.predictedY = cellY;
      } else if(this.dying) {
         this.updated = true;
         if(this.chaseTimer > this.stepCount + 4 || this.state.mode == 4) {
            GameScreen.screenParam = 0;
            GameScreen.screenState = 4;
         }
      }

   }

   /**
    * Reacts to the cell the head has just entered, in this order: a pending warp collision,
    * pickups (values 0 to 31), collisions with the body or with tiles 90 and 32, base-40 cells
    * that force a direction, and base-50 cells that warp the head. Base-40 and base-50 cells act
    * only at phase 0, when the head sits exactly on them.
    */
   public void handleTile() {
      if(this.blockedAhead) {
         this.die();
      } else {
         byte tileValue = GameBoard.tileMap[this.tileY][this.tileX];
         byte baseTile = (byte)(tileValue / 10 * 10);
         byte centerTile = GameBoard.tileMap[this.pixelY / 16][this.pixelX / 16];
         // In mode 1, reaching stepLimit stops the free growth from flags[0] and skipNextTile.
         if(this.state.mode == 1 && this.state.stepLimit <= this.stepCount) {
            this.skipNextTile = false;
            this.setFlag(0, false);
         }

         if(tileValue > -1 && tileValue < 32) {
            if(!this.skipNextTile) {
               // applyCommand returns how much the pickup is worth; mode 3 turns that into
               // shrinking and other modes into growth.
               byte amount = (byte)this.world.applyCommand(this, tileValue);
               if(this.state.mode == 3) {
                  this.adjustDelay(amount);
               } else {
                  this.pendingGrowth += amount;
               }
            } else {
               this.skipNextTile = false;
            }

            // Consumed pickups are erased, except on row 0 or column 0.
            if(this.tileY > 0 && this.tileX > 0) {
               GameBoard.tileMap[this.tileY][this.tileX] = -1;
            }

            this.state.redraw = true;
            // Stores the pickup cell in GameBoard's marker fields, with its frame reset to 0.
            GameBoard.markerX = this.tileX;
            GameBoard.markerY = this.tileY;
            GameBoard.markerFrame = 0;
         } else if((baseTile != 40 || this.phase != 0) && (baseTile != 50 || this.phase != 0)) {
            // At phase 0, a distanceMap value of 90 on the new head cell means the previous update
            // marked it as body, so the head has run into itself.
            if(this.phase == 0 && distanceMap[this.tileY][this.tileX] == 90 || GameBoard.tileMap[this.tileY][this.tileX] == 90 || GameBoard.tileMap[this.tileY][this.tileX] == 32) {
               this.die();
            } else if(!this.blocked && this.nextDir == -1) {
               this.visitY = this.pixelY / 16;
               this.visitX = this.pixelX / 16;
               if(visited[this.visitY][this.visitX] || GameBoard.tileMap[this.tileY][this.tileX] == 90 || GameBoard.tileMap[this.tileY][this.tileX] == 32) {
                  this.die();
               }
            }
         } else if(baseTile == 40 && this.phase == 0) {
            // The last digit of a base-40 tile is its exit direction; for example, 41 gives 1
            // (-x).
            int exitDir = tileValue % 10;
            // Arriving head-on against the exit: up to 8 random draws look for another direction
            // whose neighbour is empty (-1). If no draw qualifies, the last draw is used as it is.
            if(oppositeDir[exitDir] == this.facing) {
               // entering against the arrow: pick another free direction at random
               int candidate = 0;
               for(byte attempt = 0; attempt < 8; ++attempt) {
                  candidate = GameBoard.randomInt(0, 4);
                  if(candidate != exitDir) {
                     byte neighbour = GameBoard.tileMap[this.tileY + dirOffsets[candidate][1]][this.tileX + dirOffsets[candidate][0]];
                     if(neighbour == -1) {
                        break;
                     }
                  }
               }

               exitDir = candidate;
            }

            if(GameScreen.isPractice && GameScreen.instance.stage == 4) {
               this.hasPowerUp = true;
            }

            // If the session refuses the command, the snake stays stuck on this cell until update
            // sees it leave.
            if(!GameScreen.instance.session.tryCommand(this, exitDir)) {
               this.stuck = true;
               this.stuckX = (byte)this.tileX;
               this.stuckY = (byte)this.tileY;
            }
         } else {
            // Warp: the head jumps to the destination the board gives for this cell. If render has
            // already drawn part of the snake there, blockedAhead makes the next handleTile call
            // die.
            int[] dest = this.world.lookupPosition(this.tileX, this.tileY);
            if(visited[dest[1]][dest[0]]) {
               this.blockedAhead = true;
            }

            // The turn in progress is kept in pendingDir so it is retried after the jump.
            this.pendingDir = this.nextDir;
            this.blocked = false;
            this.nextDir = -1;
            this.tileX = dest[0];
            this.tileY = dest[1];
            visited[this.tileY][this.tileX] = false;
            // Glides the view to centre on the destination, passing frameDelay / 8 as the glide's
            // time argument.
            this.world.startGlide(this.tileX * 16 - (GameScreen.screenWidth >> 1), this.tileY * 16 - (GameScreen.screenHeight >> 1), GameScreen.frameDelay / 8);
            this.prevPhase = 0;
            this.justWarped = true;
         }
      }

   }

   /**
    * Starts the death sequence. The snake stops turning, chaser blocks every update, and the
    * session timer count is reset. render's chaseTimer sweep then drives the overlay until update
    * ends the round. Raising stepCount by one adds one more tick before update's end check passes.
    */
   public void die() {
      pauseFlag = true;
      this.needsRedraw = true;
      this.chasing = true;
      this.state.timer.count = 0;
      chaser = this;
      this.dying = true;
      this.blocked = true;
      this.nextDir = -1;
      this.pendingDir = -1;
      this.stepCount += 1;
   }

   /**
    * Draws the snake by walking moveQueue from queueHead, one 16-pixel cell per entry, then draws
    * the tail end on the cell past the last entry. Each segment's frame depends on its entry and
    * the entry before it. Warp cells get stubs on both ends, and the walk jumps to the
    * destination. While chasing, segments near chaseTimer get an overlay animation instead. The
    * method also rebuilds visited, commits drawn turns and advances frameTicks and chaseTimer.
    */
   public void render(Graphics gfx, Object image, int xOffset, int yOffset) {
      if(this.sprite != null) {
         int i = 0;
         this.needsRedraw = true;
         --this.animCounter;
         if(this.animCounter >= 0) {
            this.needsRedraw = true;
         }

         try {
            // With buffered rendering the offsets are dropped, and sprites are drawn at their
            // plain pixel positions.
            if(GameBoard.renderBuffered) {
               xOffset = 0;
               yOffset = 0;
            }

            if(this.sprite != null) {
               try {
                  int currentX = this.tileX * 16;
                  int currentY = this.tileY * 16;
                  int currentFrame = 0;
                  int currentDirection = 0;
                  int lastLookAheadX = 0;
                  int lastLookAheadY = 0;
                  byte currentDir = -1;
                  int startIndex = this.queueHead;

                  try {
                     // Frees last frame's tail-end cell; the walk marks drawn cells again. On the
                     // first call lastPixelX and lastPixelY are -1, and -1 / 16 is 0 in Java, so
                     // cell (0, 0) is cleared.
                     visited[this.lastPixelY / 16][this.lastPixelX / 16] = false;
                     for(i = 0; i < this.stepCount && this.moveQueue[startIndex] > -1 && this.moveQueue[startIndex] != -1; ++i) {
                        // 1 when a death sweep runs outside mode 4 and this segment lies 0 to 5
                        // cells behind chaseTimer. For example, chaseTimer 7 covers segments 2 to
                        // 7, and segments 4 to 7 also get overlay frames 3 down to 0.
                        int showWarningCell = this.chasing && this.chaseTimer - i < 6 && this.chaseTimer - i > -1 ? (this.state.mode == 4 ? 0 : 1) : 0;
                        currentDir = this.moveQueue[startIndex];
                        int cellX = currentX / 16;
                        int cellY = currentY / 16;
                        byte cellTile = GameBoard.tileMap[cellY][cellX];
                        if(i >= 2 && !this.waiting && !this.justWarped && !this.chasing && !this.needsRedraw) {
                           // nothing to redraw here, only follow warps
                           if(cellTile / 10 * 10 == 50) {
                              int[] dest = this.world.lookupPosition(cellX, cellY);
                              visited[cellY][cellX] = true;
                              currentX = dest[0] * 16;
                              currentY = dest[1] * 16;
                              cellX = currentX / 16;
                              cellY = currentY / 16;
                              cellTile = GameBoard.tileMap[cellY][cellX];
                              visited[dest[1]][dest[0]] = true;
                           }
                        } else {
                           // Body frame from this entry and the previous one towards the head.
                           // Unequal entries give corner frame 5 with one of four orientations.
                           // Equal entries give straight frame 3, with orientation 1 for vertical
                           // and 0 for horizontal.
                           if(i > 0 && i < this.moveQueue.length && currentDir != -1) {
                              byte currentTail = this.moveQueue[startIndex - 1 < 0 ? this.moveQueue.length - 1 : startIndex - 1];
                              currentFrame = 5;
                              if(currentTail == 3 && currentDir == 2 || currentTail == 0 && currentDir == 1) {
                                 currentDirection = 1;
                              } else if(currentTail == 0 && currentDir == 3 || currentTail == 1 && currentDir == 2) {
                                 currentDirection = 2;
                              } else if(currentTail == 2 && currentDir == 3 || currentTail == 1 && currentDir == 0) {
                                 currentDirection = 3;
                              } else if(currentTail == 3 && currentDir == 0 || currentTail == 2 && currentDir == 1) {
                                 currentDirection = 0;
                              } else if(currentDir != 2 && currentDir != 0) {
                                 if(currentDir == 3 || currentDir == 1) {
                                    currentFrame = 3;
                                    currentDirection = 0;
                                 }
                              } else {
                                 currentFrame = 3;
                                 currentDirection = 1;
                              }
                           }

                           // The background under the head and the first body cell is repainted
                           // before they are drawn.
                           if(i <= 1 && (!this.dying || this.state.mode != 4)) {
                              this.world.drawCell(gfx, image, cellX, cellY, 1);
                           }

                           int cellBase = cellTile / 10 * 10;
                           // A warp under the segment: both ends are marked visited, each end gets
                           // a frame-9 stub, and the walk continues from the destination.
                           if(cellBase == 50) {
                              int[] dest = this.world.lookupPosition(cellX, cellY);
                              visited[cellY][cellX] = true;
                              visited[dest[1]][dest[0]] = true;
                              this.world.drawCell(gfx, null, cellX, cellY, 1);
                              // Maps the entry to a stub orientation: 3, 0, 1 and 2 give 0, 1, 2
                              // and 3. The destination stub below uses the opposite orientation.
                              int exitFrame = currentDir == 3 ? 0 : (currentDir == 0 ? 1 : (currentDir == 1 ? 2 : (currentDir == 2 ? 3 : -1)));
                              if(this.chasing && (!this.chasing || showWarningCell != 0 || i <= this.chaseTimer)) {
                                 if(showWarningCell != 0 && this.chaseTimer - i < 4) {
                                    GameBoard.overlaySprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, this.chaseTimer - i, 0, 0, false, !GameBoard.renderBuffered);
                                    this.justWarped = false;
                                 }
                              } else {
                                 this.sprite.drawAnchored(gfx, cellX * 16 - xOffset, cellY * 16 - yOffset, 9, exitFrame, 0, false, false);
                              }

                              // After a warp, the head is drawn here on the warp cell until the
                              // jump completes.
                              if(this.justWarped) {
                                 if(!this.chasing || this.chasing && (showWarningCell == 0 || this.chaseTimer < i - 4)) {
                                    this.pixelX = currentX;
                                    this.pixelY = currentY;
                                    int headFrame = this.facing == 1 ? 0 : (this.facing == 0 ? 3 : (this.facing == 3 ? 2 : 1));
                                    this.sprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, 2, headFrame, 0, false, !GameBoard.renderBuffered);
                                 }
                              } else if(showWarningCell != 0 && this.chaseTimer - i < 4) {
                                 GameBoard.overlaySprite.drawAnchored(gfx, cellX * 16 - xOffset, cellY * 16 - yOffset, this.chaseTimer - i, 0, 0, false, !GameBoard.renderBuffered);
                              }

                              currentX = dest[0] * 16;
                              currentY = dest[1] * 16;
                              cellX = currentX / 16;
                              cellY = currentY / 16;
                              this.world.drawCell(gfx, null, cellX, cellY, 1);
                              if(exitFrame != -1) {
                                 if(this.chasing && (!this.chasing || showWarningCell != 0 || i <= this.chaseTimer)) {
                                    if(this.chaseTimer - i < 4) {
                                       GameBoard.overlaySprite.drawAnchored(gfx, cellX * 16 - xOffset, cellY * 16 - yOffset, this.chaseTimer - i, 0, 0, false, !GameBoard.renderBuffered);
                                    }
                                 } else {
                                    this.sprite.drawAnchored(gfx, cellX * 16 - xOffset, cellY * 16 - yOffset, 9, exitFrame == 0 ? 2 : (exitFrame == 1 ? 3 : (exitFrame == 2 ? 0 : (exitFrame == 3 ? 1 : -1))), 0, false, false);
                                 }
                              }

                              cellTile = GameBoard.tileMap[cellY][cellX];
                              visited[cellY][cellX] = true;
                           }

                           // Index 0 is the head.
                           if(i == 0) {
                              byte turnDir = this.nextDir;
                              if(!this.justWarped) {
                                 if(turnDir == -1) {
                                    try {
                                       if(showWarningCell == 0 && !this.chasing || this.state.mode == 4) {
                                          byte headFrame = 1;
                                          if(currentDir == 3) {
                                             headFrame = 0;
                                          } else if(currentDir == 2) {
                                             headFrame = 3;
                                          } else if(currentDir == 1) {
                                             headFrame = 2;
                                          }

                                          this.pixelX = currentX;
                                          this.pixelY = currentY;
                                          // The head image is 2 at phase 0 and 1 at phase 1; with
                                          // a shrink pending it stays 2, because the head does not
                                          // move.
                                          int headImage = 2 - (this.delay == 0 ? this.phase : 0);
                                          this.sprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, headImage, headFrame, 0, false, !GameBoard.renderBuffered);
                                       } else {
                                          if(!this.dying || this.state.mode != 4) {
                                             this.world.drawCell(gfx, null, currentX, currentY, 0);
                                          }

                                          if(this.chaseTimer - i < 4 && this.state.mode != 4) {
                                             GameBoard.overlaySprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, this.chaseTimer - i, 0, 0, false, !GameBoard.renderBuffered);
                                          }
                                       }

                                       // Halfway between cells the head also draws frame 0 in the
                                       // cell ahead, so it spans both cells. This is skipped when
                                       // that cell holds exactly 50.
                                       if(this.phase == 1 && this.delay == 0) {
                                          int aheadX = currentX + dirPixelOffsets[this.facing][0];
                                          int aheadY = currentY + dirPixelOffsets[this.facing][1];
                                          byte aheadTile = GameBoard.tileMap[aheadY / 16][aheadX / 16];
                                          if(aheadTile != 50) {
                                             if(showWarningCell != 0) {
                                                this.world.drawCell(gfx, null, aheadX, aheadY, 0);
                                                if(this.chaseTimer - i < 4) {
                                                   GameBoard.overlaySprite.drawAnchored(gfx, aheadX - xOffset, aheadY - yOffset, this.chaseTimer - i, 0, 0, false, !GameBoard.renderBuffered);
                                                }
                                             } else if(!this.chasing && !this.dying) {
                                                byte aheadFrame = 1;
                                                if(currentDir == 3) {
                                                   aheadFrame = 0;
                                                } else if(currentDir == 2) {
                                                   aheadFrame = 3;
                                                } else if(currentDir == 1) {
                                                   aheadFrame = 2;
                                                }

                                                int drawX = currentX + dirPixelOffsets[this.facing][0] - xOffset;
                                                int drawY = currentY + dirPixelOffsets[this.facing][1] - yOffset;
                                                this.sprite.drawAnchored(gfx, drawX, drawY, 0, aheadFrame, 0, false, !GameBoard.renderBuffered);
                                             }
                                          }
                                       }
                                    } catch (Exception ignored) {
                                    }
                                 }
                              } else if(this.phase == 0 && this.prevPhase == 1 && this.updated) {
                                 this.justWarped = false;
                                 this.pixelX = currentX;
                                 this.pixelY = currentY;
                                 int headImage = 2 - (this.delay == 0 ? this.phase : 0);
                                 int headFrame = this.facing == 1 ? 0 : (this.facing == 0 ? 3 : (this.facing == 3 ? 2 : 1));
                                 this.sprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, headImage, headFrame, 0, false, !GameBoard.renderBuffered);
                              }

                              // A pending turn: frame 12 or 8 and an orientation are chosen from
                              // the facing and turn directions. The turn piece is drawn on the
                              // head cell, and frame minus one is drawn in the cell in the new
                              // direction.
                              if(turnDir != -1) {
                                 try {
                                    if(this.facing == 2 && turnDir == 1) {
                                       currentFrame = 12;
                                       currentDirection = 1;
                                    } else if(this.facing == 0 && turnDir == 1) {
                                       currentFrame = 8;
                                       currentDirection = 3;
                                    } else if(this.facing == 2 && turnDir == 3) {
                                       currentFrame = 8;
                                       currentDirection = 1;
                                    } else if(this.facing == 0 && turnDir == 3) {
                                       currentFrame = 12;
                                       currentDirection = 3;
                                    } else if(this.facing == 1 && turnDir == 2) {
                                       currentFrame = 8;
                                       currentDirection = 0;
                                    } else if(this.facing == 3 && turnDir == 2) {
                                       currentFrame = 12;
                                       currentDirection = 0;
                                    } else if(this.facing == 3 && turnDir == 0) {
                                       currentFrame = 8;
                                       currentDirection = 2;
                                    } else if(this.facing == 1 && turnDir == 0) {
                                       currentFrame = 12;
                                       currentDirection = 2;
                                    }

                                    int headBase = GameBoard.tileMap[this.tileY][this.tileX] / 10 * 10;
                                    if(headBase != 50) {
                                       if(showWarningCell != 0) {
                                          this.world.drawCell(gfx, null, currentX / 16, currentY / 16, 1);
                                          if(this.chaseTimer - i < 4 && this.state.mode != 4) {
                                             GameBoard.overlaySprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, this.chaseTimer - i, 0, 0, false, !GameBoard.renderBuffered);
                                          }
                                       } else {
                                          this.sprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, currentFrame, currentDirection, 0, false, !GameBoard.renderBuffered);
                                       }

                                       lastLookAheadX = currentX + dirPixelOffsets[turnDir][0];
                                       lastLookAheadY = currentY + dirPixelOffsets[turnDir][1];
                                       if(!this.chasing && !this.dying || this.state.mode == 4) {
                                          this.sprite.drawAnchored(gfx, lastLookAheadX - xOffset, lastLookAheadY - yOffset, currentFrame - 1, currentDirection, 0, false, !GameBoard.renderBuffered);
                                       }
                                    }

                                    // Drawing the turn commits it. frameTicks -1 becomes 0 after
                                    // the increment below, so the next update is at phase 0, and
                                    // blocked makes that update move the head in nextDir.
                                    if(this.updated) {
                                       this.frameTicks = -1;
                                       this.blocked = true;
                                    }
                                 } catch (Exception ignored) {
                                 }
                              }
                           } else {
                              // Body segment: while dying, a warp the sweep has reached is
                              // repainted on both ends, erasing its stubs.
                              int bodyBase = GameBoard.tileMap[currentY / 16][currentX / 16] / 10 * 10;
                              if(bodyBase == 50 && this.dying && this.chaseTimer >= i) {
                                 this.world.drawCell(gfx, null, currentX / 16, currentY / 16, 1);
                                 int[] dest = this.world.lookupPosition(currentX / 16, currentY / 16);
                                 this.world.drawCell(gfx, null, dest[0], dest[1], 1);
                              }

                              bodyBase = GameBoard.tileMap[currentY / 16][currentX / 16] / 10 * 10;
                              if(bodyBase != 50) {
                                 if(showWarningCell != 0) {
                                    this.world.drawCell(gfx, null, currentX / 16, currentY / 16, 1);
                                    if(this.chaseTimer - i < 4) {
                                       GameBoard.overlaySprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, this.chaseTimer - i, 0, 0, false, !GameBoard.renderBuffered);
                                    }
                                 } else if(!this.chasing || this.chasing && showWarningCell == 0) {
                                    if(!this.dying) {
                                       this.world.drawCell(gfx, null, currentX / 16, currentY / 16, 1);
                                    }

                                    // The body is drawn only where the sweep has not reached, and
                                    // frame + phase alternates for the crawl animation.
                                    if(this.chasing && this.chaseTimer < i || !this.chasing || this.state.mode == 4) {
                                       this.sprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, currentFrame + this.phase, currentDirection, 0, false, !GameBoard.renderBuffered);
                                    }
                                 }
                              }
                           }

                           SnakeMidlet.setDrawBackground(true);
                        }

                        // Only the first body cell, warp ends and the tail end are marked in
                        // visited during the walk.
                        if(i == 1) {
                           visited[cellY][cellX] = true;
                        }

                        currentX += dirPixelOffsets[this.moveQueue[startIndex]][0];
                        currentY += dirPixelOffsets[this.moveQueue[startIndex]][1];
                        ++startIndex;
                        if(startIndex == this.moveQueue.length) {
                           startIndex = 0;
                        }

                        // The camera follows the sweep: when it reaches this segment, the view
                        // glides to centre on the next cell, shifted by the font height.
                        if(this.chaseTimer - i == 0 && this.chasing) {
                           int scrollX = currentX - (GameScreen.screenWidth >> 1);
                           int scrollY = currentY - (GameScreen.screenHeight >> 1);
                           this.world.glideTo(scrollX, scrollY + GameSession.font.height, 2);
                        }
                     }
                  } catch (Exception ignored) {
                  }

                  // The tail end's frame 9 faces along the last entry: entries 2, 0, 3 and 1 give
                  // orientations 3, 1, 0 and 2.
                  int tailIndex = this.queueTail - 1 < 0 ? this.moveQueue.length - 1 : this.queueTail - 1;
                  if(this.moveQueue[tailIndex] == 2) {
                     currentFrame = 9;
                     currentDirection = 3;
                  } else if(this.moveQueue[tailIndex] == 0) {
                     currentFrame = 9;
                     currentDirection = 1;
                  } else if(this.moveQueue[tailIndex] == 3) {
                     currentFrame = 9;
                     currentDirection = 0;
                  } else if(this.moveQueue[tailIndex] == 1) {
                     currentFrame = 9;
                     currentDirection = 2;
                  }

                  // If last frame's tail end was on a warp, the destination cell is repainted and
                  // freed, and in practice stage 3 GameScreen moves to state 17.
                  if(this.lastPixelY != -1) {
                     int lastBase = GameBoard.tileMap[this.lastPixelY / 16][this.lastPixelX / 16] / 10 * 10;
                     if(lastBase == 50) {
                        int[] dest = this.world.lookupPosition(this.lastPixelX / 16, this.lastPixelY / 16);
                        if(GameScreen.isPractice && GameScreen.instance.stage == 3 && GameScreen.screenState != 17) {
                           GameScreen.screenParam = 0;
                           GameScreen.screenState = 17;
                        }

                        if(!this.dying) {
                           this.world.drawCell(gfx, null, dest[0], dest[1], 1);
                        }

                        visited[dest[1]][dest[0]] = false;
                     }
                  }

                  int lastBase = GameBoard.tileMap[this.lastPixelY / 16][this.lastPixelX / 16] / 10 * 10;
                  // In practice stage 4, once hasPowerUp is set, a tail end that was on a base-40
                  // cell moves GameScreen to state 17.
                  if(lastBase == 40) {
                     if(GameScreen.isPractice && GameScreen.instance.stage == 4 && this.hasPowerUp && GameScreen.screenState != 17) {
                        GameScreen.screenParam = 0;
                        GameScreen.screenState = 17;
                     }
                  }

                  // Repaints the background under the old and new tail end and clears their
                  // visited marks before the tail is drawn again.
                  if(this.lastPixelX != -1 && this.lastPixelY != -1) {
                     this.world.drawCell(gfx, image, this.lastPixelX, this.lastPixelY, 0);
                     this.world.drawCell(gfx, image, currentX, currentY, 0);
                     visited[currentY / 16][currentX / 16] = false;
                     visited[this.lastPixelY / 16][this.lastPixelX / 16] = false;
                  }

                  this.lastPixelX = currentX;
                  this.lastPixelY = currentY;
                  // Tail end: an overlay is drawn while the sweep is within five cells of it;
                  // otherwise the tail sprite is drawn while the sweep has not reached it. The
                  // sprite animates with phase, except while growing, because the tail then stays
                  // put.
                  if(this.chasing && this.chaseTimer - i < 5 && this.chaseTimer - i > -1 && this.state.mode != 4) {
                     if(this.state.mode != 4) {
                        this.world.drawCell(gfx, null, currentX / 16, currentY / 16, 1);
                     }

                     if(this.chaseTimer - i < 4 && this.state.mode != 4) {
                        GameBoard.overlaySprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, this.chaseTimer - i, 0, 0, false, !GameBoard.renderBuffered);
                     }
                  } else if(this.chaseTimer < this.stepCount && this.state.mode != 4 || this.state.mode == 4) {
                     this.sprite.drawAnchored(gfx, currentX - xOffset, currentY - yOffset, currentFrame + (this.pendingGrowth == 0 ? this.phase : 0), currentDirection, 0, false, !GameBoard.renderBuffered);
                  }

                  visited[currentY / 16][currentX / 16] = true;
               } catch (Exception ignored) {
               }
            }

            // Only a render that follows an update advances the tick count, clears waiting and
            // lets update run again.
            if(this.updated) {
               this.waiting = false;
               ++this.frameTicks;
            }

            this.needsRedraw = false;
            // The sweep only advances while GameScreen is in state 1.
            if(this.chasing && GameScreen.screenState == 1) {
               ++this.chaseTimer;
            }

            this.updated = false;
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Runs searchPath from (startX, startY), allowing four retries with a new target.
    */
   public final byte findNextStep(int startX, int startY) {
      return this.searchPath(startX, startY, 4);
   }

   /**
    * Fills path with cells from (startX, startY) to a target. It chooses a target when searchX or
    * searchY is negative. It floods outward from the target through free cells with labels 101,
    * 102 and so on until the start is reached, then lets tracePath follow falling labels back. If
    * the start is never reached, the farthest labelled cell becomes the target and the search
    * repeats up to recursions times, then falls back to one neighbour. Returns 0 on every path.
    */
   public byte searchPath(int startX, int startY, int recursions) {
      // Target choice: in modes 0, 2 and 4 the board's last position is used when both coordinates
      // are above 0 and its tile is not empty. Otherwise up to 32 random cells are drawn,
      // rejecting the previous target, occupied cells and free cells with fewer than three free
      // neighbours. After 32 failed draws the last value stands.
      if(this.searchX < 0 || this.searchY < 0) {
         distanceMap[startY][startX] = 0;
         int lx = this.world.lastX;
         int ly = this.world.lastY;
         this.searchX = this.homeX;
         this.searchY = this.homeY;
         if((this.searchX != lx || this.searchY != ly) && (this.state.mode == 2 || this.state.mode == 0 || this.state.mode == 4) && lx > 0 && ly > 0 && GameBoard.tileMap[ly][lx] != -1) {
            this.searchX = lx;
            this.searchY = ly;
         } else {
            for(int i = 0; (this.searchX == this.homeX && this.searchY == this.homeY || distanceMap[this.searchY][this.searchX] == 90) && i < 32; ++i) {
               this.searchX = GameBoard.randomInt(2, distanceMap[0].length - 3);
               this.searchY = GameBoard.randomInt(2, distanceMap.length - 3);
               int adj = 0;
               if(distanceMap[this.searchY][this.searchX] == 0) {
                  if(distanceMap[this.searchY - 1][this.searchX] == 0) {
                     ++adj;
                  }

                  if(distanceMap[this.searchY + 1][this.searchX] == 0) {
                     ++adj;
                  }

                  if(distanceMap[this.searchY][this.searchX + 1] == 0) {
                     ++adj;
                  }

                  if(distanceMap[this.searchY][this.searchX - 1] == 0) {
                     ++adj;
                  }

                  if(adj < 3) {
                     this.searchX = this.homeX;
                     this.searchY = this.homeY;
                  }
               }
            }
         }

         this.homeX = this.searchX;
         this.homeY = this.searchY;
         // The target seeds the flood with label 100.
         distanceMap[this.searchY][this.searchX] = 100;
      }

      this.goalX = startX;
      this.goalY = startY;
      int found = 0;
      int dist = 101;
      this.queueA[0][0] = (byte)this.searchX;
      this.queueA[0][1] = (byte)this.searchY;
      byte[][] nextQueue = this.queueB;
      byte[][] currentQueue = this.queueA;

      try {
         // block the cell behind the head so the search does not turn back
         int behindX = this.goalX + dirOffsets[oppositeDir[this.facing]][0];
         int behindY = this.goalY + dirOffsets[oppositeDir[this.facing]][1];
         if(distanceMap[behindY][behindX] == 0) {
            distanceMap[behindY][behindX] = 90;
         }

         int queueEnd = 1;

         // breadth-first flood from the target until the head cell is reached
         while(found == 0 && queueEnd != 0) {
            try {
               // One pass per label level: currentQueue holds cells labelled dist - 1, and their
               // free neighbours get dist and go into nextQueue. When a level exceeds 50 cells,
               // the extra cells are labelled but the store throws and is caught, so the flood
               // does not continue from them.
               int count = queueEnd;
               queueEnd = 0;

               for(int k = 0; k < count; ++k) {
                  byte currentX = currentQueue[k][0];
                  byte currentY = currentQueue[k][1];
                  if(currentX == this.goalX && currentY == this.goalY) {
                     found = 1;
                     break;
                  }

                  for(int d = 0; d < dirOffsets.length; ++d) {
                     try {
                        if(currentX != this.goalX || currentY != this.goalY || this.facing != oppositeDir[this.facing]) {
                           byte newY = (byte)(currentY + dirOffsets[d][1]);
                           byte newX = (byte)(currentX + dirOffsets[d][0]);
                           if(currentX > 0 && currentY > 0 && newX < mapWidth && newY < mapHeight && distanceMap[newY][newX] == 0) {
                              // Labels are stored as bytes, so values past 127 wrap to negative
                              // numbers.
                              distanceMap[newY][newX] = (byte)dist;
                              nextQueue[queueEnd][0] = newX;
                              nextQueue[queueEnd][1] = newY;
                              ++queueEnd;
                           }
                        }
                     } catch (Exception ignored) {
                     }
                  }
               }

               // Arrays compare by reference here, so this swaps the two buffers for the next
               // level.
               if(nextQueue.equals(this.queueA)) {
                  nextQueue = this.queueB;
                  currentQueue = this.queueA;
               } else {
                  nextQueue = this.queueA;
                  currentQueue = this.queueB;
               }

               ++dist;
            } catch (Exception ignored) {
            }
         }

         // The cell behind the head is set back to 0 after the flood.
         if(behindX > -1 && behindY > -1) {
            distanceMap[behindY][behindX] = 0;
         }

         // Not reached: the highest label above 90 marks the cell the flood got farthest to. It
         // becomes the new target, and the search runs again with labels cleared. If no label
         // exists, searchX stays -1 and the retry picks a fresh target.
         if(found == 0 && recursions > 0) {
            this.searchX = -1;
            this.searchY = -1;
            byte best = 0;

            for(int row = 0; row < mapHeight; ++row) {
               for(int col = 0; col < mapWidth; ++col) {
                  byte value = distanceMap[row][col];
                  if(value > 90 && value > best) {
                     best = value;
                     this.searchX = col;
                     this.searchY = row;
                  }
               }
            }

            this.clearDistances();
            this.searchPath(startX, startY, recursions - 1);
         } else if(found == 0) {
            byte[][] neighbours = this.expandNeighbors(startX, startY, this.facing, 2);
            if(neighbours != null) {
               for(int n = 0; n < 4; ++n) {
                  if(neighbours[n] != null) {
                     this.pathTargetX = this.searchX = neighbours[n][0];
                     this.pathTargetY = this.searchY = neighbours[n][1];
                     this.maxDist = dist - 1;
                     this.pathIndex = 0;
                     this.path = new byte[][]{{neighbours[n][0], neighbours[n][1]}};
                     this.pathLength = 1;
                     return 0;
                  }
               }

               return 0;
            }
         } else {
            // Reached: dist was incremented once more after the level in which the start was
            // found, so maxDist is the start's own label plus one. For example, a start labelled
            // 103 gives 104.
            this.maxDist = dist - 1;
            this.tracePath(this.goalX, this.goalY);
         }
      } catch (Exception ignored) {
      }

      return 0;
   }

   /**
    * For each direction, keeps the neighbour of (startX, startY) when it is inside the map (row
    * and column 0 excluded), free, not a reversal of prevDir and, while depth is above 1, itself
    * has such a neighbour; other entries are null. Returns null when no entry remains. Example:
    * prevDir 1 excludes direction 3, because oppositeDir[3] is 1.
    */
   public byte[][] expandNeighbors(int startX, int startY, int prevDir, int depth) {
      byte[][] current = new byte[4][2];

      for(int i = 0; i < 4; ++i) {
         int ny = startY + dirOffsets[i][1];
         int nx = startX + dirOffsets[i][0];
         if(nx > 0 && ny > 0 && nx < mapWidth && ny < mapHeight && prevDir != oppositeDir[i] && distanceMap[ny][nx] == 0) {
            if(depth > 1) {
               if(this.expandNeighbors(nx, ny, i, depth - 1) == null) {
                  current[i] = null;
               } else {
                  current[i][0] = (byte)nx;
                  current[i][1] = (byte)ny;
               }
            } else {
               current[i][0] = (byte)nx;
               current[i][1] = (byte)ny;
            }
         } else {
            current[i] = null;
         }
      }

      byte[][] result = null;

      for(int k = 0; k < current.length; ++k) {
         if(current[k] != null) {
            result = current;
            break;
         }
      }

      return result;
   }

   /**
    * Erases search labels by setting every cell except occupied ones (90) back to 0.
    */
   public final void clearDistances() {
      for(int i = 0; i < mapHeight; ++i) {
         for(int j = 0; j < mapWidth; ++j) {
            if(distanceMap[i][j] != 90) {
               distanceMap[i][j] = 0;
            }
         }
      }

   }

   /**
    * Returns the next path cell. Once only the final entry is left, it returns the search target
    * itself, after planning the following path from that target towards a freshly chosen one.
    * Example: with pathLength 3, the first two calls return path[0] and path[1], and the third
    * returns (searchX, searchY) and replans.
    */
   public byte[] nextPathTile() {
      if(this.pathIndex >= this.pathLength - 1) {
         this.pathIndex = 0;
         int startX = this.searchX;
         int startY = this.searchY;
         this.searchX = -1;
         this.findNextStep(startX, startY);
         return new byte[]{(byte)startX, (byte)startY};
      } else {
         this.lastPath = this.path[this.pathIndex++];
         return this.lastPath;
      }
   }

   // walks from the head along decreasing distances towards the target
   public void tracePath(int startX, int startY) {
      // startLabel begins at maxDist and drops to the lowest neighbour label above 99. For a start
      // labelled 103 (maxDist 104) that is 102, and the loop below steps through labels 102, 101
      // and 100, giving pathLength 3 with the target last.
      int startLabel = this.maxDist;
      int z = -1;

      try {
         this.pathIndex = 0;

         int i;
         for(i = 0; i < dirOffsets.length; ++i) {
            int x = startX + dirOffsets[i][0];
            int y = startY + dirOffsets[i][1];
            if(distanceMap[y][x] < startLabel && distanceMap[y][x] > 99) {
               startLabel = distanceMap[y][x];
            }
         }

         // maxDist - 99 rows leave enough room: a start labelled L has maxDist L + 1 and needs L -
         // 100 steps.
         this.path = new byte[this.maxDist - 99][2];

         // Each label from startLabel down to 100 moves one step onto a neighbour holding
         // exactly that label. If no neighbour has it, that label adds no entry and the path comes
         // out shorter.
         for(i = startLabel; i >= 100; --i) {
            for(int d = 0; d < dirOffsets.length; ++d) {
               int tx = startX + dirOffsets[d][0];
               int ty = startY + dirOffsets[d][1];
               if(tx > -1 && ty > -1 && tx < mapWidth && ty < mapHeight && distanceMap[ty][tx] == (byte)i) {
                  startX += dirOffsets[d][0];
                  startY += dirOffsets[d][1];
                  ++z;
                  this.path[z][0] = (byte)startX;
                  this.path[z][1] = (byte)startY;
                  break;
               }
            }
         }

         // z stays -1 when no step was found, which gives pathLength 0.
         this.pathLength = z + 1;
      } catch (Exception ignored) {
      }

      // Labels are cleared whether or not the trace succeeded, and occupied marks stay.
      this.clearDistances();
   }
}
