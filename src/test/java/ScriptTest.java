import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4: scripts, the village chief and dialogue, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest
{
  @Test
  public void job1StoryScrollOnFirstVisit() throws Throwable
  {
    Phone.play("ScriptScenes", "storyScroll");
  }

  @Test
  public void job2TalkToChief() throws Throwable
  {
    Phone.play("ScriptScenes", "talkToChief");
  }

  @Test
  public void job3RefuseLeadsToField() throws Throwable
  {
    Phone.play("ScriptScenes", "refuseLeadsToField");
  }

  @Test
  public void job4AcceptGivesAndPans() throws Throwable
  {
    Phone.play("ScriptScenes", "acceptGivesAndPans");
  }

  @Test
  public void job5Death() throws Throwable
  {
    Phone.play("ScriptScenes", "death");
  }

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
