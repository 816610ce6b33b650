/*
 * Runs the whole game on one full-screen canvas. The constructor gathers the manager singletons
 * and starts a thread whose loop runs one frame at a time: it samples keys, advances a state
 * machine on gameState (and on screenState during play), updates particles, repaints and waits at
 * least 80 ms. Key callbacks on the UI thread only set static bit masks, and the loop reads them
 * at the start of each frame. paint draws according to screenState. Background music uses one
 * static Player. Saves and account strings go to record stores as DataOutputStream records, and
 * the load code reads them back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected, because nearly all game state is static and getInstance returns
 * the last constructed canvas.
 */
public final class Game extends Canvas implements Runnable
{
    /*------------------------------------------------------------
    *                          common                             *
    ------------------------------------------------------------*/
    //Game的实例
    private static Game instance = null;
    /**
     * Ticked each play frame while the map is ready. hurtPlayer runs only while autoRepaint is
     * true, and its flag is saved as bit 0 of the state int in writeSaveData.
     */
    private ActorRegistry2 creatures;
    //各种对话框的实例
    private DialogBox dialogBox;
    //玩家角色的实例
    private PlayerCharacter playerCharacter;
    /**
     * Drawn after the map and overlays in screenState 2, and marked dirty after each world tick
     * and after a level load.
     */
    private SpriteRenderer spriteRenderer = null;
    //加载关卡资源及数据
    private Dialogs level;
    //用户输入管理
    private InputController scripts;
    /**
     * Holds the popup list, the string-keyed object cache ("g/p" for the stashed screen, "c/m" for
     * a map-only screen) and the draw and key handlers of the menu screens.
     */
    private HudRenderer screens;
    /**
     * Updated in every play frame and drawn at origin 0,0 on the job screen (screenState 5).
     */
    private ActionFactory actions;
    //地图管理
    private Camera tileMap;
    /**
     * Loaded from the level's map, layers and objects after the object layer and events are
     * loaded.
     */
    private Board board;
    /**
     * Given the level's events on load and ticked only when the tile map reports ready.
     */
    private ActorRegistry actors;
    //怪物控制器的实例
    private ActorManager inventory;
    /**
     * Refreshed each ready play frame, and saved and loaded right after the player character in
     * the save record.
     */
    private ParticleEffect particles;
    //随机数
    public static Random random;
    //屏幕宽度
    public static short screenWidth;
    //屏幕宽度的一半
    public static short screenHalfWidth;
    //屏幕高度
    public static int screenHeight;
    //视图的横坐标
    public static short cameraX = 0;
    //视图的纵坐标
    public static short cameraY = 0;
    //文字的字体
    public static  Font font;
    //单个字的宽度及高度
    public static  byte charWidth, lineHeight;
    //是否有声音
    public static boolean soundOn = true;
    //声音大小
    public static byte volume = 50;
    //声音调节
    private static VolumeControl volumeControl;
    //当前播放的音乐编号
    private static byte currentMusicId = -1;
    //声音播放器
    private static Player player = null;
    //音乐类型
    private static final String[] mimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
    // 第一个参数为音频大小，第二个为音频文件类型
    private static final int[] soundInfo = {
            10705, 1,
            4067, 1,
            9987, 1,
            15102, 1,
            9265, 1,
            9928, 1,
            503, 1,
            612, 1,
            2911, 1,
            3382, 1};
    /**
     * Each key has its own bit, so several keys can be ORed into one int. The bits used are 0x1
     * through 0x10000 plus 0x40000 and 0x80000.
     */
    private static final int KEY_NUM0 = 0x00000001;
    private static final int KEY_NUM1 = 0x00000002;
    private static final int KEY_NUM2 = 0x00000004;
    private static final int KEY_NUM3 = 0x00000008;
    private static final int KEY_NUM4 = 0x00000010;
    private static final int KEY_NUM5 = 0x00000020;
    private static final int KEY_NUM6 = 0x00000040;
    private static final int KEY_NUM7 = 0x00000080;
    private static final int KEY_NUM8 = 0x00000100;
    private static final int KEY_NUM9 = 0x00000200;
    private static final int KEY_STAR = 0x00040000;
    private static final int KEY_POUND = 0x00080000;
    private static final int KEY_UP = 0x00000400;
    private static final int KEY_DOWN = 0x00000800;
    private static final int KEY_LEFT = 0x00001000;
    private static final int KEY_RIGHT = 0x00002000;
    private static final int KEY_FIRE = 0x00004000;
    private static final int KEY_RIGHT_SOFT = 0x00008000;
    private static final int KEY_LEFT_SOFT = 0x00010000;
    /**
     * Input protocol: keyPressed overwrites keysDown and ORs it into keyMask; keyReleased
     * accumulates into keysReleased. At frame start the loop copies keysReleased into keysHeld and
     * clears what it copied, so each release is seen in exactly one frame. Menus act on keysHeld,
     * that is, on release.
     */
    private static int keysReleased;//累计释放的键
    /**
     * Holds only the mask of the latest pressed key and is overwritten on each press, so keyState
     * can carry at most one key at a time.
     */
    private static int keysDown;//每次按下的键的动作
    private static int keysHeld;//本帧取出的释放键
    /**
     * Set as keysDown & keyMask at the start of each frame. For example, pressing 5 gives 0x20
     * until its release clears the bit in keyMask, and then 0 even though keysDown still holds
     * 0x20.
     */
    public static int keyState;//本帧的按键状态
    private static int keyMask;//当前按住的键
    /**
     * keyState of the previous frame, which computeKeyDelta compares against.
     */
    private static int lastKeyState;//上一帧的按键状态
    /**
     * Nonzero only on frames where keyState changed to a new nonzero value, so dialogs and menus
     * see a press once.
     */
    public static int keyDelta;//按键状态发生变化时的新状态
    /**
     * Counts frames from 0 to 840 and then wraps to 0. The tick flags are derived from it after
     * each increment.
     */
    private static int frameCounter = 0;//帧计数，用于定时处理某些动作
    /**
     * Per-frame timing flags. Index 0 is set once in the constructor and never cleared by the
     * loop. Index 1 is set on even counts, 2 on multiples of 3, 3 on multiples of 4 and 4 on
     * multiples of 5.
     */
    public static boolean[] tickFlags = new boolean[5];
    //是否退出游戏标志
    private static boolean exitRequested = false;
    private static boolean repaintForced = false;
    //从后台返回后等待恢复的标志
    private static boolean resumePending = false;

