import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The current level and what belongs to it: the loader of /map/N.m, the level's quest texts and
 * the marks scripts leave in it (add, getCount), which a save keeps.
 *
 * Level file, big-endian: UTF title, byte music id, byte particle effect (-1 none), UTF image path
 * (the tile image, or the picture of a map-only level), short columns and rows (0 and 0 for a
 * map-only level), then columns * rows shorts three times: ground tiles, decoration tiles (-1
 * none) and objects (see ObjectLayer); a short count of entry points, each the level it is entered
 * from and the player's x and y (the first is the default); a short count and the actors in
 * opcode 10's form; a short count and the words of the level's script.
 */
public final class Dialogs
{
  private static Dialogs instance = new Dialogs();
  public static String[] loadingTips = ResourceLoader.readStringArray("/map/tips.str");
  public Image levelMap;
  public short[] levelTiles;
  public short[] levelLayers;
  public short[] levelObjects;
  public short[] levelEvents;
  private Game game;
  private short level = -1;
  private short previousLevel = -1;
  private String title = "";
  private byte musicId = -1;
  private Hashtable texts = new Hashtable();
  private short currentIndex = 0;
  private Vector marks = new Vector();
  /** Which numbers name a level, as found so far. */
  private Hashtable levels = new Hashtable();

  private Dialogs()
  {
  }

  public static Dialogs getInstance()
  {
    return instance;
  }

  public final void attach(Game game)
  {
    this.game = game;
  }

  /** The level to load next; its title is read at once for the loading screen. */
  public final void setLevel(short level)
  {
    this.previousLevel = this.level;
    this.level = level;
    if (level >= 0 && isLevel(level))
    {
      try
      {
        DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream("/map/" + level + ".m"));
        this.title = in.readUTF();
        in.close();
      }
      catch (IOException e) {}
    }
  }

  public final short getLevel()
  {
    return this.level;
  }

  /** Opcode 15 with a level's number asks for it; the load then runs in Game's screen 0. */
  public final void start(short level)
  {
    setLevel(level);
  }

  /** True when the number names a level (so opcode 15 goes there instead of showing a text). */
  public final boolean isLevel(short id)
  {
    Boolean known = (Boolean)this.levels.get(new Short(id));
    if (known == null)
    {
      InputStream in = "a".getClass().getResourceAsStream("/map/" + id + ".m");
      known = new Boolean(in != null);
      this.levels.put(new Short(id), known);
      try
      {
        if (in != null) {
          in.close();
        }
      }
      catch (IOException e) {}
    }
    return known.booleanValue();
  }

  public final String getTitle()
  {
    return this.title;
  }

  public final int getMusicId()
  {
    return this.musicId;
  }

  public final void loadLevel()
  {
    try
    {
      DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream("/map/" + this.level + ".m"));
      this.title = in.readUTF();
      this.musicId = in.readByte();
      byte effect = in.readByte();
      this.levelMap = ResourceLoader.loadImage(in.readUTF());
      short columns = in.readShort();
      short rows = in.readShort();
      int size = columns * rows;
      this.levelTiles = new short[size > 0 ? size + 2 : 1];
      if (size > 0)
      {
        this.levelTiles[0] = columns;
        this.levelTiles[1] = rows;
        readShorts(in, this.levelTiles, 2, size);
        this.levelLayers = readShorts(in, new short[size], 0, size);
        this.levelObjects = readShorts(in, new short[size], 0, size);
      }
      short x = 0, y = 0;
      short entries = in.readShort();
      for (int i = 0; i < entries; i++)
      {
        short from = in.readShort();
        short ex = in.readShort();
        short ey = in.readShort();
        if (i == 0 || from == this.previousLevel)
        {
          x = ex;
          y = ey;
        }
      }
      this.levelEvents = readShorts(in, new short[in.readShort()], 0, -1);
      // The level's script starts by placing the player (opcode 3) at the entry point.
      short[] script = new short[in.readShort() + 3];
      script[0] = 3;
      script[1] = x;
      script[2] = y;
      readShorts(in, script, 3, script.length - 3);
      in.close();
      Game.playMusic(this.musicId);
      ParticleEffect.getInstance().loadEffect(effect);
      if (size > 0) {
        InputController.getInstance().getCommandQueue().start(script);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // Opcode 15 paused the game before asking for the level.
    this.game.setPaused(false);
  }

  private static short[] readShorts(DataInputStream in, short[] to, int from, int count) throws IOException
  {
    if (count < 0) {
      count = to.length;
    }
    for (int i = 0; i < count; i++) {
      to[from + i] = in.readShort();
    }
    return to;
  }

  /** Opcode 15 with -1 or -3: keeps the text (args[2..]) for quest args[1]; -3 also selects it. */
  public final void load(short[] args)
  {
    this.texts.put(new Short(args[1]), ResourceLoader.shortsToString(args, 2, args.length));
    if (args[0] == -3) {
      select(-args[1]);
    }
  }

  public final String getText(short id)
  {
    return (String)this.texts.get(new Short(id));
  }

  /**
   * A positive id becomes the current one. A negative one, given once its text has been shown,
   * also adds the text to the quest log (the system menu's quest information).
   */
  public final void select(int id)
  {
    if (id < 0)
    {
      id = -id;
      String text = getText((short)id);
      HudRenderer hud = HudRenderer.getInstance();
      if (text != null && hud.getQuestLog().indexOf(text) < 0) {
        hud.setQuestLog(hud.getQuestLog().length() == 0 ? text : hud.getQuestLog() + "\r\n" + text);
      }
    }
    this.currentIndex = (short)id;
  }

  public final short getCurrentIndex()
  {
    return this.currentIndex;
  }

  public final void clearAll()
  {
    this.texts.clear();
    this.currentIndex = 0;
  }

  /** Opcode 24 with 0 leaves a named mark in the level; opcode 30 can branch on their count. */
  public final void add(String mark)
  {
    Integer key = new Integer(mark.hashCode());
    if (!this.marks.contains(key)) {
      this.marks.addElement(key);
    }
  }

  public final int getCount()
  {
    return this.marks.size();
  }

  public final void clear()
  {
    this.marks.removeAllElements();
    this.currentIndex = 0;
  }

  /** The count of values that follow, the current quest, then the marks. */
  public final int[] getSaveValues()
  {
    int[] values = new int[this.marks.size() + 2];
    values[0] = values.length - 1;
    values[1] = this.currentIndex;
    for (int i = 0; i < this.marks.size(); i++) {
      values[i + 2] = ((Integer)this.marks.elementAt(i)).intValue();
    }
    return values;
  }

  public final void restoreValues(int[] values)
  {
    this.currentIndex = (short)values[0];
    for (int i = 1; i < values.length; i++) {
      this.marks.addElement(new Integer(values[i]));
    }
  }
}
