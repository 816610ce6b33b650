/**
 * Creature kind 7: wanders, and when the player comes near, stops and casts its first action round
 * itself; the action's hits carry the creature's status effect.
 */
public final class StunnerAbility extends WalkerAbility
{
  private byte charge = 0;

  public StunnerAbility(ResourceLoader def, short x, short y)
  {
    super(def, x, y);
  }

  public final void update()
  {
    if (recovering()) {
      return;
    }
    if (this.charge > 0) {
      this.charge--;
    }
    if (distance() < this.owner.range * 16 && this.charge == 0)
    {
      act(0);
      this.charge = 40;
      return;
    }
    think();
  }
}
