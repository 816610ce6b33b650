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

  /**
   * Draws a piece whatever clip the caller has set (DialogBox draws the border just outside the
   * clipped inside of its box): the clip is set to the piece, as Camera.drawCell does, and then
   * given back.
   */
  public final void drawPart(Graphics g, int part, int x, int y)
  {
    short[] f = this.parts.getFrameRect(part);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(x + f[2], y + f[3], f[6], f[7]);
    this.parts.drawFrame(g, x, y, part);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
