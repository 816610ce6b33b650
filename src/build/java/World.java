import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The front end's pictures and texts, the music, the levels (/map/N.m), their scripts (/s/N) and
 * creature groups (/e/NAME), the loading tips and the weather.
 */
final class World
{
  /** Tiles of /map/tiles.png, 16 x 16 each. */
  static final int GRASS = 0, PATH = 1, WATER = 2, FLOOR = 3, FLOWER = 4, WALL = 8, TREE = 9, ROOF = 10;
  static final int SOLID = 0x1000;

  static void make(Out out) throws IOException
  {
    frontEnd(out);
    music(out);
    tiles(out);
    levels(out);
  }

  private static void frontEnd(Out out) throws IOException
  {
    out.png("/flash0.png", 200, 120, 1, 1, new Color(60, 90, 200));
    out.png("/flash1.png", 200, 120, 1, 1, new Color(200, 90, 60));
    out.png("/face.png", 240, 320, 1, 1, new Color(70, 110, 70));
    out.png("/move.png", 48, 48, 2, 2, new Color(60, 60, 120));
    out.png("/jindu.png", 150, 24, 1, 1, new Color(90, 90, 90));
    out.strings("/ui/menu.str", "开始游戏", "音乐设置", "游戏帮助", "关于游戏", "退出游戏");
    out.text("/0.t", "操作说明\n方向键：行走，选择\n5键或确定键：攻击，对话，拾取\n左软键：游戏菜单\n右软键：秘笈，返回\n"
        + "7 * 9 #：快捷技能或物品\n1键：消耗气槽施放必杀技\n0键：召唤神兽");
    out.text("/1.t", "关于游戏\n一款手机动作角色扮演游戏。\n打倒怪物，收集装备，学习技能，完成村长的委托吧！");
    out.text("/2.t", "很久以前，这片大陆一片宁静。\n直到有一天，怪物从北方的原野涌来……\n年轻的你来到了边境的小村庄。\n"
        + "村长似乎有事要拜托你。");
    out.strings("/map/tips.str", "提示：按5键攻击面前的敌人。", "提示：左软键打开菜单，\r\n可以使用物品和学习技能。",
        "提示：打倒敌人可以获得经验值，\r\n经验值足够时会升级。", "提示：记得在菜单中保存游戏。");
    // Weather of the field: two drop images falling right and down.
    out.shorts("/particle0.ui", 1, 24, 2, 1, 2);
    out.png("/particle00.png", 2, 5, 1, 1, new Color(170, 200, 255));
    out.png("/particle01.png", 2, 3, 1, 1, new Color(220, 230, 255));
    out.png("/map/world.png", 240, 320, 4, 5, new Color(100, 160, 90));
  }

  /** Game.soundInfo's byte counts: each MIDI file is padded to its size with a text event. */
  private static final int[] SIZES = {10705, 4067, 9987, 15102, 9265, 9928, 503, 612, 2911, 3382};

  private static void music(Out out) throws IOException
  {
    for (int n = 0; n < SIZES.length; n++)
    {
      Out.Data notes = new Out.Data();
      for (int k = 0; k < 8; k++) {
        notes.b(0, 0x90, 60 + (k * 2 + n) % 12, 80, 0x60, 0x80, 60 + (k * 2 + n) % 12, 0);
      }
      notes.b(0, 0xFF, 0x2F, 0);
      byte[] tail = notes.bytes();
      // Header 14 + track header 8 + delta, FF 01, a two-byte length, the text, then the notes.
      int text = SIZES[n] - 14 - 8 - 1 - 2 - 2 - tail.length;
      Out.Data d = new Out.Data().i(0x4D546864, 6).s(0, 1, 96).i(0x4D54726B, SIZES[n] - 22);
      d.b(0, 0xFF, 0x01, 0x80 | (text >> 7), text & 0x7F);
      for (int k = 0; k < text; k++) {
        d.b(' ');
      }
      d.out.write(tail);
      out.write("/sound/s" + n + ".mid", d.bytes());
    }
  }

