import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 3: levels, walking, camera, HUD, world map and weather, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
  @Test
  public void job1NewGameLoadsVillage() throws Throwable
  {
    Phone.play("LevelScenes", "newGameLoadsVillage");
  }

  @Test
  public void job2Walking() throws Throwable
  {
    Phone.play("LevelScenes", "walking");
  }

  @Test
  public void job3HudSlides() throws Throwable
  {
    Phone.play("LevelScenes", "hudSlides");
  }

  @Test
  public void job4ExitToField() throws Throwable
  {
    Phone.play("LevelScenes", "exitToField");
  }

  @Test
  public void job5WeatherInTheField() throws Throwable
  {
    Phone.play("LevelScenes", "weather");
  }

  @Test
  public void job6WorldMap() throws Throwable
  {
    Phone.play("LevelScenes", "worldMap");
  }

  @Test
  public void rulesCollisionAndCamera() throws Throwable
  {
    Phone.play("LevelScenes", "collisionAndCameraRules");
  }
}
