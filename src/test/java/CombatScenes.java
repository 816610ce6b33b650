import java.util.Random;
import java.util.Vector;

/**
 * Played in the field in order: the eight kinds move, the player's attack, the
 * creatures' attacks and status effects, skills, the special attack and the beast; then the rules
 * of damage, drops and levels.
 */
public final class CombatScenes
{
  static final PlayerCharacter player = PlayerCharacter.getInstance();

  static Vector creatures()
  {
    return ActorRegistry2.getInstance().getCreatures();
  }

  /** One creature of each kind; each moves its own way, never into a wall. */
  public static void everyKindMoves()
  {
    Play.toField(0);
    // The field's script spawns them in a frame after the level shows.
    Play.waitFor("eight creatures", new Play.Condition()
    {
      public boolean holds()
      {
        return creatures().size() == 8;
      }
    });
    String[] kinds = {"WalkerAbility", "JumperAbility", "ShooterAbility", "Monster", "FloaterAbility", "BomberAbility", "SwimmerAbility", "StunnerAbility"};
    short[][] start = new short[8][];
    for (int i = 0; i < 8; i++)
    {
      Creature creature = (Creature)creatures().elementAt(i);
      Play.check(creature.getClass().getName().equals(kinds[i]), "kind " + i + " is " + kinds[i]);
      start[i] = new short[] {creature.bounds[0], creature.bounds[1]};
    }
    Play.frames(20);
    Play.shot("1-field-creatures");
    for (int i = 0; i < 8; i++)
    {
      final Creature creature = (Creature)creatures().elementAt(i);
      final short[] from = start[i];
      // A wanderer takes a walking way in 4 of 16 choices, and the jumper chooses only every 37
      // frames (about 3 s), so its wait may be long.
      Play.waitFor(kinds[i] + " to move", 180, new Play.Condition()
      {
        public boolean holds()
        {
          return creature.bounds[0] != from[0] || creature.bounds[1] != from[1];
        }
      });
      if (i != 4) {
        Play.check(CollisionChecker.getInstance().check(creature.bounds[0], creature.bounds[1], creature.bounds[2], creature.bounds[3], (byte)-1) == 2,
            kinds[i] + " stays out of walls");
      }
    }
  }

  /** A fresh slime right below the player, facing it. */
  static Creature slimeBelow()
  {
    for (int i = creatures().size() - 1; i >= 0; i--) {
      ActorRegistry2.getInstance().remove((Creature)creatures().elementAt(i));
    }
    player.setPosition((short)(14 * 16), (short)(5 * 16));
    player.updateCamera();
    Play.press(Play.DOWN);
    return ActorRegistry2.getInstance().spawn((short)2, (short)(14 * 16 - 3), (short)(player.getY() + 14), (short)-300);
  }

  /** Gold and the count of every item owned. */
  static int owned()
  {
    int owned = ActorManager.getInstance().getMoney();
    Vector items = ActorManager.getInstance().getItems();
    for (int i = 0; i < items.size(); i++) {
      owned += ((Item)items.elementAt(i)).getCount();
    }
    return owned;
  }

  /**
   * Hits show numbers and the name and HP box; a kill drops loot and gives experience.
   * Loot is walked over at once, before it fades; a select press on it picks it up too.
   */
  public static void attackKillsAndDrops()
  {
    int level = PlayerCharacter.getLevel();
    int points = PlayerCharacter.getSkillPoints();
    int owned = owned();
    boolean dropped = false;
    for (int kill = 0; kill < 8 && (!dropped || PlayerCharacter.getLevel() == level); kill++)
    {
      final Creature slime = slimeBelow();
      for (int hit = 0; hit < 12 && !slime.isDead(); hit++)
      {
        final Vector numbers = (Vector)Play.field(HudRenderer.getInstance(), "floatingNumbers");
        final boolean first = kill == 0 && hit == 0;
        Play.game().keyPressed(Play.SELECT);
        Play.waitFor("a hit", new Play.Condition()
        {
          public boolean holds()
          {
            return ((Short)Play.field(slime, "timeLeft")).shortValue() < 30 || !first;
          }
        });
        if (first)
        {
          Play.check(numbers.size() > 0, "the hit shows a number");
          Play.check("史莱姆".equals(Play.field(HudRenderer.getInstance(), "dialogText")), "the name and HP box shows");
          Play.shot("2-hit");
        }
        Play.frames(2);
        Play.game().keyReleased(Play.SELECT);
        Play.frames(6);
      }
      Play.check(slime.isDead() && !creatures().contains(slime), "the slime dies and is gone");
      dropped |= !ActorManager.getInstance().getEffects().isEmpty() || owned() > owned;
      while (!ActorManager.getInstance().getEffects().isEmpty())
      {
        CursorSprite drop = (CursorSprite)ActorManager.getInstance().getEffects().elementAt(0);
        player.setPosition(drop.bounds[0], (short)(drop.bounds[1] - 20));
        Play.hold(Play.DOWN, 4);
      }
    }
    Play.check(dropped, "a kill drops gold or a potion");
    Play.check(PlayerCharacter.getLevel() > level && PlayerCharacter.getSkillPoints() > points, "enough experience raises the level and gives a skill point");
    Play.check(PlayerCharacter.getHp() == PlayerCharacter.getMaxHp() && PlayerCharacter.getMp() == PlayerCharacter.getMaxMp(), "a new level fills HP and MP");
    Play.check(owned() > owned, "walking over the loot picks it up");
  }

