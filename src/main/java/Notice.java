import javax.microedition.lcdui.Graphics;

/**
 * A short line of text that rises over the player for a moment, such as the experience gained.
 */
public final class Notice extends Popup
{
  private static final byte TYPE = 8;
  private static final byte LIFETIME = 15;
  private String text;
  private byte age = 0;

  public Notice(String text)
  {
    this.text = text;
    HudRenderer.getInstance().addPopup(this);
  }

  public final void draw(Graphics g)
  {
    PlayerCharacter player = PlayerCharacter.getInstance();
    Camera camera = Camera.getInstance();
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    ResourceLoader.drawOutlinedText(g, this.text, player.getX() - camera.getX(), player.getY() - camera.getY() - 40 - (this.age << 1), 0, 16777215, Graphics.HCENTER | Graphics.BOTTOM);
    if (++this.age >= LIFETIME) {
      this.finished = true;
    }
  }

  public final byte getType()
  {
    return TYPE;
  }
}
