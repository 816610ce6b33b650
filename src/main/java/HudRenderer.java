/*
 * Draws everything layered over the game world and keeps the small state machines behind it. That
 * covers floating damage numbers, overlay and attack-marker animations, full-screen transitions
 * chosen by the byte `state`, camera shake through `Game.cameraX`/`Game.cameraY`, the HP/MP top
 * bar with its slide-in/out states, four skill slots, a timed dialog bar, popups, and a
 * string-keyed cache of sprites and animations that are handed out to the renderer. `loadImages`
 * must run once before any draw call, since it builds the effect tables, runs `initHud` and
 * creates `menuManager`. The draw methods advance their own counters on every call, so each is
 * meant to be called once per frame. `slotBounds` and `player` are shared between the HUD drawing
 * and the skill-binding code.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HUD渲染、特效、UI、画面过渡、菜单包装及资源缓存
 */
public final class HudRenderer {
  /**
   * Created eagerly when the class loads; the constructor only allocates the two vectors, and all
   * images and layout are filled in later by `loadImages`.
   */
  private static HudRenderer instance = new HudRenderer();

  private HudRenderer() {
    floatingNumbers = new Vector();
    activeOverlays = new Vector();
  }

  /** 单例 */
  public static HudRenderer getInstance() {
    return instance;
  }

  /* ===================================================================
   *  命中/鬼魂命中/未命中特效
   * ===================================================================*/
  private static final String[] effectImagePaths = {"/hurt.png", "/ghurt.png", "/miss.png"};
  /**
   * Strip with 11 glyph columns and two rows; effect types 0 and 1 both draw from it, using column
   * 10 as the prefix glyph of type 1.
   */
  private Image hurtImage;
  /**
   * Strip with 10 glyph columns and two rows, used by effect type 2.
   */
  private Image ghostHurtImage;
  /**
   * A single-column image with two rows, drawn whole by effect type 3.
   */
  private Image missImage;
  /**
   * Each entry is an int[]: [0] x, [1] current top y, [2] effect type 0–3, [3] age in frames, and
   * [4..] the digits, most significant first.
   */
  private Vector floatingNumbers;
  private byte[] effectWidths;
  private byte[] effectHeights;
  /**
   * `digitOffsets[type][d]` is `d` times that type's frame width, the shift that puts glyph column
   * `d` under a one-cell clip; with width 8, digit 3 gives 24.
   */
  private short[][] digitOffsets;
  /**
   * Indexed by the age just after it is incremented (1–4), so a number rises 4, 3, 2 and then 1
   * px, 10 px in all, before it is removed at age 5.
   */
  private final byte[] floatOffsets = { 00, 04, 03, 02, 01, 00 };

  /**
   * Must run before any draw call. `initHud` has to come before the `GameMenu` construction,
   * because the menu receives `digitImage` and its sizes from `initHud`.
   */
  public final void loadImages() {
    byte hurtFrameWidth=0, ghostFrameHeight=0, ghostFrameWidth=0, missFrameHeight=0, missFrameWidth=0;
    try { hurtImage = Image.createImage(effectImagePaths[0]); } catch (IOException e) {}
    // Frame sizes are kept as bytes, so a frame wider or taller than 127 px would wrap to a
    // negative value.
    hurtFrameWidth = (byte)(hurtImage.getWidth() / 11);
    byte hurtFrameHeight = (byte)(hurtImage.getHeight() / 2);

    // With three paths declared, both optional strips load; the else branches would leave the
    // image null and its frame sizes zero.
    if (effectImagePaths.length > 1) {
      try { ghostHurtImage = Image.createImage(effectImagePaths[1]); } catch (IOException e) {}
      ghostFrameWidth = (byte)(ghostHurtImage.getWidth() / 10);
      ghostFrameHeight = (byte)(ghostHurtImage.getHeight() / 2);
    } else {
      ghostHurtImage = null;
    }

    if (effectImagePaths.length > 2) {
      try { missImage = Image.createImage(effectImagePaths[2]); } catch (IOException e) {}
      missFrameWidth = (byte)missImage.getWidth();
      missFrameHeight = (byte)(missImage.getHeight() / 2);
    } else {
      missImage = null;
    }

    // Indexed by effect type: types 0 and 1 share the hurt strip's width, type 2 uses the ghost
    // strip and type 3 the miss image.
    effectWidths = new byte[] { hurtFrameWidth, hurtFrameWidth, ghostFrameWidth, missFrameWidth };
    // Twelve offsets per type cover glyph columns 0–11; column 10 is the one type 1 uses for its
    // prefix.
    digitOffsets = new short[][] {
      { 00, hurtFrameWidth,
        (short)(hurtFrameWidth << 1), (short)(hurtFrameWidth * 3),
        (short)(hurtFrameWidth << 2), (short)(hurtFrameWidth * 5),
        (short)(hurtFrameWidth * 6), (short)(hurtFrameWidth * 7),
        (short)(hurtFrameWidth << 3), (short)(hurtFrameWidth * 9),
        (short)(hurtFrameWidth * 10), (short)(hurtFrameWidth * 11) },
      { 00, hurtFrameWidth,
        (short)(hurtFrameWidth << 1), (short)(hurtFrameWidth * 3),
        (short)(hurtFrameWidth << 2), (short)(hurtFrameWidth * 5),
        (short)(hurtFrameWidth * 6), (short)(hurtFrameWidth * 7),
        (short)(hurtFrameWidth << 3), (short)(hurtFrameWidth * 9),
        (short)(hurtFrameWidth * 10), (short)(hurtFrameWidth * 11) },
      { 00, ghostFrameWidth, (short)(ghostFrameWidth << 1),
        (short)(ghostFrameWidth * 3), (short)(ghostFrameWidth << 2),
        (short)(ghostFrameWidth * 5), (short)(ghostFrameWidth * 6),
        (short)(ghostFrameWidth * 7), (short)(ghostFrameWidth << 3),
        (short)(ghostFrameWidth * 9), (short)(ghostFrameWidth * 10),
        (short)(ghostFrameWidth * 11) },
      { 00, missFrameWidth, (short)(missFrameWidth << 1),
        (short)(missFrameWidth * 3), (short)(missFrameWidth << 2),
        (short)(missFrameWidth * 5), (short)(missFrameWidth * 6),
        (short)(missFrameWidth * 7), (short)(missFrameWidth << 3),
        (short)(missFrameWidth * 9), (short)(missFrameWidth * 10),
        (short)(missFrameWidth * 11) }
    };

    effectHeights = new byte[] { hurtFrameHeight, hurtFrameHeight, ghostFrameHeight, missFrameHeight };
    attackSprite = new Sprite("/att");
    pendingSprites = new Vector();
    initialized = false;
    initHud();
    menuManager = new GameMenu(digitImage, digitWidth, digitHeight, this);
  }

