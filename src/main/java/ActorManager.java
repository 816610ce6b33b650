import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The player's belongings: the backpack (capacity cells, 6 to 48), the four equipment slots, the
 * money, items set aside for later, and the items lying on the ground (drawn with the item icons,
 * /ui/items, until picked up or gone).
 */
public final class ActorManager
{
  private static ActorManager instance = new ActorManager();
  private static final short START_CAPACITY = 6;
  private static final short MAX_CAPACITY = 48;
  private Vector items = new Vector();
  private Item[] equipped = new Item[4];
  private int money;
  private short capacity = START_CAPACITY;
  private Vector pending = new Vector();
  private Vector effects = new Vector();
  private Hashtable drops = new Hashtable();
  private Sprite iconSprite;
  private Image iconImage;

  private ActorManager()
  {
  }

  public static ActorManager getInstance()
  {
    return instance;
  }

  public final Vector getItems()
  {
    return this.items;
  }

  public final Item[] getEquipped()
  {
    return this.equipped;
  }

  public final int getMoney()
  {
    return this.money;
  }

  public final void addMoney(int amount)
  {
    this.money += amount;
  }

  public final short getCapacity()
  {
    return this.capacity;
  }

  public final void addSlots(int cells)
  {
    this.capacity = (short)Math.min(MAX_CAPACITY, this.capacity + cells);
  }

  public final Sprite getIconSprite()
  {
    if (this.iconSprite == null) {
      this.iconSprite = new Sprite("/ui/items");
    }
    return this.iconSprite;
  }

  public final Image getItemIconImage()
  {
    if (this.iconImage == null) {
      this.iconImage = ResourceLoader.loadImage("/ui/items.png");
    }
    return this.iconImage;
  }

  /** Puts the item on a stack of its own kind with room, or in a free cell; false when full. */
  public final boolean add(Item item)
  {
    if (item.getId() == 1)
    {
      addMoney(item.getCount());
      return true;
    }
    for (int i = 0; i < this.items.size(); i++)
    {
      Item have = (Item)this.items.elementAt(i);
      if (have.getId() == item.getId() && have.getCount() + item.getCount() <= have.getStackLimit())
      {
        have.addCount(item.getCount());
        return true;
      }
    }
    if (this.items.size() >= this.capacity) {
      return false;
    }
    this.items.addElement(item);
    return true;
  }

  /** Keeps an item aside; drainOne uses them when the player is nearly dead. */
  public final void addPending(Item item)
  {
    this.pending.addElement(item);
  }

  public final boolean drainOne()
  {
    if (this.pending.isEmpty()) {
      return false;
    }
    Item item = (Item)this.pending.elementAt(0);
    this.pending.removeElementAt(0);
    item.use();
    return true;
  }

  public final Item getItem(short id)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      Item item = (Item)this.items.elementAt(i);
      if (item.getId() == id) {
        return item;
      }
    }
    return null;
  }

  /** Opcode 25/1: takes the stack of item id from the backpack. */
  public final void remove(short id)
  {
    Item item = getItem(id);
    if (item != null)
    {
      this.items.removeElement(item);
      HudRenderer.getInstance().unbindSkill(item);
    }
  }

  /** Lays an item on the ground at x, y. */
  public final void addAt(short x, short y, Item item)
  {
    CursorSprite drop = new CursorSprite(getIconSprite(), x, y, item.getIcon(), (byte)127);
    this.drops.put(drop, item);
    this.effects.addElement(drop);
    SpriteRenderer.getInstance().markDirty();
  }

  public final void addDrop(short x, short y, short id, short count)
  {
    Item item = new Item(id);
    item.setCount(count);
    addAt(x, y, item);
  }

  public final Vector getEffects()
  {
    return this.effects;
  }

  /**
   * Picks up what lies under the box (left, top, right, bottom). With select, when nothing lies
   * there, the player talks to the actor in front; returns whether select did something.
   */
  public final boolean checkArea(short left, short top, short right, short bottom, boolean select)
  {
    boolean picked = false;
    for (int i = this.effects.size() - 1; i >= 0; i--)
    {
      CursorSprite drop = (CursorSprite)this.effects.elementAt(i);
      short[] b = drop.bounds;
      if (b[0] <= right && b[2] >= left && b[1] <= bottom && b[3] >= top && add((Item)this.drops.get(drop)))
      {
        this.effects.removeElementAt(i);
        this.drops.remove(drop);
        picked = true;
      }
    }
    if (picked)
    {
      SpriteRenderer.getInstance().markDirty();
      return true;
    }
    return select && ActorRegistry.getInstance().talkTo(new short[] {left, top, right, bottom});
  }

  /** Items left on the ground too long are gone. */
  public final void refresh()
  {
    for (int i = this.effects.size() - 1; i >= 0; i--)
    {
      CursorSprite drop = (CursorSprite)this.effects.elementAt(i);
      if (!drop.isActive())
      {
        this.effects.removeElementAt(i);
        this.drops.remove(drop);
        SpriteRenderer.getInstance().markDirty();
      }
    }
  }

  /** A new game: nothing owned. */
  public final void clear()
  {
    this.items.removeAllElements();
    this.equipped = new Item[4];
    this.money = 0;
    this.capacity = START_CAPACITY;
    this.pending.removeAllElements();
    this.effects.removeAllElements();
    this.drops.clear();
  }

  /** Money, capacity, the four slots (id or 0), then the backpack and the items set aside. */
  public final void save(DataOutputStream out)
  {
    try
    {
      out.writeInt(this.money);
      out.writeShort(this.capacity);
      for (int i = 0; i < 4; i++) {
        out.writeShort(this.equipped[i] == null ? 0 : this.equipped[i].getId());
      }
      writeItems(out, this.items);
      writeItems(out, this.pending);
    }
    catch (IOException e) {}
  }

  private static void writeItems(DataOutputStream out, Vector list) throws IOException
  {
    out.writeShort(list.size());
    for (int i = 0; i < list.size(); i++)
    {
      Item item = (Item)list.elementAt(i);
      out.writeShort(item.getId());
      out.writeShort(item.getCount());
    }
  }

  public final void load(DataInputStream in)
  {
    try
    {
      clear();
      this.money = in.readInt();
      this.capacity = in.readShort();
      for (int i = 0; i < 4; i++)
      {
        short id = in.readShort();
        this.equipped[i] = id == 0 ? null : new Item(id);
      }
      readItems(in, this.items);
      readItems(in, this.pending);
      PlayerCharacter.getInstance().getMovement().setWeapon(this.equipped[0] == null ? 0 : this.equipped[0].getWeapon());
    }
    catch (IOException e) {}
  }

  private static void readItems(DataInputStream in, Vector list) throws IOException
  {
    for (int n = in.readShort(); n > 0; n--)
    {
      Item item = new Item(in.readShort());
      item.setCount(in.readShort());
      list.addElement(item);
    }
  }
}
