/*
 * Runs each front-end scene as a JUnit test by passing Phone.play the scene class name and a
 * method name. NAME_ASCENDING with the play1 to play7 prefixes keeps the order the scenes depend
 * on: splash stops at the sound prompt that the next scene answers, and exit, which ends the
 * MIDlet, runs last.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end, played through the emulator's MIDlet in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest
{
  @Test
  public void play1Splash() throws Throwable
  {
    Phone.play("FrontEndScenes", "splash");
  }

  @Test
  public void play2SoundPromptYes() throws Throwable
  {
    Phone.play("FrontEndScenes", "soundPromptYes");
  }

  @Test
  public void play3MainMenuMoves() throws Throwable
  {
    Phone.play("FrontEndScenes", "mainMenuMoves");
  }

  @Test
  public void play4HelpAndAbout() throws Throwable
  {
    Phone.play("FrontEndScenes", "helpAndAbout");
  }

  @Test
  public void play5SoundPromptAgainAndSlots() throws Throwable
  {
    Phone.play("FrontEndScenes", "soundPromptAgainAndSlots");
  }

  @Test
  public void play6Pause() throws Throwable
  {
    Phone.play("FrontEndScenes", "pause");
  }

  @Test
  public void play7Exit() throws Throwable
  {
    Phone.play("FrontEndScenes", "exit");
  }
}
