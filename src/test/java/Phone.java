import java.lang.reflect.InvocationTargetException;

import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the MIDlet (Start) in MicroEmulator without a window, records in memory, as the game
 * runs there: its classes are loaded, and their resource calls rewritten, by the emulator's
 * MIDlet class loader. Scenes (the test bodies, which work the game's keys) are loaded by the same
 * loader so that they see the running game.
 */
final class Phone
{
  private static ClassLoader loader;

  static void start() throws Exception
  {
    if (loader == null) {
      start("memory");
    }
  }

  /**
   * Starts the MIDlet with records kept in memory or in files (under the test JVM's user.home);
   * a MIDlet that has ended can be started again this way, as a phone starts it again.
   */
  static void start(final String records) throws Exception
  {
    final Object last = MIDletBridge.getCurrentMIDlet();
    new Thread(new Runnable()
    {
      public void run()
      {
        org.microemu.app.Headless.main(new String[] {"--rms", records, "--resizableDevice", "240", "320", "Start"});
      }
    }).start();
    long end = System.currentTimeMillis() + 30000;
    while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == last
        || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Start"))
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the MIDlet did not start");
      }
      Thread.sleep(100);
    }
    ClassLoader midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    while (midletLoader.loadClass("Game").getMethod("getInstance").invoke(null) == null) {
      Thread.sleep(20);
    }
    ((MIDletClassLoader)midletLoader).addClassURL("Play");
    loader = midletLoader;
  }

  /** Runs a scene: a static method of a class loaded beside the game. */
  static void play(String scenes, String scene) throws Throwable
  {
    start();
    try
    {
      loader.loadClass(scenes).getMethod(scene).invoke(null);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }
}
