/*
 * Runs the combat scenes as JUnit tests, each passing Phone.play the scene class name and one
 * scene's method name; NAME_ASCENDING sorts the tests by name, so the play1 to play5 prefixes set
 * their order and the rules test, starting with r, runs last.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Creatures, combat and skills, played in order in the field. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest
{
  @Test
  public void play1EveryKindMoves() throws Throwable
  {
    Phone.play("CombatScenes", "everyKindMoves");
  }

  @Test
  public void play2AttackKillsAndDrops() throws Throwable
  {
    Phone.play("CombatScenes", "attackKillsAndDrops");
  }

  @Test
  public void play3CreaturesHurt() throws Throwable
  {
    Phone.play("CombatScenes", "creaturesHurt");
  }

  @Test
  public void play4Skills() throws Throwable
  {
    Phone.play("CombatScenes", "skills");
  }

  @Test
  public void play5SpecialAttackAndBeast() throws Throwable
  {
    Phone.play("CombatScenes", "specialAttackAndBeast");
  }

  @Test
  public void rulesDamageDropAndLevel() throws Throwable
  {
    Phone.play("CombatScenes", "damageDropAndLevelRules");
  }
}
