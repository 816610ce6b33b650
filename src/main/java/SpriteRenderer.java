/*
 * Draws the game world each frame from the Vectors held by the actor, creature, building and
 * effect singletons. It puts them, the pending HUD sprites and the player into one array and sorts
 * it by top edge. It then draws board rows between sprites so that rows lower on screen cover the
 * sprites above them. The sorted order is cached for the next frame, and markDirty forces a
 * rebuild.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer
{
  private static SpriteRenderer instance = new SpriteRenderer();
  private Vector staticItems;
  private Vector dynamicItems;
  private Vector buildings;
  private Vector effects;
  private Vector cache;
  private Camera camera;
  private Board board;
  private PlayerCharacter player;
  private boolean dirty = false;

  private SpriteRenderer()
  {
    this.staticItems = ActorRegistry.getInstance().getActors();
    this.dynamicItems = ActorRegistry2.getInstance().getCreatures();
    this.buildings = ActionFactory.getInstance().getBuildings();
    this.effects = ActorManager.getInstance().getEffects();
    this.cache = new Vector();
    this.camera = Camera.getInstance();
    this.board = Board.getInstance();
    this.player = PlayerCharacter.getInstance();
  }

  public static final SpriteRenderer getInstance()
  {
    return instance;
  }

  public final void render(Graphics paintable, int shakeX, int shakeY)
  {
    int staticCount = this.staticItems.size();
    int dynamicCount = this.dynamicItems.size();
    int buildingCount = this.buildings.size();
    int effectCount = this.effects.size();
    // A shake offset equal to the screen width leaves out static items and effects.
    if (shakeX == Game.screenWidth)
    {
      staticCount = 0;
      effectCount = 0;
    }
    // Space for buildings is the sum of getPartCount over active buildings.
    int buildingParts = 0;
    for (int n1 = 0; n1 < buildingCount; n1++)
    {
      Building building;
      if ((building = (Building)this.buildings.elementAt(n1)).isActive()) {
        buildingParts += building.getPartCount();
      }
    }
    int hudCount = 0;
    CursorSprite[] hudItems;
    if ((hudItems = HudRenderer.getInstance().takePendingRenders()) != null) {
      hudCount = hudItems.length;
    }
    // The extra last slot holds the player's movement sprite.
    CursorSprite[] sprites = new CursorSprite[staticCount + dynamicCount + buildingParts + effectCount + hudCount + 1];
    // The previous frame's sorted order is reused when nothing marked the renderer dirty and the
    // slot count is unchanged. That order is nearly sorted already, so the sort below usually ends
    // after one pass.
    if ((this.dirty) || (this.cache.size() != sprites.length))
    {
      int limit = staticCount;
      short pos;
      for (pos = 0; pos < limit; pos++) {
        sprites[pos] = ((CursorSprite)this.staticItems.elementAt(pos));
      }
      limit += dynamicCount;
      int n4 = 0;
      for (; pos < limit; n4++)
      {
        sprites[pos] = ((CursorSprite)this.dynamicItems.elementAt(n4));
        pos++;
      }
      for (short n5 = 0; n5 < buildingCount; n5++)
      {
        CursorSprite[] parts = ((Building)this.buildings.elementAt(n5)).getParts();
        for (int i2 = 0; i2 < parts.length; i2++)
        {
          sprites[pos] = parts[i2];
          pos++;
        }
      }
      for (byte n6 = 0; n6 < effectCount; n6++)
      {
        sprites[pos] = ((CursorSprite)this.effects.elementAt(n6));
        pos++;
      }
      for (byte n7 = 0; n7 < hudCount; n7++)
      {
        sprites[pos] = hudItems[n7];
        pos++;
      }
      sprites[(sprites.length - 1)] = this.player.getMovement();
    }
    else
    {
      int cached = this.cache.size();
      for (int i5 = 0; i5 < cached; i5++) {
        sprites[i5] = ((CursorSprite)this.cache.elementAt(i5));
      }
    }
    this.cache.removeAllElements();
    int sorted = 0;
    int total = sprites.length;
    // Bubble sort by top edge (bounds[1]), moving toward the front. Equal tops keep their order,
    // and the sort stops after a pass with no swap. Example: tops 30, 10, 20 become 10, 30, 20
    // after the first pass and 10, 20, 30 after the second.
    for (int i3 = 0; (i3 < total - 1) && (sorted == 0); i3++)
    {
      sorted = 1;
      for (int i6 = total - 1; i6 > i3; i6--) {
        if (sprites[i6].bounds[1] < sprites[(i6 - 1)].bounds[1])
        {
          CursorSprite temp = sprites[i6];
          sprites[i6] = sprites[(i6 - 1)];
          sprites[(i6 - 1)] = temp;
          sorted = 0;
        }
      }
    }
    for (int i4 = 0; i4 < total; i4++) {
      this.cache.addElement(sprites[i4]);
    }
    byte step = this.camera.getStep();
    int rowBottom = this.camera.getY() + step;
    int row = this.camera.getRowStart();
    int rowEnd = this.camera.getRowEnd();
    // The screen-width value that drops items also means no shake offset is subtracted on that
    // axis.
    int offsetX = shakeX == Game.screenWidth ? this.camera.getX() : this.camera.getX() - shakeX;
    int offsetY = shakeY == Game.screenHeight ? this.camera.getY() : this.camera.getY() - shakeY;
    // Every visible board row is drawn once with argument 0 before any sprite.
    for (int i8 = row; i8 < rowEnd; i8++) {
      this.board.drawRow(paintable, shakeX, shakeY, i8, (byte)0);
    }
    // While a sprite's top lies below rowBottom, the current row is drawn with -128 and the same
    // sprite is tried again against the next row. Example: camera y 100 and step 16 give rowBottom
    // 116; a sprite with top 130 draws one row, rowBottom becomes 132, and the sprite then
    // renders.
    for (int i7 = 0; i7 < total;)
    {
      if (sprites[i7].bounds[1] > rowBottom)
      {
        this.board.drawRow(paintable, shakeX, shakeY, row, (byte)-128);
        row++;
        i7--;
        rowBottom += step;
      }
      else
      {
        sprites[i7].render(paintable, offsetX, offsetY);
      }
      i7++;
    }
    // Rows not yet reached after the last sprite get their second pass here.
    for (int i9 = row; i9 < rowEnd; i9++) {
      this.board.drawRow(paintable, shakeX, shakeY, i9, (byte)-128);
    }
    this.dirty = false;
  }

  /**
   * Makes the next render rebuild the list from the live collections instead of the cache.
   */
  public final void markDirty()
  {
    this.dirty = true;
  }
}
