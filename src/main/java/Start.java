/*
 * Starts the game: the constructor keeps this MIDlet for getMIDlet, and each startApp shows the
 * one Game canvas, which only the first call creates.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the Game canvas and shows it.
 */
public final class Start extends MIDlet
{
  private static Start midlet;
  private Game game;

  public Start()
  {
    midlet = this;
  }

  public static Start getMIDlet()
  {
    return midlet;
  }

  protected void startApp()
  {
    // startApp runs again on resume, so the existing canvas and its state are kept.
    if (this.game == null) {
      this.game = new Game();
    }
    Display.getDisplay(this).setCurrent(this.game);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}
