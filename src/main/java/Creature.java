/*
 * A map actor built from a ResourceLoader definition: it draws its sprite frames, takes hits that
 * lower timeLeft, and at zero leaves the scene, rolls a drop and rewards the player. initManagers
 * must run before any instance is hit, moved or updated, because those paths read the static
 * manager fields it fills. tick casts this to a behaviour class chosen by owner.category, so each
 * instance's runtime class has to match its category or the cast throws ClassCastException.
 * animState picks the sprite mode and, in states 5 to 8, the walking direction, while a negative
 * mainDir selects a scripted case in updateAction.
 */
import javax.microedition.lcdui.Graphics;

public class Creature extends CursorSprite implements ActionContext
{
  protected ResourceLoader owner;
  protected short timeLeft;
  protected byte pendingDir;
  protected byte idleTicks = 0;

  /**
   * Scratch box shared by the constructor, advance, computeHitBox and computeCenter: 0 and 1 are
   * left and right x, 2 and 8 top and bottom y, 3 to 5 are bounds top, box top and box bottom
   * divided by 16, and 6 and 7 are the centre. For example, bounds x 32, offs[2] 4 and offs[6] 16
   * give 36 and 52, and a centre x of 44.
   */
  private short[] hitBox = new short[9];
  protected int animState = 1;
  protected byte hitCooldown = 0;

