import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Entities (/gamedb/e.db), actions (/gamedb/a.db), items (/gamedb/i.db), the skill table and
 * texts, the three jobs, the experience table and the sprites these use.
 */
final class Things
{
  /** Entity records, by number: 0 the village chief, 1 a door, 2-9 one creature of each kind. */
  static final int CHIEF = 0, DOOR = 1;

  static void make(Out out) throws IOException
  {
    entities(out);
    actions(out);
    items(out);
    skills(out);
    jobs(out);
    effects(out);
  }

  /** One entity record (see ResourceLoader). */
  private static byte[] entity(String name, String image, String sprite, int kind, int hp, int attack, int effect,
      int exp, int defence, int range, int box, int flags, int power, int step, short[] drops, short[] gold, int[] weights,
      int... actions) throws IOException
  {
    Out.Data d = new Out.Data().b(3).utf(name, image, sprite).b(kind).s(hp, attack).b(effect).s(exp).b(0, 0, defence, range)
        .s(box, box).b(flags).s(power, step).list(drops).list(gold).s(weights.length);
    for (int w : weights) {
      d.b(w);
    }
    d.b(actions.length);
    for (int a : actions) {
      d.s(a);
    }
    return d.bytes();
  }

  private static void entities(Out out) throws IOException
  {
    // Creature frames: per facing (down, left, up, right) a standing frame, two walking frames
    // and a flinch; animations 1-4 stand, 5-8 walk, 13-16 flinch, as Creature's states.
    List<Out.Frame> frames = new ArrayList<Out.Frame>();
    for (int k = 0; k < 16; k++) {
      frames.add(new Out.Frame(k % 4 * 20, k / 4 * 20, 20, 20, 0, 0, 2));
    }
    int[][] anims = new int[17][];
    anims[0] = new int[] {0};
    for (int d = 0; d < 4; d++)
    {
      anims[1 + d] = new int[] {4 * d};
      anims[5 + d] = new int[] {4 * d + 1, 4 * d + 2};
      anims[9 + d] = new int[] {4 * d};
      anims[13 + d] = new int[] {4 * d + 3};
    }
    out.sprite("/c/mob", frames, anims);
    // A way out: a strip across a whole map, which the player walks into.
    List<Out.Frame> strip = new ArrayList<Out.Frame>();
    strip.add(new Out.Frame(0, 0, 352, 16, 0, 0, 4));
    out.sprite("/c/door", strip, new int[][] {{0}, {0}});
    Color[] colors = {new Color(230, 200, 120), new Color(150, 90, 40), new Color(80, 200, 80), new Color(230, 230, 230),
        new Color(200, 140, 60), new Color(120, 120, 120), new Color(190, 190, 255), new Color(60, 60, 60),
        new Color(60, 140, 220), new Color(240, 240, 60)};
    for (int k = 0; k < colors.length; k++) {
      out.png("/c/" + k + ".png", 80, 80, 4, 4, colors[k]);
    }
    out.png("/c/1.png", 352, 16, 22, 1, colors[1]);
    short[] none = new short[0];
    short[] goldOrPotion = {1, 7};
    short[] goldRange = {10, 30};
    List<byte[]> records = new ArrayList<byte[]>();
    records.add(entity("老村长", "/c/0.png", "/c/mob", 0, 100, 0, 0, 0, 0, 0, 20, 3, 127, 0, none, none, new int[0]));
    records.add(entity("门", "/c/1.png", "/c/door", 0, 100, 0, 0, 0, 0, 0, 20, 0, 127, 0, none, none, new int[0]));
    records.add(entity("史莱姆", "/c/2.png", "/c/mob", 0, 30, 4, 0, 10, 1, 0, 24, 2, 10, 2, goldOrPotion, goldRange, new int[] {60, 20}));
    records.add(entity("跳跳兔", "/c/3.png", "/c/mob", 1, 30, 5, 0, 12, 1, 0, 24, 2, 12, 3, goldOrPotion, goldRange, new int[] {60, 20}));
    records.add(entity("弓箭手", "/c/4.png", "/c/mob", 2, 40, 4, 0, 15, 2, 6, 24, 2, 14, 2, goldOrPotion, goldRange, new int[] {60, 20}, 3));
    records.add(entity("野狼", "/c/5.png", "/c/mob", 3, 50, 6, 7, 18, 2, 5, 24, 2, 16, 3, goldOrPotion, goldRange, new int[] {60, 20}));
    records.add(entity("幽灵", "/c/6.png", "/c/mob", 4, 35, 5, 8, 16, 1, 0, 24, 0, 20, 2, goldOrPotion, goldRange, new int[] {60, 20}));
    records.add(entity("炸弹怪", "/c/7.png", "/c/mob", 5, 25, 3, 1, 14, 0, 5, 24, 2, 10, 2, goldOrPotion, goldRange, new int[] {60, 20}, 4));
    records.add(entity("水蛇", "/c/8.png", "/c/mob", 6, 40, 5, 2, 15, 2, 0, 24, 2, 12, 2, goldOrPotion, goldRange, new int[] {60, 20}));
    records.add(entity("雷灵", "/c/9.png", "/c/mob", 7, 45, 5, 3, 20, 2, 4, 24, 2, 18, 2, goldOrPotion, goldRange, new int[] {60, 20}, 5));
    out.records("/gamedb/e.db", records);
  }

