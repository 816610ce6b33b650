import java.util.Vector;

/**
 * The level's creatures. Each is made from its entity record (/gamedb/e.db) as the class its
 * kind names (ResourceLoader.category 0-7), and ticks every frame. A spawn entry is a record, x, y
 * and a direction: 0-3 walk that way, a negative one is Creature.setDirection's guard code, and 4
 * or more wander. Groups of entries are resources /e/NAME: a count, then four shorts an entry.
 */
public final class ActorRegistry2
{
  private static ActorRegistry2 instance = new ActorRegistry2();
  private Vector creatures = new Vector();
  private boolean flag;
  private int calls;

  private ActorRegistry2()
  {
  }

  public static ActorRegistry2 getInstance()
  {
    return instance;
  }

  public final Vector getCreatures()
  {
    return this.creatures;
  }

  public final Creature findByName(String name)
  {
    for (int i = 0; i < this.creatures.size(); i++)
    {
      Creature creature = (Creature)this.creatures.elementAt(i);
      if (creature.getName().equals(name)) {
        return creature;
      }
    }
    return null;
  }

  /** Makes the creature of an entity record and puts it in the level. */
  public final Creature spawn(short record, short x, short y, short direction)
  {
    ResourceLoader def = new ResourceLoader(record);
    Creature creature;
    switch (def.category)
    {
    case 1: creature = new JumperAbility(def, x, y); break;
    case 2: creature = new ShooterAbility(def, x, y); break;
    case 3: creature = new Monster(def, x, y); break;
    case 4: creature = new FloaterAbility(def, x, y); break;
    case 5: creature = new BomberAbility(def, x, y); break;
    case 6: creature = new SwimmerAbility(def, x, y); break;
    case 7: creature = new StunnerAbility(def, x, y); break;
    default: creature = new WalkerAbility(def, x, y); break;
    }
    if (direction < 4) {
      creature.setDirection(direction);
    }
    for (int i = 0; def.actions != null && i < def.actions.length; i++) {
      def.actions[i].setCaster(creature);
    }
    this.creatures.addElement(creature);
    resort();
    return creature;
  }

  /** Opcode 24/1: every entry of group name. */
  public final void load(String name)
  {
    short[] group = ResourceLoader.readShortArray("/e/" + name);
    for (int i = 0; group != null && i < group[0]; i++) {
      spawn(group[1 + (i << 2)], group[2 + (i << 2)], group[3 + (i << 2)], group[4 + (i << 2)]);
    }
  }

  /**
   * Opcode 24/2 and up: a wave from group name. The args end in the most creatures alive at once
   * and the number still to come (opcode 24/2), or those and the frames between two spawns.
   * Each call spawns a random entry when there is room and the time has come, counting the number
   * down in args. False when there is no such group.
   */
  public final boolean spawnWave(String name, short[] args)
  {
    short[] group = ResourceLoader.readShortArray("/e/" + name);
    if (group == null || group.length < 5 || group[0] <= 0) {
      return false;
    }
    boolean timed = args[0] != 2;
    int left = timed ? args.length - 2 : args.length - 1;
    int interval = timed ? Math.max(1, args[args.length - 1]) : 1;
    if (++this.calls % interval == 0 && args[left] > 0 && this.creatures.size() < args[left - 1])
    {
      int at = 1 + ((Game.random.nextInt() & 0x7FFF) % group[0] << 2);
      spawn(group[at], group[at + 1], group[at + 2], group[at + 3]);
      args[left]--;
    }
    return true;
  }

  /** Opcode 24/7: args are 7, then one entry. */
  public final void spawnEntry(short[] args)
  {
    spawn(args[1], args[2], args[3], args[4]);
  }

  public final void tick()
  {
    for (int i = this.creatures.size() - 1; i >= 0; i--)
    {
      if (i >= this.creatures.size()) {
        continue;
      }
      Creature creature = (Creature)this.creatures.elementAt(i);
      creature.offScreen = true;
      creature.tick();
    }
  }

  /**
   * Creatures touching the player (their box widened by their record's) hurt it with their
   * attack, each at most once a second.
   */
  public final void hurtPlayer()
  {
    PlayerCharacter player = PlayerCharacter.getInstance();
    short[] box = player.getBounds();
    for (int i = this.creatures.size() - 1; i >= 0; i--)
    {
      Creature creature = (Creature)this.creatures.elementAt(i);
      if (creature.intersects(box) && ((WalkerAbility)creature).bite())
      {
        short[] b = creature.bounds;
        short[] w = creature.owner.bounds;
        player.takeHit(new short[] {(short)(b[0] + w[0]), (short)(b[1] + w[1]), (short)(b[2] - b[0] + w[2] - w[0]), (short)(b[3] - b[1] + w[3] - w[1])},
            (byte)-1, creature.getDamage(), creature);
      }
    }
  }

  public final boolean isBlocked(short left, short top, short right, short bottom)
  {
    for (int i = 0; i < this.creatures.size(); i++)
    {
      short[] b = ((Creature)this.creatures.elementAt(i)).bounds;
      if (b[0] <= right && b[2] >= left && b[1] <= bottom && b[3] >= top) {
        return true;
      }
    }
    return false;
  }

  public final void remove(Creature creature)
  {
    this.creatures.removeElement(creature);
    resort();
  }

  /** Creatures moved or changed: SpriteRenderer rebuilds its order. */
  public final void resort()
  {
    SpriteRenderer.getInstance().markDirty();
  }

  public final void reset()
  {
    this.creatures.removeAllElements();
  }

  /** Set once a creature's death has run its event script; a save keeps it. */
  public final boolean isFlagged()
  {
    return this.flag;
  }

  public final void setFlag(boolean flag)
  {
    this.flag = flag;
  }
}