  /**
   * Indexed by a 4-bit random value in chooseNextDir. States 1 to 4 fill twelve of the sixteen
   * slots and 5 to 8 one each, so an inactive actor picks an idle state three times in four.
   */
  private static byte[] animTable = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 
    4, 4, 5, 6, 7, 8};

  /**
   * Values 0 to 3 are facings; setDirection stores negative values that pick a scripted case in
   * updateAction.
   */
  protected byte mainDir = 0;

  /**
   * moveDir is the direction chooseNextDir is trying now; nextDir records which side of mainDir
   * was tried last, or the state that case -4 holds.
   */
  private byte moveDir = 0;
  private byte nextDir = 0;

  /**
   * Set by setDirection and cleared by reset; while false, chooseNextDir picks random states.
   */
  private boolean active = false;

  private static HudRenderer hud;
  protected static ActorRegistry2 sceneManager;
  private static InputController inputController;
  private static ActorManager inventory;
  private static Camera viewport;
  protected static CollisionChecker collisionChecker;
  protected static PlayerCharacter player;

  public static void initManagers()
  {
    hud = HudRenderer.getInstance();
    sceneManager = ActorRegistry2.getInstance();
    inputController = InputController.getInstance();
    inventory = ActorManager.getInstance();
    viewport = Camera.getInstance();
    collisionChecker = CollisionChecker.getInstance();
    player = PlayerCharacter.getInstance();
  }

  public Creature(ResourceLoader def, short startX, short startY)
  {
    super(def.sprite, startX, startY, 1);



    owner = def;
    // Time starts full at owner.maxHp; advance lowers it and isDead reads it.
    this.timeLeft = this.owner.maxHp;

    // Frame 0's rectangle places the box: offs[2] and offs[3] offset it from the bounds corner,
    // and offs[6] and offs[7] give its width and height.
    short[] offs = this.owner.sprite.getFrameRect(0);
    this.hitBox[0] = ((short)(this.bounds[0] + offs[2]));
    this.hitBox[1] = ((short)(this.hitBox[0] + offs[6]));
    this.hitBox[2] = ((short)(this.bounds[1] + offs[3]));
    this.hitBox[3] = ((short)(this.bounds[1] >> 4));
    this.hitBox[4] = ((short)(this.hitBox[2] >> 4));
    this.hitBox[8] = ((short)(this.hitBox[2] + offs[7]));
    this.hitBox[5] = ((short)(this.hitBox[8] >> 4));
    // Addition binds tighter than the shift, so this is the midpoint of left and right.
    this.hitBox[6] = ((short)(this.hitBox[0] + this.hitBox[1] >> 1));
    this.hitBox[7] = ((short)(this.hitBox[8] + this.hitBox[2] >> 1));

    setLoopMode(-1);
  }

  public final void setDirection(short direction)
  {
    switch (direction) {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
      mainDir = ((byte)direction);
      moveDir = mainDir;
      nextDir = mainDir;
      animState = (mainDir + 1);
      break;
    // For example, -5 skips the loop and gives mainDir -1 and animState 5; -205 passes the loop
    // twice and gives mainDir -3 and animState 5.
    default: 
      // Every further -100 lowers the main direction by one; the rest is the animation state
      mainDir = -1;
      while (direction <= -99)
      {
        direction = (short)(direction + 100);
        mainDir = (byte)(mainDir - 1);
      }
      animState = (-direction);
      nextDir = (byte)animState;
    }

    active = true;
    setMode(animState);
  }

  public final void render(Graphics target, int viewX, int viewY)
  {
    // Cleared on each draw; handleCommand reads this flag.
    offScreen = false;

    int x = this.bounds[0] - viewX;
    int y = this.bounds[1] - viewY;

    target.setClip(0, 0, Game.screenWidth, Game.screenHeight);

    this.owner.sprite.drawFrame(target, x, y, this.frame);

    if (this.owner.altSprite != null) {
      this.owner.altSprite.drawFrame(target, x, y, this.frame);
    }
    advanceFrame();
  }

  /**
   * Categories outside 0 to 7 match no case, so the actor does nothing that tick.
   */
  public final void tick()
  {
    switch (owner.category) {
    case 0: ((WalkerAbility)this).think();
      break;
    case 4:
      ((FloaterAbility)this).think();
      break;

    case 3:
      ((Monster)this).update();
      break;
    case 1:
      ((JumperAbility)this).think();
      break;
    case 2:
      ((ShooterAbility)this).update();
      break;
    case 5:
      ((BomberAbility)this).update();
      break;
    case 6:
      ((SwimmerAbility)this).update();
      break;
    case 7:
      ((StunnerAbility)this).update();
    }
  }

  protected boolean intersects(short[] box)
  {
    if (player.isRiding()) {
      return false;
    }
    // The box reads left, top, right, bottom. The edges are inclusive and widened by owner.bounds.
    // Contact never counts while the player rides.
    if ((box[3] >= this.bounds[1] + this.owner.bounds[1]) && 
      (box[1] <= this.bounds[3] + this.owner.bounds[3]) && 
      (box[2] >= this.bounds[0] + this.owner.bounds[0]) && 
      (box[0] <= this.bounds[2] + this.owner.bounds[2])) {
      return true;
    }

    return false;
  }

  public final void nextAnimFrame()
  {
    // Folds any state onto 1 to 4 with the same facing; for example 7 becomes 3 and 14 becomes 2.
    animState = ((animState - 1) % 4 + 1);
    setMode(animState);
  }

  /**
   * mode comes from ResourceLoader.rollHit. Only box slots 0, 1, 2, 6 and 7 are refreshed, which
   * is what the floating number and hit effect read.
   */
  private void advance(int amount, byte mode)
  {
    short[] offs = this.owner.sprite.getFrameRect(0);
    this.hitBox[0] = ((short)(this.bounds[0] + offs[2]));
    this.hitBox[1] = ((short)(this.hitBox[0] + offs[6]));
    this.hitBox[2] = ((short)(this.bounds[1] + offs[3]));
    this.hitBox[6] = ((short)(this.hitBox[0] + this.hitBox[1] >> 1));
    // Same midpoint as in the constructor, with the bottom edge written out as hitBox[2] +
    // offs[7].
    this.hitBox[7] = ((short)(this.hitBox[2] + offs[7] + this.hitBox[2] >> 1));

    // Mode 2 doubles the amount and then is handled like mode 0
    switch (mode) {
    case 2:
      amount <<= 1;
    case 0:
      int reduced;
      // Damage is the amount minus owner.armor, but never below 1. For example, 10 against armor 4
      // costs 6; mode 2 turns 10 into 20 and costs 16; 3 against armor 5 still costs 1.
      if ((reduced = amount - this.owner.armor) <= 0) {
        reduced = 1;
      }
      this.timeLeft = ((short)(this.timeLeft - reduced));

      hud.showDialog(this.owner.name, this.owner.maxHp, this.timeLeft);
      hud.addFloatingNumber(reduced, this.bounds[0] - viewport.getX(), this.hitBox[2] - viewport.getY(), mode);

      // On death the actor leaves the scene and rolls a drop. A negative owner.expOrEvent is passed on as
      // an event; a zero or positive one is given to the player as experience.
      if (this.timeLeft <= 0) {
        // A scripted actor that is active is also reset, so its mainDir returns to 0 before
        // removal.
        if ((this.mainDir < 0) && (this.active)) {
          removeSelf();
        }
        hud.addOverlay(this);
        sceneManager.remove(this);

        spawnDrop();

        if (this.owner.expOrEvent < 0) {
          inputController.triggerEvent(this.owner.expOrEvent);
        }
        else
          player.gainExp(this.owner.expOrEvent);
      }
      else if (this.owner.isSelectable) {
        this.hitCooldown = 5;
        // Switches to the hurt states 13 to 16 with the same facing; for example 6 becomes 14.
        this.animState = ((this.animState - 1) % 4 + 13);
        setMode(this.animState);
      }

      break;

    case 3:
      // Mode 3 shows a 0 and falls into the empty mode 1 case, so neither changes timeLeft.
      hud.addFloatingNumber(0, this.bounds[0] - viewport.getX(), this.hitBox[2] - viewport.getY(), mode);
    case 1:
    }
  }

  public boolean takeHit(int damage, int power)
  {
    // A power of 127 skips both the outcome roll and the damage and reports false.
    if (this.owner.power == 127) {
      return false;
    }
    byte outcome = ResourceLoader.rollHit(power, this.owner.power, Game.random.nextInt());

    // advance runs before addSprite so the effect is placed at the centre that advance just
    // recomputed.
    advance(damage, outcome);

    if (outcome != 3) {
      hud.addSprite(this.hitBox[6], this.hitBox[7], (short)0);
      return true;
    }

    return false;
  }

  /**
   * Same flow as takeHit, except that the effect sprite comes from hitEffect.
   */
  public boolean takeActionHit(int damage, int power, short x, short y, short width, short height, byte hitEffect)
  {
    if (this.owner.power == 127) {
      return false;
    }
    byte outcome = ResourceLoader.rollHit(power, this.owner.power, Game.random.nextInt());

    advance(damage, outcome);

    if (outcome != 3) {
      hud.addSprite(this.hitBox[6], this.hitBox[7], hitEffect);
      return true;
    }

    return false;
  }

  /**
   * command[1] is the action and command[2] a counter or argument that this method lowers or
   * clears; it ends at -1 once the actor has left the scene. Actions below 100 also become the
   * animation state.
   */
  public void handleCommand(short[] command)
  {
    if ((command[1] != this.animState) && (command[1] < 100)) {
      this.animState = command[1];
      setMode(this.animState);
    }
    switch (command[1]) {
    case 5:
      // Moves 5 to 8 shift by owner.step without an isFree check and lower the counter by the
      // step; with step 4, a counter of 16 lasts four calls.
      this.bounds[1] += this.owner.step;
      this.bounds[3] += this.owner.step;

      command[2] = ((short)(command[2] - this.owner.step));

      sceneManager.resort();
      return;
    case 6:
      this.bounds[0] -= this.owner.step;
      this.bounds[2] -= this.owner.step;

      command[2] -= this.owner.step;

      sceneManager.resort();
      return;
    case 7:
      this.bounds[1] -= this.owner.step;
      this.bounds[3] -= this.owner.step;

      command[2] -= this.owner.step;

      sceneManager.resort();
      return;
    case 8:
      this.bounds[0] += this.owner.step;
      this.bounds[2] += this.owner.step;

      command[2] -= this.owner.step;

      sceneManager.resort();
      return;
    case 100:
      // command[2] indexes owner.actions; the action fires at the top-left corner and the counter
      // is cleared so it runs once.
      this.owner.actions[command[2]].activate(this.bounds[0], this.bounds[1]);
      command[2] = 0;
      break;

    case 101:
      // Actions 101 and 102 jump to command[2] on one axis and keep the width or height.
      int nxWidth = this.bounds[2] - this.bounds[0];

      this.bounds[0] = command[2];
      this.bounds[2] = ((short)(this.bounds[0] + nxWidth));

      command[2] = 0;

      sceneManager.resort();
      break;

    case 102:
      int nyHeight = this.bounds[3] - this.bounds[1];

      this.bounds[1] = command[2];
      this.bounds[3] = ((short)(this.bounds[1] + nyHeight));

      command[2] = 0;

      sceneManager.resort();
      break;
    }

    if (!sceneManager.getCreatures().contains(this)) {
      command[2] = -1;
    }
    // Each call made while offScreen is true costs one more from the counter.
    if (this.offScreen)
      command[2] = ((short)(command[2] - 1));
  }

  // True only when the player is outside the area and the collision check reports 2
  protected boolean isFree(int x1, int y1, int x2, int y2, byte direction)
  {
    short[] boxPlayer;
    // Player overlap uses inclusive edges; any overlap returns false before the collision checker
    // is called.
    if (((boxPlayer = player.getBounds())[3] < y1) || 
      (boxPlayer[1] > y2) || 
      (boxPlayer[2] < x1) || 
      (boxPlayer[0] > x2)) {
      switch (collisionChecker.check(x1, y1, x2, y2, direction)) {
      case 2:
        return true;
      }

    }

    return false;
  }

  protected void stepAnimMove()
  {
    switch (this.animState) {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: break;
    // States 5 to 8 step by owner.step down, left, up and right. The step is taken only when
    // isFree returns true for the shifted box. States 0 to 4 stay put.
    case 5: 
      if (isFree(this.bounds[0], this.bounds[1] + this.owner.step, this.bounds[2], this.bounds[3] + this.owner.step, (byte)0))
      {
        this.bounds[1] += this.owner.step;
        this.bounds[3] += this.owner.step;
      }break;
    case 6: 
      if (isFree(this.bounds[0] - this.owner.step, this.bounds[1], this.bounds[2] - this.owner.step, this.bounds[3], (byte)1))
      {
        this.bounds[0] -= this.owner.step;
        this.bounds[2] -= this.owner.step;
      }break;
    case 7: 
      if (isFree(this.bounds[0], this.bounds[1] - this.owner.step, this.bounds[2], this.bounds[3] - this.owner.step, (byte)2))
      {
        this.bounds[1] -= this.owner.step;
        this.bounds[3] -= this.owner.step;
      }break;
    case 8: 
      if (isFree(this.bounds[0] + this.owner.step, this.bounds[1], this.bounds[2] + this.owner.step, this.bounds[3], (byte)3))
      {
        this.bounds[0] += this.owner.step;
        this.bounds[2] += this.owner.step;
      }
      break;
    }
  }

  /**
   * Unlike stepAnimMove, this path never changes bounds; it sets the walking state for moveDir and
   * tests whether that step is open.
   */
  protected void chooseNextDir()
  {
    if (!this.active) {
      this.idleTicks = 0;
      this.animState = animTable[(Game.random.nextInt() & 0xF)];
      setMode(this.animState);return;
    }

    switch (this.moveDir) {
    case 0: 
      if (this.animState != 5) {
        this.animState = 5;
        setMode(this.animState);
      }
      if (isFree(this.bounds[0], this.bounds[1] + this.owner.step, this.bounds[2], this.bounds[3] + this.owner.step, (byte)0))
      {
        sceneManager.resort();return;
      }
      break;
    case 1: 
      if (this.animState != 6) {
        this.animState = 6;
        setMode(this.animState);
      }
      if (isFree(this.bounds[0] - this.owner.step, this.bounds[1], this.bounds[2] - this.owner.step, this.bounds[3], (byte)1))
      {
        sceneManager.resort();return;
      }
      break;
    case 2: 
      if (this.animState != 7) {
        this.animState = 7;
        setMode(this.animState);
      }
      if (isFree(this.bounds[0], this.bounds[1] - this.owner.step, this.bounds[2], this.bounds[3] - this.owner.step, (byte)2))
      {
        sceneManager.resort();return;
      }
      break;
    case 3: 
      if (this.animState != 8) {
        this.animState = 8;
        setMode(this.animState);
      }
      if (isFree(this.bounds[0] + this.owner.step, this.bounds[1], this.bounds[2] + this.owner.step, this.bounds[3], (byte)3))
      {
        sceneManager.resort();return;
      }
      break;
    }

    // Blocked: alternate between the two sides of the main direction, then go back to it
    if (this.moveDir == this.mainDir) {
      if (this.nextDir == (this.mainDir + 1) % 4) {
        this.moveDir = ((byte)((this.mainDir + 3) % 4));
        this.nextDir = this.moveDir;
      } else {
        this.moveDir = ((byte)((this.mainDir + 1) % 4));
        this.nextDir = this.moveDir;
      }
    }
    else {
      this.moveDir = this.mainDir;
    }

    sceneManager.resort();
  }

  public final void reset()
  {
    this.active = false;
    this.mainDir = 0;
  }

  private void removeSelf()
  {
    reset();
    sceneManager.remove(this);
  }

  protected final void updateAction()
  {
    System.out.println(new StringBuffer("main_dir = ").append(this.mainDir).toString());
    // The default case covers facings 0 to 3 and -1, where player contact only deactivates the
    // actor.
    switch (this.mainDir) {
    case -3: 
      // owner.maxHp is the starting timeLeft, so any damage at all removes this actor.
      if (this.timeLeft < this.owner.maxHp) {
        removeSelf();
      }
      break;
    case -4: 
      // Case -4 holds the state that setDirection stored in nextDir.
      if (this.nextDir != this.animState) {
        this.animState = this.nextDir;
        setMode(this.animState);
      }
      break;
    case -2: 
      if (intersects(player.getBounds())) {
        removeSelf();
      }
      break;
    default: 
      if (intersects(player.getBounds())) {
        reset();
      }
      break;
    }
  }

  protected final void spawnDrop()
  {
    // Masking keeps the value non-negative, so the roll is 0 to 99.
    int roll = (Game.random.nextInt() & 0x7FFFFF) % 100;

    // The first entry whose weight is at least the roll wins, and the break stops the search. With
    // weights {30, 100} a roll of 45 picks entry 1; if no weight reaches the roll, nothing drops.
    for (byte i = 0; i < this.owner.dropWeights.length; i = (byte)(i + 1))
      if (roll <= this.owner.dropWeights[i]) {
        // Drop 0 gives nothing, 1 gives a gold amount, and any other value is an item id dropped
        // with count 1.
        switch (this.owner.drops[i]) {
        case 0: break;
        case 1: int eff;
          if (this.owner.goldRange.length > 1) {
            int random;
            // A non-negative draw adds 0..15 to goldRange[0], and a negative one subtracts 0..15
            // from goldRange[1]. For example, goldRange {10, 30} and a draw of 37 give 10 + 5 = 15.
            if ((random = Game.random.nextInt()) >= 0) {
              eff = this.owner.goldRange[0] + (random & 0xF);
            } else
              eff = this.owner.goldRange[1] - (random & 0xF);
          }
          else {
            eff = this.owner.goldRange[0];
          }
          // While the player's fullExpGain flag is set, the gold amount is doubled.
          if (PlayerCharacter.fullExpGain) {
            eff <<= 1;
          }
          inventory.addDrop(this.bounds[0], this.bounds[1], (short)1, (short)eff);
          break;

        default:
          inventory.addDrop(this.bounds[0], this.bounds[1], this.owner.drops[i], (short)1);
        }
        break;
      }
  }

  /**
   * Refreshes slots 0 to 5 and 8 but leaves the centre in 6 and 7 as it was.
   */
  public final short[] computeHitBox()
  {
    short[] offs = this.owner.sprite.getFrameRect(0);
    this.hitBox[0] = ((short)(this.bounds[0] + offs[2]));
    this.hitBox[1] = ((short)(this.hitBox[0] + offs[6]));
    this.hitBox[2] = ((short)(this.bounds[1] + offs[3]));
    this.hitBox[3] = ((short)(this.bounds[1] >> 4));
    this.hitBox[4] = ((short)(this.hitBox[2] >> 4));
    this.hitBox[8] = ((short)(this.hitBox[2] + offs[7]));
    this.hitBox[5] = ((short)(this.hitBox[8] >> 4));
    return this.hitBox;
  }

  /**
   * x comes from the box edges as last stored, while y is the box top computed fresh from the
   * current bounds.
   */
  public final short[] computeCenter()
  {
    short[] center = new short[2];
    center[0] = ((short)(this.hitBox[0] + this.hitBox[1] >> 1));
    center[1] = ((short)(this.bounds[1] + this.owner.sprite.getFrameRect(0)[3]));
    return center;
  }

  public final short getX()
  {
    return this.bounds[0];
  }

  public final short getY()
  {
    return this.bounds[1];
  }

  public final short[] getCorner()
  {
    short[] corner = new short[2];
    corner[0] = this.bounds[2];
    corner[1] = this.bounds[3];
    return corner;
  }

  public final boolean hitsCreatures()
  {
    return false;
  }

  public final short getPower()
  {
    return this.owner.power;
  }

  public final short getDamage()
  {
    return this.owner.damage;
  }

  /**
   * Gives 0 to 3 for any state from 1 up; for example 14 gives 1. A state of 0 gives -1, because
   * Java's remainder keeps the sign.
   */
  public final byte getFacing()
  {
    return (byte)((this.animState - 1) % 4);
  }

  public final boolean isDead()
  {
    return this.timeLeft <= 0;
  }

  public final short getValue()
  {
    return this.owner.id;
  }

  public final String getName()
  {
    return this.owner.name;
  }

  public final byte getEffect()
  {
    return this.owner.effect;
  }
}
