import java.util.Vector;

import org.microemu.MIDletBridge;

/** The front end, played in order in one run of the MIDlet. */
public final class FrontEndScenes
{
  static byte popupType()
  {
    Vector popups = HudRenderer.getInstance().getPopups();
    return popups.isEmpty() ? -1 : ((Popup)popups.elementAt(0)).getType();
  }

  static int menuFrame()
  {
    return ((Transition)HudRenderer.getInstance().getPopups().elementAt(0)).getFrame();
  }

  /** /flash0.png, then /flash1.png, then the sound prompt. */
  public static void splash()
  {
    Play.waitFor("the first splash", new Play.Condition()
    {
      public boolean holds()
      {
        return Game.gameState == 0 && Game.lives == 0 && popupType() == 0;
      }
    });
    Play.shot("1-splash0");
    Play.waitFor("the second splash", new Play.Condition()
    {
      public boolean holds()
      {
        return Game.lives == 1 && popupType() == 0;
      }
    });
    Play.waitState(4, -99);
    Play.check(popupType() == 1, "the sound prompt shows");
    Play.shot("1-sound-prompt");
  }

  /** 是 turns the music on (s0) and goes on to the main menu. */
  public static void soundPromptYes()
  {
    Play.press(Play.LEFT_SOFT);
    Play.waitState(7, -99);
    Play.check(Game.soundOn, "music on");
    Play.check(popupType() == 3 && menuFrame() == 0, "the main menu on its first item");
    Play.shot("2-main-menu");
  }

  /** Left and right move through the five items and wrap. */
  public static void mainMenuMoves()
  {
    Play.press(Play.LEFT);
    Play.check(menuFrame() == 4, "left from the first item wraps to the last");
    Play.shot("3-menu-exit-item");
    Play.press(Play.RIGHT);
    Play.press(Play.RIGHT);
    Play.check(menuFrame() == 1, "right moves on and wraps back");
  }

  /** Help (item 2) and about (item 3) scroll their texts; the right soft key goes back. */
  public static void helpAndAbout()
  {
    Play.press(Play.RIGHT);
    Play.press(Play.SELECT);
    Play.waitState(10, -99);
    Play.waitFor("help to scroll in mode 5", new Play.Condition()
    {
      public boolean holds()
      {
        return HudRenderer.getInstance().getPopups().size() == 2 && ((Popup)HudRenderer.getInstance().getPopups().elementAt(1)).getType() == 5;
      }
    });
    Play.shot("4-help");
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(7, -99);
    Play.press(Play.RIGHT);
    Play.press(Play.SELECT);
    Play.waitState(11, -99);
    Play.frames(10);
    Play.shot("4-about");
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(7, -99);
    Play.check(HudRenderer.getInstance().getPopups().size() == 1, "back to the menu alone");
  }

  /** Item 1 goes back to the sound prompt (否 turns music off); item 0 opens the slots. */
  public static void soundPromptAgainAndSlots()
  {
    Play.press(Play.LEFT);
    Play.press(Play.LEFT);
    Play.check(menuFrame() == 1, "item 1");
    Play.press(Play.SELECT);
    Play.waitState(4, -99);
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(7, -99);
    Play.check(!Game.soundOn, "music off after 否");
    Play.press(Play.SELECT);
    Play.waitState(8, 7);
    Play.frames(3);
    Play.shot("5-save-slots");
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(7, -99);
  }

  /** Hiding the canvas in play shows the pause screen; 5 after it returns resumes play. */
  public static void pause()
  {
    Play.press(Play.SELECT);
    Play.waitState(8, 7);
    Play.press(Play.SELECT);
    Play.waitState(8, 5);
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.waitState(8, 2);
    Play.game().hideNotify();
    Play.frames(3);
    Play.check(Game.screenState == 3, "paused");
    Play.shot("6-pause");
    Play.press(Play.SELECT);
    Play.check(Game.screenState == 3, "keys do nothing before the canvas is back");
    Play.game().showNotify();
    Play.press(Play.SELECT);
    Play.check(Game.screenState == 2, "play again");
  }

  /** 系统/退出 twice returns to the main menu, whose item 4 ends the MIDlet. */
  public static void exit()
  {
    Play.skipStory();
    Play.quitToMainMenu();
    Play.press(Play.LEFT);
    Play.press(Play.SELECT);
    Play.waitState(12, -99);
    Play.waitFor("the MIDlet to end", new Play.Condition()
    {
      public boolean holds()
      {
        return MIDletBridge.getCurrentMIDlet() != Start.getMIDlet();
      }
    });
  }
}
