/*
 * Runs a match-two tile game on a 12 by 7 board, where data holds each cell's layout (0 no cell, 1
 * plain, 2 wood still to break) and pictures holds the tile view in each cell, both indexed
 * [y][x]. A touch flood-fills the group of same-type neighbours, and releasing on a group of two
 * or more removes it, scores it, breaks the wood under it and lets packGrid drop tiles down and
 * spawn new ones. Groups of five or more leave an arrow tile whose bullets clear cells step by
 * step along the row, and for type 7 the column too. The game is won once no wood cell remains,
 * with setStateTick dealing the board and then running the win sequence. Board state is saved as a
 * layout byte plus a short tile type per cell and read back on construction.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class Match2 extends XMLCollection {
  /**
   * Indexed by tile type: 0 to 5 are ordinary tiles, and 6 and 7 are the arrow tiles handled by
   * arrowPressed.
   */
  public static final int[] TILE_NAMES = {
    R.drawable.bell, R.drawable.cablecar, R.drawable.crab, R.drawable.house,
    R.drawable.peace, R.drawable.sunflower, R.drawable.arrow2ani, R.drawable.arrow4ani,
  };

  Match2Grid grid;

  /**
   * Null marks a cell with data 0, an empty cell, or during packing a cell waiting to be refilled.
   */
  Match2Picture[][] pictures = new Match2Picture[7][12];

  CGRect RECT_TILEGRID_DIMENSIONS;
  CGPoint POINT_PAINTING_OFFSET;
  int gameNumber;
  int maxTypes;
  MultiImage[] tileCollections = new MultiImage[8];

  Bitmap locationImage;

  // Ring buffer of x/y pairs used by the flood fill
  int[] waveQueue = new int[60];

  /**
   * Write position in waveQueue, advanced by two per queued cell and wrapped to 0 at 60.
   */
  int waveWrite;
  int waveRead;
  /**
   * Number of cells the last wave selected, i.e. the size of the touched group.
   */
  int waveCount;

  /**
   * Tile type the running flood fill matches against.
   */
  int waveType;

  /**
   * Saved stream; set to null after the first deal so any redeal is random.
   */
  SLData gameData;
  /**
   * Static so Match2Grid can read the layout; it must hold the level's layout before the grid is
   * built, since the grid sizes itself from it.
   */
  static int[][] data;
  static Match2 game;
  /**
   * Counts every timer tick; arrow tiles pick their frame from it.
   */
  static int frame = 0;
  /**
   * Advances only while animated is set, so selected tiles pause their swing when the finger
   * leaves the group.
   */
  static int selectionFrame = 0;
  static boolean animated = false;
  /**
   * Set by arrowPressed and cleared by bulletsFinish; every touch handler refuses input while it
   * is set.
   */
  boolean isBulletFlying;

  NSTimer bulletTimer;
  int bulletType;
  int bulletX;
  int bulletY;
  /**
   * Distance from the arrow reached so far; bulletTick clears cells at exactly this distance.
   */
  int bulletStep;

  RectUIView shadow;

  public Match2(Context context, SLData _gameData) {
    super(context, new CGRect(0, 0, App.getWidth(), App.getHeight()), R.xml.gameboardmatch2);
    correctParentOffsets();
    game = this;
    int i;

    App app = App.get();
    data = new int[7][12];

    gameData = _gameData;

    RECT_TILEGRID_DIMENSIONS = rectFromKey("RECT_TILEGRID_DIMENSIONS");
    POINT_PAINTING_OFFSET = pointFromKey("POINT_PAINTING_OFFSET");
    locationImage = getLocationImage();
    CGRect whiteShadowRect = Utils.CGRectMake(null, POINT_PAINTING_OFFSET.x, POINT_PAINTING_OFFSET.y, locationImage.getWidth(), locationImage.getHeight());
    shadow = new RectUIView(whiteShadowRect);
    // ARGB white at alpha 0x40, a faint overlay the size of the location image.
    shadow.backgroundColor = 0x40FFFFFF;
    addSubview(shadow, false);

    for (i = 0; i < 8; i++) {
      // The first six sheets, ordinary tiles, get 11 frames; the two arrow sheets get 15.
      tileCollections[i] = new MultiImage(context, TILE_NAMES[i], 3, (i < 6) ? 4 : 5);
      tileCollections[i].frames = (i < 6) ? 11 : 15;
    }

    gameNumber = getGameNumber(0);

    // Games 0 to 4 deal 4 tile types, 5 to 8 deal 5, later games 6.
    if (gameNumber < 5) {
      maxTypes = 4;
    } else if (gameNumber < 9) {
      maxTypes = 5;
    } else {
      maxTypes = 6;
    }
    // Loads the level layout before Match2Grid is built, because the grid computes its bounding
    // box from data.
    copyData(Consts.GAME_MATCH_2_DATA[gameNumber]);

    grid = new Match2Grid(context, RECT_TILEGRID_DIMENSIONS, Utils.getBitmap(context, R.drawable.tilegrid));
    addSubview(grid, false);

    /* DATA */
    if (gameData != null) {
      for (int y = 0; y < 7; y++) {
        for (int x = 0; x < 12; x++) {
          data[y][x] = gameData.readByte();
          gameData.readShort();
        }
      }
    } else {
      app.setTime(200 + 400);
    }

    // Starts the state machine at state 1, the help screen, after 0.7.
    setState(1, 0.7F, true);
    timer = new XMLCollectionTimer(50, true);
  }

  /**
   * Copies element by element into the shared array, so breaking wood later never alters the level
   * constant in Consts.
   */
  private void copyData(int[][] copy) {
    for (int y = 0; y < 7; y++) {
      for (int x = 0; x < 12; x++) {
        data[y][x] = copy[y][x];
      }
    }

  }

  MultiImage[] collections() {
    return tileCollections;
  }

  @Override
  public void dealloc() {
    game = null;
    gameData = null;
    locationImage = null;
    for (int i = 0; i < 8; i++) tileCollections[i] = null;
    super.dealloc();
  }

  /**
   * Advances the state machine: 1 shows help, 2 deals the board, 3 is the win, which moves on to 6
   * (next stop shown) and then 4 (time bonus); 21 jumps to 11 and shows the postcard. Other states
   * go to the parent, and the result tells whether the state was handled.
   */
  @Override
  boolean setStateTick() {
    boolean handled = false;
    App app = App.get();
    switch (state) {
      case 1:
        showHelp(2);

        handled = true;
        break;
      case 2:
        // The board is redealt until at least one adjacent pair of ordinary tiles matches. Saved
        // data is read on the first pass only, so a saved dead-end board is then dealt afresh.
        do {
          initPictures();
          gameData = null;
        } while (isDeadEnd());
        handled = true;
        break;
        case 3:
        app.onPassMiniGameLevel();
        saveWin();
        hideAll();
        app.playSound(R.raw.paintingrevealed);
        setState(6, 1.0F, true);
        // Skip score is the current score plus ten per unit of remaining time, e.g. score 1200
        // with time 30 gives 1500.
        scoreForSkipping = app.score() + (int)app.gameSettings.time * 10;
        Utils.TRACE("resultScore = "+ scoreForSkipping);
        app.showSkipView();

        handled = true;
        break;
          case 4:
        startTimeBonusAnimation();

        handled = true;
        break;
      case 6: {
        float delay = app.topView.showNextStop();

        app.playSound(R.raw.paintinglocationname);
        setState(4, delay, false);

        handled = true;
      }
      break;
      case 21:
       state = 11;
            Postcard.show(app.mainView);
            handled = true;
            break;
      default:
              handled = super.setStateTick();
    }
    return handled;
  }

  /**
   * Fills pictures from the saved stream when gameData is set, otherwise gives each real cell a
   * random type below maxTypes; previous tile views are removed first.
   */
  void initPictures() {
    int x, y;

    if (gameData != null) {
      // Rewinds the stream, since the constructor already consumed it to read the layout.
      gameData.reset();
    }

    for (y = 0; y < 7; y++) {
      for (x = 0; x < 12; x++) {
        if (pictures[y][x] != null) {
          pictures[y][x].removeFromSuperview();
        }
        int type;

        if (gameData != null) {
          // Skips the layout byte; the constructor already stored it in data.
          gameData.readByte();
          type = gameData.readShort();

          // A saved -1 means the cell was empty; packGrid below fills it.
          if (type < 0) continue;
        } else {
          if (data[y][x] == 0) continue;
          type = Utils.arc4random() % maxTypes;
        }

        // Delay 6 - y makes the bottom row drop first: row 6 gets delay 0, row 0 gets delay 6.
        Match2Picture picture = new Match2Picture(type, pointFromXY(x, y), 6 - y);
        addSubview(picture, false);
        pictures[y][x] = picture;
      }
    }

    packGrid();
  }

  /**
   * Drives all animation: frame always advances, selectionFrame only while a group is animated,
   * and each tile decides whether it needs redrawing.
   */
  @Override
  public void timerTick() {
    frame++;

    if (animated) selectionFrame++;

    if (pictures != null)
      for (int y = 0; y < 7; y++) {

        for (int x = 0; x < 12; x++) {

          if (pictures[y][x] != null) pictures[y][x].tick();
        }
      }
  }

  /**
   * Draws the location image over the view's own content at the painting offset.
   */
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    canvas.drawBitmap(locationImage,
            POINT_PAINTING_OFFSET.x,
            POINT_PAINTING_OFFSET.y,
            getPaint());
  }

  /**
   * Enters win state 3 after 2.0 only when no cell still has data 2; called wherever wood may have
   * broken.
   */
  void testWin() {
    int x, y;

    for (y = 0; y < 7; y++) {

      for (x = 0; x < 12; x++) {
        if (data[y][x] == 2) return;
      }
    }
    setState(3, 2.0F, true);
  }
  @Override
  void debugWinTick(){
    setState(3, 2.0F, true);
  }

  /**
   * Clears selection on every tile; the animated flag is left as it is.
   */
  void stopPictureAnimation() {
    if (pictures == null) return;
    int x, y;

    for (y = 0; y < 7; y++) {

      for (x = 0; x < 12; x++) {
        if (pictures[y][x] != null) pictures[y][x].selected = false;
      }
    }
  }

  /**
   * Queues one cell for the flood fill if it is on the board, holds a tile of waveType and is not
   * yet selected; marking it selected before queueing keeps any cell from being queued twice.
   */
  void waveTile(int x, int y) {

    if (x < 0 || x >= 12) return;
    if (y < 0 || y >= 7) return;

    Match2Picture pict = pictures[y][x];

    if (pict == null || pict.selected || pict.type != waveType) return;

    pict.selected = true;
    waveQueue[waveWrite++] = x;
    waveQueue[waveWrite++] = y;

    // The wrap check follows both writes, which stay in range because 60 is even.
    if (waveWrite >= 60) waveWrite = 0;

    waveCount++;
  }

  /**
   * Breadth-first flood fill from (x, y) over the four orthogonal neighbours of the same type,
   * leaving the group marked selected and its size in waveCount.
   */
  void wave(int x, int y) {
    stopPictureAnimation();

    waveCount = 0;
    waveRead = waveWrite = 0;
    // x is tested first so pictures is never indexed with the -1 from screenToGrid; an empty cell
    // also yields an empty group.
    if (x == -1 || pictures[y][x] == null) return;

    waveType = pictures[y][x].type;

    waveTile(x, y);

    // Read and write positions meet once every queued cell has been expanded.
    while (waveRead != waveWrite) {
      x = waveQueue[waveRead++];
      y = waveQueue[waveRead++];

      if (waveRead >= 60) waveRead = 0;

      waveTile(x + 1, y);
      waveTile(x - 1, y);
      waveTile(x, y + 1);
      waveTile(x, y - 1);
    }
  }

  /**
   * Returns false as soon as one ordinary tile has an equal-type neighbour, true otherwise, so a
   * board with no tiles counts as a dead end.
   */
  boolean isDeadEnd() {
    int x, y;

    // Only right and down neighbours are checked, which covers each adjacent pair once; the last
    // row and the last column have no neighbour below or right. Arrows never count as a possible
    // move.
    for (y = 0; y < 7; y++) {

      for (x = 0; x < 12; x++) {
        Match2Picture pict = pictures[y][x];

        if (pict == null || pict.type >= 6) continue;

        Match2Picture neighbor = x + 1 < 12 ? pictures[y][x + 1] : null;

        if (neighbor == null || neighbor.type != pict.type) {
          neighbor = y + 1 < 7 ? pictures[y + 1][x] : null;

          if (neighbor == null || neighbor.type != pict.type) continue;
        }

        return false;
      }
    }

    return true;
  }

  /**
   * Subtracts the grid's frame origin and divides by tileSize, e.g. x 250 with the grid at 90 and
   * tiles of 40 gives column 4. Points off the board or on a cell with data 0 return (-1, -1).
   */
  IPoint screenToGrid(CGPoint point) {
    IPoint p = new IPoint(-1, -1);
    int tileSize = grid.tileSize;
    int x = (int) (point.x - grid.getFrameX()) / tileSize;
    int y = (int) (point.y - grid.getFrameY()) / tileSize;

    if (x < 0 || x >= 12 || y < 0 || y >= 7 || data[y][x] == 0)
      return p;

    p.x = x;
    p.y = y;

    return p;
  }

  /**
   * Selects the group under the finger; a lone tile or an empty spot leaves nothing selected, and
   * animated is set only for groups of two or more.
   */
  @Override
  public boolean touchesBegan(ArrayList<MotionEvent> touches) {
    if (game.state != 2 || isBulletFlying) return false;

    CGPoint point = Utils.locationInView(touches, this, MotionEvent.ACTION_DOWN);

    if (point == null) return false;

    IPoint pt = screenToGrid(point);

    wave(pt.x, pt.y);

    if (waveCount < 2) stopPictureAnimation();

    animated = (waveCount >= 2);

    return true;
  }

  /**
   * animated tracks whether the finger is over a selected tile, which onEnd requires before it
   * removes the group.
   */
  @Override
  public boolean touchesMoved(ArrayList<MotionEvent> touches) {
    if (game.state != 2 || isBulletFlying) return false;

    CGPoint point = Utils.locationInView(touches, this, MotionEvent.ACTION_MOVE);
    if (point == null) return false;

    IPoint pt = screenToGrid(point);

    if (pt.x < 0) {
      animated = false;
      return false;
    } else {
      Match2Picture pict = pictures[pt.y][pt.x];
      animated = (pict != null && pict.selected);
      return true;
    }
  }

  @Override
  public boolean touchesEnded(ArrayList<MotionEvent> touches) {
    if (game.state != 2 || isBulletFlying) return false;

    CGPoint point = Utils.locationInView(touches, this, MotionEvent.ACTION_UP);

    if (point == null) return false;

    IPoint pt = screenToGrid(point);
    return onEnd(pt);
  }

  /**
   * A cancelled touch is resolved like a release, so it can still remove a group or fire an arrow.
   */
  @Override
  public boolean touchesCancelled(ArrayList<MotionEvent> touches) {
    if (game.state != 2 || isBulletFlying) return false;

    CGPoint point = Utils.locationInView(touches, this, MotionEvent.ACTION_CANCEL);

    if (point == null) return false;

    IPoint pt = screenToGrid(point);
    return onEnd(pt);
  }

  /**
   * Off the board or on an empty cell the selection is cleared; an arrow tile is fired; a tile of
   * the animated selected group removes the whole group. The selection is cleared afterwards in
   * every case.
   */
  private boolean onEnd(IPoint pt) {
    App app = App.get();
    Context context = app.getContext();
    if (pt.x < 0) {
      stopPictureAnimation();
      return false;
    } else {
      Match2Picture pict = pictures[pt.y][pt.x];

      if (pict == null) {
        stopPictureAnimation();
        return true;
      }

      if (pict.type >= 6) {
        arrowPressed(pt.x, pt.y);
      } else if (animated) {
        if (pict.selected) {
          // Taken before the loop below, which turns those wood cells plain through clearCell.
          int woodBreaks = woodBreakCount();
          int count = selectedCount();
          int score = 5 * count;
          // Each tile is worth 5 * count, so the group adds 5 * count squared: a group of 4 shows
          // 20 per tile and adds 80.
          app.setScore(app.score() + (score * count));
          int x, y;

          // Splits the wood-break value over the broken cells: one cell gets 1.0, three get 1.2 /
          // 3 = 0.4 each, so the total grows by 0.1 per extra cell.
          float probability = (float) ((woodBreaks != 0) ? (1.0 + (woodBreaks - 1) * 0.1) / woodBreaks : 0.0);


          for (y = 0; y < 7; y++) {

            for (x = 0; x < 12; x++) {
              if (pictures[y][x] != null && pictures[y][x].selected) {
                CGPoint p = pointFromXY(x, y);
                Animation.createWithInt(score, app.fontWhiteTop).addBubbleAnimation(p);
                pictures[y][x].hide();
                pictures[y][x] = null;
                clearCell(context, x, y, probability);
              }
            }
          }

          // The win can only change when wood broke.
          if (woodBreaks != 0) {
            app.playSound(R.raw.woodentilebreak);
            testWin();
          }
          // Refills before the bonus check, so the released cell, which has data other than 0,
          // holds a tile again when its type is changed.
          packGrid();

          if (count >= 5) {
            app.playSound(R.raw.bonustilegranted);
            // Five to seven tiles give arrow type 6, eight or more give type 7; tick redraws it on
            // the next frame because it redraws every type of 6 and up.
            int type = (count >= 8) ? 7 : 6;
            pictures[pt.y][pt.x].type = type;
          }
        }
      }

      stopPictureAnimation();
      return true;
    }
  }

  /**
   * Fires the arrow at (x, y): removes it, starts bullet animations and a repeating 250 timer
   * whose ticks clear cells one step further out, until bulletsFinish runs after the animations'
   * total duration.
   */
  void arrowPressed(int x, int y) {
    Match2Picture pict = pictures[y][x];
    pict.hide();
    pictures[y][x] = null;

    App app = App.get();
    Context context = app.getContext();

    app.playSound(R.raw.bonusexplodetile);

    CGPoint p = pointFromXY(x, y);

    float duration = 0.0f;
    Animation animation;

    // Type 7 adds directions 16 and 32 to the 4 and 8 used by both arrow types.
    if (pict.type == 7) {
      animation = new Animation();
      // Each call receives the duration so far and returns the new one; the final value schedules
      // bulletsFinish.
      duration = animation.addMatch2Bullet(context, pict.type, p, 16, duration);
      addSubview(animation, true);
      animation = new Animation();
      duration = animation.addMatch2Bullet(context, pict.type, p, 32, duration);
      addSubview(animation, true);
    }

    animation = new Animation();
    duration = animation.addMatch2Bullet(context, pict.type, p, 4, duration);
    addSubview(animation, true);
    animation = new Animation();
    duration = animation.addMatch2Bullet(context, pict.type, p, 8, duration);
    addSubview(animation, true);

    // Set before scheduling so touch input stays blocked until bulletsFinish clears it.
    isBulletFlying = true;
    app.addDelayedAction(new DelayedAction((long) duration) {
      @Override
      public void onAction() {
        bulletsFinish();
      }
    });

    Animation.showScorePathAnimation((pict.type == 7) ? 1000 : 500, p.x, p.y);

    bulletX = x;
    bulletY = y;
    bulletType = pict.type;
    bulletStep = 0;

    // A previous timer is invalidated so only one bullet timer runs.
    if (bulletTimer != null) {
      bulletTimer.invalidate();
    }

    bulletTimer = new NSTimer(250, true) {
      @Override
      public void onAction() {
        bulletTick();
      }
    };

    // Step 0 clears the arrow's own cell at once, breaking any wood under it.
    bulletTick(bulletX, bulletY);
  }

  /**
   * Advances one step and clears the cells bulletStep away to the left and right, and for type 7
   * also above and below; does nothing once bullets stop flying.
   */
  void bulletTick() {
    if (bulletType >= 0 && isBulletFlying) {
      bulletStep++;
      if (bulletType == 7) {
        bulletTick(bulletX, bulletY - bulletStep);
        bulletTick(bulletX, bulletY + bulletStep);
      }
      bulletTick(bulletX - bulletStep, bulletY);
      bulletTick(bulletX + bulletStep, bulletY);
    }
  }

  /**
   * Catches up the steps the timer has not reached, up to 11, the span of 12 columns from any
   * start, e.g. from column 0 the last cell is step 11. isBulletFlying must still be true during
   * the loop, since bulletTick only advances bulletStep while it is set.
   */
  void bulletsFinish() {
    while (bulletStep < 11) {
      bulletTick();
    }

    isBulletFlying = false;
    if (bulletTimer != null) bulletTimer.invalidate();
    bulletTimer = null;
    packGrid();
    testWin();
  }

  /**
   * Off-board positions are ignored; any tile is hidden and removed, and a wood cell breaks with
   * value 0.5 and its sound.
   */
  void bulletTick(int x, int y) {

    if (x < 0 || y < 0 || x >= 12 || y >= 7) return;

    if (pictures[y][x] != null) {
      pictures[y][x].hide();
      pictures[y][x] = null;
    }

    App app = App.get();
    Context context = app.getContext();
    if (clearCell(context, x, y, 0.5f)) {
      app.playSound(R.raw.woodentilebreak);
    }
  }

  /**
   * Also stops the bullet timer, which update drives apart from the parent's timer.
   */
  @Override
  void stopTimer() {
    if (bulletTimer != null) bulletTimer.invalidate();
    bulletTimer = null;
    super.stopTimer();
  }

  /**
   * Gives -1 when off the board, empty or an arrow, so packGrid never copies an arrow type into a
   * spawned tile.
   */
  int getPictureType(int x, int y) {
    if (x < 0 || y < 0 || x >= 12 || y >= 7) return -1;

    Match2Picture pict = pictures[y][x];

    if (pict == null) return -1;

    int type = pict.type;

    return (type < 6) ? type : -1;
  }

  // Drops tiles into empty cells column by column and spawns new ones for the rest
  void packGrid() {
    int x, y;
    int delay;
    // lastX stays -1 unless a tile was spawned, which gates the dead-end repair below.
    int lastX = -1;
    int lastY = 0;
    int lastDelay = 0;
    for (x = 0; x < 12; x++) {
      delay = 0;

      // Bottom to top, so a tile pulled down leaves its old cell empty for a later pass of this
      // same loop to fill.
      for (y = 7 - 1; y >= 0; y--) {

        if (data[y][x] == 0) continue;

        if (pictures[y][x] == null) {
          boolean loaded = false;

          for (int y2 = y - 1; y2 >= 0; y2--) {
            // Skips holes with data 0 and empty cells to take the nearest tile above.
            if (data[y2][x] == 0 || pictures[y2][x] == null) continue;

            pictures[y][x] = pictures[y2][x];
            pictures[y2][x] = null;

            // delay grows with each filled cell in this column, staggering the drops, and restarts
            // at 0 for the next column.
            pictures[y][x].moveTo(pointFromXY(x, y), delay++);
            loaded = true;
            break;
          }

          if (!loaded) {
            int type = Utils.arc4random() % maxTypes;
            lastX = x;
            lastY = y;
            lastDelay = delay;
            Match2Picture p = new Match2Picture(type, pointFromXY(x, y), delay++);
            pictures[y][x] = p;
            addSubview(p, false);
          }
        }
      }
    }

    // Replace the last spawned tile, if any, with a neighbour's type so a move is possible
    if (lastX >= 0 && isDeadEnd()) {
      // Neighbours are tried left, right, above, below; if none has an ordinary type the board
      // stays as dealt.
      int type = getPictureType(lastX - 1, lastY);

      if (type < 0) type = getPictureType(lastX + 1, lastY);
      if (type < 0) type = getPictureType(lastX, lastY - 1);
      if (type < 0) type = getPictureType(lastX, lastY + 1);

      if (type >= 0) {
        Match2Picture p = new Match2Picture(type, pointFromXY(lastX, lastY), lastDelay);
        // The spawned view is removed before its replacement goes into the same cell.
        if (pictures[lastY][lastX] != null) pictures[lastY][lastX].removeFromSuperview();
        pictures[lastY][lastX] = p;
        addSubview(p, true);
      }
    }
  }

  /**
   * Data 2 becomes 1, only that cell of the grid is redrawn, in grid coordinates, and the break
   * animation gets the given probability. Returns whether wood broke; plain cells are left
   * untouched.
   */
  boolean clearCell(Context context, int x, int y, float probability) {
    int tileSize = grid.tileSize;

    if (data[y][x] == 2) {
      data[y][x] = 1;
      grid.setNeedsDisplayInRect(Utils.CGRectMake(null, x * tileSize, y * tileSize, tileSize, tileSize));
      addWoodBreakAnimation(context, pointFromXY(x, y), probability);
      return true;
    }

    return false;
  }

  /**
   * Centre of a cell in this view's coordinates: with tiles of 40 and the grid 100 right of this
   * view, column 2 maps to 100 + 80 + 20 + 0.5 = 200.5.
   */
  CGPoint pointFromXY(int x, int y) {
    int tileSize = grid.tileSize;
    float _x = (float) (grid.getFrameX() - getFrameX() + x * tileSize + tileSize / 2 + 0.5);
    float _y = (float) (grid.getFrameY() - getFrameY() + y * tileSize + tileSize / 2 + 0.5);

    return Utils.CGPointMake(null, _x, _y);
  }

  /**
   * Reports every point as inside; screenToGrid filters off-board points afterwards.
   */
  @Override
  boolean pointInside(CGPoint point, MotionEvent event) {
    return true;
  }

  /**
   * A tile view whose type picks its sheet in tileCollections; selected marks membership in the
   * current group.
   */
  class Match2Picture extends UIView {
    int type;
    boolean selected;
    int startFrame;

    /**
     * Places the tile at p and, for a delay of 0 or more, animates it from y 0 down to p with an
     * overshoot of 5, with a lead-in that grows by 0.1 per delay step.
     */
    public Match2Picture(int _type, CGPoint p, int delay) {
      super(new CGRect(0, 0, tileCollections[0].width, tileCollections[0].width));
      type = _type;
      setCenter(p);

      if (delay >= 0) {
        float x = p.x;
        CAKeyframeAnimation animation = new CAKeyframeAnimation(AnimationStageGroup.POSITION);
        animation.timingFunction = 1;
        animation.add(x, 0, (float) (delay * 0.1));
        animation.add(x, 0, 0.4f);
        animation.add(x, p.y + 5.0f, 0.1f);
        animation.add(x, p.y, 0);
        animation.setDurationByKeyTimes();
        addAnimation(animation, null);
      }
    }

    /**
     * Arrows redraw every tick; ordinary tiles redraw only while selected and the group is
     * animated.
     */
    void tick() {
      if (type >= 6) {
        setNeedsDisplay();
      } else if (selected && animated) {
        setNeedsDisplay();
      }
    }

    /**
     * startFrame is set 5 behind selectionFrame so the swing starts on frame 5, the frame an
     * unselected tile shows.
     */
    void setSelected(boolean value) {
      selected = value;
      startFrame = selectionFrame - 5;
      setNeedsDisplay();
    }

    boolean pointInside(CGPoint point, MotionEvent event) {
      return false;
    }

    // Counts 0..max-1 and back again as x grows
    int pendulum(int x, int max) {
      // With max 11, max becomes 10 and x = 0, 5, 10, 15 give 0, 5, 10, 5.
      max--;
      return Math.abs(((x + max) % (max << 1)) - max);
    }

    /**
     * A tile that leaves the selection snaps back to the resting frame 5.
     */
    @Override
    public void draw(Canvas canvas) {
      MultiImage coll = tileCollections[type];
      int frame;

      if (type >= 6) {
        frame = Match2.frame % coll.frames;
      } else {
        if (selected) {
          frame = pendulum(selectionFrame - startFrame, coll.frames);
        } else {
          frame = 5;
        }
      }

      coll.drawAtPoint(canvas, getDrawX(), getDrawY(), frame, getPaint());
    }

    /**
     * Has the view removed when its hide animation ends; callers null the cell themselves.
     */
    void hide() {
      BCAAnimation hideAnimation = BCAAnimation.creatObjectHideAnimation();
      hideAnimation.setRemovedViewOnAnimationEnd(this);
      addAnimation(hideAnimation, null);
    }

    /**
     * Animates a fall from the current height to pt with the constructor's overshoot, and sets the
     * centre to pt at once so later reads see the final place.
     */
    void moveTo(CGPoint pt, int delay) {
      float x = pt.x;
      float y = getCenter().y;
      float y2 = pt.y;

      CAKeyframeAnimation animation = new CAKeyframeAnimation(AnimationStageGroup.POSITION);
      animation.timingFunction = 1;
      animation.add(x, y, (float) (delay * 0.1));
      animation.add(x, y, 0.4f);
      animation.add(x, y2 + 5, 0.1f);
      animation.add(x, y2, 0);
      animation.setDurationByKeyTimes();
      addAnimation(animation, null);
      setCenter(pt);
    }
  }

  /**
   * Draws the board cells and places itself so the used cells sit centred in the given frame.
   */
  class Match2Grid extends UIView {
    Bitmap tileGrid;
    Bitmap background;
    CGRect clickRect;
    int tileSize;

    // Match2Grid class
    public Match2Grid(Context context, CGRect frame, Bitmap grid) {
      super(new CGRect(0, 0, grid.getWidth() * 12, grid.getWidth() * 7));

            /* CALCULATING */
      int minX, minY;
      int maxX, maxY;

      // Starting min above and max below any index lets the first used cell set both.
      maxX = maxY = -1;
      minX = minY = 100;

      for (int y = 0; y < 7; y++) {

        for (int x = 0; x < 12; x++) {
          if (Match2.data[y][x] != 0) {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
          }
        }
      }
      tileGrid = grid;
      tileSize = tileGrid.getWidth();
      int x = (int) (frame.x + frame.w / 2);
      int y = (int) (frame.y + frame.h / 2);
      int w = (maxX - minX + 1) * tileGrid.getWidth();
      int h = (maxY - minY + 1) * tileGrid.getHeight();

      // Centres the used cells' bounding box on the frame's centre, then shifts by minX and minY
      // tiles: centre x 400, tiles 40, used columns 1 to 10 give w 400 and x 400 - 200 - 40 = 160.
      setFrame(x - w / 2 - tileSize * minX,
              y - h / 2 - tileSize * minY,
              12 * tileSize,
              7 * tileSize);

      // Covers only the used cells, in grid coordinates.
      clickRect = Utils.CGRectMake(null, minX * tileSize, minY * tileSize, w, h);
      background = Utils.getBitmap(context, R.drawable.tileface);

      backgroundColor = 0xFFFFFFFF;
      setGlobalCoordinate(true);
    }

    @Override
    public void dealloc() {
      tileGrid = null;
      background = null;
      super.dealloc();
    }

    /**
     * For each real cell, a wood cell first gets its own part of the tileface background, drawn at
     * the grid origin and clipped to the cell; then the grid image is drawn over it.
     */
    @Override
    public void draw(Canvas canvas) {

      for (int y = 0, yy = (int) (getDrawY()); y < 7; y++, yy += tileSize) {
        for (int x = 0, xx = (int) (getDrawX()); x < 12; x++, xx += tileSize) {
          int type = Match2.data[y][x];

          if (type != 0) {
            if (type == 2) {
              // save and restore keep the clip to this one cell.
              canvas.save();
              canvas.clipRect(xx, yy, xx + tileSize, yy + tileSize);
              canvas.drawBitmap(background,
                      getDrawX(),
                      getDrawY(),
                      getPaint());
              canvas.restore();
            }

            canvas.drawBitmap(tileGrid,
                    xx,
                    yy,
                    getPaint());
          }
        }
      }
    }
  }

  /**
   * Size of the selected group, counted fresh from the tiles.
   */
  int selectedCount() {
    int count = 0;
    int x, y;

    for (y = 0; y < 7; y++) {

      for (x = 0; x < 12; x++) {
        if (pictures[y][x] != null && pictures[y][x].selected) count++;
      }
    }
    return count;
  }

  /**
   * Selected tiles that sit on wood; only meaningful before clearCell turns those cells plain.
   */
  int woodBreakCount() {
    int count = 0;
    int x, y;

    for (y = 0; y < 7; y++) {

      for (x = 0; x < 12; x++) {
        if (pictures[y][x] != null && pictures[y][x].selected && data[y][x] == 2) count++;
      }
    }
    return count;
  }

  /**
   * Fades all tiles out when pausing and back in when resuming.
   */
  @Override
  void pause(boolean value) {

    if (pictures != null)
      for (int y = 0; y < 7; y++) {

        for (int x = 0; x < 12; x++) {
          if (pictures[y][x] != null) {
            if (value) pictures[y][x].fadeOut();
            else pictures[y][x].fadeIn();
          }
        }
      }
  }

  /**
   * Row by row, writes the layout byte then the tile type as a short, -1 for an empty cell; the
   * constructor and initPictures read in this order.
   */
  @Override
  protected void write(SLData _data) {
    for (int y = 0; y < 7; y++) {
      for (int x = 0; x < 12; x++) {
        _data.appendByte((byte) data[y][x]);
        if (pictures[y][x] == null) {
          _data.appendShort((short) -1);
        } else {
          _data.appendShort((short) pictures[y][x].type);
        }

      }
    }
  }

  /**
   * In row-major order the first three real cells holding a tile become wood with tile type 1, and
   * every other real cell becomes plain, leaving three cells to break; the grid is then redrawn.
   */
  void solve() {

    int counter = 3;
    for (int y = 0; y < 7; y++) {
      for (int x = 0; x < 12; x++) {
        if (data[y][x] == 2 || data[y][x] == 1) {
          if (counter > 0 && pictures[y][x] != null) {
            data[y][x] = 2;
            pictures[y][x].type = 1;
            pictures[y][x].setNeedsDisplay();
            counter--;
          } else {
            data[y][x] = 1;
          }
        }
      }
    }

    grid.setNeedsDisplay();
  }

  /**
   * Feeds the update time to the bullet timer, which is how it fires, before the parent updates.
   */
  @Override
  public void update(long time, int from) {
    if (bulletTimer != null) {
      bulletTimer.update(time);
    }
    super.update(time, from);
  }
}
