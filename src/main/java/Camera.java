import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view onto the level's ground layer: a grid of cells cut from the level's tile image. x and y
 * are the world position of the screen's top-left corner, kept within limits that default to the
 * map and that scripts can narrow (saveState/restore).
 */
public final class Camera
{
  private static Camera instance = new Camera();
  private short viewWidth;
  private short viewHeight;
  private byte step;
  private Image tiles;
  private short tileColumns;
  private short[] cells;
  private short columns;
  private short rows;
  private int x;
  private int y;
  /** Scroll limits: smallest x, smallest y, largest x, largest y. */
  private int[] limits = new int[4];

  private Camera()
  {
  }

  public static Camera getInstance()
  {
    return instance;
  }

  public final void setViewport(short width, int height, int step)
  {
    this.viewWidth = width;
    this.viewHeight = (short)height;
    this.step = (byte)step;
  }

  /** levelTiles holds the column and row counts, then one tile index per cell (-1 for none). */
  public final void loadMap(Image tileImage, short[] levelTiles)
  {
    this.tiles = tileImage;
    this.tileColumns = (short)(tileImage.getWidth() / this.step);
    this.columns = levelTiles[0];
    this.rows = levelTiles[1];
    this.cells = levelTiles;
    this.limits[0] = 0;
    this.limits[1] = 0;
    this.limits[2] = Math.max(0, this.columns * this.step - this.viewWidth);
    this.limits[3] = Math.max(0, this.rows * this.step - this.viewHeight);
    this.x = 0;
    this.y = 0;
  }

  public final short getColumns()
  {
    return this.columns;
  }

  public final short getRows()
  {
    return this.rows;
  }

  public final byte getStep()
  {
    return this.step;
  }

  public final int getX()
  {
    return this.x;
  }

  public final int getY()
  {
    return this.y;
  }

  public final int getRowStart()
  {
    return Math.max(0, this.y / this.step);
  }

  public final int getRowEnd()
  {
    return Math.min(this.rows, (this.y + this.viewHeight) / this.step + 1);
  }

  /**
   * Scrolls by dx, dy within the limits and returns the size of the part that could not be
   * scrolled: the player moves that much on screen once the view stops at an edge.
   */
  public final int moveBy(int dx, int dy)
  {
    int nx = Math.max(this.limits[0], Math.min(this.limits[2], this.x + dx));
    int ny = Math.max(this.limits[1], Math.min(this.limits[3], this.y + dy));
    int rest = Math.abs(dx - (nx - this.x)) + Math.abs(dy - (ny - this.y));
    this.x = nx;
    this.y = ny;
    return rest;
  }

  public final int[] saveState()
  {
    int[] state = new int[4];
    System.arraycopy(this.limits, 0, state, 0, 4);
    return state;
  }

  /** Sets the scroll limits; settle then brings the view inside them. */
  public final void restore(short[] state)
  {
    for (int i = 0; i < 4; i++) {
      this.limits[i] = state[i];
    }
  }

  /** True once a map is loaded. */
  public final boolean isReady()
  {
    return this.cells != null;
  }

  /**
   * Brings the view inside its limits, by at most one cell a call, so that narrowed limits pan
   * the view there; the player's screen position follows.
   */
  public final void settle()
  {
    int dx = Math.max(-this.step, Math.min(this.step, Math.max(this.limits[0], Math.min(this.limits[2], this.x)) - this.x));
    int dy = Math.max(-this.step, Math.min(this.step, Math.max(this.limits[1], Math.min(this.limits[3], this.y)) - this.y));
    if (dx != 0 || dy != 0)
    {
      this.x += dx;
      this.y += dy;
      PlayerCharacter.getInstance().updateCamera();
    }
  }

  /** Draws the ground cells in view, moved by the shake offset. */
  public final void render(Graphics g, short shakeX, short shakeY)
  {
    if (this.cells == null) {
      return;
    }
    int colEnd = Math.min(this.columns, (this.x + this.viewWidth) / this.step + 1);
    for (int row = getRowStart(); row < getRowEnd(); row++) {
      for (int col = Math.max(0, this.x / this.step); col < colEnd; col++) {
        drawCell(g, this.cells[2 + row * this.columns + col], col * this.step - this.x + shakeX, row * this.step - this.y + shakeY);
      }
    }
  }

  /** Draws tile number tile of the level image at a screen position; a negative tile is empty. */
  final void drawCell(Graphics g, int tile, int sx, int sy)
  {
    if (tile < 0) {
      return;
    }
    g.setClip(sx, sy, this.step, this.step);
    g.drawImage(this.tiles, sx - tile % this.tileColumns * this.step, sy - tile / this.tileColumns * this.step, Graphics.TOP | Graphics.LEFT);
  }
}
