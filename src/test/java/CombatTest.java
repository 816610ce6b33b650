import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 5: creatures, combat and skills, played in order in the field. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest
{
  @Test
  public void job1EveryKindMoves() throws Throwable
  {
    Phone.play("CombatScenes", "everyKindMoves");
  }

  @Test
  public void job2AttackKillsAndDrops() throws Throwable
  {
    Phone.play("CombatScenes", "attackKillsAndDrops");
  }

  @Test
  public void job3CreaturesHurt() throws Throwable
  {
    Phone.play("CombatScenes", "creaturesHurt");
  }

  @Test
  public void job4Skills() throws Throwable
  {
    Phone.play("CombatScenes", "skills");
  }

  @Test
  public void job5SpecialAttackAndBeast() throws Throwable
  {
    Phone.play("CombatScenes", "specialAttackAndBeast");
  }

  @Test
  public void rulesDamageDropAndLevel() throws Throwable
  {
    Phone.play("CombatScenes", "damageDropAndLevelRules");
  }
}