  /**
   * A creature's touch hurts; the wolf's poison drains HP for a while; the ghost's touch
   * (effect 8) drains MP, wears off, and the player walks on.
   */
  public static void creaturesHurt()
  {
    slimeBelow();
    ActorRegistry2.getInstance().remove((Creature)creatures().elementAt(0));
    final int hp = PlayerCharacter.getHp();
    ActorRegistry2.getInstance().spawn((short)5, (short)(14 * 16), (short)(7 * 16), (short)4);
    Play.waitFor("the wolf's bite", new Play.Condition()
    {
      public boolean holds()
      {
        return PlayerCharacter.getHp() < hp;
      }
    });
    Play.shot("3-bitten");
    Play.check(((Byte)Play.field(player, "phase")).byteValue() == 7, "poisoned");
    ActorRegistry2.getInstance().reset();
    final int left = PlayerCharacter.getHp();
    Play.waitFor("the poison to drain HP", new Play.Condition()
    {
      public boolean holds()
      {
        return PlayerCharacter.getHp() < left;
      }
    });
    waitPhase("the poison to wear off", 0);
    final int mp = PlayerCharacter.getMp();
    ActorRegistry2.getInstance().spawn((short)6, (short)(player.getX() - 3), (short)(player.getY() + 14), (short)4);
    waitPhase("the ghost's touch", 8);
    ActorRegistry2.getInstance().reset();
    Play.waitFor("the ghost's touch to drain MP", new Play.Condition()
    {
      public boolean holds()
      {
        return PlayerCharacter.getMp() < mp;
      }
    });
    waitPhase("the ghost's touch to wear off", 0);
    int x = player.getX();
    Play.hold(Play.RIGHT, 6);
    Play.check(player.getX() > x, "the player walks on");
  }

  static void waitPhase(String what, final int phase)
  {
    Play.waitFor(what, new Play.Condition()
    {
      public boolean holds()
      {
        return ((Byte)Play.field(player, "phase")).byteValue() == phase;
      }
    });
  }

  /** Learn a skill with a point, bind it to 7, cast it: MP is spent; short of MP, a warning. */
  public static void skills()
  {
    Play.waitFor("the poison to wear off", new Play.Condition()
    {
      public boolean holds()
      {
        return ((Byte)Play.field(player, "phase")).byteValue() == 0;
      }
    });
    Play.press(Play.LEFT_SOFT);
    Play.waitState(8, 4);
    Play.press(Play.DOWN);
    Play.press(Play.DOWN);
    Play.press(Play.SELECT);
    Play.frames(10);
    Play.shot("4-skills");
    int points = PlayerCharacter.getSkillPoints();
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.check(ActionFactory.getInstance().getSkillLevels()[0] == 1 && PlayerCharacter.getSkillPoints() == points - 1, "the fireball learnt for a point");
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.press(Play.DOWN);
    Play.press(Play.DOWN);
    Play.shot("4-keypad");
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.check(HudRenderer.getInstance().getSkillBinding((byte)0) != null, "bound to 7");
    Play.press(Play.RIGHT_SOFT);
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(8, 2);
    final Creature slime = slimeBelow();
    final int mp = PlayerCharacter.getMp();
    final int life = ((Short)Play.field(slime, "timeLeft")).shortValue();
    Play.waitFor("the fireball", new Play.Condition()
    {
      public boolean holds()
      {
        if (PlayerCharacter.getMp() == mp) {
          Play.press('7');
        }
        return PlayerCharacter.getMp() != mp;
      }
    });
    Play.check(PlayerCharacter.getMp() == mp - ActionFactory.skillCosts[0], "the fireball costs its MP");
    Play.waitFor("the fireball to hurt the slime", new Play.Condition()
    {
      public boolean holds()
      {
        return ((Short)Play.field(slime, "timeLeft")).shortValue() < life;
      }
    });
    Play.shot("4-fireball");
    PlayerCharacter.getStats()[3] = 2;
    pressUntilTold('7', "魔法值不够，请补充魔法值", "too little MP to be told");
  }

