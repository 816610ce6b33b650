/**
 * A figure of the level that is not fought: a townsman, a sign, a door. It is read from an entity
 * record like a creature, has an id in ActorRegistry, and may own a script (/s/N) that runs when
 * the player talks to it (selectable records) or walks into it (the others).
 */
public final class Actor extends Creature
{
  /** The actor's position: the same array as bounds. */
  public short[] position;
  public final short id;
  public final short script;
  public final short record;

  public Actor(short id, short record, short x, short y, short script)
  {
    super(new ResourceLoader(record), x, y);
    this.position = this.bounds;
    this.id = id;
    this.record = record;
    this.script = script;
  }

  final boolean isTalkable()
  {
    return this.owner.isSelectable;
  }

  final boolean isObstacle()
  {
    return this.owner.isObstacle;
  }
}
