/**
 * Tests a box (left, top, right, bottom, edges inclusive) against the solid cells of ObjectLayer.
 * check returns 2 when the box is free, 1 when the whole leading edge in the direction of travel
 * (0 down, 1 left, 2 up, 3 right) is blocked, and 0 when only part of it is, so that the mover can
 * slide round the corner.
 */
public final class CollisionChecker
{
  private static CollisionChecker instance = new CollisionChecker();
  private static final byte SLIDE = 2;

  private CollisionChecker()
  {
  }

  public static CollisionChecker getInstance()
  {
    return instance;
  }

  private static int step()
  {
    return Camera.getInstance().getStep();
  }

  public final byte check(int left, int top, int right, int bottom, byte direction)
  {
    int s = step();
    ObjectLayer layer = ObjectLayer.getInstance();
    int solid = 0;
    for (int row = floorDiv(top, s); row <= floorDiv(bottom, s); row++) {
      for (int col = floorDiv(left, s); col <= floorDiv(right, s); col++) {
        if (layer.isSolid(col, row)) {
          solid++;
        }
      }
    }
    if (solid == 0) {
      return 2;
    }
    byte[] edge = edgeCells(left, top, right, bottom, direction);
    return (byte)(edge == null || (edge[0] != 0 && edge[edge.length - 1] != 0) ? 1 : 0);
  }

  /**
   * The nudge that slides a box of the given position and size round a corner: down, left, up
   * and right amounts, toward the free end of the blocked leading edge.
   */
  public final byte[] computeDeltas(short x, short y, short width, short height, byte direction)
  {
    byte[] deltas = new byte[4];
    int left = x, top = y, right = x + width, bottom = y + height;
    switch (direction)
    {
    case 0: top += SLIDE; bottom += SLIDE; break;
    case 1: left -= SLIDE; right -= SLIDE; break;
    case 2: top -= SLIDE; bottom -= SLIDE; break;
    case 3: left += SLIDE; right += SLIDE; break;
    }
    byte[] edge = edgeCells(left, top, right, bottom, direction);
    if (edge == null) {
      return deltas;
    }
    boolean firstFree = edge[0] == 0;
    switch (direction)
    {
    case 0:
    case 2:
      deltas[firstFree ? 1 : 3] = SLIDE;
      break;
    case 1:
    case 3:
      deltas[firstFree ? 2 : 0] = SLIDE;
      break;
    }
    return deltas;
  }

  /** Solid flags (1 or 0) of the cells along the leading edge, or null for no direction. */
  private static byte[] edgeCells(int left, int top, int right, int bottom, byte direction)
  {
    int s = step();
    ObjectLayer layer = ObjectLayer.getInstance();
    boolean vertical = direction == 0 || direction == 2;
    if (direction < 0 || direction > 3) {
      return null;
    }
    int fixed = floorDiv(direction == 0 ? bottom : direction == 1 ? left : direction == 2 ? top : right, s);
    int from = floorDiv(vertical ? left : top, s);
    int to = floorDiv(vertical ? right : bottom, s);
    byte[] edge = new byte[to - from + 1];
    for (int i = from; i <= to; i++) {
      edge[i - from] = (byte)((vertical ? layer.isSolid(i, fixed) : layer.isSolid(fixed, i)) ? 1 : 0);
    }
    return edge;
  }

  private static int floorDiv(int a, int b)
  {
    return a >= 0 ? a / b : -((-a + b - 1) / b);
  }

  /** Pixels the bottom edge can still move down inside its cell. */
  public static byte bottomEdge(short bottom)
  {
    return (byte)(step() - 1 - bottom % step());
  }

  public static byte leftEdge(short left)
  {
    return (byte)(left % step());
  }

  public static byte topEdge(short top)
  {
    return (byte)(top % step());
  }

  public static byte rightEdge(short right)
  {
    return (byte)(step() - 1 - right % step());
  }
}
