/**
 * Creature kind 2: wanders, and when the player stands in line with it within range, turns and
 * shoots its first action.
 */
public final class ShooterAbility extends WalkerAbility
{
  private byte reload = 0;

  public ShooterAbility(ResourceLoader def, short x, short y)
  {
    super(def, x, y);
  }

  public final void update()
  {
    if (recovering()) {
      return;
    }
    short[] target = player.getBounds();
    boolean inLine = Math.abs(target[0] - this.bounds[0]) < 12 || Math.abs(target[1] - this.bounds[1]) < 12;
    if (this.reload > 0) {
      this.reload--;
    }
    if (inLine && distance() < this.owner.range * 16 && this.reload == 0)
    {
      faceTarget();
      // Stand facing the player (states 1-4) and shoot.
      this.animState -= 4;
      setMode(this.animState);
      act(0);
      this.reload = 25;
      return;
    }
    think();
  }
}