    //是否处理角色动作
    private static boolean autoRepaint = true;
    //暂停标志
    private static boolean pausedFlag = false;
    private static boolean threadSuspended = false;

    /**
     * Set only by a successful loadGame. The next resetState consumes it once and then skips
     * clearing the level values and lives, so loaded data survives the level load.
     */
    private static boolean recordLoaded = false;//读取的存档中有记录标志
    /**
     * Cleared to false once a level has finished loading.
     */
    public static boolean busy = false;//游戏是否忙碌标志

    /**
     * Top-level state of the frame loop: 0 intro, 4 sound prompt, 5 build main menu, 7 main menu,
     * 8 in game, 9 volume screen, 10 and 11 scrolling text screens, 12 exit.
     */
    public static byte gameState = 0;
    /**
     * Sub-state used while gameState is 8 and by paint: 0 load level, 1 return to menu, 2 play, 3
     * paused, 4 in-game menu, 5 job screen, 6 shop, 7 save slots, 8 map-only level. Any other
     * value, such as the initial -1, sends the loop to 0.
     */
    public static byte screenState = -1;
    /**
     * Passed to the script controller by resetGame. This class assigns it only here.
     */
    private static int saveSlot = 1;
    //存档版本
    public static int saveVersion = 1;

    /**
     * Also used as the intro step counter in gameState 0, which puts it back to 0 before the sound
     * prompt.
     */
    public static byte lives = 0;

    public static byte stars = 0;

    /**
     * 游戏暂停状态所堆积的数字
     */
    private static byte pauseDepth = 0;

    /**
     * Options A to E are stored as bits 1, 2, 4, 8 and 16 of the saved settings int. Option F is
     * not saved, and resetState sets it back to true.
     */
    public static boolean optionA = true;
    public static boolean optionB = true;
    public static boolean optionC = true;
    public static boolean optionD = true;
    public static boolean optionE = true;
    public static boolean optionF = true;

