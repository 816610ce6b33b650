/**
 * Creature kind 3: chases the player once it comes within range, and wanders otherwise.
 */
public final class Monster extends WalkerAbility
{
  public Monster(ResourceLoader def, short x, short y)
  {
    super(def, x, y);
  }

  public final void update()
  {
    if (recovering()) {
      return;
    }
    if (!chase()) {
      think();
    }
  }
}
