import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/**
 * What a player does, for the scenes: presses and holds the game's keys a few frames at a time,
 * waits for what the screen should come to, and keeps screenshots in target/shots.
 */
final class Play
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int FRAME = 85;

  interface Condition
  {
    boolean holds();
  }

  static Game game()
  {
    return Game.getInstance();
  }

  static void frames(int count)
  {
    try
    {
      Thread.sleep((long)FRAME * count);
    }
    catch (InterruptedException e) {}
  }

  /** Presses a key and releases it as soon as a frame has seen it. */
  static void press(int key)
  {
    hold(key, 0);
  }

  /**
   * Holds a key for count frames. It waits for a frame to see the key down and for a frame to
   * take the release and end (unless the game loop has ended), so that two presses never fall
   * into one slow frame and what the key does has been done.
   */
  static void hold(int key, int count)
  {
    game().keyPressed(key);
    waitFor("the key to be seen", new Condition()
    {
      public boolean holds()
      {
        return Game.keyState != 0;
      }
    });
    frames(count);
    game().keyReleased(key);
    waitFor("the release to be taken", new Condition()
    {
      public boolean holds()
      {
        return ((Integer)field(Game.getInstance(), "keysReleased")).intValue() == 0;
      }
    });
    final Object frame = field(Game.getInstance(), "frameCounter");
    waitFor("the frame to end", new Condition()
    {
      public boolean holds()
      {
        return !field(Game.getInstance(), "frameCounter").equals(frame) || ((Boolean)field(Game.getInstance(), "exitRequested")).booleanValue();
      }
    });
    frames(2);
  }

  static void check(boolean holds, String what)
  {
    if (!holds) {
      throw new AssertionError(what);
    }
  }

  static void waitFor(String what, Condition condition)
  {
    waitFor(what, 30, condition);
  }

  static void waitFor(String what, int seconds, Condition condition)
  {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      frames(1);
    }
  }

  /** Waits for a game state and screen state (-99: any screen). */
  static void waitState(final int gameState, final int screenState)
  {
    waitFor("state " + gameState + "/" + screenState, new Condition()
    {
      public boolean holds()
      {
        return Game.gameState == gameState && (screenState == -99 || Game.screenState == screenState);
      }
    });
  }

  /** From the splash screens through the sound prompt (answered no) to the main menu. */
  static void toMainMenu()
  {
    waitState(4, -99);
    press(RIGHT_SOFT);
    waitState(7, -99);
  }

  /** Main menu item 0, the first save slot (empty), a job, confirmed: level 60 is loaded. */
  static void newGame(int job)
  {
    toMainMenu();
    press(SELECT);
    waitState(8, 7);
    press(SELECT);
    waitState(8, 5);
    for (int i = 0; i < job; i++) {
      press(RIGHT);
    }
    press(SELECT);
    press(SELECT);
    waitState(8, 2);
  }

  /** Ends the story scroll of the first visit with the right soft key, and closes the 秘笈 menu
   * that the same press opens. */
  static void skipStory()
  {
    waitFor("the story scroll", new Condition()
    {
      public boolean holds()
      {
        return HudRenderer.getInstance().getPopups().size() > 0;
      }
    });
    frames(5);
    press(RIGHT_SOFT);
    waitState(8, 4);
    press(RIGHT_SOFT);
    waitState(8, 2);
  }

  /** Reads a private field of the game's, for what the screen shows but no method tells. */
  static Object field(Object owner, String name)
  {
    for (Class type = owner.getClass(); type != null; type = type.getSuperclass())
    {
      try
      {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      }
      catch (NoSuchFieldException e) {}
      catch (IllegalAccessException e)
      {
        throw new AssertionError(e.toString());
      }
    }
    throw new AssertionError("no field " + name);
  }

  /** Walks one way for count frames. */
  static void walk(int key, int count)
  {
    hold(key, count);
  }

  /** Walks one way until what is awaited happens, and stops there. */
  static void walkUntil(int key, String what, Condition condition)
  {
    game().keyPressed(key);
    try
    {
      waitFor(what, condition);
    }
    finally
    {
      game().keyReleased(key);
    }
    frames(3);
  }

  /** From the village's entry, up the path until the chief stands in the way. */
  static void walkToChief()
  {
    // The chief stands on cell (11, 12); the player comes up the path below him.
    walkUntil(UP, "the chief in the way", new Condition()
    {
      public boolean holds()
      {
        return PlayerCharacter.getInstance().getY() <= 12 * 16 + 28;
      }
    });
    hold(UP, 3);
  }

  /** Whether a dialogue (opcode 11) is open. */
  static boolean talking()
  {
    return !DialogBox.getInstance().isClosed();
  }

  /** Turns the pages up to the chief's question and picks answer index. */
  static void answer(int index)
  {
    waitFor("the question", new Condition()
    {
      public boolean holds()
      {
        if (talking()) {
          press(SELECT);
        }
        return !DialogBox.getInstance().isHidden() && ((Boolean)field(DialogBox.getInstance(), "isMenu")).booleanValue();
      }
    });
    shot("2-question");
    for (int i = 0; i < index; i++) {
      press(DOWN);
    }
    check(DialogBox.getInstance().getSelectedIndex() == index, "the cursor on the answer");
    press(SELECT);
  }

  /** A new game through the chief's question, answered 拒绝: in the field, the options off. */
  static void toField(int job)
  {
    newGame(job);
    skipStory();
    walkToChief();
    press(SELECT);
    answer(1);
    waitFor("the field", new Condition()
    {
      public boolean holds()
      {
        if (talking()) {
          press(SELECT);
        }
        return Dialogs.getInstance().getLevel() == 61 && Game.screenState == 2;
      }
    });
  }

  /** 系统/退出, pressed twice: back to the main menu. */
  static void quitToMainMenu()
  {
    press(LEFT_SOFT);
    waitState(8, 4);
    press(UP);
    press(SELECT);
    frames(15);
    press(UP);
    press(SELECT);
    press(SELECT);
    waitState(7, -99);
  }

  /** Saves what the screen shows now as target/shots/NAME.png. */
  static void shot(String name)
  {
    try
    {
      Image image = Image.createImage(Game.screenWidth, Game.screenHeight);
      game().paint(image.getGraphics());
      File file = new File("target/shots/" + name + ".png");
      file.getParentFile().mkdirs();
      // The emulator's image class belongs to its own loader: reach the picture by reflection.
      Object picture = image.getClass().getMethod("getImage").invoke(image);
      ImageIO.write((java.awt.image.BufferedImage)picture, "png", file);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