  /** 绘制所有浮动数字 */
  public final void drawFloatingNumbers(Graphics g) {
    // Walks backwards so that removing entry `i` does not shift entries still to be visited.
    for (int i = floatingNumbers.size() - 1; i >= 0; --i) {
      int[] entry = (int[])floatingNumbers.elementAt(i);
      // For ages 0–2 the strip's top row sits in the clip; from age 3 the image is drawn one cell
      // higher, so its second row shows instead. With height 10 and age 3, the image is drawn at
      // y-10 while the clip stays at y..y+10.
      int drawY1 = (entry[3] < 3) ? entry[1] : (entry[1] - effectHeights[entry[2]]);
      switch (entry[2]) {
        case 00:
          // The digits start at index 4, so their count is the entry length minus the four header
          // slots.
          int charCount = entry.length - 4;
          int x = entry[0];
          for (byte j = 0; j < charCount; ++j) {
            g.setClip(x, entry[1], effectWidths[entry[2]], effectHeights[entry[2]]);
            // Subtracting the glyph's offset lines column `digit` of the strip up with the clip
            // cell at `x`, so only that glyph appears.
            g.drawImage(hurtImage, x - digitOffsets[entry[2]][entry[j + 4]], drawY1, 00);
            x += effectWidths[entry[2]];
          }
          break;
        case 01:
          g.setClip(entry[0], entry[1], effectWidths[entry[2]], effectHeights[entry[2]]);
          // Draws glyph column 10 in the first cell as a prefix, then the digits one cell further
          // right.
          g.drawImage(hurtImage, entry[0] - 10 * effectWidths[entry[2]], drawY1, 00);
          charCount = entry.length - 4;
          x = entry[0] + effectWidths[entry[2]];
          for (byte j = 0; j < charCount; ++j) {
            g.setClip(x, entry[1], effectWidths[entry[2]], effectHeights[entry[2]]);
            g.drawImage(hurtImage, x - digitOffsets[entry[2]][entry[j + 4]], drawY1, 00);
            x += effectWidths[entry[2]];
          }
          break;
        case 02:
          charCount = entry.length - 4;
          x = entry[0];
          for (byte j = 0; j < charCount; ++j) {
            g.setClip(x, entry[1], effectWidths[entry[2]], effectHeights[entry[2]]);
            g.drawImage(ghostHurtImage, x - digitOffsets[entry[2]][entry[j + 4]], drawY1, 00);
            x += effectWidths[entry[2]];
          }
          // Requested on every frame a ghost number is drawn; `startShake` ignores the request
          // while another shake is running, so one type-5 shake plays at a time.
          startShake((byte)5, (short)1);
          break;
        case 03:
          g.setClip(entry[0], entry[1], effectWidths[entry[2]], effectHeights[entry[2]]);
          // The miss image is drawn whole; the digits stored in the entry are not used for this
          // type.
          g.drawImage(missImage, entry[0], drawY1, 00);
          break;
      }
      // The age is bumped after drawing, so each entry is drawn five times. Otherwise the entry
      // moves up by the offset for its new age.
      if (5 == ++entry[3]) {
        floatingNumbers.removeElementAt(i);
      } else {
        entry[1] -= floatOffsets[entry[3]];
      }
    }
  }

  /** 添加浮动数字（每位数字拆解） */
  public final void addFloatingNumber(int value, int x, int y, int type) {
    int[] digits = new int[5];
    int digitIndex = 0;
    while (digitIndex < 5) {
      digits[digitIndex] = value % 10;
      // The check comes after storing the digit, so 0 still yields the single digit 0.
      if ((value /= 10) == 0) break;
      ++digitIndex;
    }
    int[] entry = new int[digitIndex + 5];
    entry[0] = x;
    // Starts the number one effect cell above the given point.
    entry[1] = y - effectHeights[type];
    entry[2] = type;
    entry[3] = 0;
    // Copies the digits in reverse so the most significant digit lands at index 4 and the least at
    // the last slot.
    for (; digitIndex >= 0; --digitIndex) {
      entry[entry.length - 1 - digitIndex] = digits[digitIndex];
    }
    floatingNumbers.addElement(entry);
  }

  public final Image getGhostHurtImage() { return ghostHurtImage; }
  public final byte getGhostWidth() { return effectWidths[2]; }
  public final byte getGhostHeight() { return effectHeights[2]; }

  /* ===================================================================
   *  叠加 Overlay 动画管理
   * ===================================================================*/
  private Vector activeOverlays;
  /**
   * Only index 0 is read: `addOverlay` starts every overlay in loop mode 3.
   */
  private final byte[] initialStates = { 3, 1 };

  public final void addOverlay(CursorSprite overlay) {
    activeOverlays.addElement(overlay);
    overlay.setFrame(0);
    overlay.setLoopMode(initialStates[0]);
  }

  /**
   * The same as `addOverlay` but with loop mode 1; `tag` is not read.
   */
  public final void addOverlayTagged(CursorSprite overlay, byte tag) {
    activeOverlays.addElement(overlay);
    overlay.setFrame(0);
    overlay.setLoopMode(1);
  }

  /**
   * Overlays are drawn in camera space. Each is drawn once more on the call where it reports
   * inactive and is then removed; `i` and `count` step back so the next element is not skipped.
   */
  public final void drawOverlays(Graphics g) {
    int count;
    if ((count = activeOverlays.size()) > 0) {
      int cx = Camera.getInstance().getX(), cy = Camera.getInstance().getY();
      for (int i = 0; i < count; ++i) {
        CursorSprite ov = (CursorSprite)activeOverlays.elementAt(i);
        ov.draw(g, cx, cy);
        if (!ov.isActive()) {
          activeOverlays.removeElementAt(i);
          --count;
          --i;
        }
      }
    }
  }

  public final void clearOverlays() { activeOverlays.removeAllElements(); }

  /* ===================================================================
   *  攻击标记 Sprite 展示
   * ===================================================================*/
  private Sprite attackSprite;
  /**
   * Short-lived attack-marker animations; every one of them shares the single `attackSprite`
   * loaded in `loadImages`.
   */
  private Vector pendingSprites;

  public final void addSprite(short xOff, short yOff, short index) {
    CursorSprite ps = new CursorSprite(attackSprite, xOff, yOff, index);
    pendingSprites.addElement(ps);
  }

  /**
   * Draws from newest to oldest, so the oldest marker is painted last and ends up on top; finished
   * markers are removed in the same pass.
   */
  public final void drawSprites(Graphics g) {
    int count;
    if ((count = pendingSprites.size() - 1) >= 0) {
      int cx = Camera.getInstance().getX(), cy = Camera.getInstance().getY();
      for (int i = count; i >= 0; --i) {
        CursorSprite ps = (CursorSprite)pendingSprites.elementAt(i);
        ps.draw(g, cx, cy);
        if (!ps.isActive()) {
          pendingSprites.removeElementAt(i);
        }
      }
    }
  }

  /* ===================================================================
   *  画面过渡（上下黑边/方格擦除/加载画面/白屏等）
   * ===================================================================*/
  private byte state = 0;
  /**
   * One percent of the screen height, rounded down, per frame; a 320-px screen gives 3 px.
   */
  private final short fadeStep = (short)(1 * Game.screenHeight / 100);
  /**
   * Its meaning depends on `state`: the letterbox target edge in state 1, the wipe step count in
   * state 4, and the loading percentage in state 5.
   */
  private int progress = Game.screenHeight;
  /**
   * The y of the bottom letterbox bar's top edge; both bars are `screenHeight - transitionPos`
   * tall.
   */
  private int transitionPos = Game.screenHeight;
  private boolean transitionDone = true;
  private boolean expanding;
  /**
   * When false, `startScreenWipe` refuses to start; `setCanTransition` switches it.
   */
  private boolean canTransition = true;

  /** 上下黑边向中间收拢到指定百分比 */
  public final void startLetterboxClose(short percent) {
    progress = percent * Game.screenHeight / 100;
    state = 1;
    transitionDone = false;
  }

  /** 重置全屏 */
  public final void resetTransition() {
    // Only sets state 2; the positions are restored on the next `drawTransition`.
    progress = Game.screenHeight;
    state = 2;
    transitionDone = false;
  }

  /** 启动屏幕擦除过渡（渐开/渐闭） */
  public final boolean startScreenWipe(boolean expand) {
    if (!canTransition || state == 4) return false;
    state = 4;
    expanding = expand;
    progress = 0;
    transitionDone = false;
    return true;
  }

  /**
   * Skips the wipe's animation and jumps straight to its end state: state 6 when expanding,
   * otherwise idle.
   */
  public final void finishScreenWipe(boolean expand) {
    expanding = expand;
    transitionDone = true;
    if (expanding) { state = 6; return; }
    state = 0;
  }

  /**
   * Only starts from idle; the white fill lasts a single `drawTransition` call.
   */
  public final void startWhiteFlash() {
    if (state != 0) return;
    state = 7;
  }

  /** 设置加载进度（打印日志），100 时结束加载画面 */
  public final void setProgress(int value) {
    System.out.println("loading_now = " + value);
    if (value == 100) { state = 0; transitionDone = true; }
    else { progress = value; state = 5; transitionDone = false; }
  }

