import org.microemu.MIDletBridge;

/** A slot saved in one run of the MIDlet loads in the next. */
public final class PersistenceScenes
{
  /** A new game as 追猎者, a few steps, 系统/保存 into slot 0, then the MIDlet is ended. */
  public static void saveAndEnd()
  {
    Play.newGame(1);
    Play.skipStory();
    Play.walk(Play.LEFT, 6);
    System.setProperty("saved.x", String.valueOf(PlayerCharacter.getInstance().getX()));
    MenuScenes.system(0);
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.check("追猎者 Lv:1".equals(((String[])MenuScenes.menu("labels"))[1]), "saved");
    Play.press(Play.RIGHT_SOFT);
    Play.frames(5);
    MenuScenes.cursorTo(4, Play.DOWN);
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.waitState(7, -99);
    Play.press(Play.LEFT);
    Play.press(Play.SELECT);
    Play.waitFor("the MIDlet to end", new Play.Condition()
    {
      public boolean holds()
      {
        return MIDletBridge.getCurrentMIDlet() != Start.getMIDlet();
      }
    });
  }

  /** The new run: slot 0 shows the save and 读取 brings the game back. */
  public static void loadAfterRestart()
  {
    Play.toMainMenu();
    Play.press(Play.SELECT);
    Play.waitState(8, 7);
    Play.check("边境村庄".equals(((String[])MenuScenes.menu("labels"))[0]), "slot 0 kept its title");
    Play.frames(3);
    Play.shot("9-slots-after-restart");
    Play.press(Play.SELECT);
    Play.press(Play.SELECT);
    Play.waitState(8, 2);
    PlayerCharacter player = PlayerCharacter.getInstance();
    Play.check(player.getJobId() == 1 && Dialogs.getInstance().getLevel() == 60, "the saved game is back");
    Play.check(String.valueOf(player.getX()).equals(System.getProperty("saved.x")), "at the saved place");
  }
}
