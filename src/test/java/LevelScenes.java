/** Played in order: the village, walking, the HUD, the field, the world map. */
public final class LevelScenes
{
  static PlayerCharacter player()
  {
    return PlayerCharacter.getInstance();
  }

  /** A new game loads level 60 with the player at its entry point. */
  public static void newGameLoadsVillage()
  {
    Play.newGame(0);
    Play.check(Dialogs.getInstance().getLevel() == 60 && Dialogs.getInstance().getTitle().equals("边境村庄"), "level 60");
    Play.check(player().getX() == 11 * 16 && player().getY() == 20 * 16, "the player at the entry point");
    Play.skipStory();
    Play.shot("1-village");
    // The loading screen as Game draws it while a level loads (title, a tip, then the bar).
    HudRenderer hud = HudRenderer.getInstance();
    hud.setProgress(0);
    Play.shot("1-loading-0");
    hud.setProgress(80);
    Play.shot("1-loading-80");
    hud.setProgress(100);
    Play.check(hud.getState() == 0, "the loading screen ends at 100");
  }

  /** Four ways; walls stop the player; the camera follows and stops at the map's edge. */
  public static void walking()
  {
    int x = player().getX();
    Play.walk(Play.LEFT, 4);
    Play.check(player().getX() < x && player().getFacing() == 1, "walks and faces left");
    Play.walk(Play.LEFT, 40);
    Play.check(player().getX() == 16, "the west wall stops the player at its edge");
    Play.walk(Play.DOWN, 3);
    Play.check(player().getFacing() == 0, "faces down");
    Play.walk(Play.RIGHT, 80);
    Play.check(player().getX() + 13 == 23 * 16 - 1, "the east wall stops the player");
    Play.check(player().getX() - Camera.getInstance().getX() == ((Short)Play.field(player(), "cameraX")).shortValue(), "drawn where it stands");
    Play.check(Camera.getInstance().getX() == 24 * 16 - 240, "the camera stops at the map's east edge");
    Play.check(player().getFacing() == 3, "faces right");
    Play.shot("2-east-wall");
  }

  /** Near the top of the map the top bars slide away, and come back further down. */
  public static void hudSlides()
  {
    Play.walk(Play.UP, 60);
    Play.check(player().getFacing() == 2 && player().getY() == 16, "up to the north wall");
    Play.check(Camera.getInstance().getY() == 0, "the camera at the top");
    waitHud("the top bars to hide", 3);
    Play.shot("3-hud-hidden");
    Play.walk(Play.DOWN, 12);
    waitHud("the top bars to come back", 0);
    // Five-digit maxima, with HP and MP growing from four digits to five.
    short[] base = PlayerCharacter.getBaseStats();
    PlayerCharacter.getStats()[1] = 9990;
    PlayerCharacter.getStats()[3] = 9990;
    base[0] += 2500;
    base[2] += 1700;
    player().refreshStats();
    waitDigits("9990/20160 and 9990/10236", 10);
    player().healHp(20);
    player().healMp(20);
    waitDigits("10010/20160 and 10010/10236", 11);
    Play.shot("3-hud-five-digits");
    base[0] -= 2500;
    base[2] -= 1700;
    player().refreshStats();
  }

  /** Waits for the HUD to lay out HP and MP in count digit slots each (slash included). */
  static void waitDigits(String what, final int count)
  {
    Play.waitFor(what, new Play.Condition()
    {
      public boolean holds()
      {
        return ((byte[])Play.field(HudRenderer.getInstance(), "hpDigits")).length == count
            && ((byte[])Play.field(HudRenderer.getInstance(), "mpDigits")).length == count;
      }
    });
  }

  static void waitHud(String what, final int state)
  {
    Play.waitFor(what, new Play.Condition()
    {
      public boolean holds()
      {
        return ((Byte)Play.field(HudRenderer.getInstance(), "transState")).byteValue() == state;
      }
    });
  }

  /** The south gate loads the field, level 61, in the same way. */
  public static void exitToField()
  {
    Play.walkUntil(Play.DOWN, "level 61", new Play.Condition()
    {
      public boolean holds()
      {
        return Dialogs.getInstance().getLevel() == 61 && Game.screenState == 2;
      }
    });
    // Arriving with the key still down, the player may take a step or two on.
    Play.check(player().getX() == 14 * 16 && player().getY() >= 3 * 16 && player().getY() <= 3 * 16 + 14, "at the field's entry point");
    Play.frames(5);
    Play.shot("4-field");
  }

