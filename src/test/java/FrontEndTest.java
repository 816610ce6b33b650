import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 2: the front end, played through the emulator's MIDlet in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest
{
  @Test
  public void job1Splash() throws Throwable
  {
    Phone.play("FrontEndScenes", "splash");
  }

  @Test
  public void job2SoundPromptYes() throws Throwable
  {
    Phone.play("FrontEndScenes", "soundPromptYes");
  }

  @Test
  public void job3MainMenuMoves() throws Throwable
  {
    Phone.play("FrontEndScenes", "mainMenuMoves");
  }

  @Test
  public void job4HelpAndAbout() throws Throwable
  {
    Phone.play("FrontEndScenes", "helpAndAbout");
  }

  @Test
  public void job5SoundPromptAgainAndSlots() throws Throwable
  {
    Phone.play("FrontEndScenes", "soundPromptAgainAndSlots");
  }

  @Test
  public void job6Pause() throws Throwable
  {
    Phone.play("FrontEndScenes", "pause");
  }

  @Test
  public void job7Exit() throws Throwable
  {
    Phone.play("FrontEndScenes", "exit");
  }
}