  /** 主体过渡绘制 */
  public final void drawTransition(Graphics g) {
    int col, row, sx, sy, bw, bh, fillW, fillH;
    switch (state) {
      case 00:
        return;
      case 01:
        // State 1 moves the bottom edge up by `fadeStep` each frame and may overshoot the target.
        // With height 320, step 3 and target 192, it goes 320, 317, …, 194, 191 and stops at 191.
        if (transitionPos > progress) {
          transitionPos -= fadeStep;
        } else {
          // Once stopped, a target at or above mid-screen hands over to state 6 and resets the bar
          // position for the next close; otherwise the bars stay drawn at the stop position every
          // frame.
          if (transitionPos <= Game.screenHeight >> 1) {
            state = 6;
            drawLetterbox(g);
            transitionPos = Game.screenHeight;
            transitionDone = true;
            return;
          }
          transitionDone = true;
        }
        drawLetterbox(g);
        return;
      case 02:
        // State 2 restores the full-height positions in one frame without drawing.
        progress = Game.screenHeight;
        transitionPos = Game.screenHeight;
        state = 0;
        transitionDone = true;
        return;
      case 03:
        // State 3 draws nothing and leaves the state unchanged.
        return;
      case 04: {
        // The screen is split into 9 columns by 12 rows of cells. Each black square grows or
        // shrinks by `bw`×`bh` per step, a 48th of a cell and at least 1 px.
        int w = Game.screenWidth, h = Game.screenHeight, totalSteps = 24;
        int srcX = 0, srcY = 0, strideXSteps = 9, strideYSteps = 12, clipW = w, clipH = h;
        g.setColor(00);
        g.setClip(srcX, srcY, clipW, clipH);
        // On a 240×320 screen both cell sizes are 26 px and both steps clamp to 1. An expanding
        // wipe then ends when `progress` reaches 13, where sx = 13 - 13 = 0; a closing wipe ends
        // at 13, where fillW = 26 - 26 = 0.
        col = clipW / strideXSteps; row = clipH / strideYSteps;
        bw = col / 48; bh = row / 48;
        // The clamp keeps the steps nonzero, so the wipe always reaches its end condition.
        if (bw <= 0) bw = 01; if (bh <= 0) bh = 01;
        boolean doneFlag = false;
        if (expanding) {
          // Expanding: each square is centred in its cell and grows by one step on each side.
          sx = col / 2 - progress * bw; sy = row / 2 - progress * bh;
          fillW = 2 * progress * bw; fillH = 2 * progress * bh;
          if (sx <= 0 && sy <= 0) doneFlag = true; else doneFlag = false;
        } else {
          // Closing: each square starts as the full cell and loses one step on each side.
          sx = progress * bw; sy = progress * bh;
          fillW = col - 2 * progress * bw; fillH = row - 2 * progress * bh;
          if (fillW <= 0 && fillH <= 0) doneFlag = true; else doneFlag = false;
        }
        if (doneFlag) {
          transitionDone = true;
          // The end of an expanding wipe paints `clearScreen` in the same frame, so nothing shows
          // between the last squares and the held state 6.
          if (expanding) { state = 6; ResourceLoader.clearScreen(g); }
          else state = 0;
        } else {
          for (int gridRow = 0; gridRow < strideYSteps; ++gridRow) {
            for (int gridCol = 0; gridCol < strideXSteps; ++gridCol) {
              g.fillRect(sx + gridCol * col, sy + gridRow * row, fillW, fillH);
            }
          }
          // `progress` only advances on frames that drew squares.
          ++progress;
        }
        return;
      }
      case 05:
        Graphics canvas = g;
        // Paints the whole loading screen once, when `progress` is 0: the image centred at 4/5 of
        // the height, the title at 1/5 and one random tip. Anchor 17 is `HCENTER | TOP`.
        if (progress == 0) {
          canvas.setClip(0, 0, Game.screenWidth, Game.screenHeight);
          canvas.setColor(00);
          canvas.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
          Image imgB = null;
          try { imgB = Image.createImage("/jindu.png"); }
          catch (IOException e) {}
          canvas.drawImage(imgB, Game.screenHalfWidth,
            (Game.screenHeight << 2) / 5, 17);
          canvas.setColor(0xFFFFFF);
          canvas.drawString(Dialogs.getInstance().getTitle(), Game.screenHalfWidth,
            Game.screenHeight / 5, 17);
          String tip = Dialogs.loadingTips
            [(Game.random.nextInt() & 0xFF) % Dialogs.loadingTips.length];
          String[] lines = ResourceLoader.splitLines(tip);
          // The tip block is centred on 3/5 of the height; `y` is advanced before each line, so
          // the first line starts one line height below the block's top.
          int y = Game.screenHeight * 3 / 5 - (lines.length * Game.lineHeight >> 1);
          for (int i = 0; i < lines.length; ++i) {
            y += Game.lineHeight;
            canvas.drawString(lines[i], Game.screenHalfWidth, y, 17);
          }
        } else {
          // The progress bar is 111 px wide, centred, 5 px below the image's anchor y, drawn as a
          // 2-px row with a lighter 1-px row under it. 50 percent fills 55 px.
          canvas.setColor(0x1D82F1);
          canvas.fillRect((Game.screenWidth - 111) >> 1,
            ((Game.screenHeight << 2) / 5) + 5,
            111 * progress / 100, 2);
          canvas.setColor(0x53E0FF);
          canvas.fillRect((Game.screenWidth - 111) >> 1,
            ((Game.screenHeight << 2) / 5) + 5 + 2,
            111 * progress / 100, 1);
        }
        return;
      case 06:
        // State 6 repaints `clearScreen` on every frame until something changes the state.
        ResourceLoader.clearScreen(g);
        return;
      case 07:
        // State 7 paints one white frame and returns to idle by itself.
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        state = 0;
        return;
    }
  }

  /** 上下黑条效果 */
  private void drawLetterbox(Graphics g) {
    int bh = Game.screenHeight - transitionPos;
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    g.setColor(00);
    g.fillRect(0, 0, Game.screenWidth, bh);
    g.fillRect(0, transitionPos, Game.screenWidth, bh);
  }

  public final boolean isTransitionDone() { return transitionDone; }

  /** 判断过渡状态：0 对应空闲状态，1 对应黑屏状态 */
  public final boolean isStateReady(short targetState) {
    switch (targetState) {
      case 00: if (state == 0) return true; break;
      case 01: if (state == 6) return true; break;
    }
    return false;
  }

  public final byte getState() { return state; }
  /**
   * 0 re-enables wipes. Any other value forces state 6 and blocks `startScreenWipe`;
   * `transitionDone` is left as it was.
   */
  public final void setCanTransition(short flag) {
    if (flag == 0) { canTransition = true; return; }
    state = 6; canTransition = false;
  }

  /* ===================================================================
   *  连击计数
   * ===================================================================*/
  private short comboCount = 0, comboKey = -2;

  /**
   * Switching to a new key resets the count; the returned value is the count for the current key.
   * `updateCombo(3)` returns 0; after two `countCombo(3)` calls, `updateCombo(3)` returns 2, and
   * `updateCombo(4)` then returns 0.
   */
  public final short updateCombo(short newKey) {
    if (newKey != comboKey) {
      comboCount = 0; comboKey = newKey;
    }
    return comboCount;
  }

  /**
   * -2 stands for no key, so no `countCombo` call matches until `updateCombo` sets one.
   */
  public final void resetCombo() { comboCount = 0; comboKey = -2; }

  /**
   * A stored key of -1 makes every call count, whatever key is passed.
   */
  public final void countCombo(short key) {
    if (key == comboKey) ++comboCount;
    else if (comboKey == -1) ++comboCount;
  }

  /* ===================================================================
   *  震动效果
   * ===================================================================*/
  private boolean shakeActive = false;
  private byte shakeStep, shakeType;
  /**
   * -1 repeats the pattern until `stopShake`; a positive count plays it that many times, and 0
   * behaves like 1.
   */
  private short shakeRepeats = 00;
  /**
   * Each row is a per-frame sequence of camera offsets for one shake type. `updateShake` steps
   * through the X row's length for both axes, so a Y row must be at least as long as its X row.
   * Type 4 is a single step of a full screen width and height.
   */
  private final short[][] shakeOffsetsX = {
    { 00, 00 },
    { 00, 00 },
    { 4, 4, -4, -4 },
    { 4, -4 },
    { Game.screenWidth },
    { 00, 00, 00, 00, 00 }
  };
  private final short[][] shakeOffsetsY = {
    { 4, 2 },
    { 4, -4 },
    { -4, 4, 4, -4 },
    { 00, 00 },
    { (short)Game.screenHeight },
    { 5, -3, 2, -1, 00 }
  };

