/**
 * Which map cells block movement. Each cell's value has bit 0x1000 set when it is solid; its low
 * twelve bits are the tile Board draws there (index plus one, 0 for none).
 */
public final class ObjectLayer
{
  private static ObjectLayer instance = new ObjectLayer();
  private short[] cells;

  private ObjectLayer()
  {
  }

  public static ObjectLayer getInstance()
  {
    return instance;
  }

  public final void load(short[] objects)
  {
    this.cells = objects;
  }

  /** Cells outside the map are solid. */
  public final boolean isSolid(int col, int row)
  {
    Camera camera = Camera.getInstance();
    if (col < 0 || row < 0 || col >= camera.getColumns() || row >= camera.getRows()) {
      return true;
    }
    return (this.cells[row * camera.getColumns() + col] & 0x1000) != 0;
  }
}
