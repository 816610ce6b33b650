/**
 * Played in order: talking to the village chief, both answers of his question,
 * what he gives, the camera pan, the wipe and the level change, the story scroll, death and the
 * main menu after it; then the decoder's lengths and the branch rules.
 */
public final class ScriptScenes
{
  static final PlayerCharacter player = PlayerCharacter.getInstance();
  static final DialogBox dialog = DialogBox.getInstance();

  /** The story scrolls on the first visit; the right soft key ends it. */
  public static void storyScroll()
  {
    Play.newGame(1);
    waitStory();
    Play.frames(10);
    Play.shot("5-story");
    Play.skipStory();
    Play.check(Game.saveVersion == 2, "the story's stage is recorded so that it runs once");
    Play.check(HudRenderer.getInstance().getPopups().isEmpty(), "the scroll is gone");
  }

  /** The dialogue box with the speaker's name, letter by letter; pages turn; input held. */
  public static void talkToChief()
  {
    Play.walkToChief();
    Play.check(player.getY() > 12 * 16 + 19 && player.getY() <= 12 * 16 + 28, "stopped by the chief");
    Play.press(Play.SELECT);
    Play.waitFor("the dialogue", new Play.Condition()
    {
      public boolean holds()
      {
        return Play.talking();
      }
    });
    Play.check("老村长".equals(Play.field(dialog, "speakerName")), "the speaker's name");
    final int shown = ((Short)Play.field(dialog, "nextPageStart")).shortValue();
    Play.waitFor("letters to appear one by one", new Play.Condition()
    {
      public boolean holds()
      {
        return ((Short)Play.field(dialog, "nextPageStart")).shortValue() > shown;
      }
    });
    Play.shot("1-dialogue");
    int x = player.getX();
    Play.hold(Play.LEFT, 4);
    Play.check(player.getX() == x, "the player stays while the box is open");
    for (int i = 0; i < 12 && !Play.field(dialog, "speakerName").equals("") && Play.talking(); i++) {
      Play.press(Play.DOWN);
    }
  }

  /** 拒绝 wipes the screen and takes the player to the field. */
  public static void refuseLeadsToField()
  {
    Play.answer(1);
    Play.waitFor("the wipe", new Play.Condition()
    {
      public boolean holds()
      {
        if (Play.talking()) {
          Play.press(Play.SELECT);
        }
        return HudRenderer.getInstance().getState() == 4 || HudRenderer.getInstance().getState() == 6 || Game.screenState == 0;
      }
    });
    Play.shot("4-wipe");
    Play.waitFor("the field", new Play.Condition()
    {
      public boolean holds()
      {
        return Dialogs.getInstance().getLevel() == 61 && Game.screenState == 2;
      }
    });
    Play.check(!Game.optionA && !Game.optionB && !Game.optionC && !Game.optionD && !Game.optionE, "the story turned the options off");
    int y = player.getY();
    Play.hold(Play.DOWN, 3);
    Play.check(player.getY() > y, "control is back with the player");
    Play.check(ActorManager.getInstance().getMoney() == 0, "nothing given on this answer");
  }

  /** 接受 gives potions and gold, keeps the quest, pans the camera, opens the shop. */
  public static void acceptGivesAndPans()
  {
    Play.walkUntil(Play.UP, "the village", new Play.Condition()
    {
      public boolean holds()
      {
        return Dialogs.getInstance().getLevel() == 60 && Game.screenState == 2;
      }
    });
    Play.walkToChief();
    Play.press(Play.SELECT);
    Play.answer(0);
    final int cameraY = Camera.getInstance().getY();
    Play.waitFor("the quest text", new Play.Condition()
    {
      public boolean holds()
      {
        if (!dialog.isHidden() && !((Boolean)Play.field(dialog, "isMenu")).booleanValue()) {
          Play.press(Play.SELECT);
        }
        if (Play.talking()) {
          Play.press(Play.SELECT);
        }
        return HudRenderer.getInstance().getQuestLog().indexOf("北方原野") >= 0;
      }
    });
    Play.check(ActorManager.getInstance().getMoney() == 2000, "2000 gold given");
    Item potions = ActorManager.getInstance().getItem((short)7);
    Play.check(potions != null && potions.getCount() == 3, "three potions given");
    Play.waitFor("the camera to pan down to the way south", new Play.Condition()
    {
      public boolean holds()
      {
        return Camera.getInstance().getY() > cameraY;
      }
    });
    Play.shot("4-pan");
    Play.waitFor("the shop", new Play.Condition()
    {
      public boolean holds()
      {
        if (Play.talking()) {
          Play.press(Play.SELECT);
        }
        return Game.screenState == 6;
      }
    });
    Play.check(Camera.getInstance().getY() < cameraY + 32 && player.getY() - Camera.getInstance().getY() == ((Short)Play.field(player, "cameraY")).shortValue(),
        "the camera came back to the player");
    Play.shot("2-shop");
    backToPlay("the shop to close");
  }

  /** The right soft key until play shows again. */
  static void backToPlay(String what)
  {
    Play.waitFor(what, new Play.Condition()
    {
      public boolean holds()
      {
        if (Game.screenState != 2) {
          Play.press(Play.RIGHT_SOFT);
        }
        return Game.screenState == 2;
      }
    });
  }