  public final void startShake(byte type, short repeats) {
    // While a shake is running, only type 4 can replace it; any other request is ignored.
    if (type <= shakeOffsetsX.length && type >= 0 && !shakeActive || type == 4) {
      shakeType = type; shakeStep = 0; shakeActive = true; shakeRepeats = repeats;
    }
  }

  /**
   * Only stops the shake if it is of the given type, and recentres the camera when it does.
   */
  public final void stopShake(byte type) {
    if (type == shakeType) {
      shakeActive = false; Game.cameraX = 0; Game.cameraY = 0;
    }
  }

  /**
   * Writes the current step's offsets into `Game.cameraX`/`Game.cameraY`, then advances. For
   * `startShake(5,1)` the y offsets run 5, -3, 2, -1, 0; after the fifth frame the repeat count
   * reaches 0, the shake stops and the camera is zeroed.
   */
  public final void updateShake() {
    if (!shakeActive) return;
    Game.cameraX = shakeOffsetsX[shakeType][shakeStep];
    Game.cameraY = shakeOffsetsY[shakeType][shakeStep];
    ++shakeStep;
    if (shakeStep >= shakeOffsetsX[shakeType].length) {
      switch (shakeRepeats) {
        case -1: shakeStep = 0; break;
        default:
          --shakeRepeats;
          if (shakeRepeats <= 0) {
            shakeActive = false; Game.cameraX = 0; Game.cameraY = 0;
            return;
          }
          shakeStep = 0;
          break;
      }
    }
  }

  /* ===================================================================
   *  HUD（血条/蓝条/数值数字/闪烁图标/技能槽）
   * ===================================================================*/
  private PlayerCharacter player;
  private Image topBarImage, hpImage, mpImage, skillSlotImage, skillNumberImage, digitImage;
  private Sprite flashIcon;
  private boolean initialized;
  private byte digitWidth, digitHeight, hpX, hpY, mpX, mpY;
  private byte skillMarginX, skillPadY, skillNumOffX, skillNumOffY;
  /**
   * Right-to-left x positions of the 11 glyph cells of the "current/max" text: five digits, a
   * separator and five more digits.
   */
  private byte[] hpNumberXs, mpNumberXs;
  private byte hpNumberY, mpNumberY;
  private short hpBarWidth, hpImageHeight, mpBarWidth, mpImageHeight;
  /**
   * For each drawn cell, the x at which to draw `digitImage` so the wanted glyph falls inside that
   * cell's clip; built by `updateDigits`.
   */
  private byte[] hpDigits, mpDigits;
  /**
   * `slotBounds` holds an (x, y) pair for each of the four slots. `skillNumberBounds` holds the
   * glyph width and height, then for each slot a clip x, a clip y and an image x.
   */
  private short[] slotBounds, skillNumberBounds;
  /**
   * HUD slide state: 0 shown, 1 off, 2/3 top bar hiding/hidden, 4 top bar returning, 5/6 skill
   * slots hiding/hidden, 7 slots returning. `transOffset` is a byte, so slide distances must stay
   * within -128..127.
   */
  private byte transState = 0, flashX;
  private byte[] flashYs;
  private byte flashIndex, transOffset = 00;
  private Sprite dialogFrame;
  private short dialogX, dialogY, barX, barY, barWidth, barHeight, textX, textY;
  private String dialogText;
  private short barValue, barFillWidth;
  /**
   * 10 means the dialog is hidden; `showDialog` sets it to 0 and each `drawDialog` call adds one.
   */
  private byte dialogTick;
  private boolean barDirty;

  /**
   * Loads the HUD images and reads the layout: bytes from `/ui/ui_1.ui` for bar, text and
   * charge-icon positions, and big-endian shorts from `/ui/e_ui.ui` for the dialog box.
   */
  private void initHud() {
    player = PlayerCharacter.getInstance();
    try {
      topBarImage = Image.createImage("/ui/hmp.png");
      hpImage = Image.createImage("/ui/hp.png");
      mpImage = Image.createImage("/ui/mp.png");
      skillSlotImage = Image.createImage("/ui/skk.png");
      skillNumberImage = Image.createImage("/ui/sk_num.png");
      digitImage = Image.createImage("/ui/num0.png");
    } catch (IOException e) {}
    flashIcon = new Sprite("/ui/flash_ico");
    // The digit image holds 12 glyph columns; `updateDigits` uses columns 0–9 for digits and
    // column 10 for the separator.
    digitWidth = (byte)(digitImage.getWidth() / 12);
    digitHeight = (byte)digitImage.getHeight();
    byte[] cfg = ResourceLoader.readByteArray("/ui/ui_1.ui");
    // Eleven cells: twice the five digit places of "29999", plus one separator.
    hpNumberXs = new byte[("29999".length() << 1) + 1];
    mpNumberXs = new byte[hpNumberXs.length];
    hpX = cfg[0]; hpY = cfg[1]; mpX = cfg[2]; mpY = cfg[3];
    // `cfg[4]` is the right edge of the HP text, so cell 0 starts one glyph width to its left.
    hpNumberXs[0] = (byte)(cfg[4] - digitWidth);
    hpNumberY = cfg[5];
    mpNumberXs[0] = (byte)(cfg[6] - digitWidth);
    mpNumberY = cfg[7];
    skillMarginX = cfg[8]; skillPadY = cfg[9];
    skillNumOffX = cfg[10]; skillNumOffY = cfg[11];
    flashX = cfg[12]; byte flashStartY = cfg[13], flashGap = cfg[14];
    // flashYs is sized by getMaxCharges; getCharges in drawHudLayer must not exceed it.
    flashYs = new byte[player.getMaxCharges()];
    // Charge icons are stacked from `flashStartY`, `flashGap` px apart.
    for (byte i = 0; i < flashYs.length; ++i) flashYs[i] = (byte)(flashStartY + i * flashGap);
    flashIndex = 0;
    // Each further cell sits one glyph width left of the previous one, so text fills from the
    // right.
    for (byte i = 1; i < hpNumberXs.length; ++i) {
      hpNumberXs[i] = (byte)(hpNumberXs[i - 1] - digitWidth);
      mpNumberXs[i] = (byte)(mpNumberXs[i - 1] - digitWidth);
    }
    slotBounds = new short[8];
    int slotW = skillSlotImage.getWidth(), slotH = skillSlotImage.getHeight();
    slotBounds[0] = skillMarginX;
    // Two slots sit bottom-left and two bottom-right, with the horizontal margin reused as the
    // bottom margin. The outer slots, 0 and 3, sit `skillPadY` px higher than the inner ones.
    slotBounds[3] = (short)(Game.screenHeight - skillMarginX - slotH);
    slotBounds[1] = (short)(slotBounds[3] - skillPadY);
    slotBounds[2] = (short)(slotBounds[0] + slotW);
    slotBounds[6] = (short)(Game.screenWidth - skillMarginX - slotW);
    slotBounds[4] = (short)(slotBounds[6] - slotW);
    slotBounds[5] = slotBounds[3];
    slotBounds[7] = slotBounds[1];

    // The slot-number image is a strip of four glyphs.
    skillNumberBounds = new short[14];
    skillNumberBounds[0] = (short)(skillNumberImage.getWidth() / 4);
    skillNumberBounds[1] = (short)skillNumberImage.getHeight();
    for (byte i = 0; i < 4; ++i) {
      skillNumberBounds[i * 3 + 2] = (short)(slotBounds[i << 1] + skillNumOffX);
      skillNumberBounds[i * 3 + 3] = (short)(slotBounds[(i << 1) + 1] + skillNumOffY);
      // Each slot's image x is moved left by `i` glyph widths so glyph `i` shows in its clip; with
      // glyph width 8, slot 2 draws the strip 16 px left of its clip.
      skillNumberBounds[i * 3 + 4] = (short)(skillNumberBounds[i * 3 + 2] - i * skillNumberBounds[0]);
    }
    hpImageHeight = (short)hpImage.getHeight();
    mpImageHeight = (short)mpImage.getHeight();
    dialogFrame = new Sprite("/ui/e_ui2");
    // Reads, in order: box width (used to centre it), distance from the bottom, an extra lift, the
    // bar's x and y offsets inside the box, the bar's width and height, and a box height used to
    // centre one text line vertically.
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/ui/e_ui.ui"));
    try {
      dialogX = (short)((Game.screenWidth - dis.readShort()) >> 1);
      dialogY = (short)(Game.screenHeight - dis.readShort());
      dialogY -= dis.readShort();
      barX = (short)(dialogX + dis.readShort());
      barY = (short)(dialogY + dis.readShort());
      barWidth = dis.readShort();
      barHeight = dis.readShort();
      textX = Game.screenHalfWidth;
      textY = (short)(dialogY + ((dis.readShort() - Game.lineHeight) >> 1));
    } catch (IOException ex) {
    } finally {
      // The stream is closed even if a read fails; any fields not yet read keep their defaults.
      try { dis.close(); } catch (IOException ex) {}
    }
    barDirty = false;
    // Starts with the dialog hidden.
    dialogTick = 10;
  }

