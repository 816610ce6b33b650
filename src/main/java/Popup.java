import javax.microedition.lcdui.Graphics;

/**
 * Something drawn over the screen by HudRenderer.drawPopups until it reports finished.
 */
public abstract class Popup
{
  protected boolean finished = false;

  public abstract void draw(Graphics g);

  /** Kind of popup, so that a group can be removed with HudRenderer.removePopupsOfType. */
  public abstract byte getType();

  public final boolean isFinished()
  {
    return this.finished;
  }
}
