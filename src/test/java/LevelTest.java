/*
 * Runs the level scenes as JUnit tests, each passing Phone.play the scene class name and a method
 * name. NAME_ASCENDING runs play1 to play6 in order and the rules test last, after the world map
 * scene has loaded level 10, the forest whose map the collision and camera checks use.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels, walking, camera, HUD, world map and weather, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
  @Test
  public void play1NewGameLoadsVillage() throws Throwable
  {
    Phone.play("LevelScenes", "newGameLoadsVillage");
  }

  @Test
  public void play2Walking() throws Throwable
  {
    Phone.play("LevelScenes", "walking");
  }

  @Test
  public void play3HudSlides() throws Throwable
  {
    Phone.play("LevelScenes", "hudSlides");
  }

  @Test
  public void play4ExitToField() throws Throwable
  {
    Phone.play("LevelScenes", "exitToField");
  }

  @Test
  public void play5WeatherInTheField() throws Throwable
  {
    Phone.play("LevelScenes", "weather");
  }

  @Test
  public void play6WorldMap() throws Throwable
  {
    Phone.play("LevelScenes", "worldMap");
  }

  @Test
  public void rulesCollisionAndCamera() throws Throwable
  {
    Phone.play("LevelScenes", "collisionAndCameraRules");
  }
}
