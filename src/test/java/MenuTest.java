/*
 * Each test calls Phone.play, which starts the headless MIDlet only if no game loader is held yet,
 * then invokes the named static method of MenuScenes loaded beside the game.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Items, menus, the shop, saving and loading, job choice, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  /**
   * Name order runs play1 to play7 against one running game, so the order of these tests matters.
   */
  @Test
  public void play1MenusAndLockedSecrets() throws Throwable
  {
    Phone.play("MenuScenes", "menusAndLockedSecrets");
  }

  @Test
  public void play2Shop() throws Throwable
  {
    Phone.play("MenuScenes", "shop");
  }

  @Test
  public void play3Backpack() throws Throwable
  {
    Phone.play("MenuScenes", "backpack");
  }

  @Test
  public void play4Status() throws Throwable
  {
    Phone.play("MenuScenes", "status");
  }

  @Test
  public void play5SecretsSendFails() throws Throwable
  {
    Phone.play("MenuScenes", "secretsSendFails");
  }

  @Test
  public void play6SystemMenu() throws Throwable
  {
    Phone.play("MenuScenes", "systemMenu");
  }

  @Test
  public void play7SlotsAndJobs() throws Throwable
  {
    Phone.play("MenuScenes", "slotsAndJobs");
  }
}
