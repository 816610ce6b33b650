import java.io.File;

/**
 * Writes every resource the game opens into the folder given (the build passes
 * target/generated-resources): the one content set all jobs share. Menus and HUD layouts are in
 * Menus, levels and scripts in World, entities, actions and items in Things.
 */
public final class Content
{
  public static void main(String[] args) throws Exception
  {
    Out out = new Out(new File(args[0]));
    Menus.make(out);
    Things.make(out);
    World.make(out);
  }
}