  /**
   * One action record (see Building and Action): its stages are given as duration, part count and
   * for each part animation, x and y.
   */
  private static byte[] action(String sprite, int damage, int columns, int flags, int shake, int tone, int kind, int speed,
      int[][] stages) throws IOException
  {
    Out.Data d = new Out.Data().utf(sprite).s(damage).b(stages.length, columns, flags, shake, tone, kind).s(speed);
    for (int[] stage : stages) {
      d.s(stage);
    }
    return d.bytes();
  }

  private static void actions(Out out) throws IOException
  {
    // Effect frames 16x16: 0-3 a flying ball, 4-7 a burst whose frame 5 hits, 8-11 a strike whose
    // frame 9 hits. Animation 0 flies (every frame hits), 1 bursts, 2 strikes.
    List<Out.Frame> frames = new ArrayList<Out.Frame>();
    for (int k = 0; k < 12; k++)
    {
      boolean hits = k < 4 || k == 5 || k == 9;
      frames.add(hits ? new Out.Frame(k % 4 * 16, k / 4 * 16, 16, 16, 0, 0, k < 4 ? 2 : 1, 0, 0, 16, 16)
          : new Out.Frame(k % 4 * 16, k / 4 * 16, 16, 16, 0, 0, 2));
    }
    int[][] anims = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}};
    String[] names = {"/a/fire", "/a/wind", "/a/bolt", "/a/dark"};
    Color[] colors = {new Color(255, 120, 40), new Color(140, 255, 200), new Color(255, 255, 120), new Color(160, 60, 200)};
    for (int k = 0; k < names.length; k++)
    {
      out.png(names[k] + ".png", 64, 48, 4, 3, colors[k]);
      out.sprite(names[k], frames, anims);
    }
    List<byte[]> records = new ArrayList<byte[]>();
    // 0 fireball: flies, bursts where it hits.
    records.add(action("/a/fire", 10, 1, 1, 0, 0, 1, 8, new int[][] {{12, 1, 0, 0, 0}, {4, 1, 1, 0, 0}}));
    // 1 whirlwind: four strikes round the caster.
    records.add(action("/a/wind", 8, 4, 0, 0, 0, 0, 0, new int[][] {{8, 4, 2, -18, -2, 2, 16, -2, 2, -2, -18, 2, -2, 14}}));
    // 2 thunder: falls on the nearest creature; the screen shakes; the caster holds still meanwhile.
    records.add(action("/a/bolt", 18, 1, 2, 1, 0, 2, 0, new int[][] {{8, 1, 2, 0, -4}}));
    // 3 a creature's arrow, 4 a creature's blast, 5 a creature's stunning field.
    records.add(action("/a/dark", 4, 1, 1, 0, 1, 1, 6, new int[][] {{16, 1, 0, 2, 2}, {2, 1, 1, 2, 2}}));
    records.add(action("/a/fire", 12, 4, 0, 1, 1, 0, 0, new int[][] {{6, 4, 1, -12, -12, 1, 12, -12, 1, -12, 12, 1, 12, 12}}));
    records.add(action("/a/dark", 3, 2, 0, 0, 1, 0, 0, new int[][] {{8, 2, 2, -16, 2, 2, 20, 2}}));
    // 6 ice lance: a fast, strong projectile; 7 earth split: strikes in a line before the caster.
    records.add(action("/a/wind", 16, 1, 1, 0, 0, 1, 12, new int[][] {{10, 1, 0, 0, 0}, {3, 1, 1, 0, 0}}));
    records.add(action("/a/bolt", 12, 3, 1, 0, 0, 0, 0, new int[][] {{8, 3, 2, 20, 0, 2, 36, 0, 2, 52, 0}}));
    out.records("/gamedb/a.db", records);
  }

  /** One item record (see Item). */
  private static byte[] item(String name, int kind, int slot, int type, int icon, int buy, int sell, int stack, int figure,
      int hp, int mp, int script, int... modifiers) throws IOException
  {
    return new Out.Data().utf(name).b(kind, slot, type).s(icon, buy, sell, stack, figure, hp, mp, script)
        .b(modifiers.length / 2).s(modifiers).bytes();
  }

  private static void items(Out out) throws IOException
  {
    // Icons 16x16 in a 3 x 10 grid; HudRenderer cuts the quick-slot icons from fixed rects in it.
    out.gridSprite("/ui/items", 16, 16, 3, 10, 0, 0, 2, new Color(200, 170, 90), null);
    List<byte[]> records = new ArrayList<byte[]>();
    records.add(item("金币", 0, -1, 0, 0, 0, 0, 30000, 0, 0, 0, -1));
    records.add(item("布衣", 4, 1, 0, 1, 200, 60, 1, 0, 0, 0, -1, 10, 3, 6, 20, 1, 1));
    records.add(item("皮帽", 5, 2, 0, 2, 150, 50, 1, 0, 0, 0, -1, 9, 2));
    records.add(item("护符", 6, 3, 0, 3, 300, 90, 1, 0, 0, 0, -1, 11, 3));
    records.add(item("背包", 2, -1, 0, 4, 100, 0, 1, 0, 0, 0, -1));
    records.add(item("木剑", 3, 0, 0, 5, 300, 100, 1, WEAPON, 0, 0, -1, 8, 5));
    records.add(item("红药水", 7, -1, 17, 6, 50, 20, 99, 0, 100, 0, -1));
    records.add(item("回城卷轴", 7, -1, 18, 7, 80, 30, 20, 0, 0, 0, 6));
    records.add(item("蓝药水", 8, -1, 19, 8, 60, 25, 99, 0, 0, 60, -1));
    records.add(item("铁剑", 3, 0, 0, 9, 1500, 500, 1, WEAPON + 1, 0, 0, -1, 8, 12, 11, 2));
    records.add(item("村长的信", 9, -1, 0, 10, 0, 0, 1, 0, 0, 0, -1));
    out.records("/gamedb/i.db", records);
  }

  private static void skills(Out out) throws IOException
  {
    String[] names = {"火球术", "旋风斩", "雷击", "冰枪", "地裂", "烈火球", "狂风", "天雷", "寒冰枪", "大地震", "流火", "龙卷", "雷暴"};
    int[] action = {0, 1, 2, 6, 7, 0, 1, 2, 6, 7, 0, 1, 2};
    int[] cost = {8, 10, 14, 12, 12, 16, 18, 24, 20, 20, 26, 28, 34};
    Out.Data table = new Out.Data();
    String[] texts = new String[26];
    for (int i = 0; i < 13; i++)
    {
      // Skills using the thunder (action 2) play the casting pose (mode 21) first.
      table.s(action[i]).b(action[i] == 2 ? 21 : -1).s(cost[i]);
      texts[i << 1] = names[i];
      texts[(i << 1) + 1] = "：消耗" + cost[i] + "点魔法值，对敌人造成伤害。";
    }
    out.write("/skill/table.ui", table.bytes());
    out.strings("/ui/skill_str.ui", texts);
  }

  /** The player's figure /r/p: mode blocks of four facings, then the job previews and weapons. */
  static final int[] MODES = {0, 1, 2, 20, 34, 36, 37, 41, 32, 21};
  static final int PREVIEW = 40, WEAPON = 128;

  private static void jobs(Out out) throws IOException
  {
    List<Out.Frame> frames = new ArrayList<Out.Frame>();
    List<int[]> anims = new ArrayList<int[]>();
    // Hit boxes of an attack by facing, relative to the player's 14 x 12 box.
    int[][] reach = {{-4, 10, 22, 18}, {-20, -6, 20, 22}, {-4, -24, 22, 20}, {12, -6, 20, 22}};
    for (int m = 0; m < MODES.length; m++) {
      for (int d = 0; d < 4; d++)
      {
        int k = frames.size();
        int cell = m * 4 + d;
        boolean attack = MODES[m] == 20 || MODES[m] == 37;
        int[] box = MODES[m] == 37 ? new int[] {-30, -30, 74, 72} : reach[d];
        frames.add(new Out.Frame(cell % 10 * 24, cell / 10 * 32, 24, 32, -5, -21, 2));
        frames.add(attack ? new Out.Frame(cell % 10 * 24, cell / 10 * 32, 24, 32, -5, -21, 1, box)
            : new Out.Frame(cell % 10 * 24, cell / 10 * 32, 24, 32, -5, -20, 2));
        frames.add(new Out.Frame(cell % 10 * 24, cell / 10 * 32, 24, 32, -5, -21, 2));
        anims.add(MODES[m] == 0 ? new int[] {k} : new int[] {k, k + 1, k + 2});
      }
    }
    while (anims.size() < PREVIEW) {
      anims.add(anims.get(0));
    }
    for (int j = 0; j < 3; j++)
    {
      int cell = 40 + j;
      frames.add(new Out.Frame(cell % 10 * 24, cell / 10 * 32, 24, 32, -5, -21, 3));
      anims.add(new int[] {frames.size() - 1, 1 + j * 3});
    }
    // Weapon looks, drawn over the figure: frames WEAPON + 0, 1 (see Item figure index).
    while (frames.size() < WEAPON) {
      frames.add(frames.get(0));
    }
    frames.add(new Out.Frame(0, 160, 8, 16, 12, -16, 1));
    frames.add(new Out.Frame(8, 160, 8, 16, 12, -16, 1));
    out.png("/r/p.png", 240, 176, 10, 5, new Color(90, 130, 230));
    out.sprite("/r/p", frames, anims.toArray(new int[0][]));

    Out.Data table = new Out.Data();
    for (int m = 0; m < MODES.length; m++) {
      table.b(MODES[m], m * 4);
    }
    byte[] animTable = table.bytes();
    // Stats 2 and 4-8 (rebuilt from the base values at once), base strength, intellect, spirit
    // and agility, the walking and riding steps, the growth of each base value per level.
    int[][] jobs = {{100, 36, 18, 12, 2, 10, 20, 12, 6, 10, 6, 10, 2, 1, 1, 1}, {100, 48, 15, 16, 4, 18, 14, 10, 8, 18, 7, 11, 1, 1, 1, 2},
        {96, 84, 12, 28, 3, 12, 12, 8, 14, 12, 6, 10, 1, 1, 2, 1}};
    for (int j = 0; j < 3; j++)
    {
      Out.Data d = new Out.Data().b(jobs[j]);
      d.out.write(animTable);
      out.write("/r/job" + j + ".ui", d.bytes());
    }
    int[] need = new int[99];
    for (int level = 1; level <= 99; level++) {
      need[level - 1] = 20 * level * level + 10 * level;
    }
    out.ints("/r/level.ui", need);
    out.strings("/ui/ch_job.str", "狂战士", "力量强大，生命值高，擅长近身搏斗的战士。", "追猎者", "身手敏捷，命中与暴击出众的猎人。", "魔剑士",
        "精通魔法的剑士，魔法值充沛，技能威力强。");
  }

  /** Floating numbers, hit marks, status marks over the player. */
  private static void effects(Out out) throws IOException
  {
    out.glyphs("/hurt.png", "0123456789+", 8, 12, 2, new Color(255, 80, 60));
    out.glyphs("/ghurt.png", "0123456789", 8, 12, 2, new Color(255, 230, 60));
    out.glyphs("/miss.png", "M", 24, 12, 2, new Color(200, 200, 255));
    // Hit marks: animation k plays frames k * 3 .. k * 3 + 2 once.
    out.gridSprite("/att", 16, 16, 3, 4, -8, -8, 1, new Color(255, 255, 255), new int[][] {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}});
    out.gridSprite("/is", 16, 16, 2, 1, -8, -8, 3, new Color(120, 255, 255), new int[][] {{0, 1}, {1, 0}});
    for (int phase = 1; phase <= 8; phase++) {
      out.gridSprite("/r/" + phase, 12, 8, 2, 1, 1, -30, 3, new Color(30 * phase, 255 - 25 * phase, 120), new int[][] {{0, 1}});
    }
  }
}
