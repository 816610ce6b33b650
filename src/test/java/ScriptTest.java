/*
 * Each test calls Phone.play to invoke a static method of ScriptScenes inside the one running
 * game, whose state carries from test to test.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scripts, the village chief and dialogue, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest
{
  @Test
  public void play1StoryScrollOnFirstVisit() throws Throwable
  {
    Phone.play("ScriptScenes", "storyScroll");
  }

  @Test
  public void play2TalkToChief() throws Throwable
  {
    Phone.play("ScriptScenes", "talkToChief");
  }

  @Test
  public void play3RefuseLeadsToField() throws Throwable
  {
    Phone.play("ScriptScenes", "refuseLeadsToField");
  }

  @Test
  public void play4AcceptGivesAndPans() throws Throwable
  {
    Phone.play("ScriptScenes", "acceptGivesAndPans");
  }

  @Test
  public void play5Death() throws Throwable
  {
    Phone.play("ScriptScenes", "death");
  }

  /**
   * In name order the rules tests sort after every play test, so the branch rules run once the
   * death scene has ended at the main menu.
   */
  @Test
  public void rulesBranches() throws Throwable
  {
    Phone.play("ScriptScenes", "branchRules");
  }

  @Test
  public void rulesDecoderLengths() throws Throwable
  {
    Phone.play("ScriptScenes", "decoderLengths");
  }
}
