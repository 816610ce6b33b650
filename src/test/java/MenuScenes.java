/*
 * Drives the menus by key presses and reads their state back by field name, each scene starting
 * where the previous one stopped. The shop fills six backpack cells in a fixed order that backpack
 * then addresses by index. Backpack leaves the potion on quick slot 1 for systemMenu to find after
 * loading. systemMenu saves into slot 0 and ends at the main menu, where slotsAndJobs opens that
 * used slot.
 */
import java.util.Vector;

/**
 * Played in order in one run: the menus, 秘笈 before and after the story, the
 * chief's shop, the backpack, the status screen, the system menu (save, load, volume, quest
 * information, exit), the save slots and the job choice; then the rules the screens rest on.
 */
public final class MenuScenes
{
  /**
   * Both singletons are fetched once, when the class initialises, and every later scene uses them,
   * including after the load and the new game.
   */
  static final PlayerCharacter player = PlayerCharacter.getInstance();
  static final ActorManager inventory = ActorManager.getInstance();

  /**
   * Looks up, through Play.field, the field called name on the object that HudRenderer keeps in
   * menuManager; callers cast the result to that field's type.
   */
  static Object menu(String name)
  {
    return Play.field(Play.field(HudRenderer.getInstance(), "menuManager"), name);
  }

  /**
   * Only for byte fields. selectedIndex can be negative: the shop's goods run from -1 to -7.
   */
  static int menuByte(String name)
  {
    return ((Byte)menu(name)).byteValue();
  }

  static String bubble()
  {
    return (String)Play.field(DialogBox.getInstance(), "text");
  }

  /** Moves the menu's cursor with a key until its selectedIndex is index. */
  static void cursorTo(int index, int key)
  {
    // Stops after 60 presses at most, so a key that never reaches index ends in the failed check
    // below instead of looping forever.
    for (int i = 0; i < 60 && menuByte("selectedIndex") != index; i++) {
      Play.press(key);
    }
    Play.check(menuByte("selectedIndex") == index, "cursor on " + index);
  }

  /** The left soft key opens the menu, the right soft key 秘笈; while the options a
   * new game sets are on, 秘笈's entries answer that they cannot be used. */
  public static void menusAndLockedSecrets()
  {
    Play.newGame(0);
    Play.skipStory();
    Play.press(Play.LEFT_SOFT);
    Play.waitState(8, 4);
    Play.check(menuByte("menuState") == 0, "the game menu");
    Play.frames(3);
    Play.shot("3-game-menu");
    // The first right soft press closes the game menu back to play (8, 2). Only the second press
    // opens 秘笈 directly, with menuState 4 instead of 0.
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(8, 2);
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(8, 4);
    Play.check(menuByte("menuState") == 4, "秘笈 straight away");
    Play.frames(3);
    Play.shot("3-secrets");
    Play.press(Play.SELECT);
    Play.waitState(8, 2);
    Play.check("暂时不能使用这项功能".equals(bubble()), "locked while optionC is on");
  }

  /** The chief's shop: quantities, prices, 金币不够, 背包已满, selling. */
  public static void shop()
  {
    Play.walkToChief();
    Play.press(Play.SELECT);
    Play.answer(0);
    Play.waitFor("the shop", new Play.Condition()
    {
      public boolean holds()
      {
        // Presses select only while a conversation runs or a plain text box shows. A box that is a
        // menu is left alone, so no press picks one of its entries.
        if (Play.talking() || !DialogBox.getInstance().isHidden() && !((Boolean)Play.field(DialogBox.getInstance(), "isMenu")).booleanValue()) {
          Play.press(Play.SELECT);
        }
        return Game.screenState == 6;
      }
    });
    Play.frames(10);
    // Steps back until subState is 0, whatever sub-screen the shop opened on.
    while (menuByte("subState") != 0) {
      Play.press(Play.RIGHT_SOFT);
    }
    Play.check(inventory.getMoney() == 2000, "the chief's gold");
    buy(0, 2);
    // 2000 - 1900 = 100 for two, so 50 a potion; a count of 5 means three were already held.
    Play.check(inventory.getMoney() == 1900 && inventory.getItem((short)7).getCount() == 5, "two potions for 100");
    Play.shot("8-shop");
    // Goods: 0 红药水, 1 蓝药水, 2 回城卷轴, 3 木剑, 4 铁剑, 5 布衣, 6 背包.
    buy(5, 1);
    buy(3, 1);
    Play.check(inventory.getMoney() == 1400, "a coat and a wooden sword");
    buy(4, 1);
    Play.check(inventory.getMoney() == 1400 && bubble().indexOf("金币不够") >= 0, "金币不够 for the iron sword");
    buy(6, 1);
    buy(2, 1);
    buy(1, 1);
    // Backpack, scroll and blue potion cost 1400 - 1160 = 240. They fill cells 3 to 5, after the
    // potion, coat and sword in cells 0 to 2.
    Play.check(inventory.getItems().size() == 6 && inventory.getMoney() == 1160, "six cells filled");
    buy(5, 1);
    Play.check(bubble().indexOf("背包已满") >= 0 && inventory.getMoney() == 1160, "背包已满 for one more coat");
    // Index 0 is the first backpack cell, the red potions; two selects sell one for 1180 - 1160 =
    // 20.
    cursorTo(0, Play.RIGHT);
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.check(inventory.getMoney() == 1180 && inventory.getItem((short)7).getCount() == 4, "a potion sold for 20");
    while (Game.screenState == 6) {
      Play.press(Play.RIGHT_SOFT);
    }
  }

