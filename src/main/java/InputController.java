import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Drives the game's scripts: the command queue polled every frame, the scripts that actors,
 * creature events and death start, and the registers scripts set (mode, stage, slot) that a save
 * keeps. Scripts are resources of big-endian shorts, such as /s/rd or /s/3.
 */
public final class InputController
{
  private static InputController instance = new InputController();
  private CommandQueue queue = new CommandQueue();
  private short mode;
  private short rate;
  private int stage;
  private int slot;

  private InputController()
  {
    reset();
  }

  public static InputController getInstance()
  {
    return instance;
  }

  public final CommandQueue getCommandQueue()
  {
    return this.queue;
  }

  public final void poll()
  {
    this.queue.step(this.rate);
  }

  /** Runs the script at a resource path in place of the running one. */
  public final void runScript(String path)
  {
    this.queue.start(ResourceLoader.readShortArray(path));
  }

  /** A dying creature with a negative experience value runs script /s/N for event -N. */
  public final void triggerEvent(short event)
  {
    ActorRegistry2.getInstance().setFlag(true);
    runScript("/s/" + (-event));
  }

  /** Opcode 9: continues the running script at a word offset. */
  public final void jumpTo(short offset)
  {
    this.queue.jump(offset);
  }

  public final void setMode(short mode)
  {
    this.mode = mode;
  }

  /** Opcode 20: how many instructions that finish at once may run in one frame. */
  public final void setRate(short rate)
  {
    this.rate = rate > 0 ? rate : 1;
  }

  public final void setStage(int stage)
  {
    this.stage = stage;
  }

  public final void setSlot(int slot)
  {
    this.slot = slot;
  }

  /** Forgets skips left from a branch, so that they do not carry into a new level's script. */
  public final void clearSkips()
  {
    this.queue.clearSkips();
  }

  public final void stopScript()
  {
    this.queue.stop();
  }

  /** Back to the main menu: no script and the registers at their defaults. */
  public final void reset()
  {
    this.queue.stop();
    this.mode = 0;
    this.rate = 16;
    this.stage = 0;
  }

  public final void writeTo(DataOutputStream out)
  {
    try
    {
      out.writeShort(this.mode);
      out.writeShort(this.rate);
      out.writeInt(this.stage);
      out.writeInt(this.slot);
    }
    catch (IOException e) {}
  }

  public final void readFrom(DataInputStream in)
  {
    try
    {
      this.mode = in.readShort();
      setRate(in.readShort());
      this.stage = in.readInt();
      this.slot = in.readInt();
    }
    catch (IOException e) {}
  }
}
