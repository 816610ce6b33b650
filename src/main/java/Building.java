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
  private byte shake;
  private byte hitEffect;
  protected byte kind;
  protected boolean flipped;
  private boolean holdsPlayer;
  protected short[] durations;
  protected short[][] frames;
  protected short[] partCounts;
  protected byte index;
  protected short offset;
  private short baseDamage;
  protected short damage;
  private String name;
  protected ActionContext caster;

  /**
   * Fields are read in this fixed order: name, baseDamage, count, columns, flag byte, shake,
   * hitEffect, kind. If an IOException occurs, the fields not yet read keep their defaults, but
   * caster is still assigned.
   */
  public Building(DataInputStream stream, ActionContext caster)
  {
    try
    {
      this.name = stream.readUTF();
      this.baseDamage = stream.readShort();
      this.count = stream.readByte();
      this.columns = stream.readByte();
      byte flags = stream.readByte();
      // Bit 0 of the flags sets flipped and bit 1 sets holdsPlayer. The other bits are ignored.
      this.flipped = ((flags & 0x1) == 1);
      this.holdsPlayer = ((flags & 0x2) == 2);
      this.shake = stream.readByte();
      this.hitEffect = stream.readByte();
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
      // When count is zero or negative, durations, frames and partCounts stay null, and
      // getPartCount would then throw.
      if (this.count > 0)
      {
        this.durations = new short[this.count];
        this.frames = new short[this.count][this.columns];
        this.partCounts = new short[this.count];
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    this.caster = caster;
  }

  /**
   * The parts array must already be allocated, its length at most columns. Every part starts on
   * the row 0 frames.
   */
  protected void initParts()
  {
    for (int i = 0; i < this.parts.length; i++)
    {
      this.parts[i] = new CursorSprite(this.resource, 0, 0, this.frames[0][i]);
    }
  }

  public void activate(int x, int y)
  {
    // The shake type is shake minus one. deactivate stops the same type.
    HudRenderer.getInstance().startShake((byte)(this.shake - 1), (short)-1);
    PlayerCharacter pc = PlayerCharacter.getInstance();
    if (this.holdsPlayer)
    {
      // Flags are saved before the mode switch so that deactivate can restore them.
      pc.saveFlags();
      pc.setModeId((short)41);
    }
    this.active = true;
    ActionFactory.getInstance().track(this);
    // Example: baseDamage 30 with a caster damage of 100 gives damage 130. A negative baseDamage
    // divides instead, so baseDamage -4 with 100 gives 25. The short cast wraps once the result
    // passes 32767.
    if (this.baseDamage >= 0)
    {
      this.damage = this.baseDamage;
      this.damage = ((short)(this.damage + this.caster.getDamage()));
    }
    else
    {
      this.damage = ((short)(this.caster.getDamage() / -this.baseDamage));
    }
  }

  protected final void deactivate()
  {
    if (this.holdsPlayer)
    {
      PlayerCharacter.getInstance().restoreFlags();
    }
    HudRenderer.getInstance().stopShake((byte)(this.shake - 1));
    this.active = false;
  }

  public void tick()
  {
  }

  /**
   * Each hit box is a flat array of x, y, w, h per rect. A creature is hit when its bounds (left,
   * top, right, bottom) overlap a rect, with touching edges counted. When the caster does not
   * hit creatures, the parts hit the player instead.
   */
  protected final void checkCollisions(CursorSprite[] parts, int count)
  {
    if (this.caster.hitsCreatures())
    {
      Vector actors = ActorRegistry2.getInstance().getCreatures();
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
            int rectCount = rects.length >> 2;
            for (short j = 0; j < rectCount; j++)
            {
              if ((creature.bounds[3] >= rects[((j << 2) + 1)]) && (creature.bounds[1] <= rects[((j << 2) + 1)] + rects[((j << 2) + 3)]) && (creature.bounds[2] >= rects[(j << 2)]) && (creature.bounds[0] <= rects[(j << 2)] + rects[((j << 2) + 2)]))
              {
                creature.takeActionHit(this.damage, this.caster.getPower(), rects[(j << 2)], rects[((j << 2) + 1)], rects[((j << 2) + 2)], rects[((j << 2) + 3)], this.hitEffect);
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
      pc.takeHit(parts[i].getHitBox(), (byte)-1, this.damage, this.caster);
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
  public short getPartCount()
  {
    return this.partCounts[this.index];
  }

  public final ActionContext getCaster()
  {
    return this.caster;
  }

  public final void setCaster(ActionContext caster)
  {
    this.caster = caster;
  }

  public final String getName()
  {
    return this.name;
  }
}
