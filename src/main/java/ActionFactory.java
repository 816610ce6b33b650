import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Makes actions from their records in /gamedb/a.db and keeps the running ones; holds the skill
 * table (/skill/table.ui: for each of the 13 skills the action it sets off, the player mode played
 * first (-1 for none) and its MP cost, as short, byte and short) and the skill levels.
 */
public final class ActionFactory
{
  private static ActionFactory instance = new ActionFactory();
  public static final String[][] actionNames = {{"升级", "说明", "快捷"}};
  public static final byte[] actionGroups = new byte[13];
  public static final short[] skillActions = new short[13];
  public static final byte[] skillModes = new byte[13];
  public static final short[] skillCosts = new short[13];
  /** The level of each skill, which a save keeps. */
  public static final byte[] skillLevels = new byte[13];
  private Hashtable registry = new Hashtable();
  private Vector buildings = new Vector();

  static
  {
    byte[] table = ResourceLoader.readByteArray("/skill/table.ui");
    for (int i = 0; i < 13; i++)
    {
      skillActions[i] = (short)((table[i * 5] << 8) | (table[i * 5 + 1] & 0xFF));
      skillModes[i] = table[i * 5 + 2];
      skillCosts[i] = (short)((table[i * 5 + 3] << 8) | (table[i * 5 + 4] & 0xFF));
    }
  }

  private ActionFactory()
  {
  }

  public static ActionFactory getInstance()
  {
    return instance;
  }

  /** A new action of record id acting for context; old, when given, is released first. */
  public final Action create(short id, ActionContext context, Building old)
  {
    if (old != null) {
      release(old);
    }
    DataInputStream in = ResourceLoader.openRecordStream("/gamedb/a.db", id);
    Action action = new Action(in, context);
    try
    {
      in.close();
    }
    catch (Exception e) {}
    return action;
  }

  /** Sprites of actions by name, shared by every action that names them. */
  public final Hashtable getRegistry()
  {
    return this.registry;
  }

  /** The running actions, whose parts SpriteRenderer draws. */
  public final Vector getBuildings()
  {
    return this.buildings;
  }

  public final void track(Building building)
  {
    if (!this.buildings.contains(building)) {
      this.buildings.addElement(building);
    }
    SpriteRenderer.getInstance().markDirty();
  }

  public final void update()
  {
    for (int i = this.buildings.size() - 1; i >= 0; i--) {
      ((Building)this.buildings.elementAt(i)).tick();
    }
    refresh();
  }

  /** Drops the actions that have ended. */
  public final void refresh()
  {
    for (int i = this.buildings.size() - 1; i >= 0; i--)
    {
      if (!((Building)this.buildings.elementAt(i)).isActive())
      {
        this.buildings.removeElementAt(i);
        SpriteRenderer.getInstance().markDirty();
      }
    }
  }

  /** Draws the running actions' parts without the map (the job screen). */
  public final void draw(Graphics g, int viewX, int viewY)
  {
    for (int i = 0; i < this.buildings.size(); i++)
    {
      CursorSprite[] parts = ((Building)this.buildings.elementAt(i)).getParts();
      for (int j = 0; j < parts.length; j++) {
        parts[j].draw(g, viewX, viewY);
      }
    }
  }

  public final void release(Building building)
  {
    if (building.isActive()) {
      building.stop();
    }
    this.buildings.removeElement(building);
    SpriteRenderer.getInstance().markDirty();
  }

  public final void clear()
  {
    while (!this.buildings.isEmpty()) {
      release((Building)this.buildings.elementAt(0));
    }
  }

  public final void reset()
  {
    this.registry.clear();
  }

  /** Raises a skill by one level for a skill point and shows its description. */
  public final void apply(short skill, String description)
  {
    skillLevels[skill]++;
    PlayerCharacter.spendSkillPoint();
    DialogBox.getInstance().setText(description);
  }

  public final byte[] getSkillLevels()
  {
    return skillLevels;
  }

  public final byte[] getSaveData()
  {
    byte[] data = new byte[skillLevels.length];
    System.arraycopy(skillLevels, 0, data, 0, skillLevels.length);
    return data;
  }

  public final void loadSaveData(byte[] data)
  {
    System.arraycopy(data, 0, skillLevels, 0, skillLevels.length);
  }
}