  /** Buys count of goods k (the shop's index -(k + 1)). */
  static void buy(int k, int count)
  {
    // The key depends on where the cursor is. From a backpack cell (index 0 or more), or from
    // goods beyond the target (more negative), LEFT is pressed; otherwise RIGHT. From -1, reaching
    // goods 5 (-6) takes RIGHT; from -6, reaching goods 3 (-4) takes LEFT.
    cursorTo(-(k + 1), menuByte("selectedIndex") >= 0 || menuByte("selectedIndex") < -(k + 1) ? Play.LEFT : Play.RIGHT);
    // The first select opens the quantity, which starts at one. Each RIGHT adds one, so buy(0, 2)
    // presses it once.
    Play.press(Play.SELECT);
    for (int i = 1; i < count; i++) {
      Play.press(Play.RIGHT);
    }
    Play.press(Play.SELECT);
    Play.frames(2);
  }

  static void openBackpack()
  {
    Play.press(Play.LEFT_SOFT);
    Play.waitState(8, 4);
    Play.press(Play.SELECT);
    Play.check(menuByte("menuState") == 1, "the backpack");
  }

  /** Picks action index of the item under the cursor. */
  static void act(int action)
  {
    // Actions as the scenes use them: 0 uses or equips, 1 describes, 2 drops, 3 binds to a quick
    // key.
    Play.press(Play.SELECT);
    Play.check(menuByte("subState") == 1, "the item's actions");
    for (int i = 0; i < action; i++) {
      Play.press(Play.DOWN);
    }
    Play.press(Play.SELECT);
  }

