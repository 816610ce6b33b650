import java.io.File;

import org.junit.Test;

/** Records kept in files survive the MIDlet's end and a new start. */
public class PersistenceTest
{
  private static void delete(File file)
  {
    File[] inside = file.listFiles();
    for (int i = 0; inside != null && i < inside.length; i++) {
      delete(inside[i]);
    }
    file.delete();
  }

  @Test
  public void savedSlotLoadsAfterRestart() throws Throwable
  {
    delete(new File(System.getProperty("user.home"), ".microemulator"));
    Phone.start("file");
    Phone.play("PersistenceScenes", "saveAndEnd");
    Phone.start("file");
    Phone.play("PersistenceScenes", "loadAfterRestart");
  }
}
