/**
 * Creature kind 6: swims to and fro along one line, across when its record's first frame is wider
 * than tall and up and down otherwise, turning back where it is stopped.
 */
public final class SwimmerAbility extends WalkerAbility
{
  public SwimmerAbility(ResourceLoader def, short x, short y)
  {
    super(def, x, y);
  }

  public final void update()
  {
    if (recovering()) {
      return;
    }
    if (this.animState < 5)
    {
      short[] rect = this.owner.sprite.getFrameRect(0);
      this.animState = rect[6] > rect[7] ? 8 : 5;
      setMode(this.animState);
    }
    short x = this.bounds[0], y = this.bounds[1];
    stepAnimMove();
    if (x == this.bounds[0] && y == this.bounds[1])
    {
      this.animState = this.animState < 7 ? this.animState + 2 : this.animState - 2;
      setMode(this.animState);
    }
  }
}