  /**
   * With optionA off, HP 0 runs /s/rd: the death dialogue, then the main menu; a game
   * saved before and loaded from there runs it again at the next death. A new game begun after
   * that death starts at story stage 1, free of the wolf's poison.
   */
  public static void death()
  {
    MenuScenes.system(0);
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    backToPlay("the game after the save");
    die("6-death");
    Play.press(Play.SELECT);
    Play.waitState(8, 7);
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.waitState(8, 2);
    die("6-death-again");
    Play.press(Play.SELECT);
    Play.waitState(8, 7);
    MenuScenes.cursorTo(1, Play.DOWN);
    Play.press(Play.SELECT);
    Play.waitState(8, 5);
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.waitState(8, 2);
    Play.check(phase() == 0, "a new game has no effect from before");
    waitStory();
  }

  /** A wolf bites the player at 1 HP in the village; the dialogue is closed: the main menu. */
  static void die(String shot)
  {
    PlayerCharacter.getStats()[1] = 1;
    player.setPosition((short)(12 * 16), (short)(20 * 16));
    ActorRegistry2.getInstance().spawn((short)5, (short)(12 * 16), (short)(22 * 16), (short)4);
    Play.waitFor("the death dialogue", new Play.Condition()
    {
      public boolean holds()
      {
        return PlayerCharacter.getHp() == 0 && Play.talking();
      }
    });
    Play.check(phase() == 7, "the wolf's poison is on at the death");
    Play.shot(shot);
    Play.waitFor("the main menu", new Play.Condition()
    {
      public boolean holds()
      {
        if (Play.talking()) {
          Play.press(Play.SELECT);
        }
        return Game.gameState == 7;
      }
    });
  }

  /** Waits for the story scroll that a game at stage 1 shows in the village. */
  private static void waitStory()
  {
    Play.waitFor("the story scroll", new Play.Condition()
    {
      public boolean holds()
      {
        return HudRenderer.getInstance().getPopups().size() == 1
            && ((Popup)HudRenderer.getInstance().getPopups().elementAt(0)).getType() == 6;
      }
    });
  }

  private static byte phase()
  {
    return ((Byte)Play.field(player, "phase")).byteValue();
  }

  private static void decoded(int length, int... words)
  {
    short[] data = new short[words.length];
    for (int i = 0; i < words.length; i++) {
      data[i] = (short)words[i];
    }
    int got = new ScriptCommand(data, 0).getLength();
    Play.check(got == length, "opcode " + words[0] + " is " + length + " words long, not " + got);
  }

  /** Each opcode's length against its layout. */
  public static void decoderLengths()
  {
    decoded(2, 1, 5);
    decoded(3, 2, 16, -4);
    decoded(4, 4, 5, 0, 1);
    decoded(8, 10, 2, 0, 1, 1, 0, 2, 2);
    decoded(10, 10, -2, 0, 1, 1, 1, 0, 2, 2, 2);
    decoded(6, 11, 4, 'a', 'b', 'c', 0);
    decoded(5, 12, 1, 2, 'a', 'b');
    decoded(4, 12, 0, 1, 2);
    decoded(9, 12, -3, 1, 't', 2, 'y', 'n', 1, 'x');
    decoded(1, 13);
    decoded(7, 15, -1, 5, 3, 'a', 'b', 'c');
    decoded(3, 15, -2, 5);
    decoded(2, 15, 5);
    decoded(5, 24, 1, 2, 'f', '6');
    decoded(7, 24, 2, 2, 'f', '6', 3, 9);
    decoded(6, 24, 7, 2, 1, 1, 4);
    decoded(8, 24, 3, 2, 'f', '6', 3, 9, 2);
    decoded(5, 27, 3, '/', 's', '1');
    decoded(5, 28, 3, 7, 9, 8);
    decoded(6, 30, 4, 3, 2, 1, 0);
  }

  private static void run(int... words)
  {
    short[] script = new short[words.length];
    for (int i = 0; i < words.length; i++) {
      script[i] = (short)words[i];
    }
    CommandQueue queue = InputController.getInstance().getCommandQueue();
    queue.start(script);
    for (int i = 0; i < 20 && queue.getPosition() >= 0; i++) {
      InputController.getInstance().poll();
    }
  }

  /** Opcode 30 skips to the branch of the first pair that holds; a quest id with no text skips on. */
  public static void branchRules()
  {
    // The death scene ends at the main menu.
    int stage = Game.saveVersion;
    // stage == 44 selects branch 0, stage > 44 branch 1, otherwise branch 2.
    Game.saveVersion = 44;
    run(30, 5, 3, 2, 44, 0, 44, 9, 13, 9, 17, 9, 21, 2, 6, 11, 17, 2, 6, 22, 17, 2, 6, 33, 17);
    Play.check(Game.lives == 11, "the first pair that holds");
    Game.saveVersion = 50;
    run(30, 5, 3, 2, 44, 0, 44, 9, 13, 9, 17, 9, 21, 2, 6, 11, 17, 2, 6, 22, 17, 2, 6, 33, 17);
    Play.check(Game.lives == 22, "the second pair");
    Game.saveVersion = 10;
    run(30, 5, 3, 2, 44, 0, 44, 9, 13, 9, 17, 9, 21, 2, 6, 11, 17, 2, 6, 22, 17, 2, 6, 33, 17);
    Play.check(Game.lives == 33, "no pair holds: the branch after the last");
    run(15, 99, 2, 6, 44, 2, 6, 55, 17);
    Play.check(Game.lives == 55, "a quest id without text skips the next instruction");
    // A mark (opcode 24, 0) of more than 127 words, which opcode 30 counts.
    int[] mark = new int[134];
    mark[0] = 24;
    mark[2] = 130;
    for (int i = 3; i < 133; i++) {
      mark[i] = 'm';
    }
    mark[133] = 17;
    int marks = Dialogs.getInstance().getCount();
    run(mark);
    Play.check(Dialogs.getInstance().getCount() == marks + 1, "a long mark is left");
    Game.saveVersion = stage;
  }
}
