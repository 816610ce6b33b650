/*
 * Shows the world map: markers for the unlocked locations, a highlight and a house sprite on the
 * selected one. Key presses move the selection between neighbours, and a confirm key starts a
 * script command for the chosen location. That command only advances inside handleKey, so
 * handleKey must keep being called, with zero flags when there is no input, for it to run to its
 * end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen
{
  private Image background;
  /**
   * Neighbour table with one row per location and one column per key pair; a move is taken only
   * when the target index is below unlocked.
   */
  private static final byte[][] transitions = {{1, 4, 2, 5}, {6, 6, 0, 0}, {0, 3, 7, 5}, {4, 7, 2, 2}, {6, 3, 3, 0}, {0, 0, 2, 7}, {7, 4, 4, 1}};
  private static final short[][] positions = {{111, 78}, {96, 34}, {87, 173}, {23, 165}, {27, 100}, {143, 134}, {67, 47}};
  private static final short[] levels = {0, 10, 20, 30, 40, 50, 61};
  private ScriptCommand animation = null;
  /**
   * Count of selectable locations. The constructor raises it from Game.saveVersion, and each later
   * threshold test overwrites the earlier one, so the highest threshold met wins.
   */
  private byte unlocked = 2;
  private byte selected = 0;
  private Sprite blueMarker;
  private Sprite redMarker;
  private CursorSprite house;

  public MapScreen(Image background)
  {
    this.background = background;
    this.blueMarker = new Sprite("/ui/map_r_b.sp", "/ui/map_blue.png");
    this.redMarker = new Sprite("/ui/map_r_b.sp", "/ui/map_red.png");
    this.house = new CursorSprite(new Sprite("/ui/house"), positions[this.selected][0], positions[this.selected][1], 0, (byte)-1);
    if (Game.saveVersion >= 60) {
      unlocked = 3;
    }
    if (Game.saveVersion >= 116) {
      unlocked = 4;
    }
    if (Game.saveVersion >= 161) {
      unlocked = 5;
    }
    if (Game.saveVersion >= 193) {
      unlocked = 6;
    }
  }

  public final void paint(Graphics paintable)
  {
    paintable.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    paintable.drawImage(this.background, 0, 0, 0);
    // Blue frames 0 to unlocked-1 are drawn before the red selection frame and the house, so those
    // two stay on top.
    for (byte i = 0; i < this.unlocked; i++) {
      this.blueMarker.drawFrame(paintable, 0, 0, i);
    }
    this.redMarker.drawFrame(paintable, 0, 0, this.selected);
    this.house.render(paintable, 0, 0);
  }

  public final void handleKey(int flags)
  {
    switch (flags)
    {
    case 4:
    case 1024: 
      // Example: from location 0, column 0 gives 1, which is taken when unlocked is 2; column 1
      // gives 4, which is ignored. Moves are also ignored while a command runs.
      if ((transitions[this.selected][0] < this.unlocked) && (this.animation == null)) {
        this.selected = transitions[this.selected][0];
      }
      break;
    case 16:
    case 4096: 
      if ((transitions[this.selected][1] < this.unlocked) && (this.animation == null)) {
        this.selected = transitions[this.selected][1];
      }
      break;
    case 64:
    case 8192: 
      if ((transitions[this.selected][3] < this.unlocked) && (this.animation == null)) {
        this.selected = transitions[this.selected][3];
      }
      break;
    case 256:
    case 2048: 
      if ((transitions[this.selected][2] < this.unlocked) && (this.animation == null)) {
        this.selected = transitions[this.selected][2];
      }
      break;
    case 32:
    case 16384: 
      // A new command starts only when none is running, so repeated presses cannot restart it.
      if (this.animation == null)
      {
        short[] script;
        (script = new short[2])[0] = 15;
        script[1] = levels[this.selected];
        this.animation = new ScriptCommand(script, 0);
      }
      break;
    case 0:
    }
    if (this.animation != null)
    {
      this.animation.execute();
      if (this.animation.isDone()) {
        this.animation = null;
      }
    }
    // Any non-zero flags, including keys no case matches, snap the house to the selected location.
    if (flags != 0) {
      this.house.moveTo(positions[this.selected][0], positions[this.selected][1]);
    }
  }
}