  private static void tiles(Out out) throws IOException
  {
    Color[] colors = {new Color(70, 150, 60), new Color(200, 180, 120), new Color(50, 90, 200), new Color(170, 140, 100),
        new Color(230, 120, 180), null, null, null, new Color(110, 110, 110), new Color(20, 90, 30), new Color(170, 50, 40)};
    BufferedImage image = new BufferedImage(128, 32, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    for (int t = 0; t < colors.length; t++) {
      if (colors[t] != null)
      {
        g.setColor(colors[t]);
        g.fillRect(t % 8 * 16, t / 8 * 16, 16, 16);
        g.setColor(colors[t].darker());
        g.drawRect(t % 8 * 16, t / 8 * 16, 15, 15);
      }
    }
    g.dispose();
    ImageIO.write(image, "png", out.file("/map/tiles.png"));
  }

  /** A level's grids: ground, decoration and objects, a border of walls round them. */
  static final class Map2
  {
    final int cols, rows;
    final short[] ground, deco, objects;

    Map2(int cols, int rows, int floor)
    {
      this.cols = cols;
      this.rows = rows;
      this.ground = new short[cols * rows];
      this.deco = new short[cols * rows];
      this.objects = new short[cols * rows];
      for (int i = 0; i < this.ground.length; i++)
      {
        this.ground[i] = (short)floor;
        this.deco[i] = -1;
      }
      box(0, 0, cols, 1, WALL, true);
      box(0, rows - 1, cols, 1, WALL, true);
      box(0, 0, 1, rows, WALL, true);
      box(cols - 1, 0, 1, rows, WALL, true);
    }

    /** Fills a rectangle of cells with an object tile, solid or not. */
    Map2 box(int col, int row, int w, int h, int tile, boolean solid)
    {
      for (int r = row; r < row + h; r++) {
        for (int c = col; c < col + w; c++) {
          this.objects[r * this.cols + c] = (short)((solid ? SOLID : 0) | (tile + 1));
        }
      }
      return this;
    }

    Map2 ground(int col, int row, int w, int h, int tile)
    {
      for (int r = row; r < row + h; r++) {
        for (int c = col; c < col + w; c++) {
          this.ground[r * this.cols + c] = (short)tile;
        }
      }
      return this;
    }

    /** A house: solid walls with a roof drawn over whoever walks behind it. */
    Map2 house(int col, int row, int w)
    {
      box(col, row, w, 2, ROOF, false);
      return box(col, row + 2, w, 2, WALL, true);
    }

    Map2 flowers(int col, int row)
    {
      this.deco[row * this.cols + col] = FLOWER;
      return this;
    }
  }

  /** Writes /map/N.m (see Dialogs). entries: from level, x, y; events in opcode 10's form. */
  private static void level(Out out, int number, String title, int music, int effect, String image, Map2 map, int[][] entries,
      short[] events, short[] script) throws IOException
  {
    Out.Data d = new Out.Data().utf(title).b(music, effect).utf(image);
    if (map == null) {
      d.s(0, 0);
    }
    else {
      d.s(map.cols, map.rows).s(toInts(map.ground)).s(toInts(map.deco)).s(toInts(map.objects));
    }
    d.s(entries.length);
    for (int[] e : entries) {
      d.s(e);
    }
    d.list(events).list(script);
    out.write("/map/" + number + ".m", d.bytes());
  }

  private static int[] toInts(short[] values)
  {
    int[] ints = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      ints[i] = values[i];
    }
    return ints;
  }

  /** Actors in opcode 10's long form: record, x, y, script per actor. */
  private static short[] actors(int... groups)
  {
    short[] events = new short[groups.length + 1];
    events[0] = (short)-(groups.length / 4);
    for (int i = 0; i < groups.length; i++) {
      events[i + 1] = (short)groups[i];
    }
    return events;
  }

