/*
 * Holds the single player figure: its world box, screen position, movement, combat, status phases,
 * stats, experience and save data. Each tick update(key) filters the key through the active phase
 * and the static flags mask. It then moves the figure through tryMove, which checks both actor
 * registries and CollisionChecker, and through moveUp/Down/Left/Right, which scroll the Camera
 * once the figure passes the screen middle. takeHit receives attacks and checkHits deals them to
 * creatures. Stats live in the static arrays stats and baseStats, which applyModifiers rebuilds
 * from equipped items. init must run before any method that touches stats, baseStats or the
 * Collider, since it allocates them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PlayerCharacter implements ActionContext {

    /**
     * Created eagerly, so getInstance never returns null; the constructor only sets defaults and
     * init wires the collaborators.
     */
    private static PlayerCharacter instance = new PlayerCharacter();
    /**
     * When false, gainExp halves every gain before adding it.
     */
    public static boolean fullExpGain = true;
    /**
     * Collider that animates the figure; each change to bounds made by adjustX, adjustY and
     * setPosition is mirrored into it through setX and setY.
     */
    private Collider movement;
    private CollisionChecker collisionChecker;
    private Camera camera;
    private ActorRegistry actors;
    private ActorRegistry2 creatures;
    private ActorManager inventory;
    private HudRenderer hud;
    /**
     * Half the screen size, set by init; the move methods scroll the camera instead of the figure
     * once the screen position crosses these.
     */
    private short halfWidth;
    private short halfHeight;
    /**
     * Set by the interact key when mode 20 or pendingAction already holds; the default branch of
     * update consumes it to keep mode 20 for one more tick.
     */
    private boolean pendingReset;
    /**
     * Makes the death script in addHp run only once; resetRecall clears it.
     */
    private boolean deathScriptStarted;
    /**
     * Screen position of the box's top-left, world position minus camera offset; floating numbers
     * are drawn 34 above cameraY.
     */
    private short cameraX;
    private short cameraY;
    /**
     * World box as left, top, right, bottom; right and bottom are kept equal to left + width and
     * top + height by init, adjustX, adjustY and setPosition.
     */
    private short[] bounds;
    /**
     * Position read from a save, held apart from bounds; {-1, -1} until load runs, or when the
     * save stored no position.
     */
    private short[] savedPosition;
    /**
     * Animation mode id handed to the Collider. Values this class uses: 1 for walking, 2 for the
     * hit reaction, 20 after the interact key, 34 after key 1, 36 after levelUp, 37 after key 2,
     * and 41.
     */
    private short mode;
    /**
     * Mode that update returns to when no matched key is pressed; setDefaultMode changes it.
     */
    private short defaultMode;
    /**
     * Direction code: 0 down (top grows), 1 left, 2 up, 3 right, the same codes tryMove uses.
     */
    private byte facing;
    /**
     * While true, setMode keeps mode and facing and runs update(0) instead.
     */
    private boolean frozen;
    /**
     * While true, update mostly waits for the current animation to end, and takeHit ignores hits.
     */
    private boolean busy;
    /**
     * Set by the key 1 summon (isRiding returns it) and on death; selects stepSizes[1] as the step
     * and makes takeHit ignore hits.
     */
    private boolean pendingAction;
    /**
     * Set by setBeastAllowed; when false key 1 only shows a message.
     */
    private boolean beastAllowed;
    /**
     * Keys 1, 128, 512, 262144 and 524288 act only while this is clear; those keys and key 2 set
     * it, and the default branch of update clears it, so a held key acts once.
     */
    private boolean recallLatched;
    /**
     * Skill slot that update fires once the wind-up animation started by tryUseSkill ends;
     * meaningful only while skillWaiting is true.
     */
    private byte pendingSkill;
    private boolean skillWaiting;
    /**
     * Set by takeHit on outcome 3, by setStunned and by update in modes 20 and 41 when flags is 0.
     * takeHit ignores hits while it is set; update clears it after three calls.
     */
    private boolean stunned;
    /**
     * Both set through setControlState; actionEnabled also decides whether save stores the
     * position.
     */
    private boolean moveEnabled;
    private boolean actionEnabled;
    private byte stunTicks;
    /**
     * Active status 1 to 8, or 0 for none; update applies its effect and setPhase starts and ends
     * it.
     */
    private byte phase;
    /**
     * Ticks left in the current phase, loaded from phaseDurations by setPhase.
     */
    private byte phaseTimer;
    private short width;
    private short height;
    /**
     * Step lengths: index 0 normal, index 1 while pendingAction is set. Default {7, 10}; loadJob
     * and load replace them from the job file.
     */
    private byte[] stepSizes;
    /**
     * Units moved per direction key; phase 2 halves it while active.
     */
    private byte step;
    /**
     * Units pushed along facing by the next flushPending.
     */
    private byte pendingDelay;
    /**
     * flags as they were before saveFlags zeroed them.
     */
    private int savedFlags;
    /**
     * Bit mask of keys update accepts; the tick's input is ANDed with it. Static, so every
     * instance and caller shares it.
     */
    public static int flags;
    /**
     * Nine derived values: 0 level, 1 HP, 2 max HP, 3 MP, 4 max MP, 5 the attack passed to
     * creatures, 6 part of getDamage, 7 subtracted from damage taken, 8 the power passed to hit
     * rolls. Allocated in init.
     */
    private static short[] stats;
    /**
     * Experience toward the next level and the amount that level needs, read from level.ui.
     */
    private int expCurrent;
    private int expNeeded;
    /**
     * Set by levelUp; the next update plays mode 36 and sets busy.
     */
    private boolean queuedEffect;
    /**
     * Dirty flags start true, are set on each change and are read and cleared by the consume
     * methods.
     */
    private boolean mpDirty;
    private boolean hpDirty;
    private boolean statsDirty;
    /**
     * The four base values that applyModifiers turns into stats; items of kinds 1 to 4 add to a
     * copy of them.
     */
    private static short[] baseStats;
    /**
     * Points left to spend: levelUp adds 3 stat points and 1 skill point, and spendSkillPoint
     * removes one skill point.
     */
    private static short statPoints;
    private static short skillPoints;
    /**
     * Per-level additions to each baseStats entry, read from the job file.
     */
    private short[] growthRates;
    /**
     * -1 until loadJob or load sets it; getJobName knows ids 0 to 2.
     */
    private byte jobId;
    /**
     * gainExp adds one charge per killsPerCharge calls, up to maxCharges, and key 2 spends one.
     */
    private byte maxCharges;
    private byte charges;
    private byte chargeKills;
    private byte killsPerCharge;
    /**
     * Phase length in counted ticks, indexed by phase - 1; phase 5, for example, runs 60.
     */
    private static final byte[] phaseDurations;
    /**
     * Index into Game.tickFlags for each phase, also indexed by phase - 1.
     */
    private static final byte[] phaseFlags;

    /**
     * Sets defaults only; stats and baseStats stay null until init.
     */
    private PlayerCharacter() {
        this.deathScriptStarted = false;
        this.cameraX = (short) 0;
        this.cameraY = (short) 0;
        this.bounds = new short[4];
        this.mode = (short) 0;
        this.defaultMode = (short) 0;
        this.facing = (byte) 0;
        this.frozen = false;
        this.busy = false;
        this.pendingAction = false;
        this.beastAllowed = true;
        this.recallLatched = false;
        this.skillWaiting = false;
        this.stunned = false;
        this.moveEnabled = true;
        this.actionEnabled = true;
        this.stunTicks = (byte) 0;
        this.phase = (byte) 0;
        this.phaseTimer = (byte) 0;
        this.stepSizes = new byte[]{(byte) 7, (byte) 10};
        this.step = this.stepSizes[0];
        this.pendingDelay = (byte) 0;
        this.savedFlags = 0;
        this.queuedEffect = false;
        this.mpDirty = true;
        this.hpDirty = true;
        this.statsDirty = true;
        this.growthRates = new short[]{(short) 1, (short) 1, (short) 1, (short) 1};
        this.jobId = (byte) -1;
        this.maxCharges = (byte) 3;
        this.charges = (byte) 0;
        this.chargeKills = (byte) 0;
        this.killsPerCharge = (byte) 3;
        this.savedPosition = new short[]{(short) -1, (short) -1};
    }

    public final void init(int screenWidth, int screenHeight) {
        this.camera = Camera.getInstance();
        this.actors = ActorRegistry.getInstance();
        this.creatures = ActorRegistry2.getInstance();
        this.inventory = ActorManager.getInstance();
        this.hud = HudRenderer.getInstance();
        this.collisionChecker = CollisionChecker.getInstance();
        // Screen midpoints, e.g. 240 by 320 gives 120 and 160; the move methods compare cameraX
        // and cameraY against them.
        this.halfWidth = (short) (screenWidth >> 1);
        this.halfHeight = (short) (screenHeight >> 1);
        // A new Collider on each call; its sizes[2] and sizes[3] give the box size used for every
        // bounds update.
        this.movement = new Collider();
        this.width = this.movement.sizes[2];
        this.height = this.movement.sizes[3];
        // The box starts at the screen position, which is (0, 0) at this point unless an earlier
        // init and moves changed it.
        this.bounds[0] = this.cameraX;
        this.bounds[1] = this.cameraY;
        this.bounds[2] = this.bounds[0];
        this.bounds[2] = (short) (this.bounds[2] + this.width);
        this.bounds[3] = this.bounds[1];
        this.bounds[3] = (short) (this.bounds[3] + this.height);
        // Fresh arrays on every call, so earlier stats are dropped; loadJob or load must fill them
        // afterward.
        stats = new short[9];
        baseStats = new short[4];
    }

    public static final PlayerCharacter getInstance() {
        return instance;
    }

    /**
     * Tests whether the box can move amount units in direction and returns how far the move method
     * should go. Only a clear path (checker result 2) returns amount. A blocking actor or creature
     * returns 0 with no move. For results 0 and 1 the position is corrected here and 0 is
     * returned. For example, direction 3 with amount 7 and bounds {100, 50, 124, 80} tests {107,
     * 50, 131, 80}.
     */
    private byte tryMove(byte direction, byte amount) {
        byte delta;
        short left = this.bounds[0];
        short top = this.bounds[1];
        short right = this.bounds[2];
        short bottom = this.bounds[3];
        switch (direction) {
            case (byte) 0:
                top = (short) (top + amount);
                bottom = (short) (bottom + amount);
                break;
            case (byte) 1:
                left = (short) (left - amount);
                right = (short) (right - amount);
                break;
            case (byte) 2:
                top = (short) (top - amount);
                bottom = (short) (bottom - amount);
                break;
            case (byte) 3:
                left = (short) (left + amount);
                right = (short) (right + amount);
                break;
        }
        if (this.actors.isBlocked(left, top, right, bottom)) {
            return (byte) 0;
        }
        if (this.creatures.isBlocked(left, top, right, bottom)) {
            return (byte) 0;
        }
        // Uses the current box, not the candidate one, and passes false, unlike the interact key,
        // which passes true.
        this.inventory.checkArea(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], false);
        // Result 0 lets computeDeltas shift the box along each side, adding deltas[0] to y,
        // subtracting deltas[1] from x and deltas[2] from y, and adding deltas[3] to x. Result 1
        // moves by the distance the edge function reports for the leading side. The screen
        // position changes by the same amount here because the move method then receives 0.
        switch (this.collisionChecker.check(left, top, right, bottom, direction)) {
            case (byte) 0:
                byte[] deltas = this.collisionChecker.computeDeltas(this.bounds[0], this.bounds[1], this.width, this.height, direction);
                if (deltas[0] != (byte) 0) {
                    adjustY(deltas[0]);
                    this.cameraY = (short) (this.cameraY + deltas[0]);
                }
                if (deltas[1] != (byte) 0) {
                    adjustX(-deltas[1]);
                    this.cameraX = (short) (this.cameraX - deltas[1]);
                }
                if (deltas[2] != (byte) 0) {
                    adjustY(-deltas[2]);
                    this.cameraY = (short) (this.cameraY - deltas[2]);
                }
                if (deltas[3] != (byte) 0) {
                    adjustX(deltas[3]);
                    this.cameraX = (short) (this.cameraX + deltas[3]);
                    break;
                }
                break;
            case (byte) 1:
                switch (direction) {
                    case (byte) 0:
                        delta = CollisionChecker.bottomEdge(this.bounds[3]);
                        this.cameraY = (short) (this.cameraY + delta);
                        adjustY(delta);
                        break;
                    case (byte) 1:
                        delta = CollisionChecker.leftEdge(this.bounds[0]);
                        this.cameraX = (short) (this.cameraX - delta);
                        adjustX(-delta);
                        break;
                    case (byte) 2:
                        delta = CollisionChecker.topEdge(this.bounds[1]);
                        this.cameraY = (short) (this.cameraY - delta);
                        adjustY(-delta);
                        break;
                    case (byte) 3:
                        delta = CollisionChecker.rightEdge(this.bounds[2]);
                        this.cameraX = (short) (this.cameraX + delta);
                        adjustX(delta);
                        break;
                    default:
                        break;
                }
                break;
            case (byte) 2:
                return amount;
        }
        // Cases 0 and 1 have already moved the box, so the caller's move gets 0.
        return 0;
    }

    /**
     * Calls Collider.setMode only when mode or facing differs, so repeated calls with the same
     * pair leave the Collider alone. When frozen, the pair stays and update(0) runs, which takes
     * the no-key branch of update.
     */
    public final void setMode(short mode, byte facing) {
        if (this.frozen) {
            update(0);
            return;
        }
        if (this.mode != mode || this.facing != facing) {
            this.mode = mode;
            this.facing = facing;
            this.movement.setMode(this.mode, this.facing);
        }
    }

    /**
     * Runs one tick of player control for the key bits in key. The order is: stun countdown, phase
     * effect and timer, masking with flags, the busy wait, mode checks, then one action chosen by
     * the exact value of the masked key. A tick with two keys set therefore matches no case and
     * takes the default branch. The queued levelUp effect starts last, after any movement.
     */
    public final void update(int key) {
        int inputFlags = key;
        // A stun lasts three calls: stunTicks counts 1, 2, 3 and clears the stun on the third.
        if (this.stunned) {
            this.stunTicks = (byte) (this.stunTicks + 1);
            if (this.stunTicks >= (byte) 3) {
                this.stunned = false;
                this.stunTicks = (byte) 0;
            }
        }
        // an active status phase filters the input and counts down its timer
        if (this.phase != (byte) 0) {
            switch (this.phase) {
                case (byte) 1:
                    inputFlags = 0;
                    break;
                case (byte) 2:
                    // Phase 2 drops key 1 and halves the step once, 7 becoming 3 with the default
                    // sizes; setPhase restores stepSizes[0] when the phase ends.
                    inputFlags &= -2;
                    if (this.step == this.stepSizes[0]) {
                        this.step = (byte) (this.stepSizes[0] >> 1);
                        break;
                    }
                    break;
                case (byte) 3:
                    // Phase 3 swaps directions: both up codes become down 2048, both left codes
                    // become right 64, both right codes become left 16 and both down codes become
                    // up 1024. Only a key value equal to one of these is swapped.
                    switch (inputFlags) {
                        case 4:
                        case 1024:
                            inputFlags = 2048;
                            break;
                        case 16:
                        case 4096:
                            inputFlags = 64;
                            break;
                        case 64:
                        case 8192:
                            inputFlags = 16;
                            break;
                        case 256:
                        case 2048:
                            inputFlags = 1024;
                            break;
                        default:
                            break;
                    }
                    break;
                case (byte) 4:
                    // Phase 4 drops key 1 and the four keys that call tryUseSkill.
                    inputFlags = (inputFlags & -2) & -129;
                    inputFlags &= -513;
                    inputFlags &= -262145;
                    inputFlags &= -524289;
                    break;
                case (byte) 5:
                    // Phase 5 drops only key 1.
                    inputFlags &= -2;
                    break;
                case (byte) 6:
                    // Phase 6 drops key 1 and both interact codes, 32 and 16384.
                    inputFlags &= -2;
                    inputFlags &= -33;
                    inputFlags &= -16385;
                    break;
                case (byte) 7:
                    // Phases 7 and 8 take 1 HP or 1 MP on each flagged tick and show it 34 above
                    // the screen position.
                    if (Game.tickFlags[phaseFlags[this.phase - 1]]) {
                        addHp(-1);
                        this.hud.addFloatingNumber(1, this.cameraX, this.cameraY - 34, (byte) 0);
                        break;
                    }
                    break;
                case (byte) 8:
                    if (Game.tickFlags[phaseFlags[this.phase - 1]]) {
                        addMp(-1);
                        this.hud.addFloatingNumber(1, this.cameraX, this.cameraY - 34, (byte) 0);
                        break;
                    }
                    break;
            }
            // The timer only counts down on ticks where the tick flag chosen through phaseFlags
            // (indexed by phase - 1) is set. Phases 1–6 use flag 0 and phases 7 and 8 flag 3. When
            // the timer reaches zero, setPhase clears the phase.
            if (Game.tickFlags[phaseFlags[this.phase - 1]]) {
                this.phaseTimer = (byte) (this.phaseTimer - 1);
            }
            if (this.phaseTimer == (byte) 0) {
                setPhase((byte) 0, true);
            }
        }
        // Only keys allowed by flags pass; after saveFlags zeroes the mask, key2 is always 0.
        int key2 = inputFlags & flags;
        // While busy, the pending push is applied, busy clears when the Collider reports the
        // animation done, and a waiting skill fires at that moment. Every key but 131072 is then
        // swallowed; 131072 goes on to the switches below.
        if (this.busy) {
            flushPending();
            if (this.movement.isAnimDone()) {
                this.busy = false;
                // A skill started by tryUseSkill fires here, once its wind-up animation has ended.
                if (this.skillWaiting) {
                    setModeId(this.defaultMode);
                    this.hud.startWhiteFlash();
                    this.hud.useSkill(this.pendingSkill);
                    this.skillWaiting = false;
                }
            }
            // Skipped for key 131072, because that tick reaches the mode switch, which tests hits
            // for mode 37 itself.
            if (this.mode == (short) 37 && key2 != 131072) {
                checkHits();
            }
            if (key2 != 131072) {
                return;
            }
        }
        switch (this.mode) {
            case (short) 2:
                // Mode 2 is the hit reaction from takeHit; input is blocked until its animation
                // ends.
                if (!this.movement.isAnimDone() && key2 != 131072) {
                    return;
                }
                break;
            // Modes 20 and 37 test the Collider's hitboxes against creatures on each tick that
            // reaches here.
            case (short) 20:
            case (short) 37:
                checkHits();
                break;
        }
        switch (key2) {
            case 1:
                // Key 1 toggles the summon. With no mount it sets busy and pendingAction, switches
                // to the longer step and plays mode 34; when mounted it calls cancelPending.
                // Game.accountData[5] other than -1 with saveVersion 44 or more shows a message
                // instead.
                if (this.beastAllowed) {
                    if (Game.accountData[5] != (short) -1 && Game.saveVersion >= 44) {
                        DialogBox.getInstance().showText("购买神兽，按0键即可随时召唤", (byte) 20);
                    } else if (!this.recallLatched) {
                        if (!this.movement.isMounted()) {
                            this.busy = true;
                            this.pendingAction = true;
                            this.step = this.stepSizes[1];
                            setModeId((short) 34);
                        } else {
                            cancelPending();
                        }
                    }
                    this.recallLatched = true;
                    break;
                }
                DialogBox.getInstance().showText("这里不允许召唤神兽", (byte) 20);
                break;
            case 2:
                // Key 2 spends one charge to play mode 37, whose hits checkHits tests while busy;
                // job 2 also regains a twentieth of max MP, e.g. 6 for a max of 120.
                if (this.charges > (byte) 0 && !this.pendingAction) {
                    this.charges = (byte) (this.charges - 1);
                    this.busy = true;
                    setModeId((short) 37);
                    switch (this.jobId) {
                        case (byte) 2:
                            healMp(stats[4] / 20);
                            break;
                        default:
                            break;
                    }
                }
                this.recallLatched = true;
                break;
            case 4:
            // Up keys walk facing 2 and move by whatever tryMove allows; the other direction keys
            // work the same way with their own facing.
            case 1024:
                setMode((short) 1, (byte) 2);
                moveUp(tryMove((byte) 2, this.step));
                break;
            case 8:
                break;
            case 16:
            case 4096:
                setMode((short) 1, (byte) 1);
                moveLeft(tryMove((byte) 1, this.step));
                break;
            case 32:
            case 16384:
                // The pending push is applied first so checkArea sees the final box. When
                // checkArea with true returns false, mode 20 starts, unless mode 20 or
                // pendingAction already holds, in which case pendingReset is set.
                flushPending();
                if (!this.inventory.checkArea(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], true)) {
                    if (!(this.mode == (short) 20 || this.pendingAction)) {
                        setModeId((short) 20);
                        break;
                    }
                    this.pendingReset = true;
                    break;
                }
                break;
            case 64:
            case 8192:
                setMode((short) 1, (byte) 3);
                moveRight(tryMove((byte) 3, this.step));
                break;
            case 128:
                // Skill keys map to slots: 128 to 0, 262144 to 1, 512 to 2, 524288 to 3, each
                // acting only while the latch and pendingAction are clear. The non-short-circuit |
                // gives the same result as ||.
                if (!(this.recallLatched | this.pendingAction)) {
                    tryUseSkill((byte) 0);
                }
                this.recallLatched = true;
                break;
            case 256:
            case 2048:
                setMode((short) 1, (byte) 0);
                moveDown(tryMove((byte) 0, this.step));
                break;
            case 512:
                if (!(this.recallLatched | this.pendingAction)) {
                    tryUseSkill((byte) 2);
                }
                this.recallLatched = true;
                break;
            case 32768:
                // Opens menu page 4 only when Game.keyDelta, refreshed first, also equals 32768.
                Game.computeKeyDelta();
                if (Game.keyDelta == 32768) {
                    this.hud.setMenuPage(4);
                    Game.screenState = (byte) 4;
                    break;
                }
                break;
            case 65536:
                // Key 65536 opens menu page 0 at once.
                this.hud.setMenuPage(0);
                Game.screenState = (byte) 4;
                break;
            case 131072:
                // Returns to mode 0 unless the Collider's animation state is 32; this is the only
                // key that gets through a busy tick.
                if (this.movement.getAnimState() != 32) {
                    setModeId((short) 0);
                    break;
                }
                break;
            case 262144:
                if (!(this.recallLatched | this.pendingAction)) {
                    tryUseSkill((byte) 1);
                }
                this.recallLatched = true;
                break;
            case 524288:
                if (!(this.recallLatched | this.pendingAction)) {
                    tryUseSkill((byte) 3);
                }
                this.recallLatched = true;
                break;
            default:
                // Reached when key2 matches no case, including 0 and combinations of keys; when
                // mode already equals defaultMode, only the latch is cleared.
                if (this.mode != this.defaultMode) {
                    // mode 20 waits for its animation; modes 20 and 41 stun instead when all input is blocked
                    if (this.mode == (short) 20 && !(this.movement.isAnimDone() && !this.pendingReset)) {
                        // The condition holds while the animation runs or when pendingReset was
                        // set; clearing pendingReset lets mode 20 end on a later tick once the
                        // animation is done.
                        this.pendingReset = false;
                    } else if ((this.mode == (short) 20 || this.mode == (short) 41) && flags == 0) {
                        this.stunned = true;
                    } else {
                        setModeId(this.defaultMode);
                    }
                }
                // Releasing every matched key lets the latched keys act again.
                this.recallLatched = false;
                break;
        }
        // levelUp sets queuedEffect; mode 36 starts here with the current facing, and busy makes
        // the next ticks wait for it.
        if (this.queuedEffect) {
            this.queuedEffect = false;
            setMode((short) 36, this.facing);
            this.busy = true;
        }
    }

    /**
     * Moves like a direction key, but over the given distance, setting the walking mode and facing
     * first; directions outside 0 to 3 do nothing.
     */
    public final void applyStep(byte direction, byte amount) {
        switch (direction) {
            case (byte) 0:
                setMode((short) 1, (byte) 0);
                moveDown(tryMove(direction, amount));
                return;
            case (byte) 1:
                setMode((short) 1, (byte) 1);
                moveLeft(tryMove(direction, amount));
                return;
            case (byte) 2:
                setMode((short) 1, (byte) 2);
                moveUp(tryMove(direction, amount));
                return;
            case (byte) 3:
                setMode((short) 1, (byte) 3);
                moveRight(tryMove(direction, amount));
                return;
            default:
                return;
        }
    }

    /**
     * Same move as applyStep without touching mode or facing, so the current animation keeps
     * playing.
     */
    public final void applyDelta(byte direction, byte amount) {
        switch (direction) {
            case (byte) 0:
                moveDown(tryMove(direction, amount));
                return;
            case (byte) 1:
                moveLeft(tryMove(direction, amount));
                return;
            case (byte) 2:
                moveUp(tryMove(direction, amount));
                return;
            case (byte) 3:
                moveRight(tryMove(direction, amount));
                return;
            default:
                return;
        }
    }

    /**
     * The argument is not read: the push is always 4 units, applied along the facing held when
     * flushPending runs.
     */
    public final void setPendingDelay(byte facing) {
        this.pendingDelay = (byte) 4;
    }

    /**
     * Applies the stored push once through applyDelta and clears it; a value of 0 does nothing.
     */
    private void flushPending() {
        if (this.pendingDelay > (byte) 0) {
            applyDelta(this.facing, this.pendingDelay);
            this.pendingDelay = (byte) 0;
        }
    }

    /**
     * Until the screen position reaches the middle, the player moves on screen. Past the middle,
     * only the part that moveBy returns is added to the screen position. The limits 65 and 195
     * select HUD states.
     */
    private void moveDown(int delta) {
        adjustY(delta);
        if (this.cameraY < this.halfHeight) {
            this.cameraY = (short) (this.cameraY + delta);
            if (this.cameraY > 65) {
                this.hud.setHudState((byte) 4);
                return;
            }
            return;
        }
        // Camera.moveBy returns how far the camera scrolled, and only that amount reaches cameraY.
        delta = this.camera.moveBy(0, delta);
        if (delta != 0) {
            this.cameraY = (short) (this.cameraY + delta);
            if (this.cameraY > 195) {
                this.hud.setHudState((byte) 5);
            }
        }
    }

    /**
     * Mirror of moveDown: the figure moves on screen while below the middle, and above it the
     * camera scrolls. HUD states 7 and 2 use the same limits 195 and 65.
     */
    private void moveUp(int delta) {
        adjustY(-delta);
        if (this.cameraY > this.halfHeight) {
            this.cameraY = (short) (this.cameraY - delta);
            if (this.cameraY < 195) {
                this.hud.setHudState((byte) 7);
                return;
            }
            return;
        }
        delta = this.camera.moveBy(0, -delta);
        if (delta != 0) {
            this.cameraY = (short) (this.cameraY - delta);
            if (this.cameraY < 65) {
                this.hud.setHudState((byte) 2);
            }
        }
    }

    /**
     * Horizontal moves follow the same middle rule with halfWidth and set no HUD state.
     */
    private void moveLeft(int delta) {
        adjustX(-delta);
        if (this.cameraX > this.halfWidth) {
            this.cameraX = (short) (this.cameraX - delta);
            return;
        }
        delta = this.camera.moveBy(-delta, 0);
        if (delta != 0) {
            this.cameraX = (short) (this.cameraX - delta);
        }
    }

    private void moveRight(int delta) {
        adjustX(delta);
        if (this.cameraX < this.halfWidth) {
            this.cameraX = (short) (this.cameraX + delta);
            return;
        }
        delta = this.camera.moveBy(delta, 0);
        if (delta != 0) {
            this.cameraX = (short) (this.cameraX + delta);
        }
    }

    /**
     * Tests each 4-entry rectangle (x, y, width, height) in hitbox against the box and handles
     * only the first that overlaps. It returns true for that rectangle even when the roll deals no
     * damage. Hits are ignored during the hit reaction, a stun, pendingAction or busy.
     */
    public final boolean takeHit(short[] hitbox, byte direction, short baseDamage, ActionContext attacker) {
        if (this.mode == (short) 2 || this.stunned || this.pendingAction || this.busy || hitbox == null) {
            return false;
        }
        int count = hitbox.length >> 2;
        for (int i = 0; i < count; i++) {
            if (overlaps(hitbox[(i << 2) + 0], hitbox[(i << 2) + 1], hitbox[(i << 2) + 2], hitbox[(i << 2) + 3])) {
                // rollHit gets the attacker's power, stats[8] and a random int. This method treats
                // outcome 0 as a normal hit, 2 as double damage, 1 as no effect here and 3 as a
                // stun shown as 0.
                byte outcome = ResourceLoader.rollHit(attacker.getPower(), stats[8], Game.random.nextInt());
                if (outcome == (byte) 3) {
                    this.stunned = true;
                    this.stunTicks = (byte) 0;
                } else {
                    // Any outcome but 3 may start the attacker's status phase; setPhase drops it
                    // while another phase runs.
                    byte effect = attacker.getEffect();
                    if (effect != (byte) 0) {
                        setPhase(effect, true);
                    }
                }
                switch (outcome) {
                    case (byte) 0:
                    case (byte) 2:
                        // Damage is reduced by stats[7] but never below 1. Example: base 12
                        // doubled by outcome 2 gives 24, and stats[7] of 5 leaves 19; with
                        // stats[7] of 24 or more it is 1.
                        int damage = baseDamage;
                        if (outcome == (byte) 2) {
                            damage <<= 1;
                        }
                        if (stats[7] < damage) {
                            damage -= stats[7];
                        } else {
                            damage = 1;
                        }
                        this.hud.addFloatingNumber(damage, this.cameraX, this.cameraY - 34, outcome);
                        this.hud.addSprite((short) (this.bounds[0] + 11), (short) (this.bounds[1] - 12), (short) 1);
                        addHp(-damage);
                        // The mode is set directly and the Collider gets the attack direction, so
                        // the next update blocks input until the hit animation ends; direction -1
                        // keeps the current facing.
                        this.mode = (short) 2;
                        if (direction != (byte) -1) {
                            this.facing = direction;
                        }
                        this.movement.setMode((short) 2, this.facing);
                        break;
                    case (byte) 1:
                        break;
                    case (byte) 3:
                        this.hud.addFloatingNumber(0, this.cameraX, this.cameraY - 34, outcome);
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * cancelPending clears pendingAction first, so a mounted player can be hit here; the direction
     * argument is not used, so facing stays.
     */
    public final boolean takeHitAfterReset(short[] hitbox, byte direction, short baseDamage, ActionContext attacker) {
        cancelPending();
        return takeHit(hitbox, (byte) -1, baseDamage, attacker);
    }

    /**
     * stunTicks is not reset here, unlike in takeHit.
     */
    public final void setStunned() {
        this.stunned = true;
    }

    public final void setBeastAllowed(boolean enabled) {
        this.beastAllowed = enabled;
    }

    /**
     * Clears the mask bit for a key. The paired codes 4/1024, 16/4096, 32/16384, 64/8192 and
     * 256/2048 are cleared together, so either code of a pair has the same effect. -1 clears
     * everything. 131072 is never cleared on its own, so that key stays usable unless the whole
     * mask is set to 0.
     */
    public static void clearFlags(int flag) {
        switch (flag) {
            case -1:
                flags = 0;
                return;
            case 1:
                flags &= -2;
                return;
            case 2:
                flags &= -3;
                return;
            case 4:
            case 1024:
                flags &= -1025;
                flags &= -5;
                return;
            case 8:
                flags &= -9;
                return;
            case 16:
            case 4096:
                flags &= -17;
                flags &= -4097;
                return;
            case 32:
            case 16384:
                flags &= -33;
                flags &= -16385;
                return;
            case 64:
            case 8192:
                flags &= -65;
                flags &= -8193;
                return;
            case 128:
                flags &= -129;
                return;
            case 256:
            case 2048:
                flags &= -2049;
                flags &= -257;
                return;
            case 512:
                flags &= -513;
                return;
            case 32768:
                flags &= -32769;
                return;
            case 65536:
                flags &= -65537;
                return;
            case 131072:
                return;
            case 262144:
                flags &= -262145;
                return;
            case 524288:
                flags &= -524289;
                return;
            default:
                return;
        }
    }

    /**
     * Mirror of clearFlags. -1 allows every key, except that with Game.optionD the result is -2,
     * which leaves key 1 blocked.
     */
    public static void setFlags(int flag) {
        switch (flag) {
            case -1:
                flags = Game.optionD ? -2 : -1;
                return;
            case 1:
                flags |= 1;
                return;
            case 2:
                flags |= 2;
                return;
            case 4:
            case 1024:
                flags |= 1024;
                flags |= 4;
                return;
            case 8:
                flags |= 8;
                return;
            case 16:
            case 4096:
                flags |= 16;
                flags |= 4096;
                return;
            case 32:
            case 16384:
                flags |= 32;
                flags |= 16384;
                return;
            case 64:
            case 8192:
                flags |= 64;
                flags |= 8192;
                return;
            case 128:
                flags |= 128;
                return;
            case 256:
            case 2048:
                flags |= 2048;
                flags |= 256;
                return;
            case 512:
                flags |= 512;
                return;
            case 32768:
                flags |= 32768;
                return;
            case 65536:
                flags |= 65536;
                return;
            case 131072:
                return;
            case 262144:
                flags |= 262144;
                return;
            case 524288:
                flags |= 524288;
                return;
            default:
                return;
        }
    }

    /**
     * Blocks all input until restoreFlags. A second call before restoring stores the 0 mask and
     * loses the first saved value.
     */
    public final void saveFlags() {
        this.savedFlags = flags;
        flags = 0;
    }

    public final void restoreFlags() {
        flags = this.savedFlags;
    }

    /**
     * Starts newPhase only when none is active, and ends the active one when newPhase is 0. Any
     * other request is dropped, so a second effect neither replaces nor extends the first. The
     * second argument is not read.
     */
    private void setPhase(byte newPhase, boolean resetTimer) {
        if (this.phase == (byte) 0 || newPhase == (byte) 0) {
            switch (this.phase) {
                // Ending phase 2 restores the normal step that it halved.
                case (byte) 2:
                    this.step = this.stepSizes[0];
                    break;
            }
            if (newPhase != (byte) 0) {
                // Timer from the table, e.g. phase 3 runs 48 counted ticks.
                this.phaseTimer = phaseDurations[newPhase - 1];
                // The status sprite is cached under one key, built from the first phase that needs
                // it; later phases reuse whatever is cached.
                if (this.hud.getCachedObject("a/n") == null) {
                    this.hud.putCachedObject("a/n", new CursorSprite(new Sprite(new StringBuffer().append("/r/").append(newPhase).toString()), 0, 0, 0, (byte) -1));
                }
                this.movement.setStatusShown(true);
            } else {
                this.movement.setStatusShown(false);
            }
            this.phase = newPhase;
        }
    }

    /**
     * Keeps bounds[2] equal to bounds[0] + width. Every write to bounds[0] must go through here
     * or through setPosition.
     */
    private void adjustX(int delta) {
        this.bounds[0] = (short) (this.bounds[0] + delta);
        this.movement.setX(this.bounds[0]);
        this.bounds[2] = this.bounds[0];
        this.bounds[2] = (short) (this.bounds[2] + this.width);
    }

    /**
     * Y counterpart of adjustX, keeping bounds[3] equal to bounds[1] + height.
     */
    private void adjustY(int delta) {
        this.bounds[1] = (short) (this.bounds[1] + delta);
        this.movement.setY(this.bounds[1]);
        this.bounds[3] = this.bounds[1];
        this.bounds[3] = (short) (this.bounds[3] + this.height);
    }

    /**
     * Takes x, y, width and height, not right and bottom. Edges are inclusive: with box {0, 0, 24,
     * 30}, a rectangle starting at x 24 still overlaps when the y ranges meet.
     */
    public final boolean overlaps(int otherX, int otherY, int otherWidth, int otherHeight) {
        if (this.bounds[3] < otherY || this.bounds[2] < otherX || this.bounds[1] > otherY + otherHeight || this.bounds[0] > otherX + otherWidth) {
            return false;
        }
        return true;
    }

    /**
     * Turns the Collider's hitboxes from offsets (x, y, width, height) into world boxes (left,
     * top, right, bottom), writing into the returned array itself. It then hits each creature
     * whose bounds touch a box, edges inclusive, with stats[5] and stats[8]. Creatures are walked
     * from last to first.
     */
    private void checkHits() {
        byte i;
        short[] hitboxes = this.movement.getHitBoxes();
        if (hitboxes == null) {
            return;
        }
        int count = hitboxes.length >> 2;
        for (i = (byte) 0; i < count; i++) {
            hitboxes[(i << 2) + 0] = (short) (hitboxes[(i << 2) + 0] + this.bounds[0]);
            hitboxes[(i << 2) + 1] = (short) (hitboxes[(i << 2) + 1] + this.bounds[1]);
            // Right and bottom use the left and top already shifted above, e.g. offset 10 and
            // width 20 at bounds[0] 100 give 110 to 130.
            hitboxes[(i << 2) + 2] = (short) (hitboxes[(i << 2) + 2] + hitboxes[(i << 2) + 0]);
            hitboxes[(i << 2) + 3] = (short) (hitboxes[(i << 2) + 3] + hitboxes[(i << 2) + 1]);
        }
        Vector creatures = this.creatures.getCreatures();
        int last = creatures.size() - 1;
        // With one hitbox, each touching creature is hit once.
        if (count == 1) {
            for (int i3 = last; i3 >= 0; i3--) {
                Creature creature = (Creature) creatures.elementAt(i3);
                if (creature.bounds[3] >= hitboxes[1] && creature.bounds[1] <= hitboxes[3] && creature.bounds[2] >= hitboxes[0] && creature.bounds[0] <= hitboxes[2]) {
                    creature.takeHit(stats[5], stats[8]);
                }
            }
            return;
        }
        // With several, a creature is hit by each box it touches, and the inner loop stops once it
        // is dead.
        for (int i4 = last; i4 >= 0; i4--) {
            Creature creature2 = (Creature) creatures.elementAt(i4);
            for (i = (byte) 0; i < count; i++) {
                int i5 = i << 2;
                if (creature2.bounds[3] >= hitboxes[i5 + 1] && creature2.bounds[1] <= hitboxes[i5 + 3] && creature2.bounds[2] >= hitboxes[i5 + 0] && creature2.bounds[0] <= hitboxes[i5 + 2]) {
                    creature2.takeHit(stats[5], stats[8]);
                    if (creature2.isDead()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Places the box directly and updates the Collider; the screen position is left alone, and
     * updateCamera recomputes it from the camera.
     */
    public final void setPosition(short x, short y) {
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = this.bounds[0];
        this.bounds[2] = (short) (this.bounds[2] + this.width);
        this.bounds[3] = this.bounds[1];
        this.bounds[3] = (short) (this.bounds[3] + this.height);
        this.movement.setX(this.bounds[0]);
        this.movement.setY(this.bounds[1]);
    }

    /**
     * Screen position is world position minus camera offset, e.g. x 300 with the camera at 180
     * gives 120.
     */
    public final void updateCamera() {
        this.cameraX = (short) (this.bounds[0] - this.camera.getX());
        this.cameraY = (short) (this.bounds[1] - this.camera.getY());
    }

    /**
     * Resets the animation frame and faces down (0); the argument is not read.
     */
    public final void resetCombo(byte direction) {
        this.movement.setFrame((byte) 0);
        this.facing = (byte) 0;
    }

    /**
     * Ends the mounted state: normal step, Collider unmounted, back to defaultMode. Does nothing
     * when pendingAction is already false.
     */
    public final void cancelPending() {
        if (this.pendingAction) {
            this.pendingAction = false;
            this.step = this.stepSizes[0];
            this.movement.setMounted(false);
            this.movement.setState(this.defaultMode);
        }
    }

    /**
     * Keeps calling ActorManager.drainOne while HP is under one eighth of max HP and drainOne
     * returns true; with max HP 200 the threshold is 25. The loop ends only when HP reaches the
     * threshold or drainOne returns false.
     */
    private void drainQueue() {
        while (stats[1] < (stats[2] >> 3) && ActorManager.getInstance().drainOne()) {
        }
    }

    /**
     * Runs drainQueue before clamping, so a drop below the threshold can be refilled before the
     * zero check. At zero HP, Game.optionA refills to max; otherwise the death script starts once
     * and pendingAction is set, which makes takeHit ignore further hits. resetRecall clears both.
     */
    private void addHp(int amount) {
        stats[1] = (short) (stats[1] + amount);
        this.hpDirty = true;
        drainQueue();
        if (stats[1] > stats[2]) {
            stats[1] = stats[2];
        } else if (stats[1] <= 0) {
            stats[1] = (short) 0;
            if (Game.optionA) {
                healHp(stats[2]);
            } else if (!this.deathScriptStarted) {
                InputController.getInstance().runScript("/s/rd");
                this.deathScriptStarted = true;
                this.pendingAction = true;
            }
        }
    }

    /**
     * Clamps MP to the range 0 to max MP; reaching 0 has no other effect.
     */
    private void addMp(int amount) {
        stats[3] = (short) (stats[3] + amount);
        this.mpDirty = true;
        if (stats[3] > stats[4]) {
            stats[3] = stats[4];
        } else if (stats[3] <= 0) {
            stats[3] = (short) 0;
        }
    }

    /**
     * Also shows the amount as a floating number of kind 1, the kind showDamage uses too.
     */
    public final void healHp(int amount) {
        addHp(amount);
        this.hud.addFloatingNumber(amount, this.cameraX, this.cameraY - 34, (byte) 1);
    }

    public final void healMp(int amount) {
        addMp(amount);
        this.hud.addFloatingNumber(amount, this.cameraX, this.cameraY - 34, (byte) 1);
    }

    public final void showDamage(int amount) {
        this.hud.addFloatingNumber(amount, this.cameraX, this.cameraY - 34, (byte) 1);
    }

    /**
     * Rebuilds stats in place from baseStats and the equipped items; level, HP and MP keep their
     * values, except that HP and MP are lowered to new maxima.
     */
    public final void refreshStats() {
        applyModifiers(stats, baseStats, ActorManager.getInstance().getEquipped(), null);
    }

    /**
     * Previews stats with item placed in the slot its slot type indexes. Returns null for no item,
     * for slot type -100, or when the slot already holds an item with the same record index.
     * Entries 0, 1 and 3 of the preview stay 0 because the array is new.
     */
    public final short[] computeStatsFor(Item item) {
        if (item == null) {
            return null;
        }
        if (item.getSlotType() == (short) -100) {
            return null;
        }
        short itemAddr = item.getSlotType();
        Item[] items = ActorManager.getInstance().getEquipped();
        if (items[itemAddr] != null && items[itemAddr].getRecordIndex() == item.getRecordIndex()) {
            return null;
        }
        short[] result = new short[9];
        applyModifiers(result, baseStats, items, item);
        return result;
    }

    /**
     * Computes stats for the given four base values plus the equipped items, leaving stored stats
     * untouched; entries 0, 1 and 3 of the result stay 0.
     */
    public final short[] computeStats(short str, short intel, short armor, short luck) {
        short[] base = new short[4];
        short[] result = new short[9];
        base[0] = str;
        base[1] = intel;
        base[2] = armor;
        base[3] = luck;
        applyModifiers(result, base, ActorManager.getInstance().getEquipped(), null);
        return result;
    }

    /**
     * Replaces the base values and free stat points, then rebuilds stats.
     */
    public final void setBaseStats(short str, short intel, short armor, short luck, short points) {
        baseStats[0] = str;
        baseStats[1] = intel;
        baseStats[2] = armor;
        baseStats[3] = luck;
        statPoints = points;
        refreshStats();
    }

    /**
     * Writes derived stats into out from base and items. When pending is given, it takes the place
     * of whatever sits at the index of its slot type. base is copied, so kinds 1 to 4 never change
     * the caller's array. statsDirty is set even for previews.
     */
    private void applyModifiers(short[] out, short[] base, Item[] items, Item pending) {
        // 100 stands for no slot; it matches no index unless items has more than 100 entries.
        short pendingIndex = (short) 100;
        if (pending != null) {
            pendingIndex = pending.getSlotType();
        }
        short[] bonus = new short[base.length];
        for (byte i = (byte) 0; i < bonus.length; i++) {
            bonus[i] = base[i];
        }
        for (byte i2 = (byte) 0; i2 < out.length; i2++) {
            // Entries 0, 1 and 3 keep their old value; all others restart at 0 before items add to
            // them.
            if (!(i2 == (byte) 1 || i2 == (byte) 3 || i2 == (byte) 0)) {
                out[i2] = (short) 0;
            }
        }
        if (items != null) {
            for (int i3 = 0; i3 < items.length; i3++) {
                short[][] mods = null;
                if (pendingIndex == ((short) i3)) {
                    mods = pending.getModifiers();
                } else if (items[i3] != null) {
                    mods = items[i3].getModifiers();
                }
                if (mods != null) {
                    for (byte i2 = (byte) 0; i2 < mods.length; i2++) {
                        // Each modifier is {kind, amount}: kinds 1 to 4 raise the base copy, and
                        // kinds 6 to 11 add to out[2], out[4], out[5], out[6], out[7] and out[8];
                        // other kinds, 5 included, do nothing.
                        switch (mods[i2][0]) {
                            case (short) 1:
                                bonus[0] = (short) (bonus[0] + mods[i2][1]);
                                break;
                            case (short) 2:
                                bonus[1] = (short) (bonus[1] + mods[i2][1]);
                                break;
                            case (short) 3:
                                bonus[2] = (short) (bonus[2] + mods[i2][1]);
                                break;
                            case (short) 4:
                                bonus[3] = (short) (bonus[3] + mods[i2][1]);
                                break;
                            case (short) 6:
                                out[2] = (short) (out[2] + mods[i2][1]);
                                break;
                            case (short) 7:
                                out[4] = (short) (out[4] + mods[i2][1]);
                                break;
                            case (short) 8:
                                out[5] = (short) (out[5] + mods[i2][1]);
                                break;
                            case (short) 9:
                                out[6] = (short) (out[6] + mods[i2][1]);
                                break;
                            case (short) 10:
                                out[7] = (short) (out[7] + mods[i2][1]);
                                break;
                            case (short) 11:
                                out[8] = (short) (out[8] + mods[i2][1]);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Each derived value is the item bonuses plus a multiple of base, to which items of kinds 1
        // to 4 add first. With base {10, 6, 5, 8} and no such items, out[2] gains 80, out[4] gains
        // 30, out[6] gains 10, out[5] gains 9, out[8] gains 8 and out[7] gains 2. Current HP and MP
        // are then clamped down to the new maxima.
        out[2] = (short) (out[2] + (bonus[0] << 3));
        if (out[2] < out[1]) {
            out[1] = out[2];
        }
        out[4] = (short) (out[4] + (bonus[2] * 6));
        if (out[4] < out[3]) {
            out[3] = out[4];
        }
        out[6] = (short) (out[6] + (bonus[2] << 1));
        out[5] = (short) (out[5] + ((bonus[1] * 3) / 2));
        out[8] = (short) (out[8] + bonus[3]);
        out[7] = (short) (out[7] + (bonus[3] >> 2));
        this.statsDirty = true;
    }

    public final void dropItem(Item item) {
        // Subtracting -1 adds one to the record index.
        ActorManager.getInstance().addDrop(this.bounds[0], this.bounds[1], (short) (item.getRecordIndex() - -1), (short) item.getCount());
    }

    /**
     * Removes one skill point; no lower bound is checked here.
     */
    public static void spendSkillPoint() {
        skillPoints = (short) (skillPoints - 1);
    }

    /**
     * Uses the skill in slot according to its HUD state: -1 fires at once, -2 does nothing, and
     * any other value is a mode played first, with the skill firing in update when that animation
     * ends. The cost comes from MP. When MP is short and Game.optionB is set, MP is refilled to
     * max and the cost is not taken; otherwise a message is shown.
     */
    private void tryUseSkill(byte slot) {
        byte mode = this.hud.getSkillState(slot);
        short cost = this.hud.getSkillValue(slot);
        if (mode == (byte) -1) {
            if (cost <= stats[3]) {
                addMp(-cost);
                this.hud.useSkill(slot);
            } else if (Game.optionB) {
                healMp(stats[4]);
                this.hud.useSkill(slot);
            } else {
                DialogBox.getInstance().showText("魔法值不够，请补充魔法值", (byte) 20);
            }
        } else if (mode != (byte) -2) {
            if (cost <= stats[3]) {
                addMp(-cost);
                setModeId(mode);
                this.skillWaiting = true;
                this.busy = true;
                this.pendingSkill = slot;
            } else if (Game.optionB) {
                healMp(stats[4]);
                setModeId(mode);
                this.skillWaiting = true;
                this.busy = true;
                this.pendingSkill = slot;
            } else {
                DialogBox.getInstance().showText("魔法值不够，请补充魔法值", (byte) 20);
            }
        }
    }

    /**
     * Raises level by one, keeps leftover experience and reads the next requirement from level.ui
     * at index level - 1, capped at 98 from level 99 on. It calls itself while the leftover still
     * reaches the new requirement, each level adding 1 skill point, 3 stat points and one round of
     * growthRates. Example: expCurrent 150 and expNeeded 100 at level 4 give level 5 with 50 left
     * and the need read at index 4.
     */
    public final void levelUp() {
        stats[0] = (short) (stats[0] + 1);
        this.expCurrent -= this.expNeeded;
        if (this.expCurrent < 0) {
            this.expCurrent = 0;
        }
        if (stats[0] < (short) 99) {
            this.expNeeded = ResourceLoader.readIntAt(stats[0] - 1, "/r/level.ui");
        } else {
            this.expNeeded = ResourceLoader.readIntAt(98, "/r/level.ui");
        }
        skillPoints = (short) (skillPoints + 1);
        statPoints = (short) (statPoints + 3);
        if (this.expCurrent >= this.expNeeded) {
            levelUp();
        }
        this.queuedEffect = true;
        for (byte i = (byte) 0; i < baseStats.length; i = (byte) (i + 1)) {
            baseStats[i] = (short) (baseStats[i] + this.growthRates[i]);
        }
        refreshStats();
        // Filled after refreshStats so the new maxima are used.
        stats[1] = stats[2];
        stats[3] = stats[4];
    }

    public final void gainExp(int amount) {
        // Every third call adds one charge, up to maxCharges (3).
        if (this.charges < this.maxCharges) {
            this.chargeKills = (byte) (this.chargeKills + 1);
            if (this.chargeKills >= this.killsPerCharge) {
                this.chargeKills = (byte) 0;
                this.charges = (byte) (this.charges + 1);
            }
        }
        // Halving rounds down, e.g. 25 becomes 12.
        if (!fullExpGain) {
            amount >>= 1;
        }
        this.expCurrent += amount;
        new Notice(new StringBuffer().append("经验值+").append(amount).toString());
        // levelUp handles any surplus, possibly over several levels.
        if (this.expCurrent >= this.expNeeded) {
            levelUp();
        }
    }

    /**
     * Reads the job file: six bytes for stats entries 2, 4, 5, 6, 7 and 8, four for baseStats, two
     * step sizes, four growth rates, and the rest as Collider animation data. Bytes are signed, so
     * each value lies in -128 to 127. Base values are then raised for the current level, e.g.
     * growth 2 at level 5 adds 8, statPoints becomes three per level, stats are rebuilt and HP and
     * MP are filled.
     */
    public final void loadJob(int id) {
        byte i;
        byte[] data = ResourceLoader.readByteArray(new StringBuffer().append("/r/job").append(id).append(".ui").toString());
        int cursor = 0;
        for (i = (byte) 0; i < stats.length; i = (byte) (i + 1)) {
            if (!(i == (byte) 0 || i == (byte) 1 || i == (byte) 3)) {
                stats[i] = data[cursor];
                cursor++;
            }
        }
        for (i = (byte) 0; i < baseStats.length; i = (byte) (i + 1)) {
            baseStats[i] = data[cursor];
            cursor++;
        }
        for (i = (byte) 0; i < this.stepSizes.length; i = (byte) (i + 1)) {
            this.stepSizes[i] = data[cursor];
            cursor++;
        }
        // Keeps the mounted step if pendingAction is set.
        if (this.pendingAction) {
            this.step = this.stepSizes[1];
        } else {
            this.step = this.stepSizes[0];
        }
        for (i = (byte) 0; i < this.growthRates.length; i = (byte) (i + 1)) {
            this.growthRates[i] = data[cursor];
            cursor++;
        }
        byte[] animData = new byte[(data.length - cursor)];
        for (i = (byte) 0; i < animData.length; i = (byte) (i + 1)) {
            animData[i] = data[cursor];
            cursor++;
        }
        // A level of 0 or less is treated as 1.
        if (stats[0] <= 0) {
            stats[0] = (short) 1;
        }
        statPoints = (short) (stats[0] * 3);
        for (i = (byte) 0; i < baseStats.length; i = (byte) (i + 1)) {
            baseStats[i] = (short) (baseStats[i] + (this.growthRates[i] * (stats[0] - 1)));
        }
        refreshStats();
        stats[1] = stats[2];
        stats[3] = stats[4];
        // Only at level 1 does experience restart at 0, with the need read at index 0.
        if (stats[0] == (short) 1) {
            this.expCurrent = 0;
            this.expNeeded = ResourceLoader.readIntAt(0, "/r/level.ui");
        }
        this.movement.loadJob(id, animData);
        this.jobId = (byte) id;
    }

    /**
     * Writes job id, stat and skill points, nine stats, four base values, experience, charges,
     * position and the skill bytes, in the order load reads them. An IOException is printed and
     * the remaining fields are skipped, leaving a partial record.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeByte(this.jobId);
            stream.writeShort(statPoints);
            stream.writeShort(skillPoints);
            for (byte i = (byte) 0; i < stats.length; i = (byte) (i + 1)) {
                stream.writeShort(stats[i]);
            }
            for (byte i2 = (byte) 0; i2 < baseStats.length; i2 = (byte) (i2 + 1)) {
                stream.writeShort(baseStats[i2]);
            }
            stream.writeInt(this.expCurrent);
            stream.writeByte(this.charges);
            // Position is written only while actions are enabled; otherwise the pair -1, -1 is
            // stored.
            if (this.actionEnabled) {
                stream.writeShort(this.bounds[0]);
                stream.writeShort(this.bounds[1]);
            } else {
                stream.writeShort(-1);
                stream.writeShort(-1);
            }
            byte[] skillData = ActionFactory.getInstance().getSaveData();
            for (byte i3 = (byte) 0; i3 < skillData.length; i3 = (byte) (i3 + 1)) {
                stream.writeByte(skillData[i3]);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the record written by save, then rereads the job file only for step sizes, growth
     * rates and animation data. Stats come from the save, not from the file, and refreshStats is
     * not called.
     */
    public final void load(DataInputStream stream) {
        try {
            this.jobId = stream.readByte();
            statPoints = stream.readShort();
            skillPoints = stream.readShort();
            for (byte i = (byte) 0; i < stats.length; i = (byte) (i + 1)) {
                stats[i] = stream.readShort();
            }
            for (byte i2 = (byte) 0; i2 < baseStats.length; i2 = (byte) (i2 + 1)) {
                baseStats[i2] = stream.readShort();
            }
            this.expCurrent = stream.readInt();
            this.charges = stream.readByte();
            // The saved position is read into savedPosition, not into bounds. A pair of -1 means no
            // position was written because actions were disabled.
            this.savedPosition[0] = stream.readShort();
            this.savedPosition[1] = stream.readShort();
            // The skill block length comes from ActionFactory.skillLevels, so it must equal the length
            // that getSaveData wrote.
            byte[] skillData = new byte[ActionFactory.skillLevels.length];
            for (byte i3 = (byte) 0; i3 < skillData.length; i3 = (byte) (i3 + 1)) {
                skillData[i3] = stream.readByte();
            }
            ActionFactory.getInstance().loadSaveData(skillData);
            byte job = this.jobId;
            byte[] data = ResourceLoader.readByteArray(new StringBuffer().append("/r/job").append(job).append(".ui").toString());
            // Skips the 6 stats bytes and 4 base bytes that loadJob reads: 4 + 9 - 3 = 10, since
            // the file holds no bytes for stats 0, 1 and 3.
            int cursor = baseStats.length + stats.length;
            cursor -= 3;
            for (byte i4 = (byte) 0; i4 < this.stepSizes.length; i4 = (byte) (i4 + 1)) {
                this.stepSizes[i4] = data[cursor];
                cursor++;
            }
            if (this.pendingAction) {
                this.step = this.stepSizes[1];
            } else {
                this.step = this.stepSizes[0];
            }
            for (byte i5 = (byte) 0; i5 < this.growthRates.length; i5 = (byte) (i5 + 1)) {
                this.growthRates[i5] = data[cursor];
                cursor++;
            }
            byte[] animData = new byte[(data.length - cursor)];
            for (byte i6 = (byte) 0; i6 < animData.length; i6 = (byte) (i6 + 1)) {
                animData[i6] = data[cursor];
                cursor++;
            }
            if (stats[0] <= 0) {
                stats[0] = (short) 1;
            }
            // Same index rule as levelUp: level - 1, capped at 98.
            this.expNeeded = ResourceLoader.readIntAt(Math.min(stats[0], 99) - 1, "/r/level.ui");
            this.movement.loadJob(job, animData);
            this.statsDirty = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns to level 1 with one skill point, no experience or charges, and every skill level at
     * 0; baseStats, statPoints, HP and expNeeded are left as they are.
     */
    public final void reset() {
        skillPoints = (short) 1;
        this.expCurrent = 0;
        this.charges = (byte) 0;
        stats[0] = (short) 1;
        byte[] skillData = new byte[ActionFactory.skillLevels.length];
        for (byte i = (byte) 0; i < skillData.length; i = (byte) (i + 1)) {
            skillData[i] = (byte) 0;
        }
        ActionFactory.getInstance().loadSaveData(skillData);
    }

    public final short getX() {
        return this.bounds[0];
    }

    public final short getY() {
        return this.bounds[1];
    }

    /**
     * New array on each call, holding width and height.
     */
    public final short[] getSize() {
        short[] size = new short[2];
        size[0] = this.width;
        size[1] = this.height;
        return size;
    }

    public final short getPower() {
        return stats[8];
    }

    /**
     * stats[6] plus a quarter of stats[5], e.g. 20 + (36 >> 2) = 29.
     */
    public final short getDamage() {
        return (short) (stats[6] + (stats[5] >> 2));
    }

    public final byte getFacing() {
        return this.facing;
    }

    /**
     * Returns the live array, so it reflects later moves; writing to it skips the Collider update
     * that adjustX does.
     */
    public final short[] getBounds() {
        return this.bounds;
    }

    /**
     * Live array filled by load.
     */
    public final short[] getSavedPosition() {
        return this.savedPosition;
    }

    public final boolean isRiding() {
        return this.pendingAction;
    }

    /**
     * True while mounted and not in mode 34.
     */
    public final boolean isCombatActive() {
        return this.pendingAction & (this.mode != (short) 34);
    }

    public final Collider getMovement() {
        return this.movement;
    }

    public final boolean hitsCreatures() {
        return true;
    }

    /**
     * Test-and-clear: the first call after a change returns true and later calls return false
     * until the next change; the flags start true, so the first call reports true.
     */
    public final boolean consumeHpDirty() {
        if (!this.hpDirty) {
            return false;
        }
        this.hpDirty = false;
        return true;
    }

    public final boolean consumeMpDirty() {
        if (!this.mpDirty) {
            return false;
        }
        this.mpDirty = false;
        return true;
    }

    public final boolean consumeStatsDirty() {
        if (!this.statsDirty) {
            return false;
        }
        this.statsDirty = false;
        return true;
    }

    public static short getHp() {
        return stats[1];
    }

    /**
     * True only when both HP and MP are at their maxima.
     */
    public static boolean isFullHealth() {
        if (stats[1] == stats[2] && stats[3] == stats[4]) {
            return true;
        }
        return false;
    }

    public static short getLevel() {
        return stats[0];
    }

    /**
     * Name for jobs 0 to 2, null for -1 or any other id.
     */
    public final String getJobName() {
        switch (this.jobId) {
            case (byte) 0:
                return "狂战士";
            case (byte) 1:
                return "追猎者";
            case (byte) 2:
                return "魔剑士";
            default:
                return null;
        }
    }

    public static short getMaxHp() {
        return stats[2];
    }

    public static short getMp() {
        return stats[3];
    }

    public static short getMaxMp() {
        return stats[4];
    }

    public static short[] getStats() {
        return stats;
    }

    public static short[] getBaseStats() {
        return baseStats;
    }

    public static short getStatPoints() {
        return statPoints;
    }

    public static short getSkillPoints() {
        return skillPoints;
    }

    /**
     * Always 0, which takeHit treats as no status effect.
     */
    public final byte getEffect() {
        return (byte) 0;
    }

    public final boolean isMoveEnabled() {
        return this.moveEnabled;
    }

    public final boolean isActionEnabled() {
        return this.actionEnabled;
    }

    /**
     * Sprite anchor offset from the box; -34 matches the height at which floating numbers appear.
     */
    public final short getSpriteX() {
        return (short) (this.bounds[0] + 7);
    }

    public final short getSpriteY() {
        return (short) (this.bounds[1] - 34);
    }

    /**
     * -1 enables movement and actions; 0 and 1 enable or disable movement; 2 and 3 enable or
     * disable actions; other values do nothing.
     */
    public final void setControlState(short flags) {
        switch (flags) {
            case (short) -1:
                this.moveEnabled = true;
                this.actionEnabled = true;
                return;
            case (short) 0:
                this.moveEnabled = true;
                return;
            case (short) 1:
                this.moveEnabled = false;
                return;
            case (short) 2:
                this.actionEnabled = true;
                return;
            case (short) 3:
                this.actionEnabled = false;
                return;
            default:
                return;
        }
    }

    /**
     * Sets mode and Collider state unconditionally, unlike setMode, which passes facing and skips
     * unchanged pairs and the frozen state.
     */
    public final void setModeId(short newMode) {
        this.mode = newMode;
        this.movement.setState(this.mode);
    }

    public final byte getCharges() {
        return this.charges;
    }

    public final byte getMaxCharges() {
        return this.maxCharges;
    }

    public final byte getJobId() {
        return this.jobId;
    }

    public final void setFrozen(boolean freeze) {
        this.frozen = freeze;
    }

    public final void setDefaultMode(short mode) {
        this.defaultMode = mode;
    }

    /**
     * Clears the death latch, the mounted state and any active phase, which hides the status
     * display.
     */
    public final void resetRecall() {
        this.deathScriptStarted = false;
        this.pendingAction = false;
        setPhase((byte) 0, true);
    }

    static {
        // Every key is allowed at start, and there are 10 stat and 10 skill points until a job or
        // save sets them.
        flags = -1;
        statPoints = (short) 10;
        skillPoints = (short) 10;
        // Tables for phases 1 to 8; entry i belongs to phase i + 1.
        phaseDurations = new byte[]{(byte) 14, (byte) 28, (byte) 48, (byte) 48, (byte) 60, (byte) 35, (byte) 30, (byte) 30};
        phaseFlags = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 3, (byte) 3};
    }
}
