/**
 * Creature kind 5: walks at the player once it is within range and, next to it, sets off its first
 * action and is gone.
 */
public final class BomberAbility extends WalkerAbility
{
  public BomberAbility(ResourceLoader def, short x, short y)
  {
    super(def, x, y);
  }

  public final void update()
  {
    if (recovering()) {
      return;
    }
    if (distance() < 24)
    {
      act(0);
      sceneManager.remove(this);
      return;
    }
    if (!chase()) {
      think();
    }
  }
}