  private static void levels(Out out) throws IOException
  {
    int s = 16;
    // 60, the village: the chief (script 1) and the way south to the field (script 2).
    Map2 village = new Map2(24, 30, GRASS).ground(11, 1, 2, 28, PATH).house(3, 4, 5).house(16, 4, 5).house(3, 16, 4)
        .box(16, 17, 2, 2, TREE, true).box(19, 12, 2, 2, TREE, true).flowers(9, 10).flowers(14, 10).flowers(9, 22).flowers(14, 22);
    level(out, 60, "边境村庄", 1, -1, "/map/tiles.png", village, new int[][] {{-1, 11 * s, 20 * s}, {61, 11 * s, 26 * s}, {0, 11 * s, 26 * s}},
        actors(Things.CHIEF, 11 * s, 12 * s, 1, Things.DOOR, s, 28 * s, 2), villageScript());
    // 61, the field: a creature of every kind, rain, the way back north and on to the world map;
    // each exit is two door strips (352 px) that together span the 448 px between the side walls.
    Map2 field = new Map2(30, 30, GRASS).ground(14, 1, 2, 28, PATH).ground(3, 18, 8, 5, WATER).box(8, 8, 2, 2, TREE, true)
        .box(20, 6, 2, 3, TREE, true).box(22, 16, 3, 2, TREE, true).box(12, 22, 2, 2, TREE, true);
    level(out, 61, "北方原野", 2, 0, "/map/tiles.png", field, new int[][] {{-1, 14 * s, 3 * s}, {70, 14 * s, 25 * s}},
        actors(Things.DOOR, s, s, 3, Things.DOOR, 7 * s, s, 3, Things.DOOR, s, 28 * s, 4, Things.DOOR, 7 * s, 28 * s, 4),
        new Script().op(24, 1).chars("f61").op(17).build(3));
    out.shorts("/e/f61", 8, 2, 6 * s, 6 * s, 9, 3, 24 * s, 4 * s, 9, 4, 18 * s, 12 * s, 9, 5, 6 * s, 13 * s, 9, 6, 24 * s, 24 * s, 9,
        7, 18 * s, 20 * s, 9, 8, 5 * s, 20 * s, 9, 9, 9 * s, 26 * s, 9);
    // 0 and 10, reached from the world map's first two nodes.
    Map2 outskirts = new Map2(16, 22, GRASS).ground(7, 1, 2, 20, PATH).box(3, 5, 2, 2, TREE, true).box(11, 12, 2, 2, TREE, true);
    level(out, 0, "村外小路", 4, -1, "/map/tiles.png", outskirts, new int[][] {{-1, 7 * s, 17 * s}},
        actors(Things.DOOR, s, s, 5, Things.DOOR, s, 20 * s, 4), new Script().op(24, 1).chars("f0").op(17).build(3));
    out.shorts("/e/f0", 2, 2, 4 * s, 10 * s, 9, 3, 11 * s, 6 * s, 9);
    Map2 forest = new Map2(16, 22, FLOOR).box(2, 4, 3, 3, TREE, true).box(10, 8, 3, 3, TREE, true).box(4, 14, 3, 3, TREE, true);
    level(out, 10, "幽暗森林", 5, -1, "/map/tiles.png", forest, new int[][] {{-1, 7 * s, 17 * s}},
        actors(Things.DOOR, s, 20 * s, 4), new Script().op(24, 1).chars("f10").op(17).build(3));
    out.shorts("/e/f10", 2, 5, 4 * s, 10 * s, 9, 6, 11 * s, 5 * s, 9);
    // 70, the world map: a picture only (MapScreen).
    level(out, 70, "世界地图", 3, -1, "/map/world.png", null, new int[0][], new short[] {0}, new short[0]);

    out.shorts("/s/1", toInts(chiefScript()));
    out.shorts("/s/2", 15, 61, 17);
    out.shorts("/s/3", 15, 60, 17);
    out.shorts("/s/4", 15, 70, 17);
    out.shorts("/s/5", 15, 60, 17);
    out.shorts("/s/6", 15, 60, 17);
    // Death at 0 HP: the dialogue, the wipe, then the main menu (23, 7), which resets the game; a
    // slot is loaded or a new game started from there.
    out.shorts("/s/rd", toInts(new Script().talk("你被打倒了……", 0).op(14).op(23, 8).op(23, 7).op(17).build(0)));
  }

