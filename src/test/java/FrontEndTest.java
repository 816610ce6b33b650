import org.junit.Test;

/** Issue 2's jobs: splash, sound prompt, main menu, help, about, exit, pause. */
public class FrontEndTest
{
  @Test
  public void splashThenSoundPromptThenMainMenu() throws Throwable
  {
    Phone.play("FrontEndScenes", "splashThenSoundPromptThenMainMenu");
  }
}
