import javax.microedition.lcdui.Graphics;

/**
 * The pieces of the dialogue box border, one frame each: 0-7 the speaker box (corners, edges) and
 * 8-15 the name box and bubbles, in the order DialogBox draws them.
 */
public final class DialogFrame
{
  private Sprite parts;

  public DialogFrame(String name)
  {
    this.parts = new Sprite(name);
  }

  public final int getPartWidth(int part)
  {
    return this.parts.getFrameRect(part)[6];
  }

  public final int getPartHeight(int part)
  {
    return this.parts.getFrameRect(part)[7];
  }

  public final void drawPart(Graphics g, int part, int x, int y)
  {
    this.parts.drawFrame(g, x, y, part);
  }
}
