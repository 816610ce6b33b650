/**
 * Creature kind 1: hops. It stands, then covers two steps a tick for three ticks.
 */
public final class JumperAbility extends WalkerAbility
{
  public JumperAbility(ResourceLoader def, short x, short y)
  {
    super(def, x, y);
  }

  public final void think()
  {
    if (recovering()) {
      return;
    }
    if (this.idleTicks % 12 < 3)
    {
      stepAnimMove();
      stepAnimMove();
    }
    if (++this.idleTicks > 36) {
      chooseNextDir();
    }
  }
}