  /**
   * Draws the HUD for the current slide state and advances any slide by 6 px per frame; state 1
   * draws nothing at all, including the dialog.
   */
  public final void drawHud(Graphics g) {
    switch (transState) {
      case 00:
        drawHudBase(g);
        drawDialog(g);
        drawSkillSlots(g);
        return;
      case 01:
        return;
      case 02:
        drawHudShifted(g, transOffset);
        // With a 30-px top bar, the offsets drawn are 0, -6, …, -24; the offset then reaches -30
        // and state 3 takes over, so nothing is drawn at -30.
        transOffset -= 6;
        if (-transOffset >= topBarImage.getHeight()) transState = 3;
        drawDialog(g);
        drawSkillSlots(g);
        return;
      case 03:
        drawDialog(g);
        drawSkillSlots(g);
        return;
      case 04:
        drawHudShifted(g, transOffset);
        transOffset += 6;
        if (transOffset >= 0) transState = 0;
        drawDialog(g);
        drawSkillSlots(g);
        return;
      case 05:
        drawHudBase(g);
        drawDialog(g);
        drawSkillSlotsShifted(g, transOffset);
        transOffset += 6;
        // The slots move down until the offset reaches the distance from the highest slot top to
        // the screen bottom, so every slot is off-screen.
        if (transOffset >= Game.screenHeight - slotBounds[1]) transState = 6;
        return;
      case 06:
        drawHudBase(g);
        drawDialog(g);
        return;
      case 07:
        drawHudBase(g);
        drawDialog(g);
        drawSkillSlotsShifted(g, transOffset);
        transOffset -= 6;
        if (transOffset <= 0) transState = 0;
        return;
    }
  }

  private void drawHudBase(Graphics g) {
    updateDigits();
    drawHudLayer(g, 0, hpY, mpY, hpNumberY, mpNumberY);
  }

  private void drawHudShifted(Graphics g, int dy) {
    updateDigits();
    drawHudLayer(g, dy, hpY + dy, mpY + dy, hpNumberY + dy, mpNumberY + dy);
  }

  /**
   * `dy` moves the top bar and charge icons; the row arguments already include it. The HP and MP
   * images are clipped to the widths `updateDigits` computed, which shows the fill level.
   */
  private void drawHudLayer(Graphics g, int dy, int hpRow, int mpRow, int hpNumY, int mpNumY) {
    updateDigits();
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    g.drawImage(topBarImage, 0, dy, 00);
    // Charges index `flashYs`, so the count must not exceed the size taken from `getMaxCharges` in
    // `initHud`.
    byte chargeCount = player.getCharges();
    for (byte i = 0; i < chargeCount; ++i) {
      flashIcon.drawFrame(g, flashX, flashYs[i] + dy, flashIndex);
    }
    // One frame counter is shared by all charge icons, so they blink together; it advances once
    // per call.
    flashIndex++;
    if (flashIndex >= flashIcon.getFrameCount()) flashIndex = 0;
    g.setClip(hpX, hpRow, hpBarWidth, hpImageHeight);
    g.drawImage(hpImage, hpX, hpRow, 00);
    g.setClip(mpX, mpRow, mpBarWidth, mpImageHeight);
    g.drawImage(mpImage, mpX, mpRow, 00);
    for (byte i = 0; i < hpDigits.length; ++i) {
      g.setClip(hpNumberXs[i], hpNumY, digitWidth, digitHeight);
      g.drawImage(digitImage, hpDigits[i], hpNumY, 00);
    }
    for (byte i = 0; i < mpDigits.length; ++i) {
      g.setClip(mpNumberXs[i], mpNumY, digitWidth, digitHeight);
      g.drawImage(digitImage, mpDigits[i], mpNumY, 00);
    }
  }

  /**
   * Slot frames and icons are drawn without setting a clip; each slot number is then clipped to
   * one glyph of the strip.
   */
  private void drawSkillSlots(Graphics g) {
    for (byte i = 0; i < 4; ++i) {
      int slotX = i << 1, slotY = (i << 1) + 1;
      g.drawImage(skillSlotImage, slotBounds[slotX], slotBounds[slotY], 00);
      if (skillIcons[i] != null) g.drawImage(skillIcons[i], skillIconPos[slotX], skillIconPos[slotY], 00);
    }
    g.setClip(skillNumberBounds[2], skillNumberBounds[3], skillNumberBounds[0], skillNumberBounds[1]);
    g.drawImage(skillNumberImage, skillNumberBounds[4], skillNumberBounds[3], 00);
    g.setClip(skillNumberBounds[5], skillNumberBounds[6], skillNumberBounds[0], skillNumberBounds[1]);
    g.drawImage(skillNumberImage, skillNumberBounds[7], skillNumberBounds[6], 00);
    g.setClip(skillNumberBounds[8], skillNumberBounds[9], skillNumberBounds[0], skillNumberBounds[1]);
    g.drawImage(skillNumberImage, skillNumberBounds[10], skillNumberBounds[9], 00);
    g.setClip(skillNumberBounds[11], skillNumberBounds[12], skillNumberBounds[0], skillNumberBounds[1]);
    g.drawImage(skillNumberImage, skillNumberBounds[13], skillNumberBounds[12], 00);
  }

  private void drawSkillSlotsShifted(Graphics g, int dy) {
    for (byte i = 0; i < 4; ++i) {
      int slotX = i << 1, slotY = (i << 1) + 1;
      g.drawImage(skillSlotImage, slotBounds[slotX], slotBounds[slotY] + dy, 00);
      if (skillIcons[i] != null) g.drawImage(skillIcons[i], skillIconPos[slotX], skillIconPos[slotY] + dy, 00);
    }
    g.setClip(skillNumberBounds[2], skillNumberBounds[3] + dy, skillNumberBounds[0], skillNumberBounds[1]);
    g.drawImage(skillNumberImage, skillNumberBounds[4], skillNumberBounds[3] + dy, 00);
    g.setClip(skillNumberBounds[5], skillNumberBounds[6] + dy, skillNumberBounds[0], skillNumberBounds[1]);
    g.drawImage(skillNumberImage, skillNumberBounds[7], skillNumberBounds[6] + dy, 00);
    g.setClip(skillNumberBounds[8], skillNumberBounds[9] + dy, skillNumberBounds[0], skillNumberBounds[1]);
    g.drawImage(skillNumberImage, skillNumberBounds[10], skillNumberBounds[9] + dy, 00);
    g.setClip(skillNumberBounds[11], skillNumberBounds[12] + dy, skillNumberBounds[0], skillNumberBounds[1]);
    g.drawImage(skillNumberImage, skillNumberBounds[13], skillNumberBounds[12] + dy, 00);
  }