    /**
     * Nine bytes stored after the six account strings in the credentials record. They are read
     * back only when loadCredentials is called with true. A value of -1 in index 0 forces full
     * experience gain in applySettings.
     */
    public static byte[] accountData = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] defaultAccountData = {1, 0, 0, 0, 0, 1, 0, 0, 1};//初始设置
    /**
     * 构造器
     */
    public Game()
    {
        Runtime.getRuntime();

        // Full-screen mode is switched on before the size is read, so the width and height below
        // describe the whole display.
        setFullScreenMode(true);

        ///获取Canvas的宽度及高度
        screenWidth   = (short) getWidth();
        screenHeight  =         getHeight();
        // For example, a 240 pixel wide screen gives 120, which is used to center the pause text.
        screenHalfWidth = (short) (screenWidth >> 1);
        //设置字体，并计算一个字占用的宽度及高度即每一行的Y坐标增加的像素
        font          =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Measured on one CJK glyph. Both values are stored as bytes, so they are assumed to fit
        // below 128 pixels.
        charWidth     = (byte) font.stringWidth("做");
        lineHeight    = (byte) font.getHeight();

        actions       = ActionFactory.getInstance();

        //设置角色管理器的实例
        playerCharacter = PlayerCharacter.getInstance();
        //初始化角色管理器实例
        playerCharacter.init(screenWidth, screenHeight);

        //设置界面管理器的实例
        screens = HudRenderer.getInstance();
        //加载必须的图片资源
        screens.loadImages();

        // Index 0 is never cleared by the frame loop, so it stays true for the rest of the run.
        tickFlags[0] = true;
        //随机函数
        random = new Random();

        //设置场景管理器的实例
        tileMap = Camera.getInstance();
        //初始化场景管理器实例
        tileMap.setViewport(screenWidth, screenHeight, 16);
        //设置游戏资源管理器的实例
        level = Dialogs.getInstance();
        // Gives the level loader a reference to this canvas.
        level.attach(this);
        actors = ActorRegistry.getInstance();
        board         = Board.getInstance();

        creatures         = ActorRegistry2.getInstance();
        scripts      = InputController.getInstance();
        spriteRenderer     = SpriteRenderer.getInstance();
        //设置对话框管理器的实例
        dialogBox   = DialogBox.getInstance();
        //设置对话框管理器的布局
        dialogBox.layout();
        //怪物实例
        inventory = ActorManager.getInstance();
        particles   = ParticleEffect.getInstance();

        // Called only after every manager singleton above has been obtained.
        Creature.initManagers();
        //调用垃圾回收
        System.gc();

        //启动系统线程
        new Thread(this).start();

        // getInstance returns null until this assignment, even though the game thread has already
        // been started.
        instance = this;//赋值
    }

    /**
     * 获得Game实例
     */
    public static final Game getInstance()
    {
        return instance;
    }
    /**
     * 按键按下时所触发的事件
     */
    public final void keyPressed(int keyCode)
    {
        // Runs on the UI thread. Only the mask of the latest key is kept in keysDown, while
        // keyMask accumulates every key currently held.
        keysDown = keyToMask(keyCode);
        keyMask |= keysDown;
    }

    public final void keyRepeated(int keycode)
    {
    }

    /**
     * 按键释放时所触发的事件
     */
    public final void keyReleased(int keyCode)
    {
        keysReleased |= keyToMask(keyCode);
        // Clears from keyMask every key released and not yet consumed by the loop, not only the
        // key just released.
        keyMask &= ~keysReleased;
    }

    /**
     * 把按键码转换为按键掩码
     *
     * @param keyCode
     */
    private static int keyToMask(int keyCode)
    {
        // Unmapped codes return 0 and add nothing to any mask. Two device codes each map to
        // KEY_RIGHT_SOFT and to KEY_LEFT_SOFT. 35, 42 and 48..57 are the ASCII codes of '#', '*'
        // and '0'..'9'.
        switch (keyCode)
        {
            case -22:
            case -7:
                return KEY_RIGHT_SOFT;
            case -21:
            case -6:
                return KEY_LEFT_SOFT;
            case -5:
                return KEY_FIRE;
            case -4:
                return KEY_RIGHT;
            case -3:
                return KEY_LEFT;
            case -2:
                return KEY_DOWN;
            case -1:
                return KEY_UP;
            case 35:
                return KEY_POUND;
            case 42:
                return KEY_STAR;
            case 48:
                return KEY_NUM0;
            case 49:
                return KEY_NUM1;
            case 50:
                return KEY_NUM2;
            case 51:
                return KEY_NUM3;
            case 52:
                return KEY_NUM4;
            case 53:
                return KEY_NUM5;
            case 54:
                return KEY_NUM6;
            case 55:
                return KEY_NUM7;
            case 56:
                return KEY_NUM8;
            case 57:
                return KEY_NUM9;
            default:
                return 0;
        }
    }

    /**
     * Gives edge-triggered input. Holding 5 for three frames yields keyDelta values of 0x20, 0 and
     * 0, and the release frame yields 0 because keyState is then 0.
     */
    public static final void computeKeyDelta()
    {
        keyDelta = lastKeyState != keyState ? keyState : 0;
    }

    /**
     * Called when the canvas goes to the background. A live screen (above 0 and not already
     * paused) is stashed under "g/p" and replaced by the pause screen 3. The loading and initial
     * states are not stashed.
     */
    public final void hideNotify()
    {
        if (screenState > 0 && screenState != 3)
        {
            screens.putCachedObject("g/p", new Integer(screenState));
            screenState = 3;
        }
    }

    /**
     * Only marks that a resume is wanted. The stashed screen comes back in resumeMusic once the
     * player releases a confirm key on the pause screen.
     */
    public final void showNotify()
    {
        if (screenState > 0)
        {
            resumePending = true;
        }
    }

    /**
     * 绘图
     */
    protected final void paint(Graphics g)
    {
        g.setFont(font);

        // Cases 5 and 7 return early because they already draw popups and the particles themselves.
        // All other cases fall through to the shared popup and particle drawing at the end.
        switch (screenState)
        {
            case 0:
                screens.drawTransition(g);
                break;

            case 2 ://游戏画面
                //在Game Screen中设置Clip的信息
                g.setClip(0, 0, screenWidth, screenHeight);
                //画黑背景
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // 地图
                tileMap.render(g, cameraX, cameraY);

                // The drawing order sets the layering: map, overlays, sprites, HUD, floating
                // numbers, sprite layer, transition, dialog box. Popups and particles are drawn
                // over all of them after the switch.
                screens.drawOverlays(g);

                spriteRenderer.render(g, cameraX, cameraY);

                screens.drawHud(g);

                screens.drawFloatingNumbers(g);

                screens.drawSprites(g);

                screens.drawTransition(g);
                dialogBox.draw(g);// 对话框
                break;

            case 3 ://游戏暂停
                g.setClip(0, 0, screenWidth, screenHeight);
                //画黑背景
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(0xFFFFFF);
                // Centered horizontally, with its top edge at half the screen height.
                g.drawString("暂停游戏，按5键返回", screenHalfWidth, (screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                particles.render(g);
                break;


            case 4 :

                screens.drawHud(g);

                screens.drawMenu(g);
                dialogBox.draw(g);
                break;

            case 5 :

                // Here popups are drawn before the job screen, so the job screen covers them,
                // unlike the shared path at the end, which draws popups last.
                screens.drawPopups(g);

                screens.drawJobScreen(g);
                actions.draw(g, 0, 0);
                particles.render(g);
                return;

            case 6 :
                screens.drawShop(g);
                dialogBox.draw(g);
                break;

            case 7 ://选择存档
                screens.drawPopups(g);
                screens.drawSaveSlots(g, "选择存档");
                particles.render(g);
                return;
            // The map-only screen is the object cached under "c/m" when a level with at most one
            // tile set is loaded.
            case 8 :
                ((MapScreen) screens.getCachedObject("c/m")).paint(g);
                screens.drawTransition(g);
                break;
        }

        // Shared top layer for every screen state that did not return early, including states with
        // no case here.
        screens.drawPopups(g);

        particles.render(g);
    }

    /**
     * 游戏的主循环
     */
    public final void run()
    {
        //循环跳出标志
        while (!exitRequested)
        {
            //本帧开始的时间
            long frameStart = System.currentTimeMillis();

            Thread.yield();

            //得到按键触发的信息
            keysHeld = keysReleased;
            lastKeyState = keyState;
            // Only the latest pressed key counts, and only while it is still held.
            keyState = keysDown & keyMask;
            //清空按键触发的信息
            keysReleased &= ~keysHeld;

            switch (gameState)
            {
                case 0 :
                // Intro sequence. When firstFrame is set, a Transition is built with lives as its
                // step argument. Otherwise, once the popup list is empty, lives is counted up and
                // firstFrame is set again. When lives reaches 2, the game moves to the sound
                // prompt with transition 1 and lives goes back to 0.
                if (Transition.firstFrame) new Transition((byte)0x00 ,lives);
                else if (screens.getPopups().isEmpty()) {
                        lives++;
                        Transition.firstFrame = true;
                        if (lives == 2)
                        {
                            gameState = (byte) 4;
                            new Transition((byte) 0x01, 0);
                            
                            lives = 0;
                        }
                    }


                    break;

                // Sound prompt. 5, FIRE or LEFT_SOFT enable music; RIGHT_SOFT disables it. Either way
                // the next state builds the main menu.
                case 4:
                    if (((keysHeld & KEY_NUM5) == KEY_NUM5 || (keysHeld & KEY_FIRE) == KEY_FIRE || (keysHeld & KEY_LEFT_SOFT) == KEY_LEFT_SOFT)) {
                          soundOn = true;
                          gameState = 5;
                          playMusic(0);
                      } else if ((keysHeld & KEY_RIGHT_SOFT) == KEY_RIGHT_SOFT) {
                          soundOn = false;
                          gameState = 5;
                          stopMusic();
                      }
                      break;
                // Popups are cleared first because state 7 casts element 0 of the popup list to
                // Transition and reads its frame as the menu cursor.
                case 5 :
                    screens.clearPopups();
                    new Transition((byte) 0x03, 0);
                    gameState = 7;
                    break;

                // Main menu, four items with frames 0..3. When moveCursor returns KEY_FIRE the
                // current frame is taken as the choice and gameState becomes frame + 8: 0 goes to
                // 8 (play, via the save-slot screen 7), 1 goes back to state 4, and 2 and 3 go to
                // 10 and 11. Any other return value is stored as the new cursor frame.
                case 7:
                    Vector popups = screens.getPopups();
                    int index;
                    // Moves the cursor over four entries starting at 0. KEY_FIRE as the result
                    // means confirm, and any other result is the new frame.
                    switch ( index = ResourceLoader.moveCursor(
                            keysHeld,
                            ((Transition) popups.elementAt(0)).getFrame(),
                            4, 0, true, true))
                    {
                        case KEY_FIRE:
                                gameState = (byte)(((Transition) popups.elementAt(0)).getFrame() + 8);
                                switch (gameState)
                                {
                                    // Play: switches the HUD menu to page 7 and shows the save
                                    // slot screen. gameState stays 8, so the play sub-state
                                    // machine handles slot selection next.
                                    case (byte) ((0)  +  8):
                                        screens.setMenuPage(7);
                                        new Transition((byte) 2, 0);
                                        screenState = 7;
                                        break;
                                    // Entry 1 maps to 9, but it is turned straight back into the
                                    // sound prompt of state 4.
                                    case (byte) ((1)  +  8):
                                        gameState = 4;
                                        new Transition((byte) 0x01, 0);
                                        break;
                                    // States 10 and 11 show a text screen and, on a right soft
                                    // release, remove element 1 of the popup list and return to
                                    // the menu.
                                    case (byte) ((2)  +  8):
                                        new Transition((byte) 5, 0);
                                        break;
                                    case (byte) ((3)  +  8):
                                        new Transition((byte) 5, 1);
                                        break;


                                }
                            break;

                        default:
                            ((Transition) popups.elementAt(0)).setFrame((short) index);
                            break;
                    }
                    break;

                case 8 :

                    switch (screenState)
                    {
                        case 0 ://加载关卡
                            // Loading runs within a single frame, so each repaint is followed by
                            // serviceRepaints to paint the progress bar at once while the loop is
                            // blocked.
                            resetState();
                            screens.setProgress(0);
                            repaint();
                            serviceRepaints();
                            level.loadLevel();
                            screens.setProgress(80);
                            repaint();
                            serviceRepaints();
                            // More than one tile set means a scrolling tiled level. Otherwise the
                            // level is a single map screen kept in the cache under "c/m".
                            if (level.levelTiles.length > 1)
                            {
                                tileMap.loadMap(level.levelMap, level.levelTiles);
                                screens.setProgress(90);
                                repaint();
                                serviceRepaints();
                                // The object layer and events are loaded before the board, which
                                // takes the map, layers and objects together.
                                ObjectLayer.getInstance().load(level.levelObjects);
                                actors.load(level.levelEvents);
                                board.load(level.levelMap, level.levelLayers, level.levelObjects, false);
                                screens.setProgress(100);
                                busy = false;
                                scripts.clearSkips();
                                scripts.clearSkips();
                                scripts.poll();
                                spriteRenderer.markDirty();
                                // Play starts on the next frame, once every loader above has run.
                                screenState = 2;
                            }
                            else
                            {
                                //只有地图画面的关卡
                                screens.putCachedObject("c/m", new MapScreen(level.levelMap));
                                screens.setProgress(100);
                                screenState = 8;
                                busy = false;
                            }
                            System.gc();
                            break;

                        // World actors advance only when the tile map reports ready. Input goes to
                        // the player while autoRepaint is true, and otherwise to the dialog box as
                        // edge-triggered keyDelta. Contact damage is applied only while
                        // autoRepaint is true.
                        case 2 :
                            scripts.poll();

                            if (tileMap.isReady())
                            {
                                actors.tick();

                                creatures.tick();

                                tileMap.settle();
                                spriteRenderer.markDirty();

                                inventory.refresh();
                            }

                            //主角人物或对话框的按键处理
                            if (autoRepaint)
                            {
                                playerCharacter.update(keyState);
                            }
                            else
                            {
                                computeKeyDelta();

                                dialogBox.handleKeyAction(keyDelta);
                            }

                            screens.updateShake();

                            actions.update();

                            if (autoRepaint)
                            {
                                creatures.hurtPlayer();
                            }
                            break;

                        // While a dialog is visible or the player flags are 0, the dialog box gets
                        // the key and the menu gets 0, so only one of them acts on each press.
                        case 4 :
                            scripts.poll();
                            computeKeyDelta();

                            if (!dialogBox.isHidden() || PlayerCharacter.flags == 0)
                            {
                                dialogBox.handleKeyAction(keyDelta);
                                screens.handleMenuKey(0);
                            }
                            else
                            {
                                screens.handleMenuKey(keyDelta);
                            }
                            break;
                        // The pause screen does nothing but wait for a confirm release in
                        // resumeMusic.
                        case 3 :
                        {
                            resumeMusic();
                        }
                        break;
                        case 8 :
                            ((MapScreen) screens.getCachedObject("c/m")).handleKey(keysHeld);
                            break;
                        // Back to the title: clears the level and player state, sets screenState
                        // to -1 so the next play starts by loading a level, and rebuilds the main
                        // menu through state 5.
                        case 1 :
                            resetState();
                            resetPlayer();
                            screenState = -1;
                            gameState = 5;
                            break;

                        case 5 :
                            screens.handleJobKey(keysHeld);
                            break;

                        case 6 :
                            screens.handleShopKey(keysHeld);
                            break;
                        case 7 ://选择存档

                            screens.handleSaveSlotKey(keysHeld);
                            break;
                        // Unknown sub-states, including the initial -1, start a level load on the
                        // next frame.
                        default:
                            screenState = 0;
                            break;
                    }
                    break;

                // Volume moves in steps of 20. From 50, left gives 30, then 10, then -10, which
                // becomes 0 and stops the music. From 90, right gives 110, which is capped at 100.
                case 9 ://音效控制画面

                    if ((keysHeld & KEY_NUM4) == KEY_NUM4 || (keysHeld & KEY_LEFT) == KEY_LEFT)
                    {
                        if ((volume -= 20) <= 0)
                        {
                            soundOn = false;
                            volume = 0;
                            stopMusic();
                        }
                        else
                        {
                            if (soundOn)
                            {
                                // Applies the new level to the current player.
                                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                                volumeControl.setLevel(volume);                //设置声音的大小
                            }
                        }
                    }
                    else if ((keysHeld & KEY_NUM6) == KEY_NUM6 || (keysHeld & KEY_RIGHT) == KEY_RIGHT)
                    {
                        if ((volume += 20) >= 100)
                        {
                            volume = 100;
                        }
                        soundOn = true;
                        // playMusic returns early when track 0 is already playing, so the new
                        // level is applied to the player that already exists.
                        playMusic(0);
                        volumeControl = (VolumeControl) player.getControl("VolumeControl");

                        volumeControl.setLevel(volume);                //设置声音的大小
                    }
                    else if ((keysHeld & KEY_RIGHT_SOFT) == KEY_RIGHT_SOFT || (keysHeld & KEY_FIRE) == KEY_FIRE)
                    {
                        // Both confirm and right soft return to the main menu without further
                        // changes.
                        gameState = 7;
                    }
                    else if ((keysHeld & KEY_LEFT_SOFT) == KEY_LEFT_SOFT)
                    {
                        // The assignment toggles soundOn and tests the new value. Turning sound on
                        // from volume 0 raises the volume to 40 first, so the music is not silent.
                        if (soundOn = !soundOn)
                        {
                            if (volume == 0)
                                volume = 40;
                            playMusic(0);
                        }
                        else
                        {
                            stopMusic();
                        }
                    }
                    break;
                case 10 :
                case 11 :
                    dialogBox.handleScrollKey();
                    // The whole mask is compared, so this matches only a lone right soft release.
                    if (keysHeld == KEY_RIGHT_SOFT)
                    {
                        gameState = 7;
                        screens.getPopups().removeElementAt(1);
                    }
                    break;
                case 12://退出游戏
                    // The loop stops at its next check and then ends the application.
                    exitRequested = true;
                    break;
            }

            // Particles and the repaint run every frame, whatever the state.
            particles.update();
            //绘制游戏界面
            repaint();
            serviceRepaints();

            // The counter wraps about every 840 frames, which is at least 67 seconds at the 80 ms
            // minimum frame time, and a collection is requested then.
            if (frameCounter >= 840) {
                frameCounter = 0;

                //垃圾收集
                System.gc();
            } else frameCounter++;

            // Flags 1 to 4 are cleared each frame and set again only when due. For example, a
            // count of 12 sets flags 1, 2 and 3, and a count of 10 sets flags 1 and 4.
            for (byte i=1;i<tickFlags.length;i++) tickFlags[i]=false;

            if ((frameCounter & 1) == 0) {
                tickFlags[1]=true;
                if (frameCounter % 4 == 0) tickFlags[3]=true;
            }

            if (frameCounter % 3 == 0) tickFlags[2]=true;

            if (frameCounter % 5 == 0)  tickFlags[4]=true;

            Thread.yield();
            try
            {
                long elapsed;
                // Waits until 80 ms have passed since the frame began. A negative elapsed time, as
                // when the clock moves back, ends the wait at once.
                for (long now = System.currentTimeMillis(); ((elapsed = now - frameStart) < 80
                        && elapsed >= 0); now = System.currentTimeMillis())
                {
                    Thread.sleep(0);
                }
            }
            catch (Exception e)
            {//每帧至少等待80毫秒
            }
        }
        // Reached only after state 12 sets exitRequested.
        Start.getMIDlet().destroyApp(true);
        return;
    }

    /**
     * Stops, deallocates and closes the player in that order. currentMusicId is reset so a later
     * playMusic with the same id is not skipped.
     */
    private static void stopMusic()
    {
        try
        {
            if (player != null)
            {                //停止音乐播放
                player.stop();
                player.deallocate();        //解除播放器资源
                player.close();                //关闭播放器
                player = null;            //播放器指向空
                currentMusicId = -1;
                System.gc();                //回收被置空的资源
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while sound is off, for a negative id, or when that id is already playing.
     * Otherwise it stops the old player, reads the whole track into memory and starts a looping
     * player. currentMusicId is recorded only after the start succeeds.
     */
    public static void playMusic(int music_id)
    {
        System.out.println("music_id_now = " + currentMusicId);
        if (!soundOn || music_id < 0 || music_id == currentMusicId) return;
        System.out.println("music_id_now = " + currentMusicId);
        System.out.println("music_id = " + music_id);
        stopMusic();
        // 读取信息
        InputStream inputStream = null;
        try
        {
            // Reads /sound/s<id>.mid from the application's resources.
            inputStream = "a".getClass().getResourceAsStream("/sound/s" + music_id + ".mid");
            // soundInfo holds two ints per track: the exact byte length to read and an index into
            // mimeTypes. For example, id 3 reads 15102 bytes and uses index 1, "audio/midi".
            byte[] data = new byte[soundInfo[(music_id << 1) + 0]];
            new DataInputStream(inputStream).readFully(data);
            InputStream myInput = new ByteArrayInputStream(data);
            player = Manager.createPlayer(myInput, mimeTypes[soundInfo[(music_id << 1) + 1]]);
            // A loop count of -1 repeats the track until it is stopped.
            player.setLoopCount(-1);
            myInput.close();
            if (inputStream != null)
            {
                inputStream.close();
            }
            System.gc();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try { inputStream.close(); } catch (Exception e2) {}
        }
        try
        {
            if (player != null)
            {
                player.realize();
                player.prefetch();
                player.start();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                volumeControl.setLevel(volume);                //设置声音的大小
                currentMusicId = (byte) music_id;
            }
        }
        catch (Exception e)
        {
            System.out.println("程序异常了");
            System.out.println("为什么没声音 = " + currentMusicId);

        }
    }

    /**
     * The level is cast to byte, so values above 127 wrap. For example, 200 becomes -56 and turns
     * sound off. A positive level restarts the current level's music and applies the volume.
     */
    public static final void setVolume(int level)
    {
        volume = (byte) level;
        if (volume <= 0)
        {
            volume = 0;
            soundOn = false;
            stopMusic();
        }
        else
        {
            soundOn = true;
            int musicId = Dialogs.getInstance().getMusicId();
            playMusic(musicId);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);  
        }
    }

    /**
     * 存储游戏
     */
    public final boolean saveGame(int slotNo)
    {
        // Writes one record per slot in this order: version int, lives and stars bytes, level
        // short, script data, player, inventory, skills, quest log UTF, settings int, then the
        // level values and state int. loadGame reads the fields back in this exact order.
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("HAPPY_MAN_" + slotNo, true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            dataStream.writeInt(saveVersion);
            // Lives and stars are saved as zeros while the player's actions are disabled.
            if (playerCharacter.isActionEnabled())
            {
                dataStream.writeByte(lives);
                dataStream.writeByte(stars);
            } else
            {
                dataStream.writeByte(0);
                dataStream.writeByte(0);
            }
            dataStream.writeShort(level.getLevel());
            scripts.writeTo(dataStream);
            playerCharacter.save(dataStream);
            inventory.save(dataStream);
            screens.saveSkills(dataStream);
            dataStream.writeUTF(screens.getQuestLog());

            // Packs the options into bits. For example, all options true gives 63, the value
            // resetGame applies for a new game.
            int settings = 0;
            settings |= optionA ? 1 : 0;
            settings |= optionB ? 2 : 0;
            settings |= optionC ? 4 : 0;
            settings |= optionD ? 8 : 0;
            settings |= optionE ? 16 : 0;
            settings |= PlayerCharacter.fullExpGain ? 32 : 0;

            dataStream.writeInt(settings);

            writeSaveData(dataStream);

            byte[] record = byteStream.toByteArray();

            // A next ID of 1 means the store is empty, so a record is added. A next ID of 2 means
            // record 1 exists and is overwritten. Any other value writes nothing.
            int recordId = recordStore.getNextRecordID();

            //判断是否是第一次添加
            if (recordId == 2)
            {
                recordStore.setRecord(1, record, 0, record.length);
            } else if (recordId == 1)
            {
                recordStore.addRecord(record, 0, record.length);
            }

            // On success recordStore is nulled, so a non-null store below marks a failure; it is
            // closed and false is returned.
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch (Exception e) {}
        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception e) {}
            return false;
        }
        else return true;
    }

    /**
     * 读取游戏
     */
    public final byte loadGame(int slotNo)
    {
        // Returns 1 when the slot's store cannot be opened, 2 when reading fails, and 0 after a
        // full read.
        RecordStore recordStore = null;

        try
        {
            recordStore = RecordStore.openRecordStore("HAPPY_MAN_" + slotNo, false);
        }
        catch (Exception e) {}
        if (recordStore == null)
        {
            return 1;
        }
        try
        {
            byte[] buffer = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream dataStream = new DataInputStream(byteStream);

            // Runs before reading. With recordLoaded false, resetState clears the level values and
            // lives here, and the read fields then fill them. Setting recordLoaded at the end
            // makes the next level load keep them.
            resetState();
            resetPlayer();

            saveVersion = dataStream.readInt();
            lives = dataStream.readByte();
            stars = dataStream.readByte();
            level.setLevel((short)-1);
            level.setLevel(dataStream.readShort());//读取地图
            scripts.readFrom(dataStream);
            playerCharacter.load(dataStream);
            inventory.load(dataStream);
            screens.loadSkills(dataStream);
            screens.setQuestLog(dataStream.readUTF());
            applySettings(dataStream.readInt());
            readSaveData(dataStream);

            // Screen state 0 makes the play loop load the restored level on its next frame.
            screenState = (byte) 0;

            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch (Exception e) {}
        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception e) {}
            return 2;
        }
        recordLoaded = true;
        return 0;
    }

    /**
     * The single credentials record holds the account strings as UTF values followed by the nine
     * accountData bytes. It is added or overwritten with the same next-ID rule as saveGame.
     */
    private static boolean saveCredentials(String[] values)
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("HAPPY_MAN_", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (byte i = 0; i < values.length; i++)
            {
                dataStream.writeUTF(values[i]);
            }
            for (byte i = 0; i < accountData.length; i++)
            {
                dataStream.writeByte(accountData[i]);
            }
            byte[] record = byteStream.toByteArray();
            int recordId = recordStore.getNextRecordID();
            //判断是否是第一次添加
            if (recordId == 2)
            {
                recordStore.setRecord(1, record, 0, record.length);
            }
            else if (recordId == 1)
            {
                recordStore.addRecord(record, 0, record.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
            byteStream.close();
        }
        catch (Exception e) {}
        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception e) {}
            return false;
        }
        return true;
    }

    /**
     * Slot n owns array entries 2n and 2n+1, so slot 1 writes indices 2 and 3. The six entries
     * cover slots 0 to 2.
     */
    public static final boolean saveAccount(String[] data, int slotNo)
    {
        String[] accounts = loadCredentials(false);
        accounts[(slotNo << 1)] = data[0];
        accounts[(slotNo << 1) + 1] = data[1];
        return saveCredentials(accounts);
    }

    /**
     * Rewrites the stored strings unchanged together with the current accountData bytes.
     */
    public static final boolean resaveCredentials()
    {
        String[] accounts = loadCredentials(false);
        return saveCredentials(accounts);
    }

    /**
     * 获取各种设置情况
     */
    private static void applySettings(int settings)
    {
        optionA = (settings & 1) == 1;
        optionB = (settings & 2) == 2;
        optionC = (settings & 4) == 4;
        optionD = (settings & 8) == 8;
        optionE = (settings & 16) == 16;
        // When accountData[0] is -1, full experience gain is forced on, whatever bit 32 holds.
        PlayerCharacter.fullExpGain = accountData[0] == -1 ? true : (settings & 32) == 32;
    }

    /**
     * 写入关卡数据及状态标志
     */
    private void writeSaveData(DataOutputStream dataStream)
    {
        try
        {
            int[] data = level.getSaveValues();
            for (byte i = 0; i < data.length; i++)
            {
                dataStream.writeInt(data[i]);
            }
            int states = 0;
            // Only bit 0 is used here. readSaveData restores it into the same registry flag.
            states |= creatures.isFlagged() ? 1 : 0;

            dataStream.writeInt(states);
        }
        catch (IOException e) {}
    }

    /**
     * 读取关卡数据及状态标志
     */
    private void readSaveData(DataInputStream dataStream)
    {
        try
        {
            // The first int is read as the count of values that follow. Zero or less leaves the
            // level values cleared.
            int size = dataStream.readInt();
            level.clear();
            if (size > 0)
            {
                int[] data = new int[size];
                for (byte i = 0; i < data.length; i++)
                {
                    data[i] = dataStream.readInt();
                }
                level.restoreValues(data);
            }

            creatures.setFlag((dataStream.readInt() & 1) == 1);
        }
        catch (IOException e) {}
    }

    /**
     * If the store is missing, it is created with six empty strings and the current accountData
     * bytes and then opened again. Reads six strings, and reads the accountData bytes only when
     * loadAccounts is true. Returns null when reading fails.
     */
    public static final String[] loadCredentials(boolean loadAccounts)
    {
        RecordStore recordStore = null;
        String[] accounts = null;
        try
        {
            recordStore = RecordStore.openRecordStore("HAPPY_MAN_", false);
        }
        catch (Exception e) {}
        if (recordStore == null)
        {
            saveCredentials(new String[]{"", "", "", "", "", ""});
            try
            {
                recordStore = RecordStore.openRecordStore("HAPPY_MAN_", false);
            }
            catch (Exception e) {}
        }
        try
        {
            byte[] buffer = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream dataStream = new DataInputStream(byteStream);
            accounts = new String[6];
            for (byte i = 0; i < accounts.length; i++)
            {
                accounts[i] = dataStream.readUTF();
            }
            if (loadAccounts)
            {
                for (byte i = 0; i < accountData.length; i++)
                {
                    accountData[i] = dataStream.readByte();
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch (Exception e) {}
        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception e) {}
            return null;
        }
        return accounts;
    }

    public final void resetGame()
    {
        // New game: starts at level 60, empties inventory, skills and the quest log, enables every
        // saved option (63), and clears lives, stars and the loaded-record mark. Screen state 0
        // then triggers the level load.
        scripts.setSlot(saveSlot);
        level.setLevel((short) -1);
        level.setLevel((short) 60);
        playerCharacter.setMode((short) 0, (byte) 0);
        playerCharacter.reset();
        inventory.clear();
        screens.clearAllSkills();
        screens.setQuestLog("");
        creatures.setFlag(false);
        applySettings(63);
        recordLoaded = false;
        lives = stars = 0;
        saveVersion = 1;
        screenState = (byte) 0;
    }

    /**
     * 初始化游戏状态实现重新开始游戏
     */
    private void resetState()
    {
        // Clears per-level state before a level load, a menu return or a save load. Lives and
        // level values are cleared only when no save was just loaded.
        optionF = true;
        pauseDepth = 0;
        screens.resetCombo();
        screens.clearPopups();
        screens.clearOverlays();
        creatures.reset();
        actions.clear();
        actions.reset();
        inventory.getEffects().removeAllElements();
        screens.clearCaches();
        
        screens.setHudState((byte) 8);
        scripts.stopScript();

        // The mark is consumed here, so only the first reset after a load keeps the loaded values.
        if (recordLoaded) recordLoaded = false;
        else
        {
            level.clear();
            //清空生命数
            lives  = 0;
        }

        playerCharacter.resetCombo((byte) 0);
        playerCharacter.setControlState((short) -1);
        PlayerCharacter.setFlags(-1);
        playerCharacter.cancelPending();
        playerCharacter.setBeastAllowed(true);
        playerCharacter.setPosition((short) -1, (short) -1);
    }

    private void resetPlayer()
    {
        // Restores the default player, HUD and particle state after resetState.
        scripts.reset();
        screens.setHudState((byte) 0);
        particles.setActive(true);
        screens.setCanTransition((short) 0);
        playerCharacter.resetRecall();
        playerCharacter.getMovement().setEnabled(true);
        playerCharacter.setFrozen(false);
        playerCharacter.setDefaultMode((short) 0);
    }


    /**
     * 设置暂停游戏标志位
     *
     * @param paused 设置的值
     */
    public final void setPaused(boolean paused)
    {
        // Pauses nest. Each pause raises the depth and each resume lowers it, and only a depth of
        // 0 clears the flags. For example, two pauses and one resume leave the game paused, with a
        // depth of 1.
        if (paused)
        {
            pausedFlag = paused;
            autoRepaint = !paused;
            playerCharacter.update(0x20000);
            pauseDepth++;
        }
        else if (--pauseDepth <= 0)
        {
            pauseDepth = 0;
            pausedFlag = paused;
            autoRepaint = !paused;
        }
    }

    /**
     * 设置自动刷新图片标志位
     *
     * @param enabled 设置的值
     */
    public final void setAutoRepaint(boolean enabled)
    {

        // Ignored while paused, so callers cannot give control back to the player during a pause.
        if (pausedFlag)
        {
            return;
        }
        autoRepaint = enabled;
        playerCharacter.update(0x20000);
    }

    /**
     * 从暂停画面返回并恢复背景音乐的播放
     */
    private void resumeMusic()
    {
        // Restores the screen state that hideNotify stashed under "g/p" and removes the entry. The
        // player is restarted only if it exists and is not closed, started or in the time-unknown
        // state.
        if (resumePending)
        {
            // Matches only when exactly one of 5, FIRE or RIGHT_SOFT was released this frame,
            // because the whole mask is compared.
            switch (keysHeld)
            {
                case KEY_NUM5:
                case KEY_FIRE:
                case KEY_RIGHT_SOFT:
                    resumePending = false;
                    screenState = ((Integer) screens.getCachedObject("g/p")).byteValue();
                    screens.removeCachedObject("g/p");
                    try
                    {
                        int state;
                        if (player != null && (state = player.getState()) != Player.CLOSED && state != Player.STARTED && state != Player.TIME_UNKNOWN)
                        {
                            player.start();
                        }
                    }
                    catch (MediaException e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
