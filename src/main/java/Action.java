import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An attack or skill effect: Building's record, then a short speed and, for each of its count
 * stages, a short duration in ticks, a short number of parts and for each part its animation and
 * x and y offset from where it was set off. Kind 0 stays where it was set off, kind 1 flies the
 * way the caster faces at speed pixels a tick and moves to its next stage on a hit, kind 2 falls on
 * the nearest creature (or the player, for a creature's action). Parts hit through their frames'
 * hit boxes.
 */
public final class Action extends Building
{
  private short[][] partX;
  private short[][] partY;
  private short ticks;
  private byte facing;
  private short originX;
  private short originY;

  public Action(DataInputStream stream, ActionContext caster)
  {
    super(stream, caster);
    try
    {
      this.offset = stream.readShort();
      this.partX = new short[this.count][this.columns];
      this.partY = new short[this.count][this.columns];
      for (int i = 0; i < this.count; i++)
      {
        this.durations[i] = stream.readShort();
        this.partCounts[i] = stream.readShort();
        for (int j = 0; j < this.partCounts[i]; j++)
        {
          this.frames[i][j] = stream.readShort();
          this.partX[i][j] = stream.readShort();
          this.partY[i][j] = stream.readShort();
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public final void activate(int x, int y)
  {
    super.activate(x, y);
    this.facing = this.caster instanceof Creature ? ((Creature)this.caster).getFacing() : PlayerCharacter.getInstance().getFacing();
    if (this.kind == 2)
    {
      short[] target = nearestTarget(x, y);
      x = target[0];
      y = target[1];
    }
    this.originX = (short)x;
    this.originY = (short)y;
    this.index = 0;
    this.parts = new CursorSprite[this.partCounts[0]];
    initParts();
    placeParts();
  }

  private short[] nearestTarget(int x, int y)
  {
    if (!this.caster.hitsCreatures()) {
      return PlayerCharacter.getInstance().getBounds();
    }
    short[] best = new short[] {(short)x, (short)y};
    int bestDistance = Integer.MAX_VALUE;
    Vector creatures = ActorRegistry2.getInstance().getCreatures();
    for (int i = 0; i < creatures.size(); i++)
    {
      short[] b = ((Creature)creatures.elementAt(i)).bounds;
      int d = Math.abs(b[0] - x) + Math.abs(b[1] - y);
      if (d < bestDistance)
      {
        bestDistance = d;
        best = b;
      }
    }
    return best;
  }

  /** Parts of the current stage at their offsets; a flipped action mirrors them for left. */
  private void placeParts()
  {
    this.ticks = 0;
    for (int j = 0; j < this.parts.length; j++)
    {
      if (this.parts[j] == null) {
        this.parts[j] = new CursorSprite(this.resource, 0, 0, this.frames[this.index][j]);
      }
      int dx = this.flipped && this.facing == 1 ? -this.partX[this.index][j] : this.partX[this.index][j];
      this.parts[j].moveTo((short)(this.originX + dx), (short)(this.originY + this.partY[this.index][j]));
    }
    SpriteRenderer.getInstance().markDirty();
  }

  public final short getPartCount()
  {
    return (short)this.parts.length;
  }

  public final void tick()
  {
    if (!this.active) {
      return;
    }
    if (this.kind == 1)
    {
      int dx = this.facing == 1 ? -this.offset : this.facing == 3 ? this.offset : 0;
      int dy = this.facing == 2 ? -this.offset : this.facing == 0 ? this.offset : 0;
      this.originX += dx;
      this.originY += dy;
      for (int j = 0; j < this.parts.length; j++) {
        this.parts[j].moveTo((short)(this.parts[j].bounds[0] + dx), (short)(this.parts[j].bounds[1] + dy));
      }
    }
    boolean hit = this.kind == 1 && touches();
    checkCollisions(this.parts, this.parts.length);
    if (++this.ticks >= this.durations[this.index] || hit) {
      nextStage();
    }
  }

  private void nextStage()
  {
    if (++this.index >= this.count)
    {
      stop();
      return;
    }
    this.parts = new CursorSprite[this.partCounts[this.index]];
    placeParts();
  }

  /** Whether a part's hit box reaches what the action hits. */
  private boolean touches()
  {
    Vector creatures = ActorRegistry2.getInstance().getCreatures();
    for (int k = 0; k < this.parts.length; k++)
    {
      short[] r = this.parts[k].getHitBox();
      for (int j = 0; r != null && j < r.length; j += 4)
      {
        if (!this.caster.hitsCreatures())
        {
          if (PlayerCharacter.getInstance().overlaps(r[j], r[j + 1], r[j + 2], r[j + 3])) {
            return true;
          }
          continue;
        }
        for (int i = 0; i < creatures.size(); i++)
        {
          short[] b = ((Creature)creatures.elementAt(i)).bounds;
          if (b[3] >= r[j + 1] && b[1] <= r[j + 1] + r[j + 3] && b[2] >= r[j] && b[0] <= r[j] + r[j + 2]) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
