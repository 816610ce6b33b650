import javax.microedition.lcdui.Graphics;

/**
 * An animated instance of a Sprite at a world position. bounds is left, top, right, bottom, sized
 * by the sprite's frame 0. The mode is the animation played; loops counts the passes left, and
 * -1 or 0 plays for ever. Once the last pass ends the sprite is no longer active.
 */
public class CursorSprite
{
  public short[] bounds = new short[4];
  protected short frame;
  protected boolean offScreen;
  /** True once the current animation has played one whole pass. */
  public boolean ready;
  /** Passes completed since the sprite was made. */
  protected int passes;
  protected Sprite sprite;
  private int mode;
  private int step;
  private int ticks;
  private int loops;
  private boolean finished;

  public CursorSprite(Sprite sprite, int x, int y, int mode)
  {
    this(sprite, x, y, mode, (byte)1);
  }

  public CursorSprite(Sprite sprite, int x, int y, int mode, byte loops)
  {
    this.sprite = sprite;
    short[] rect = sprite.getFrameRect(0);
    this.bounds[2] = rect[6];
    this.bounds[3] = rect[7];
    moveTo((short)x, (short)y);
    this.loops = loops;
    setMode(mode);
  }

  public final void moveTo(short x, short y)
  {
    this.bounds[2] = (short)(this.bounds[2] - this.bounds[0] + x);
    this.bounds[3] = (short)(this.bounds[3] - this.bounds[1] + y);
    this.bounds[0] = x;
    this.bounds[1] = y;
  }

  public final void setMode(int mode)
  {
    this.mode = mode;
    setFrame(0);
  }

  public final int getMode()
  {
    return this.mode;
  }

  /** Restarts the current animation at the given step. */
  public final void setFrame(int step)
  {
    short[] anim = this.sprite.getAnimation(this.mode);
    this.step = step < anim.length ? step : 0;
    this.frame = anim[this.step];
    this.ticks = 0;
    this.ready = false;
    this.finished = false;
  }

  public final void setLoopMode(int loops)
  {
    this.loops = loops;
    this.finished = false;
  }

  public final void play(short mode, short x, short y, short loops)
  {
    moveTo(x, y);
    this.loops = loops;
    setMode(mode);
  }

  public final boolean isAnimDone()
  {
    return this.ready;
  }

  public final boolean isActive()
  {
    return !this.finished;
  }

  /** One tick of the animation; the frame's duration says how many ticks it stays. */
  protected void advanceFrame()
  {
    if (this.finished) {
      return;
    }
    if (++this.ticks < this.sprite.getFrameRect(this.frame)[5]) {
      return;
    }
    this.ticks = 0;
    short[] anim = this.sprite.getAnimation(this.mode);
    if (++this.step >= anim.length)
    {
      this.ready = true;
      this.passes++;
      if (this.loops > 0 && --this.loops == 0)
      {
        this.finished = true;
        this.step = anim.length - 1;
        return;
      }
      this.step = 0;
    }
    this.frame = anim[this.step];
  }

  /** Draws the current frame at the position less the view offset, then advances. */
  public void draw(Graphics g, int viewX, int viewY)
  {
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    this.sprite.drawFrame(g, this.bounds[0] - viewX, this.bounds[1] - viewY, this.frame);
    advanceFrame();
  }

  /** As draw, but a sprite wholly outside the screen is marked offScreen and not drawn. */
  public void render(Graphics g, int viewX, int viewY)
  {
    this.offScreen = this.bounds[2] < viewX || this.bounds[0] > viewX + Game.screenWidth
        || this.bounds[3] < viewY || this.bounds[1] > viewY + Game.screenHeight;
    if (this.offScreen) {
      advanceFrame();
      return;
    }
    draw(g, viewX, viewY);
  }

  /** The current frame's hit boxes in world coordinates, x, y, width, height each. */
  public final short[] getHitBox()
  {
    short[] rel = this.sprite.getHitBoxes(this.frame);
    if (rel == null) {
      return null;
    }
    short[] box = new short[rel.length];
    for (int i = 0; i < box.length; i += 4)
    {
      box[i] = (short)(rel[i] + this.bounds[0]);
      box[i + 1] = (short)(rel[i + 1] + this.bounds[1]);
      box[i + 2] = rel[i + 2];
      box[i + 3] = rel[i + 3];
    }
    return box;
  }
}
