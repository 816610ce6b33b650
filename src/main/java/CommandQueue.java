/**
 * Runs one script, a short[] of instructions (see ScriptCommand), one instruction after another,
 * each until it is done, stepping by its length. A selection (menus, opcode 30) or advance makes
 * the queue skip that many of the following instructions once the current one is done; goto
 * (opcode 9) continues at a word offset. Instructions that finish at once run in the same frame,
 * at most rate of them.
 */
public final class CommandQueue
{
  private short[] script;
  private int position = -1;
  private int skip;
  private ScriptCommand current;
  private int currentLength;
  private boolean replaced;

  public final void start(short[] script)
  {
    this.script = script;
    this.position = script == null || script.length == 0 ? -1 : 0;
    this.skip = 0;
    this.current = null;
    this.replaced = true;
  }

  /** The word offset of the running instruction, or -1 when no script runs. */
  public final int getPosition()
  {
    return this.position;
  }

  /** Skips the instruction that follows the running one. */
  public final void advance()
  {
    this.skip++;
  }

  /** Skips selection instructions after the running one: the branch chosen. */
  public final void setSelection(short selection)
  {
    this.skip += selection;
  }

  public final void jump(int offset)
  {
    this.position = offset;
    this.skip = 0;
    this.current = null;
    this.replaced = true;
  }

  public final void stop()
  {
    this.script = null;
    this.position = -1;
    this.current = null;
    this.skip = 0;
  }

  final void clearSkips()
  {
    this.skip = 0;
  }

  final void step(int rate)
  {
    for (int n = 0; n < rate && this.position >= 0; n++)
    {
      if (this.current == null)
      {
        this.current = new ScriptCommand(this.script, this.position);
        // Opcode 10 drops its args when it runs, so the length is taken first.
        this.currentLength = this.current.getLength();
      }
      ScriptCommand running = this.current;
      this.replaced = false;
      running.execute();
      if (this.replaced || this.position < 0) {
        continue;
      }
      if (!running.isDone()) {
        return;
      }
      this.position += this.currentLength;
      for (; this.skip > 0 && this.position < this.script.length; this.skip--) {
        this.position += new ScriptCommand(this.script, this.position).getLength();
      }
      this.skip = 0;
      this.current = null;
      if (this.position >= this.script.length) {
        stop();
      }
    }
  }
}
