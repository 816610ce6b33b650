/**
 * Creature kind 0: wanders, picking a new way now and then, and walks round walls. The other
 * kinds build on its steps.
 */
public class WalkerAbility extends Creature
{
  /** Ticks before this creature's touch can hurt the player again. */
  private byte biteRest = 0;

  public WalkerAbility(ResourceLoader def, short x, short y)
  {
    super(def, x, y);
  }

  /** A hit creature stands still until its flinch is over; returns whether it does. */
  protected final boolean recovering()
  {
    if (this.biteRest > 0) {
      this.biteRest--;
    }
    if (this.hitCooldown > 0)
    {
      if (--this.hitCooldown == 0) {
        nextAnimFrame();
      }
      return true;
    }
    // Guard codes (negative main directions) hold the place and wait for the player.
    if (this.mainDir < 0)
    {
      updateAction();
      return true;
    }
    return false;
  }

  /** True when the creature's touch may hurt now; it then rests about a second. */
  final boolean bite()
  {
    if (this.biteRest > 0) {
      return false;
    }
    this.biteRest = 12;
    return true;
  }

  public void think()
  {
    if (recovering()) {
      return;
    }
    stepAnimMove();
    if (++this.idleTicks > 15) {
      chooseNextDir();
    }
  }

  /** Turns to walk toward the player along the longer axis (states 5-8). */
  protected final void faceTarget()
  {
    short[] target = player.getBounds();
    int dx = target[0] - this.bounds[0];
    int dy = target[1] - this.bounds[1];
    int state = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 6 : 8) : (dy < 0 ? 7 : 5);
    if (state != this.animState)
    {
      this.animState = state;
      setMode(state);
    }
  }

  /** Walks at the player once it is within the record's range (in cells); true when it does. */
  protected final boolean chase()
  {
    if (distance() >= this.owner.range * 16) {
      return false;
    }
    faceTarget();
    stepAnimMove();
    return true;
  }

  /** Manhattan distance to the player. */
  protected final int distance()
  {
    short[] target = player.getBounds();
    return Math.abs(target[0] - this.bounds[0]) + Math.abs(target[1] - this.bounds[1]);
  }

  /** Fires action number of the creature's record from where it stands. */
  protected final void act(int number)
  {
    if (this.owner.actions != null && number < this.owner.actions.length && !this.owner.actions[number].isActive()) {
      this.owner.actions[number].activate(this.bounds[0], this.bounds[1]);
    }
  }
}