  /** Use, equip (with the preview), drop, bind, describe; the expander. */
  public static void backpack()
  {
    // Sets the current HP, which getHp reads back, to 10, so the potion's effect shows as 10 + 100
    // = 110.
    PlayerCharacter.getStats()[1] = 10;
    openBackpack();
    Play.frames(5);
    Play.shot("4-backpack");
    act(0);
    Play.check(PlayerCharacter.getHp() == 110 && inventory.getItem((short)7).getCount() == 3, "a potion heals 100");
    cursorTo(1, Play.RIGHT);
    Item coat = (Item)inventory.getItems().elementAt(1);
    short[] preview = player.computeStatsFor(coat);
    // The coat gives defence 3, max HP 20 and strength 1, which is 8 HP more.
    Play.check(preview[7] == PlayerCharacter.getStats()[7] + 3 && preview[2] == PlayerCharacter.getStats()[2] + 28, "the preview shows the higher stats");
    Play.frames(3);
    Play.shot("4-equip-preview");
    int defence = PlayerCharacter.getStats()[7];
    act(0);
    Play.check(inventory.getEquipped()[1] == coat && PlayerCharacter.getStats()[7] == defence + 3, "the coat worn");
    cursorTo(2, Play.RIGHT);
    act(0);
    Play.check(inventory.getEquipped()[0] != null && ((Short)Play.field(player.getMovement(), "weapon")).shortValue() == 128, "the sword in hand");
    cursorTo(5, Play.RIGHT);
    act(2);
    Play.check(inventory.getEffects().size() == 1, "the blue potion lies on the ground");
    cursorTo(0, Play.LEFT);
    // Binding the potion in cell 0 opens the quick keys. DOWN then SELECT picks the key that '*'
    // fires further down.
    act(3);
    Play.check(menuByte("subState") == 3, "the quick keys");
    Play.press(Play.DOWN);
    Play.press(Play.SELECT);
    cursorTo(4, Play.RIGHT);
    act(1);
    Play.check("回城卷轴".equals(bubble()), "说明 gives the name");
    Play.press(Play.SELECT);
    cursorTo(3, Play.LEFT);
    // Cell 3 holds the backpack bought in the shop; selecting it asks before expanding.
    Play.press(Play.SELECT);
    Play.check(bubble().indexOf("扩展") >= 0 && menuByte("subState") == 4, "the expander asks first");
    Play.press(Play.SELECT);
    Play.check(bubble().indexOf("金币不够") >= 0 && inventory.getCapacity() == 6, "too little gold");
    Play.press(Play.SELECT);
    // 3000 more gold covers the 2500 the expansion costs, which adds six cells for 12.
    inventory.addMoney(3000);
    int money = inventory.getMoney();
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.check(inventory.getCapacity() == 12 && inventory.getMoney() == money - 2500, "a new row of cells");
    Play.press(Play.SELECT);
    Play.press(Play.RIGHT_SOFT);
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(8, 2);
    PlayerCharacter.getStats()[1] = 10;
    Play.press('*');
    Play.check(PlayerCharacter.getHp() == 110, "the potion on * heals from the HUD");
    // An item bound onto the quick slot of another frees that one to be bound again.
    Item potion = inventory.getItem((short)7), scroll = inventory.getItem((short)8);
    HudRenderer.getInstance().bindSkill(scroll, (byte)2);
    HudRenderer.getInstance().bindSkill(potion, (byte)2);
    Play.check(potion.isBound() && !scroll.isBound(), "the displaced scroll is unbound");
    // Puts the potion back on slot 1, where systemMenu expects it after loading.
    HudRenderer.getInstance().bindSkill(potion, (byte)1);
  }

  /** A point moved into strength and confirmed raises max HP. */
  public static void status()
  {
    Play.press(Play.LEFT_SOFT);
    Play.waitState(8, 4);
    Play.press(Play.DOWN);
    Play.press(Play.SELECT);
    Play.check(menuByte("menuState") == 2, "the status screen");
    int strength = PlayerCharacter.getBaseStats()[0];
    int maxHp = PlayerCharacter.getMaxHp();
    // RIGHT moves one point into strength and two selects confirm it. One point of strength adds 8
    // max HP, as with the coat.
    Play.press(Play.RIGHT);
    Play.frames(3);
    Play.shot("5-status");
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.check(PlayerCharacter.getBaseStats()[0] == strength + 1 && PlayerCharacter.getMaxHp() == maxHp + 8, "strength +1, HP +8");
    Play.press(Play.RIGHT_SOFT);
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(8, 2);
  }

  /** After the story, an entry of 秘笈 opens the SMS screen; sending fails (stand-in). */
  public static void secretsSendFails()
  {
    // Now that the story is skipped, the entry that answered 暂时不能使用 opens the SMS screen.
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(8, 4);
    Play.press(Play.SELECT);
    Play.check(menuByte("menuState") == 10, "the SMS screen");
    Play.frames(3);
    Play.shot("6-sms");
    Play.press(Play.LEFT_SOFT);
    Play.waitFor("the answer", new Play.Condition()
    {
      public boolean holds()
      {
        return "发送失败".equals(bubble());
      }
    });
    Play.check(Game.accountData[0] != -1 && SmsSender.isAvailable(0), "nothing bought");
    Play.press(Play.SELECT);
    Play.press(Play.RIGHT_SOFT);
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(8, 2);
  }

  static void system(int entry)
  {
    Play.press(Play.LEFT_SOFT);
    Play.waitState(8, 4);
    Play.press(Play.UP);
    Play.press(Play.SELECT);
    Play.frames(15);
    // Entries as used here: 0 save, 1 load, 2 volume, 3 quest information, 4 exit.
    cursorTo(entry, Play.DOWN);
    Play.press(Play.SELECT);
  }

