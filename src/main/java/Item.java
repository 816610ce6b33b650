import java.io.DataInputStream;
import java.io.IOException;

/**
 * One stack of an item, made from record id - 1 of /gamedb/i.db: UTF name, byte kind (the row of
 * GameMenu's action table), byte equipment slot (0-3, -1 for none), byte HUD type (17-20 for the
 * quick-slot items, else 0), shorts icon, buy price, sell price, stack limit, figure index (for
 * weapons), HP and MP healed on use, script run on use (-1 for none), then a byte count of stat
 * modifiers and a pair of shorts (stat code, amount) for each. Id 1 is gold, whose count is money.
 */
public final class Item
{
  /** Row of GameMenu's item action table. */
  public byte kind;
  private short id;
  private String name;
  private byte slotType;
  private byte type;
  private short icon;
  private short buyPrice;
  private short sellPrice;
  private short stackLimit;
  private short weapon;
  private short healHp;
  private short healMp;
  private short script;
  private short[][] modifiers;
  private int count = 1;
  private boolean bound;

  public Item(int id)
  {
    this.id = (short)id;
    DataInputStream in = ResourceLoader.openRecordStream("/gamedb/i.db", id - 1);
    try
    {
      this.name = in.readUTF();
      this.kind = in.readByte();
      this.slotType = in.readByte();
      this.type = in.readByte();
      this.icon = in.readShort();
      this.buyPrice = in.readShort();
      this.sellPrice = in.readShort();
      this.stackLimit = in.readShort();
      this.weapon = in.readShort();
      this.healHp = in.readShort();
      this.healMp = in.readShort();
      this.script = in.readShort();
      this.modifiers = new short[in.readByte()][2];
      for (int i = 0; i < this.modifiers.length; i++)
      {
        this.modifiers[i][0] = in.readShort();
        this.modifiers[i][1] = in.readShort();
      }
      in.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public final short getId()
  {
    return this.id;
  }

  /** The record number, id - 1. */
  public final short getRecordIndex()
  {
    return (short)(this.id - 1);
  }

  public final String getName()
  {
    return this.name;
  }

  public final int getCount()
  {
    return this.count;
  }

  public final void setCount(int count)
  {
    this.count = count;
  }

  public final void addCount(int amount)
  {
    this.count += amount;
  }

  public final short getIcon()
  {
    return this.icon;
  }

  public final int getBuyPrice()
  {
    return this.buyPrice;
  }

  public final int getSellPrice()
  {
    return this.sellPrice;
  }

  public final short getStackLimit()
  {
    return this.stackLimit;
  }

  /** The figure index a weapon gives the player (Collider.setWeapon). */
  public final short getWeapon()
  {
    return this.weapon;
  }

  /** Equipment slot 0-3, or -100 for an item that is not worn. */
  public final short getSlotType()
  {
    return this.slotType < 0 ? (short)-100 : this.slotType;
  }

  public final byte getType()
  {
    return this.type;
  }

  public final short[][] getModifiers()
  {
    return this.modifiers;
  }

  public final boolean isBound()
  {
    return this.bound;
  }

  public final void setBound(boolean bound)
  {
    this.bound = bound;
  }

  /**
   * Uses one of the stack: heals, or runs the item's script. A healing item is kept while HP and
   * MP are full. Returns true when the stack is used up.
   */
  public final boolean use()
  {
    if (this.healHp <= 0 && this.healMp <= 0 && this.script < 0) {
      return false;
    }
    if (this.script < 0 && PlayerCharacter.isFullHealth()) {
      return false;
    }
    PlayerCharacter player = PlayerCharacter.getInstance();
    if (this.healHp > 0) {
      player.healHp(this.healHp);
    }
    if (this.healMp > 0) {
      player.healMp(this.healMp);
    }
    if (this.script >= 0) {
      InputController.getInstance().runScript("/s/" + this.script);
    }
    return --this.count <= 0;
  }
}
