/** Issue 2's jobs, played: splash, sound prompt, main menu, help, about, exit, pause. */
public final class FrontEndScenes
{
  public static void splashThenSoundPromptThenMainMenu()
  {
    Play.waitState(4, -99);
    Play.shot("sound-prompt");
    Play.press(Play.LEFT_SOFT);
    Play.waitState(7, -99);
    Play.check(Game.soundOn, "sound is on after 是");
    Play.frames(3);
    Play.shot("main-menu");
  }
}
