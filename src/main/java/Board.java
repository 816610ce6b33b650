import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's two upper layers, drawn one map row at a time so that sprites interleave with them:
 * layer 0 is the decoration under every sprite, layer -128 the objects (walls, trees, roofs) of a
 * row, drawn after the sprites standing above that row.
 */
public final class Board
{
  private static Board instance = new Board();
  private short[] decoration;
  private short[] objects;
  private boolean objectsOnly;

  private Board()
  {
  }

  public static Board getInstance()
  {
    return instance;
  }

  /**
   * decoration holds a tile index per cell (-1 for none); objects holds ObjectLayer's values,
   * whose low twelve bits are the tile index plus one. With objectsOnly the decoration is not
   * drawn. The tiles are cut from the image Camera.loadMap was given, the same one.
   */
  public final void load(Image tileImage, short[] decoration, short[] objects, boolean objectsOnly)
  {
    this.decoration = decoration;
    this.objects = objects;
    this.objectsOnly = objectsOnly;
  }

  public final void drawRow(Graphics g, int shakeX, int shakeY, int row, byte layer)
  {
    Camera camera = Camera.getInstance();
    int step = camera.getStep();
    int columns = camera.getColumns();
    int colEnd = Math.min(columns, (camera.getX() + Game.screenWidth) / step + 1);
    for (int col = Math.max(0, camera.getX() / step); col < colEnd; col++)
    {
      int sx = col * step - camera.getX() + shakeX;
      int sy = row * step - camera.getY() + shakeY;
      if (layer == 0)
      {
        if (!this.objectsOnly) {
          camera.drawCell(g, this.decoration[row * columns + col], sx, sy);
        }
      }
      else
      {
        camera.drawCell(g, (this.objects[row * columns + col] & 0xFFF) - 1, sx, sy);
      }
    }
  }
}