  /** 根据角色数值重算血条/蓝条宽度及 "当前/最大" 数字的图块偏移 */
  private void updateDigits() {
    byte[] tmp;
    int val, max;
    if (player.consumeStatsDirty()) {
      tmp = new byte[("29999".length() << 1) + 1];
      val = PlayerCharacter.getHp();
      max = PlayerCharacter.getMaxHp();
      hpBarWidth = (short)(hpImage.getWidth() * val / max);
      byte digitLimit = (byte)"29999".length();
      byte i;
      // The max value's digits fill the cells from the right edge first. Each stored value is the
      // cell's x minus digit × glyph width, and all of these must fit in a byte.
      for (i = 0; i < digitLimit; ++i) {
        tmp[i] = (byte)(hpNumberXs[i] - max % 10 * digitWidth);
        if ((max /= 10) == 0) break;
      }
      // The separator (glyph 10) goes in the cell after the max's highest digit, and the current
      // value's digits follow to the left.
      byte slash = (byte)(i + 1);
      tmp[slash] = (byte)(hpNumberXs[slash] - 10 * digitWidth);
      byte pos = (byte)(slash + 1);
      byte end = (byte)(digitLimit + pos);
      // For HP 57/120, glyph width 6 and cell 0 at x 100, the stored values are 100, 82, 82, then
      // 22 for the separator, 34 and 40. The six cells read "57/120".
      for (; pos < end; ++pos) {
        tmp[pos] = (byte)(hpNumberXs[pos] - val % 10 * digitWidth);
        if ((val /= 10) == 0) break;
      }
      hpDigits = null;
      // Sized to the cells actually written, so `drawHudLayer` draws no blank cells.
      hpDigits = new byte[pos + 1];
      for (; pos >= 0; --pos) hpDigits[pos] = tmp[pos];
      val = PlayerCharacter.getMp(); max = PlayerCharacter.getMaxMp();
      mpBarWidth = (short)(mpImage.getWidth() * val / max);
      for (i = 0; i < end; ++i) {
        tmp[i] = (byte)(mpNumberXs[i] - max % 10 * digitWidth);
        if ((max /= 10) == 0) break;
      }
      slash = (byte)(i + 1);
      tmp[slash] = (byte)(mpNumberXs[slash] - 10 * digitWidth);
      pos = (byte)(slash + 1);
      byte mpEnd = (byte)(end + pos);
      for (; pos < mpEnd; ++pos) {
        tmp[pos] = (byte)(mpNumberXs[pos] - val % 10 * digitWidth);
        if ((val /= 10) == 0) break;
      }
      mpDigits = null;
      mpDigits = new byte[pos + 1];
      for (; pos >= 0; --pos) mpDigits[pos] = tmp[pos];
      return;
    }
    int len;
    // Copies the first `digitCount(max)+1` entries (max digits and separator) from the current
    // `hpDigits`. This needs `hpDigits` built by an earlier full rebuild, and the max must be
    // unchanged since then.
    if (player.consumeHpDirty()) {
      tmp = new byte[("29999".length() << 1) + 1];
      val = PlayerCharacter.getHp();
      max = PlayerCharacter.getMaxHp();
      hpBarWidth = (short)(hpImage.getWidth() * val / max);
      len = ResourceLoader.digitCount((short)max) + 1;
      byte i;
      for (i = 0; i < len; ++i) tmp[i] = hpDigits[i];
      for (; i < tmp.length; ++i) {
        tmp[i] = (byte)(hpNumberXs[i] - val % 10 * digitWidth);
        if ((val /= 10) == 0) break;
      }
      // The array is replaced only when the number of current-value digits changes, for example
      // 100 falling to 99.
      if (i + 1 != hpDigits.length) { hpDigits = null; hpDigits = new byte[i + 1]; }
      for (; i >= 0; --i) hpDigits[i] = tmp[i];
    }
    // The same partial update as for HP, applied to the MP cells.
    if (player.consumeMpDirty()) {
      tmp = new byte[("29999".length() << 1) + 1];
      val = PlayerCharacter.getMp();
      max = PlayerCharacter.getMaxMp();
      mpBarWidth = (short)(mpImage.getWidth() * val / max);
      len = ResourceLoader.digitCount((short)max) + 1;
      byte i;
      for (i = 0; i < len; ++i) tmp[i] = mpDigits[i];
      for (; i < tmp.length; ++i) {
        tmp[i] = (byte)(mpNumberXs[i] - val % 10 * digitWidth);
        if ((val /= 10) == 0) break;
      }
      if (i + 1 != mpDigits.length) { mpDigits = null; mpDigits = new byte[i + 1]; }
      for (; i >= 0; --i) mpDigits[i] = tmp[i];
    }
  }

  /**
   * Requests a HUD slide. 0 and 1 apply at once. 2 and 5 start hiding unless the HUD is off or
   * that part is already hiding or hidden. 4 and 7 only reverse from their hiding or hidden states
   * and keep `transOffset`, so a reversal mid-slide continues from where it is. 8 shows everything
   * unless the HUD is off. 3 and 6 are ignored; only `drawHud` reaches them.
   */
  public final void setHudState(byte targetState) {
    switch (targetState) {
      case 00:
        transState = targetState; transOffset = 0; return;
      case 01:
        transState = targetState; transOffset = 0; return;
      case 02:
        switch (transState) {
          case 1: case 2: case 3: return;
          default: transState = targetState; transOffset = 0; return;
        }
      case 03: return;
      case 04:
        switch (transState) {
          case 2: transState = targetState; break;
          case 3: transState = targetState; return;
        }
        return;
      case 05:
        switch (transState) {
          case 1: case 5: case 6: return;
          default: transState = targetState; transOffset = 0; return;
        }
      case 06: return;
      case 07:
        switch (transState) {
          case 5: transState = targetState; break;
          case 6: transState = targetState; return;
        }
        return;
      case 8:
        if (transState != 1) { transState = 0; transOffset = 0; }
        return;
    }
  }

  /**
   * Ignored while the HUD is off. On the first draw the bar is filled to value/maxValue of
   * barWidth, so maxValue must not be zero; e.g. width 100, value 30, maxValue 60 fills 50 px.
   * Setting dialogTick to 0 shows the box for ten frames.
   */
  public final void showDialog(String text, short maxValue, short value) {
    if (transState == 1) return;
    dialogText = text; barFillWidth = maxValue; barValue = value; barDirty = true; dialogTick = 0;
  }

  /**
   * The clip is reset to the full screen before the hidden check, so later drawing never inherits
   * an earlier clip.
   */
  private void drawDialog(Graphics g) {
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    if (dialogTick == 10) return;
    if (barDirty) {
      // barFillWidth holds maxValue until this point and is replaced by the pixel width exactly
      // once per showDialog.
      barFillWidth = (short)(barWidth * barValue / barFillWidth);
      barDirty = false;
    }
    dialogFrame.drawFrame(g, dialogX, dialogY, 0);
    g.setColor(0xFFFFFF);
    g.drawString(dialogText, textX, textY, 17);
    g.setColor(00);
    // Paints the black bar background, then the fill as a 1-px bright top row over a darker body.
    g.fillRect(barX, barY, barWidth, barHeight);
    g.setColor(0xFFFA00);
    g.fillRect(barX, barY, barFillWidth, 01);
    g.setColor(0xFEB501);
    g.fillRect(barX, barY + 01, barFillWidth, barHeight - 01);
    ++dialogTick;
  }

  /* ===================================================================
   *  技能栏项绑定（物品/建筑）
   * ===================================================================*/
  private Image[] skillIcons = new Image[4];
  private Object[] skillBinds = new Object[4];
  private short[] skillIconPos = new short[8];
  private byte[] skillBindTypes = new byte[4];
  private short[] skillBindIds = new short[4];
  /**
   * Source rectangles (x, y, w, h) in the item icon sheet, indexed by item type minus 17, so only
   * item types 17–20 can be bound.
   */
  private static final short[][] skillSlotRects = {
    {35, 142, 10, 16}, {18, 63, 12, 16}, {32, 126, 10, 16}, {16, 96, 12, 16}
  };