  /** Presses a key until DialogBox tells text: no key is taken while the player's animation holds it. */
  static void pressUntilTold(final int key, final String text, String what)
  {
    Play.waitFor(what, new Play.Condition()
    {
      public boolean holds()
      {
        if (!text.equals(Play.field(DialogBox.getInstance(), "text"))) {
          Play.press(key);
        }
        return text.equals(Play.field(DialogBox.getInstance(), "text"));
      }
    });
  }

  /** Key 1 spends a charge on the special attack; key 0 asks for the beast's purchase. */
  public static void specialAttackAndBeast()
  {
    Play.frames(25);
    int charges = player.getCharges();
    Play.check(charges > 0, "kills earned charges");
    Play.game().keyPressed('1');
    Play.waitFor("the special attack", new Play.Condition()
    {
      public boolean holds()
      {
        return player.getMovement().getAnimState() == 37;
      }
    });
    Play.game().keyReleased('1');
    Play.check(player.getCharges() == charges - 1, "it costs a charge");
    Play.check(Game.saveVersion >= 44 && Game.accountData[5] != -1 && SmsSender.isAvailable(5), "the beast is not bought");
    pressUntilTold('0', "购买神兽，按0键即可随时召唤", "key 0 to ask for the purchase");
    Play.check(player.getMovement().getAnimState() != 34, "no beast without it");
  }

  static void fixRandom(final int value)
  {
    Game.random = new Random()
    {
      public int nextInt()
      {
        return value;
      }
    };
  }

  /** Damage less defence (at least 1), doubled on a critical, 0 on a miss; drops and levels. */
  public static void damageDropAndLevelRules()
  {
    Play.check(ResourceLoader.rollHit(20, 10, 0x7F7F) == 0 && ResourceLoader.rollHit(40, 10, 0x7F00) == 2
        && ResourceLoader.rollHit(0, 127, 0) == 3, "hit, critical, miss");
    Random random = Game.random;
    Game.saveVersion = 1;
    Creature slime = slimeBelow();
    fixRandom(0x7F7F);
    slime.takeHit(10, 20);
    Play.check(((Short)Play.field(slime, "timeLeft")).shortValue() == 30 - 9, "10 against defence 1 costs 9");
    slime.takeHit(1, 20);
    Play.check(((Short)Play.field(slime, "timeLeft")).shortValue() == 21 - 1, "never less than 1");
    fixRandom(0x7F00);
    slime.takeHit(5, 40);
    Play.check(((Short)Play.field(slime, "timeLeft")).shortValue() == 20 - 9, "a critical doubles before defence");
    fixRandom(0);
    slime.takeHit(5, 0);
    Play.check(((Short)Play.field(slime, "timeLeft")).shortValue() == 11, "a miss costs nothing");
    // Roll 39 falls in the first weight (gold); the draw adds 15 to the low end of the range,
    // doubled while experience and gold are doubled.
    int money = ActorManager.getInstance().getMoney();
    ActorManager.getInstance().getEffects().removeAllElements();
    fixRandom(0x7F7F);
    slime.takeHit(50, 20);
    Play.check(!creatures().contains(slime), "dead");
    CursorSprite drop = (CursorSprite)ActorManager.getInstance().getEffects().lastElement();
    Game.random = random;
    player.setPosition(drop.bounds[0], drop.bounds[1]);
    ActorManager.getInstance().checkArea(drop.bounds[0], drop.bounds[1], drop.bounds[2], drop.bounds[3], false);
    Play.check(ActorManager.getInstance().getMoney() == money + (25 << (PlayerCharacter.fullExpGain ? 1 : 0)),
        "gold from the range: " + (ActorManager.getInstance().getMoney() - money));
    int level = PlayerCharacter.getLevel();
    short[] base = PlayerCharacter.getBaseStats();
    int strength = base[0];
    player.gainExp(ResourceLoader.readIntAt(level - 1, "/r/level.ui") * 2 + 5);
    Play.check(PlayerCharacter.getLevel() >= level + 1 && PlayerCharacter.getBaseStats()[0] > strength, "levels gained with their growth");
    // A level gained while a script holds the player (opcode 23, 14) is taken, and play goes on.
    player.setFrozen(true);
    player.gainExp(ResourceLoader.readIntAt(PlayerCharacter.getLevel() - 1, "/r/level.ui") * 2 + 5);
    Play.waitFor("the level up of a held player", new Play.Condition()
    {
      public boolean holds()
      {
        return !((Boolean)Play.field(player, "queuedEffect")).booleanValue();
      }
    });
    player.setFrozen(false);
  }
}
