import javax.microedition.lcdui.Graphics;

/**
 * Script opcode 26: shakes the whole view by moving Game.cameraX/cameraY back and forth. The
 * arguments are the kind, the number of frames, and the horizontal and vertical amplitude. Kind 2
 * shakes until removed (opcode 26 with 7 removes popups of type 2).
 */
public final class Shake extends Popup
{
  private byte type;
  private short frames;
  private short dx;
  private short dy;
  private short age = 0;

  public Shake(short type, short frames, short dx, short dy)
  {
    this.type = (byte)type;
    this.frames = frames;
    this.dx = dx;
    this.dy = dy;
    HudRenderer.getInstance().addPopup(this);
  }

  public final void draw(Graphics g)
  {
    // Alternate sides each frame; the draw after the last frame puts the view back.
    if (this.type != 2 && this.age >= this.frames)
    {
      Game.cameraX = 0;
      Game.cameraY = 0;
      this.finished = true;
      return;
    }
    int sign = (this.age & 1) == 0 ? 1 : -1;
    Game.cameraX = (short)(sign * this.dx);
    Game.cameraY = (short)(sign * this.dy);
    this.age++;
  }

  public final byte getType()
  {
    return this.type;
  }
}