  /**
   * A building in the target slot is released first. An item already bound elsewhere is moved into
   * this slot, clearing its old slot; rebinding to the same slot does nothing. Otherwise the icon
   * is cropped from the item sheet, any item previously in the slot is marked unbound, and the new
   * item is marked bound.
   */
  public final void bindSkill(Item item, byte slotIndex) {
    short[] rect = skillSlotRects[item.getType() - 17];
    if (skillBinds[slotIndex] != null && skillBindTypes[slotIndex] == 01) {
      ActionFactory af = ActionFactory.getInstance();
      af.release((Building)skillBinds[slotIndex]);
      skillBinds[slotIndex] = null;
      af.refresh();
    }
    if (item.isBound()) {
      for (byte i = 0; i < 4; ++i) {
        if (item.equals(skillBinds[i])) {
          if (i == slotIndex) return; else {
            if (skillBinds[slotIndex] != null && skillBindTypes[slotIndex] == 00) {
              ((Item)skillBinds[slotIndex]).setBound(false);
            }
            skillIcons[slotIndex] = null; skillBinds[slotIndex] = null;
            skillIcons[slotIndex] = skillIcons[i];
            skillBinds[slotIndex] = skillBinds[i];
            skillIcons[i] = null; skillBinds[i] = null;
            break;
          }
        }
      }
    } else {
      skillIcons[slotIndex] = null;
      skillIcons[slotIndex] = Image.createImage(ActorManager.getInstance().getItemIconImage(),
        rect[0], rect[1], rect[2], rect[3], 00);
      if (skillBinds[slotIndex] != null && skillBindTypes[slotIndex] == 00) {
        ((Item)skillBinds[slotIndex]).setBound(false);
      }
      skillBinds[slotIndex] = null;
      skillBinds[slotIndex] = item;
      item.setBound(true);
    }
    // Centres the icon in the slot; a 24-px slot with a 10-px icon gives an offset of 7.
    skillIconPos[slotIndex << 1] = (short)(slotBounds[slotIndex << 1]
      + (skillSlotImage.getWidth() - rect[2] >> 1));
    skillIconPos[(slotIndex << 1) + 1] = (short)(slotBounds[(slotIndex << 1) + 1]
      + (skillSlotImage.getHeight() - rect[3] >> 1));
    skillBindTypes[slotIndex] = 00; skillBindIds[slotIndex] = item.getId();
  }

  /**
   * Binds skill `bindId` to a slot, cropping its icon from column `bindId` of `img`. If that skill
   * is already in another slot it is moved, and any building it displaces is released. Otherwise
   * `ActionFactory.create` receives the slot's current building, or null, and its result becomes
   * the binding. An item in the target slot is marked unbound first.
   */
  public final void bindSkillImage(Image img, short w, short h, byte bindId, byte slotIndex) {
    boolean replaced = false;
    byte replacedIndex = 0;
    for (byte i = 0; i < 4; ++i) {
      if (skillBindIds[i] == bindId && skillBindTypes[i] == 01
          && skillIcons[i] != null && skillBinds[i] != null) {
        if (slotIndex == i) return; else { replaced = true; replacedIndex = i; break; }
      }
    }
    skillIconPos[slotIndex << 1] = (short)(slotBounds[slotIndex << 1]
      + (skillSlotImage.getWidth() - w >> 1));
    skillIconPos[(slotIndex << 1) + 1] = (short)(slotBounds[(slotIndex << 1) + 1]
      + (skillSlotImage.getHeight() - h >> 1));
    if (skillBinds[slotIndex] != null && skillBindTypes[slotIndex] == 00) {
      ((Item)skillBinds[slotIndex]).setBound(false); skillBinds[slotIndex] = null;
    }
    if (replaced) {
      Building oldB = null;
      if (skillBinds[slotIndex] != null && skillBindTypes[slotIndex] == 01)
        oldB = (Building)skillBinds[slotIndex];
      skillIcons[slotIndex] = null;
      skillIcons[slotIndex] = skillIcons[replacedIndex];
      skillBinds[slotIndex] = null;
      skillBinds[slotIndex] = skillBinds[replacedIndex];
      skillIcons[replacedIndex] = null; skillBinds[replacedIndex] = null;
      if (oldB != null) { ActionFactory af = ActionFactory.getInstance(); af.release(oldB); af.refresh(); }
    } else {
      skillIcons[slotIndex] = null;
      skillIcons[slotIndex] = Image.createImage(img, bindId * w, 0, w, h, 00);
      ActionFactory af = ActionFactory.getInstance();
      skillBinds[slotIndex] = af.create(ActionFactory.skillActions[bindId], player,
        (Building)skillBinds[slotIndex]);
      af.refresh();
    }
    skillBindTypes[slotIndex] = 01; skillBindIds[slotIndex] = bindId;
  }

  /**
   * -1 for empty slots and item slots; for a skill slot, -2 while the player's combat is active,
   * otherwise the skill's mode from `ActionFactory.skillModes`.
   */
  public final byte getSkillState(byte slot) {
    if (skillIcons[slot] == null || skillBinds[slot] == null) return -1;
    switch (skillBindTypes[slot]) {
      case 00: return -1;
      case 01: return player.isCombatActive() ? -2 : ActionFactory.skillModes[skillBindIds[slot]];
    }
    return -1;
  }

  /**
   * The skill's cost for skill slots, 0 for empty or item slots.
   */
  public final short getSkillValue(byte slot) {
    if (skillIcons[slot] == null || skillBinds[slot] == null) return 0;
    switch (skillBindTypes[slot]) {
      case 00: return 0;
      case 01: return ActionFactory.skillCosts[skillBindIds[slot]];
    }
    return 0;
  }

  /**
   * An item that reports a successful `use` is removed from the actor manager's item list and
   * cleared from the slot. A skill activates at the player's position.
   */
  public final void useSkill(byte slot) {
    switch (skillBindTypes[slot]) {
      case 00:
        if (skillIcons[slot] != null && ((Item)skillBinds[slot]).use()) {
          ActorManager.getInstance().getItems().removeElement(skillBinds[slot]);
          skillIcons[slot] = null; skillBinds[slot] = null;
        }
        return;
      case 01:
        if (skillIcons[slot] != null)
          ((Building)skillBinds[slot]).activate(player.getX(), player.getY());
        return;
    }
  }

  /**
   * Clears every item slot holding this item; the item's bound flag is not changed here.
   */
  public final void unbindSkill(Item item) {
    for (byte i = 0; i < 4; ++i) {
      if (skillBinds[i] != null && skillBindTypes[i] == 00 && skillBinds[i].equals(item)) {
        skillIcons[i] = null; skillBinds[i] = null;
      }
    }
  }

  /**
   * Leaves the slot's type and id unchanged, and does not release a bound building.
   */
  public final void clearSkillSlot(byte slot) { skillIcons[slot] = null; skillBinds[slot] = null; }

  public final Building getSkillBinding(byte slot) {
    if (skillBindTypes[slot] == 01 && skillBinds[slot] != null)
      return (Building)skillBinds[slot];
    return null;
  }

  /**
   * Writes four records of byte type and short id, with empty slots as -1 and 0; `loadSkills`
   * reads the same layout.
   */
  public final void saveSkills(DataOutputStream dos) {
    try {
      for (byte i = 0; i < 4; ++i) {
        if (skillBinds[i] == null) { dos.writeByte(-1); dos.writeShort(0); }
        else { dos.writeByte(skillBindTypes[i]); dos.writeShort(skillBindIds[i]); }
      }
    } catch (IOException ex) {}
  }

  /**
   * Reads the four records written by `saveSkills` and rebinds them in slot order. Type -1 matches
   * neither case, so the slot stays empty. Skill icons use the size stored at entries 60 and 61 of
   * `/ui/ui_menu3.ui`.
   */
  public final void loadSkills(DataInputStream dis) {
    Image img = null;
    short[] skillData = ResourceLoader.readShortArray("/ui/ui_menu3.ui");
    try { img = Image.createImage("/ui/skill_ico.png"); } catch (IOException ex) {}
    try {
      for (byte i = 0; i < 4; ++i) {
        skillIcons[i] = null; skillBinds[i] = null;
        skillBindTypes[i] = dis.readByte(); skillBindIds[i] = dis.readShort();
        switch (skillBindTypes[i]) {
          case 00: bindSkill(ActorManager.getInstance().getItem(skillBindIds[i]), i); break;
          case 01: bindSkillImage(img, skillData[60], skillData[61], (byte)skillBindIds[i], i); break;
        }
      }
    } catch (IOException ex) {}
  }

  public final void clearAllSkills() {
    for (byte i = 0; i < skillIcons.length; ++i) { skillIcons[i] = null; skillBinds[i] = null; }
  }

  /* ===================================================================
   *  Popup 弹出窗管理
   * ===================================================================*/
  public static int halfHeight;
  private Vector popups = new Vector();

