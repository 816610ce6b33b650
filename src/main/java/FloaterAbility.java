/**
 * Creature kind 4: floats over walls, drifting straight on and turning back at the map's edge or
 * now and then at random.
 */
public final class FloaterAbility extends WalkerAbility
{
  public FloaterAbility(ResourceLoader def, short x, short y)
  {
    super(def, x, y);
  }

  public final void think()
  {
    if (recovering()) {
      return;
    }
    if (this.animState < 5 || ++this.idleTicks > 40)
    {
      this.idleTicks = 0;
      this.animState = 5 + (Game.random.nextInt() & 3);
      setMode(this.animState);
    }
    int step = this.owner.step;
    int dx = this.animState == 6 ? -step : this.animState == 8 ? step : 0;
    int dy = this.animState == 7 ? -step : this.animState == 5 ? step : 0;
    Camera camera = Camera.getInstance();
    int width = camera.getColumns() * camera.getStep();
    int height = camera.getRows() * camera.getStep();
    if (this.bounds[0] + dx < 0 || this.bounds[2] + dx >= width || this.bounds[1] + dy < 0 || this.bounds[3] + dy >= height)
    {
      // Turn round: down and up, left and right swap.
      this.animState = this.animState < 7 ? this.animState + 2 : this.animState - 2;
      setMode(this.animState);
      return;
    }
    this.bounds[0] += dx;
    this.bounds[2] += dx;
    this.bounds[1] += dy;
    this.bounds[3] += dy;
  }
}
