import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scenery object read from a level stream. Its sprite is shared by name through the factory
 * registry, and its parts collide with creatures or the player while it is active.
 */
public class Building
{
  protected Sprite resource;
  protected CursorSprite[] parts;
  protected byte count;
  protected byte columns;
  protected boolean active;
  private byte layer;
  private byte mode;
  protected byte kind;
  protected boolean flipped;
  private boolean hasAudio;
  protected short[] values;
  protected short[][] frames;
  protected short[] timers;
  protected byte index;
  protected short offset;
  private short timeout;
  protected short deadline;
  private String name;
  protected ActionContext world;

  /**
   * Fields are read in this fixed order: name, timeout, count, columns, flag byte, layer, mode,
   * kind. If an IOException occurs, the fields not yet read keep their defaults, but world is
   * still assigned.
   */
  public Building(DataInputStream stream, ActionContext world)
  {
    try
    {
      this.name = stream.readUTF();
      this.timeout = stream.readShort();
      this.count = stream.readByte();
      this.columns = stream.readByte();
      byte i = stream.readByte();
      // Bit 0 of the flag byte sets flipped and bit 1 sets hasAudio. The other bits are ignored.
      this.flipped = ((i & 0x1) == 1);
      this.hasAudio = ((i & 0x2) == 2);
      this.layer = stream.readByte();
      this.mode = stream.readByte();
      this.kind = stream.readByte();
      // Buildings with the same name share one Sprite. The first one creates it and stores it for
      // the rest.
      Hashtable table = ActionFactory.getInstance().getRegistry();
      if (table.containsKey(this.name))
      {
        this.resource = ((Sprite)table.get(this.name));
      }
      else
      {
        this.resource = new Sprite(this.name);
        table.put(this.name, this.resource);
      }
      // When count is zero or negative, values, frames and timers stay null, and getTimer would
      // then throw.
      if (this.count > 0)
      {
        this.values = new short[this.count];
        this.frames = new short[this.count][this.columns];
        this.timers = new short[this.count];
      }
    }
    catch (IOException e)
    {
      IOException ioex = e;
      ioex.printStackTrace();
    }
    this.world = world;
  }

  /**
   * The parts array must already be allocated, its length at most columns. Every part starts on
   * the row 0 frames.
   */
  protected void initParts()
  {
    for (int i = 0; i < this.parts.length; i++)
    {
      this.parts[i] = new CursorSprite(this.resource, (short)0, (short)0, this.frames[0][i]);
    }
  }

  public void activate(int mode, int option)
  {
    // The shake index is layer minus one. deactivate stops the same index.
    HudRenderer.getInstance().startShake((byte)(this.layer - 1), (short)-1);
    Building self = this;
    PlayerCharacter pc = PlayerCharacter.getInstance();
    if (self.hasAudio)
    {
      // Flags are saved before the mode switch so that deactivate can restore them.
      pc.saveFlags();
      pc.setModeId((short)41);
    }
    this.active = true;
    ActionFactory.getInstance().track(this);
    // Example: timeout 30 at time 100 gives deadline 130. A negative timeout divides instead, so
    // timeout -4 at time 100 gives 25. The short cast wraps once the result passes 32767.
    if (this.timeout >= 0)
    {
      this.deadline = this.timeout;
      this.deadline = ((short)(this.deadline + this.world.getTime()));
    }
    else
    {
      this.deadline = ((short)(this.world.getTime() / -this.timeout));
    }
  }

  protected final void deactivate()
  {
    Building self = this;
    if (self.hasAudio)
    {
      PlayerCharacter pc = PlayerCharacter.getInstance();
      pc.restoreFlags();
    }
    HudRenderer.getInstance().stopShake((byte)(this.layer - 1));
    this.active = false;
  }

  public void tick()
  {
  }

  /**
   * Each hit box is a flat array of x, y, w, h per rect. A creature is hit when its bounds (left,
   * top, right, bottom) overlap a rect, with touching edges counted. When the world is not
   * enabled, the parts hit the player instead.
   */
  protected final void checkCollisions(CursorSprite[] parts, int count)
  {
    if (this.world.isEnabled())
    {
      Vector actors = ActorRegistry2.getInstance().getActors();
      // Walking backwards means an actor removed at index i or later does not shift the ones still
      // to visit.
      for (int i = actors.size() - 1; i >= 0; i--)
      {
        Creature creature = (Creature)actors.elementAt(i);
        partLoop:
        for (short k = 0; k < count; k++)
        {
          short[] rects = parts[k].getHitBox();
          if (rects != null)
          {
            // Example: length 8 gives 2 rects. Leftover elements beyond a multiple of 4 are
            // ignored.
            int width = rects.length >> 2;
            for (short j = 0; j < width; j++)
            {
              if ((creature.bounds[3] >= rects[((j << 2) + 1)]) && (creature.bounds[1] <= rects[((j << 2) + 1)] + rects[((j << 2) + 3)]) && (creature.bounds[2] >= rects[(j << 2)]) && (creature.bounds[0] <= rects[(j << 2)] + rects[((j << 2) + 2)]))
              {
                creature.tryMoveAndPlay(this.deadline, this.world.getPower(), rects[(j << 2)], rects[((j << 2) + 1)], rects[((j << 2) + 2)], rects[((j << 2) + 3)], this.mode);
                if (creature.isDead()) {
                  break;
                }
              }
            }
            // a dead creature is not checked against further parts
            if (creature.isDead()) {
              break partLoop;
            }
          }
        }
      }
      // Return here so that creature collisions and player hits never happen in the same call.
      return;
    }
    dispatchHits(parts, count);
  }

  protected void dispatchHits(CursorSprite[] parts, int count)
  {
    PlayerCharacter pc = PlayerCharacter.getInstance();
    for (short i = 0; i < count; i = (short)(i + 1)) {
      pc.takeHit(parts[i].getHitBox(), (byte)-1, this.deadline, this.world);
    }
  }

  /**
   * An existing entry for this name is kept, not replaced.
   */
  public final void registerIn(Hashtable registry)
  {
    if (!registry.containsKey(this.name)) {
      registry.put(this.name, this.resource);
    }
  }

  public final boolean isActive()
  {
    return this.active;
  }

  public final void stop()
  {
    this.active = false;
    deactivate();
  }

  public CursorSprite[] getParts()
  {
    return this.parts;
  }

  /**
   * Requires count > 0 and index < count.
   */
  public short getTimer()
  {
    return this.timers[this.index];
  }

  public final ActionContext getWorld()
  {
    return this.world;
  }

  public final void setWorld(ActionContext world)
  {
    this.world = world;
  }

  public final String getName()
  {
    return this.name;
  }
}