  /**
   * Popups are drawn in list order, so later ones paint over earlier ones; finished popups are
   * removed after their last draw without skipping the next one.
   */
  public final void drawPopups(Graphics g) {
    int count = popups.size();
    halfHeight = Game.screenHeight >> 1;
    for (int i = 0; i < count; ++i) {
      Popup p = (Popup)popups.elementAt(i);
      p.draw(g);
      if (p.isFinished()) { popups.removeElementAt(i); --i; --count; }
    }
  }

  /**
   * Re-adding an existing popup moves it to the end, so it is drawn on top.
   */
  public final void addPopup(Popup p) {
    if (popups.contains(p)) popups.removeElement(p);
    popups.addElement(p);
  }

  public final void clearPopups() { popups.removeAllElements(); }
  public final Vector getPopups() { return popups; }

  public final void removePopupsOfType(byte type) {
    int count = popups.size();
    for (int i = 0; i < count; ++i) {
      Popup p = (Popup)popups.elementAt(i);
      if (p.getType() == type) { popups.removeElementAt(i); --i; --count; }
    }
  }

  /* ===================================================================
   *  渲染缓存
   * ===================================================================*/
  private Vector pendingRenders = new Vector();
  private Hashtable spriteCache = new Hashtable();

  public final void clearCaches() {
    pendingRenders.removeAllElements();
    spriteCache.clear();
  }

  /**
   * Also drops the object from the pending list, so an animation removed by key stops being handed
   * out.
   */
  public final void removeCachedObject(String key) {
    Object obj = spriteCache.get(key);
    spriteCache.remove(key);
    if (pendingRenders.contains(obj)) pendingRenders.removeElement(obj);
  }

  public final Object getCachedObject(String key) { return spriteCache.get(key); }

  public final void putCachedObject(String key, Object obj) { spriteCache.put(key, obj); }

  /**
   * `from` must be present: a missing key yields null, and `Hashtable.put` throws
   * `NullPointerException` on a null value.
   */
  public final void copyCacheEntry(String from, String to) {
    spriteCache.remove(to);
    spriteCache.put(to, spriteCache.get(from));
  }

  /**
   * Marks the `SpriteRenderer` dirty when adding, so the new animation gets picked up.
   */
  private void addPendingRender(CursorSprite sprite) {
    pendingRenders.addElement(sprite);
    SpriteRenderer.getInstance().markDirty();
  }

  /** 从数据加载 Sprite 并缓存 */
  public final void loadSpriteFromData(short[] data, int startIdx) {
    String[] strParts = ResourceLoader.readPackedStrings(data, startIdx, 2);
    if (startIdx == 2) {
      putCachedObject(strParts[1], new Sprite(strParts[0]));
    } else {
      putCachedObject(strParts[2], new Sprite(strParts[0], strParts[1]));
    }
  }

  /** 用缓存的 Sprite 按数据创建动画 */
  public final void loadRenderFromData(short[] data) {
    // `data[1]` is the key's length in shorts, starting at index 2. The four shorts after the key
    // go to `CursorSprite`; nothing happens if the key is not cached.
    String key = ResourceLoader.shortsToString(data, 2, 2 + data[1]);
    int idx = 2 + data[1];
    Sprite sprite;
    if ((sprite = (Sprite)getCachedObject(key)) != null) {
      CursorSprite cs = new CursorSprite(sprite, data[idx], data[idx + 1], data[idx + 2], (byte)data[idx + 3]);
      addPendingRender(cs);
    }
  }

  /** 加载精灵标签渲染 */
  public final void loadLabeledRender(short[] data) {
    String[] parts = ResourceLoader.readPackedStrings(data, 2, 2);
    Sprite sprite;
    // The last three shorts go to CursorSprite. The animation is also cached under the second
    // string so removeCachedObject can stop it.
    if ((sprite = (Sprite)getCachedObject(parts[0])) == null) return;
    int last = data.length - 1;
    CursorSprite cs = new CursorSprite(sprite, data[last - 2], data[last - 1], data[last], (byte)-1);
    spriteCache.put(parts[1], cs);
    addPendingRender(cs);
  }

  /** 在 Actor 位置（找不到时用数据坐标）创建 /is 动画 */
  public final void loadGroundRender(short[] data, short mode) {
    Sprite sp;
    if ((sp = (Sprite)getCachedObject("s/i")) == null) {
      sp = new Sprite("/is");
      putCachedObject("s/i", sp);
    }
    String[] parts = ResourceLoader.readPackedStrings(data, 2, 2);
    Actor actor;
    CursorSprite cs;
    if ((actor = ActorRegistry.getInstance().findActor(parts[0])) == null) {
      int li = data.length - 1;
      cs = new CursorSprite(sp, data[li - 1], data[li], mode, (byte)-1);
    } else {
      cs = new CursorSprite(sp, actor.position[0], actor.position[1], mode, (byte)-1);
    }
    spriteCache.put(parts[1], cs);
    addPendingRender(cs);
  }

  /** 清除已结束的动画，返回仍在播放的动画（无则返回 null） */
  public final CursorSprite[] takePendingRenders() {
    int count;
    if ((count = pendingRenders.size()) == 0) return null;
    for (int i = count - 1; i >= 0; --i) {
      if (!((CursorSprite)pendingRenders.elementAt(i)).isActive()) pendingRenders.removeElementAt(i);
    }
    CursorSprite[] result = new CursorSprite[pendingRenders.size()];
    for (int i = result.length - 1; i >= 0; --i) {
      result[i] = (CursorSprite)pendingRenders.elementAt(i);
    }
    return result;
  }

  /* ===================================================================
   *  Menu 菜单
   * ===================================================================*/
  private String questLog = "";
  private GameMenu menuManager;

  public final String getQuestLog() { return questLog; }
  public final void setQuestLog(String log) { questLog = log; }
  /**
   * Each of these calls forwards to `menuManager`, which is null until `loadImages` has run.
   */
  public final void handleMenuKey(int keyCode) { menuManager.handleKey(keyCode); }
  public final void drawMenu(Graphics g) { menuManager.paint(g); }
  public final void drawJobScreen(Graphics g) { menuManager.paintJobMenu(g); }
  public final void handleJobKey(int keyCode) { menuManager.handleJobMenu(keyCode); }
  public final void setMenuPage(int page) { menuManager.openMenu(page); }
  public final boolean isMenuItemVisible(int idx) { return menuManager.selectPurchase(idx); }
  public final void drawShop(Graphics g) { menuManager.paintShopList(g); }
  public final void handleShopKey(int keyCode) { menuManager.handleShopKey(keyCode); }
  public final void openShop(short[] shopItems) { menuManager.openShop(shopItems); }
  public final void drawSaveSlots(Graphics g, String title) { menuManager.paintSaveSlots(g, title); }
  public final void handleSaveSlotKey(int keyCode) { menuManager.handleSlotChoiceKey(keyCode); }

  /* ===================================================================
   *  UI 精灵与特效缓存
   * ===================================================================*/
  private static final String[] uiImagePaths = { "/ui/game_ui", "/ui/talk_ico" };
  private Sprite uiSprite;
  private CursorSprite cachedEffect;
  private byte uiIndex = -1, cachedIndex = -1;
  private boolean cacheEnabled = true;

  /**
   * A one-entry cache. A new index rebuilds the effect only while caching is enabled; while
   * disabled, a different index returns null and the old effect is kept for its own index.
   */
  public final CursorSprite getCachedEffect(byte idx) {
    if (idx != cachedIndex && cacheEnabled) {
      cachedIndex = idx; cachedEffect = null;
      cachedEffect = new CursorSprite(getUiSprite(idx), 0, 0, 1, (byte)-1);
    }
    return cachedIndex != idx ? null : cachedEffect;
  }

  /**
   * The same one-entry rule as `getCachedEffect`: a new index loads a new sprite only while
   * caching is enabled, and returns null otherwise.
   */
  public final Sprite getUiSprite(byte idx) {
    if (idx != uiIndex && cacheEnabled) {
      uiIndex = idx; uiSprite = null;
      uiSprite = new Sprite(uiImagePaths[idx]);
    }
    return uiIndex != idx ? null : uiSprite;
  }

  public final void setCacheEnabled(boolean flag) { cacheEnabled = flag; }
}