  /** Level 60's own script: the story scroll on the first visit only (story stage 1). */
  private static short[] villageScript()
  {
    return new Script().op(30, 3, 3, 2, 1).go("story").go("end").label("story").op(12, 0, 1, 2).op(19, 2).label("end").op(17).build(3);
  }

  /**
   * The chief: a dialogue, then a question whose answer branches. Yes: a bottle of potions and
   * gold, a quest text, a look at the way south (within the village's own scroll limits) and back,
   * and his shop. No: a screen wipe and a walk to the field. Either way the story stage moves on
   * and the options a new game starts with are turned off.
   */
  private static short[] chiefScript()
  {
    return new Script().talk("老村长#@年轻人，欢迎来到边境村庄。#r北方的原野#b最近怪物横行，村民们都不敢出门了。", 0)
        .talk("老村长#@你愿意帮助我们吗？", 1)
        .op(2, 16, -1).op(2, 16, -2).op(2, 16, -4).op(2, 16, -8).op(2, 16, -16).op(19, 44)
        .menu("要接受村长的委托吗？", "接受", "拒绝").go("yes").go("no")
        .label("yes").talk("老村长#@太好了！这些药水和金币请收下。", 0).op(25, 0, 6, 3).op(25, 0, 0, 2000)
        .quest(5, "任务：打倒北方原野的怪物，然后回来向村长报告。").op(15, 5).op(1, 0)
        .op(22, 0, 0, 24 * 16 - 240, 30 * 16 - 320).op(4, 5, 0, 1).op(1, 10).op(4, 5, 0, -1).op(22, -1, 0, 0, 0)
        .talk("老村长#@村子南边的路通往北方原野。出发前可以在我这里买些东西。", 0).op(28, 7, 7, 9, 8, 6, 10, 2, 5).op(17)
        .label("no").talk("老村长#@那你先去原野看看吧，我送你过去。", 0).op(14).op(15, 61).op(17).build(0);
  }

  /** A small assembler for the script words of ScriptCommand. */
  static final class Script
  {
    private final List<Integer> words = new ArrayList<Integer>();
    private final Map<String, Integer> labels = new HashMap<String, Integer>();
    private final Map<Integer, String> jumps = new HashMap<Integer, String>();

    Script op(int... w)
    {
      for (int v : w) {
        this.words.add(v);
      }
      return this;
    }

    /** A length word and the characters. */
    Script chars(String text)
    {
      op(text.length());
      for (char c : text.toCharArray()) {
        op(c);
      }
      return this;
    }

    /** Opcode 11: a dialogue page set ("name#@text"), the last word the speaker mark's animation. */
    Script talk(String text, int mark)
    {
      op(11, text.length() + 1);
      for (char c : text.toCharArray()) {
        op(c);
      }
      return op(mark);
    }

    /** Opcode 12: a titled menu; the answer's index is the branch taken. */
    Script menu(String title, String... items)
    {
      op(12, -(items.length + 1)).chars(title);
      for (String item : items) {
        chars(item);
      }
      return this;
    }

    /** Opcode 15 with -1: the text of quest id. */
    Script quest(int id, String text)
    {
      return op(15, -1, id).chars(text);
    }

    Script label(String name)
    {
      this.labels.put(name, this.words.size());
      return this;
    }

    /** Opcode 9: continue at a label. */
    Script go(String label)
    {
      this.jumps.put(this.words.size() + 1, label);
      return op(9, 0);
    }

    /** The words, labels resolved; base is where the script will stand in the running one. */
    short[] build(int base)
    {
      short[] s = new short[this.words.size()];
      for (int i = 0; i < s.length; i++) {
        s[i] = (short)(int)this.words.get(i);
      }
      for (Map.Entry<Integer, String> j : this.jumps.entrySet()) {
        s[j.getKey()] = (short)(this.labels.get(j.getValue()) + base);
      }
      return s;
    }
  }
}