  /** The field has weather; it stops while a menu is open. */
  public static void weather()
  {
    Play.check(((Boolean)Play.field(ParticleEffect.getInstance(), "active")).booleanValue(), "it rains");
    Play.press(Play.LEFT_SOFT);
    Play.waitState(8, 4);
    Play.check(!((Boolean)Play.field(ParticleEffect.getInstance(), "active")).booleanValue(), "the rain stops under the menu");
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(8, 2);
    Play.check(((Boolean)Play.field(ParticleEffect.getInstance(), "active")).booleanValue(), "and falls again");
  }

  /** The field's south gate leads to the world map; up picks node 1, select opens it. */
  public static void worldMap()
  {
    // The field's creatures chase the player and block its way: this walk is about the gate.
    Play.waitFor("the field's creatures", new Play.Condition()
    {
      public boolean holds()
      {
        return ActorRegistry2.getInstance().getCreatures().size() == 8;
      }
    });
    // Taken away under the menu, where the game neither moves nor draws them.
    Play.press(Play.LEFT_SOFT);
    Play.waitState(8, 4);
    ActorRegistry2.getInstance().reset();
    Play.press(Play.RIGHT_SOFT);
    Play.waitState(8, 2);
    Play.walkUntil(Play.DOWN, "the world map", new Play.Condition()
    {
      public boolean holds()
      {
        return Game.screenState == 8;
      }
    });
    Play.check(Dialogs.getInstance().getLevel() == 70, "the world map");
    Play.frames(10);
    Play.shot("5-world-map");
    MapScreen map = (MapScreen)HudRenderer.getInstance().getCachedObject("c/m");
    Play.press(Play.UP);
    Play.check(((Byte)Play.field(map, "selected")).byteValue() == 1, "up goes to node 1");
    Play.press(Play.LEFT);
    Play.check(((Byte)Play.field(map, "selected")).byteValue() == 1, "left from node 1 leads to a locked node");
    Play.press(Play.SELECT);
    Play.waitFor("level 10", new Play.Condition()
    {
      public boolean holds()
      {
        return Dialogs.getInstance().getLevel() == 10 && Game.screenState == 2;
      }
    });
    Play.frames(5);
    Play.shot("5-forest");
  }

  /** The collision rules and the camera's limits, on the forest's map (16 x 22 cells). */
  public static void collisionAndCameraRules()
  {
    CollisionChecker checker = CollisionChecker.getInstance();
    // A tree stands on cells 2-4 x 4-6; the border is solid.
    Play.check(checker.check(96, 48, 109, 59, (byte)0) == 2, "open ground is free");
    Play.check(checker.check(32, 60, 45, 71, (byte)0) == 1, "a box whose leading edge is all tree is blocked");
    Play.check(checker.check(72, 60, 85, 71, (byte)0) == 0, "a box half over the tree's corner slides");
    byte[] nudge = checker.computeDeltas((short)72, (short)58, (short)13, (short)11, (byte)0);
    Play.check(nudge[3] > 0 && nudge[1] == 0, "the slide goes toward the free side");
    Play.check(CollisionChecker.bottomEdge((short)40) == 7 && CollisionChecker.topEdge((short)40) == 8
        && CollisionChecker.leftEdge((short)33) == 1 && CollisionChecker.rightEdge((short)33) == 14, "distances to the cell edges");
    Camera camera = Camera.getInstance();
    int[] saved = camera.saveState();
    Play.check(saved[2] == 16 * 16 - 240 && saved[3] == 22 * 16 - 320, "the limits are the map less the screen");
    int x = camera.getX(), y = camera.getY();
    camera.restore(new short[] {(short)x, (short)y, (short)x, (short)y});
    Play.check(camera.moveBy(0, 10) == 10 && camera.getY() == y, "a pinned camera hands the whole move back");
    camera.restore(new short[] {(short)saved[0], (short)saved[1], (short)saved[2], (short)saved[3]});
  }
}