  /** Save into slot 0, change things, load it back; volume; quest information; exit. */
  public static void systemMenu()
  {
    int money = inventory.getMoney();
    int x = player.getX(), y = player.getY();
    int potions = inventory.getItem((short)7).getCount();
    system(0);
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    String[] labels = (String[])menu("labels");
    Play.check("边境村庄".equals(labels[0]) && labels[1].equals("狂战士 Lv:" + PlayerCharacter.getLevel()), "the slot shows the title and the job's level");
    Play.shot("7-saved");
    Play.press(Play.RIGHT_SOFT);
    Play.frames(5);
    cursorTo(1, Play.DOWN);
    Play.press(Play.SELECT);
    Play.check(menuByte("menuState") == 7, "the load screen");
    // Money and the quest log change only after the load screen opens, so finding the old values
    // afterwards shows that slot 0 was read back.
    inventory.addMoney(-500);
    HudRenderer.getInstance().setQuestLog("");
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.waitState(8, 2);
    Play.waitFor("money and place to come back", new Play.Condition()
    {
      public boolean holds()
      {
        return inventory.getMoney() == money && player.getX() == x && player.getY() == y;
      }
    });
    Play.check(inventory.getEquipped()[1] != null && inventory.getItem((short)7).getCount() == potions, "the items come back");
    Play.check(HudRenderer.getInstance().getQuestLog().indexOf("北方原野") >= 0, "the quest text comes back");
    Play.check(HudRenderer.getInstance().getSkillBinding((byte)1) == null && ((Object[])Play.field(HudRenderer.getInstance(), "skillBinds"))[1] != null, "the quick key comes back");
    system(2);
    Play.check(menuByte("menuState") == 8, "the volume screen");
    // Each RIGHT adds a bar of 20, so two presses give 40 and sound stays on.
    Play.press(Play.RIGHT);
    Play.press(Play.RIGHT);
    Play.check(Game.volume == 40 && Game.soundOn, "two bars: 40");
    Play.frames(3);
    Play.shot("7-volume");
    Play.press(Play.LEFT);
    Play.check(Game.volume == 20, "one bar less");
    Play.press(Play.RIGHT_SOFT);
    Play.frames(5);
    cursorTo(3, Play.DOWN);
    Play.press(Play.SELECT);
    Play.check(menuByte("menuState") == 9 && ((String[])menu("labels"))[0].indexOf("任务") >= 0, "the quest information");
    Play.frames(5);
    Play.shot("7-quests");
    Play.press(Play.RIGHT_SOFT);
    Play.frames(5);
    cursorTo(4, Play.DOWN);
    Play.press(Play.SELECT);
    // The first select on exit only asks (screenState 4). The second confirms and returns to the
    // main menu, where slotsAndJobs begins.
    Play.check(Game.screenState == 4, "one press only asks");
    Play.press(Play.SELECT);
    Play.waitState(7, -99);
  }

  /** A used slot asks; an empty one goes to the job choice; job 2 confirmed. */
  public static void slotsAndJobs()
  {
    // Slot 0 holds the save from systemMenu, so selecting it asks 读取/新游戏/取消 instead of going to
    // the job choice.
    Play.press(Play.SELECT);
    Play.waitState(8, 7);
    Play.press(Play.SELECT);
    Play.check(menuByte("subState") == 1, "a used slot asks 读取/新游戏/取消");
    Play.frames(3);
    Play.shot("1-used-slot");
    Play.press(Play.UP);
    Play.press(Play.SELECT);
    Play.press(Play.DOWN);
    Play.press(Play.SELECT);
    Play.waitState(8, 5);
    Play.frames(10);
    Play.check(player.getMovement().getCellRow() == 40, "the first job's figure");
    // The job screen keeps the slot's row (1) as its first choice, as GameMenu has it.
    Play.press(Play.RIGHT);
    Play.check(menuByte("selectedIndex") == 2 && player.getMovement().getCellRow() == 42, "right shows the third job");
    Play.frames(15);
    Play.shot("2-job-choice");
    // Two selects choose and confirm job 2, which starts with 84 max MP at level 60 and, as a new
    // game, with no items or gold.
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.waitState(8, 2);
    Play.check(player.getJobId() == 2 && PlayerCharacter.getMaxMp() == 84 && Dialogs.getInstance().getLevel() == 60, "魔剑士 at level 60");
    Play.check(inventory.getItems().isEmpty() && inventory.getMoney() == 0, "a new game owns nothing");
  }
}
