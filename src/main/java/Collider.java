import javax.microedition.lcdui.Graphics;

/**
 * The player's figure, sprite /r/p. The animation follows the player's mode and facing through
 * the job's table of (mode, first animation) byte pairs, with one animation per facing (down,
 * left, up, right). A cell row above 0 shows that animation instead (menu and job previews), and a
 * weapon index above 0 draws that frame of the sprite over the figure. sizes holds the offset and
 * size of the player's collision box.
 */
public final class Collider extends CursorSprite
{
  public short[] sizes = {0, 0, 13, 11};
  private byte[] table = new byte[0];
  private short state;
  private byte facing;
  private short cellRow;
  private byte cellCol;
  private short weapon;
  private short offsetX;
  private short offsetY;
  private boolean mounted;
  private boolean enabled = true;
  private boolean statusShown;
  private int passesSeen;

  public Collider()
  {
    super(new Sprite("/r/p"), 0, 0, 0, (byte)-1);
    this.bounds[2] = (short)(this.bounds[0] + this.sizes[2]);
    this.bounds[3] = (short)(this.bounds[1] + this.sizes[3]);
  }

  public final void loadJob(int job, byte[] animTable)
  {
    this.table = animTable;
    setMode(this.state, this.facing);
  }

  private int animation()
  {
    if (this.cellRow > 0) {
      return this.cellRow + this.cellCol;
    }
    for (int i = 0; i + 1 < this.table.length; i += 2) {
      if (this.table[i] == this.state) {
        return this.table[i + 1] + this.facing;
      }
    }
    return this.facing;
  }

  public final void setMode(short mode, byte facing)
  {
    this.state = mode;
    this.facing = facing;
    setMode(animation());
  }

  public final void setState(short mode)
  {
    setMode(mode, this.facing);
  }

  public final short getAnimState()
  {
    return this.state;
  }

  /** True once for each pass the animation completes. */
  public final boolean passEnded()
  {
    if (this.passes == this.passesSeen) {
      return false;
    }
    this.passesSeen = this.passes;
    return true;
  }

  protected final void advanceFrame()
  {
    super.advanceFrame();
    // The beast (mode 34) is ridden once its call has played.
    if (this.state == 34 && this.ready) {
      this.mounted = true;
    }
  }

  public final boolean isMounted()
  {
    return this.mounted;
  }

  public final void setMounted(boolean mounted)
  {
    this.mounted = mounted;
  }

  /** The current frame's hit boxes relative to the player, a copy the caller may change. */
  public final short[] getHitBoxes()
  {
    short[] box = this.sprite.getHitBoxes(this.frame);
    if (box == null) {
      return null;
    }
    short[] copy = new short[box.length];
    System.arraycopy(box, 0, copy, 0, box.length);
    return copy;
  }

  public final void setX(short x)
  {
    moveTo(x, this.bounds[1]);
  }

  public final void setY(short y)
  {
    moveTo(this.bounds[0], y);
  }

  public final void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /** Shows the status overlay (HudRenderer's "a/n") over the figure while a phase runs. */
  public final void setStatusShown(boolean statusShown)
  {
    this.statusShown = statusShown;
  }

  public final void setWeapon(short weapon)
  {
    this.weapon = weapon;
  }

  public final void setCell(short row, byte col)
  {
    this.cellRow = row;
    this.cellCol = col;
    setMode(animation());
  }

  public final short getCellRow()
  {
    return this.cellRow;
  }

  public final byte getCellCol()
  {
    return this.cellCol;
  }

  public final void setOffset(short x, short y)
  {
    this.offsetX = x;
    this.offsetY = y;
  }

  public final short getOffsetX()
  {
    return this.offsetX;
  }

  public final short getOffsetY()
  {
    return this.offsetY;
  }

  /** Menus draw the figure at the preview offset when one is set, else at its position. */
  public final void draw(Graphics g, int viewX, int viewY)
  {
    int x = this.bounds[0], y = this.bounds[1];
    if (this.offsetX != 0 || this.offsetY != 0)
    {
      x = this.offsetX;
      y = this.offsetY;
    }
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    this.sprite.drawFrame(g, x - viewX, y - viewY, this.frame);
    if (this.weapon > 0) {
      this.sprite.drawFrame(g, x - viewX, y - viewY, this.weapon);
    }
    advanceFrame();
  }

  public final void render(Graphics g, int viewX, int viewY)
  {
    if (!this.enabled)
    {
      advanceFrame();
      return;
    }
    draw(g, viewX, viewY);
    CursorSprite overlay;
    if (this.statusShown && (overlay = (CursorSprite)HudRenderer.getInstance().getCachedObject("a/n")) != null) {
      overlay.draw(g, viewX - this.bounds[0], viewY - this.bounds[1]);
    }
  }
}
