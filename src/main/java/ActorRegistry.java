import java.util.Vector;

/**
 * The actors of the scene (see Actor): a level's event list, or a new set from opcode 10, each
 * replacing the last. A list starts with a count: n groups of record, x and y, or for a negative
 * count -n groups that also give the actor's script number (-1 for none).
 */
public final class ActorRegistry
{
  private static ActorRegistry instance = new ActorRegistry();
  private Vector actors = new Vector();
  private Vector hidden = new Vector();
  private short nextId = 0;
  private Actor speaker;
  /** Frames since a script ran, counted down to 0: a key that closed a conversation does not
   * start it again. */
  private byte rest;

  private ActorRegistry()
  {
  }

  public static ActorRegistry getInstance()
  {
    return instance;
  }

  public final Vector getActors()
  {
    return this.actors;
  }

  public final void load(short[] data)
  {
    clear();
    int groups = data[0] >= 0 ? data[0] : -data[0];
    int size = data[0] >= 0 ? 3 : 4;
    for (int i = 0; i < groups; i++)
    {
      int at = 1 + i * size;
      Actor actor = new Actor(this.nextId++, data[at], data[at + 1], data[at + 2], size == 4 ? data[at + 3] : (short)-1);
      this.actors.addElement(actor);
    }
    SpriteRenderer.getInstance().markDirty();
  }

  public final Actor getActor(short id)
  {
    for (int i = 0; i < this.actors.size(); i++)
    {
      Actor actor = (Actor)this.actors.elementAt(i);
      if (actor.id == id) {
        return actor;
      }
    }
    for (int i = 0; i < this.hidden.size(); i++)
    {
      Actor actor = (Actor)this.hidden.elementAt(i);
      if (actor.id == id) {
        return actor;
      }
    }
    return null;
  }

  public final Actor findActor(String name)
  {
    for (int i = 0; i < this.actors.size(); i++)
    {
      Actor actor = (Actor)this.actors.elementAt(i);
      if (actor.getName().equals(name)) {
        return actor;
      }
    }
    return null;
  }

  /** The actor whose script ran last. */
  public final Actor getSpeaker()
  {
    return this.speaker;
  }

  /** Opcode 2/18: puts actor id into an animation state. */
  public final void setState(short id, short state)
  {
    Actor actor = getActor(id);
    if (actor != null) {
      actor.setMode(state);
    }
  }

  /**
   * Opcode 21: args are the actor id, a command (Creature.handleCommand: 5-8 walk down, left, up,
   * right; 100 act; 101/102 set x/y) and the distance left, which the command counts down.
   */
  public final void runCommand(short[] args)
  {
    Actor actor = getActor(args[0]);
    if (actor == null)
    {
      args[2] = 0;
      return;
    }
    actor.handleCommand(args);
  }

  /** Opcode 23: hides every actor, or brings them back. */
  public final void setVisible(boolean visible)
  {
    Vector from = visible ? this.hidden : this.actors;
    Vector to = visible ? this.actors : this.hidden;
    while (!from.isEmpty())
    {
      to.addElement(from.elementAt(0));
      from.removeElementAt(0);
    }
    SpriteRenderer.getInstance().markDirty();
  }

  /** Removes actor id. */
  public final void remove(short id)
  {
    Actor actor = getActor(id);
    this.actors.removeElement(actor);
    this.hidden.removeElement(actor);
    SpriteRenderer.getInstance().markDirty();
  }

  /** Removes every actor made from entity record record. */
  public final void remove(int record)
  {
    for (int i = this.actors.size() - 1; i >= 0; i--) {
      if (((Actor)this.actors.elementAt(i)).record == record) {
        this.actors.removeElementAt(i);
      }
    }
    SpriteRenderer.getInstance().markDirty();
  }

  public final void clear()
  {
    this.actors.removeAllElements();
    this.hidden.removeAllElements();
    this.nextId = 0;
    this.speaker = null;
    SpriteRenderer.getInstance().markDirty();
  }

  public final boolean isBlocked(short left, short top, short right, short bottom)
  {
    for (int i = 0; i < this.actors.size(); i++)
    {
      Actor actor = (Actor)this.actors.elementAt(i);
      if (actor.isObstacle() && overlaps(actor.bounds, left, top, right, bottom)) {
        return true;
      }
    }
    return false;
  }

  private static boolean overlaps(short[] b, int left, int top, int right, int bottom)
  {
    return b[0] <= right && b[2] >= left && b[1] <= bottom && b[3] >= top;
  }

  /** Walking into an actor that is not talked to runs its script. */
  public final void tick()
  {
    if (InputController.getInstance().getCommandQueue().getPosition() >= 0)
    {
      this.rest = 4;
      return;
    }
    if (this.rest > 0 && --this.rest > 0 || Game.screenState != 2) {
      return;
    }
    short[] box = PlayerCharacter.getInstance().getBounds();
    for (int i = 0; i < this.actors.size(); i++)
    {
      Actor actor = (Actor)this.actors.elementAt(i);
      if (!actor.isTalkable() && actor.script >= 0 && overlaps(actor.bounds, box[0], box[1], box[2], box[3]))
      {
        run(actor);
        return;
      }
    }
  }

  /**
   * The player pressed select with the given box: the talkable actor within reach in front of the
   * player runs its script. Returns whether one did.
   */
  public final boolean talkTo(short[] box)
  {
    if (this.rest > 0 || InputController.getInstance().getCommandQueue().getPosition() >= 0) {
      return false;
    }
    int reach = Camera.getInstance().getStep() >> 1;
    int left = box[0], top = box[1], right = box[2], bottom = box[3];
    switch (PlayerCharacter.getInstance().getFacing())
    {
    case 0: bottom += reach; break;
    case 1: left -= reach; break;
    case 2: top -= reach; break;
    case 3: right += reach; break;
    }
    for (int i = 0; i < this.actors.size(); i++)
    {
      Actor actor = (Actor)this.actors.elementAt(i);
      if (actor.isTalkable() && actor.script >= 0 && overlaps(actor.bounds, left, top, right, bottom))
      {
        run(actor);
        return true;
      }
    }
    return false;
  }

  private void run(Actor actor)
  {
    this.speaker = actor;
    InputController.getInstance().runScript("/s/" + actor.script);
  }
}
