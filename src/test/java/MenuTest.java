import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: items, menus, the shop, saving and loading, job choice, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  @Test
  public void job1MenusAndLockedSecrets() throws Throwable
  {
    Phone.play("MenuScenes", "menusAndLockedSecrets");
  }

  @Test
  public void job2Shop() throws Throwable
  {
    Phone.play("MenuScenes", "shop");
  }

  @Test
  public void job3Backpack() throws Throwable
  {
    Phone.play("MenuScenes", "backpack");
  }

  @Test
  public void job4Status() throws Throwable
  {
    Phone.play("MenuScenes", "status");
  }

  @Test
  public void job5SecretsSendFails() throws Throwable
  {
    Phone.play("MenuScenes", "secretsSendFails");
  }

  @Test
  public void job6SystemMenu() throws Throwable
  {
    Phone.play("MenuScenes", "systemMenu");
  }

  @Test
  public void job7SlotsAndJobs() throws Throwable
  {
    Phone.play("MenuScenes", "slotsAndJobs");
  }
}
