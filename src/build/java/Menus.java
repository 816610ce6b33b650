import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Menu and HUD layouts and their sprites. Menu positions are relative to the 200 x 260 panel
 * (ui_back frame 0), which GameMenu centres on the 240 x 320 screen at (20, 30); the inner panel
 * (frame 1) is 8 px in. Entries marked "run time" are overwritten by GameMenu.
 */
final class Menus
{
  static final Color PANEL = new Color(110, 70, 40), GOLD = new Color(200, 150, 70);

  static void make(Out out) throws IOException
  {
    layouts(out);
    sprites(out);
    hud(out);
  }

  private static void layouts(Out out) throws IOException
  {
    // Lists (main menu 0, 秘笈 4, 系统 5, also used by the slides 100 and 101): pointer x, the five
    // row tops, row height.
    int[] list = {20, 56, 88, 120, 152, 184, 20};
    out.shorts("/ui/ui_menu0.ui", list);
    out.shorts("/ui/ui_menu4.ui", list);
    out.shorts("/ui/ui_menu5.ui", list);
    // Backpack: [0],[1] run time, [2],[3] figure; right edges and tops of stats 2, 7, 8, 4, 5, 6;
    // the equipment slots -1..-4; grid x, y, cell pitch, second row; name clip x, y, w, h;
    // [32] first cell shown, [33]-[35] name scroll (run time); scrollbar top x, y and bottom
    // x, y; count offset in a cell (right edge, top).
    out.shorts("/ui/ui_menu1.ui", 0, 0, 93, 69, 92, 104, 92, 132, 172, 132, 172, 104, 92, 118, 172, 118,
        48, 40, 132, 40, 48, 68, 132, 68, 40, 172, 20, 20, 40, 148, 120, 16, 0, 0, 0, 0,
        166, 172, 166, 200, 20, 10);
    // Status: [0],[1] run time, [2],[3] figure; stats 2, 7, 4, 5, 8, 6; marker x, marker tops
    // of the four rows; unspent points; base values right edge and row tops; [28]-[33] run time
    // (points, pending values, back flag); level and money (left edges).
    out.shorts("/ui/ui_menu2.ui", 0, 0, 41, 45, 92, 100, 92, 128, 172, 100, 92, 114, 172, 128, 172, 114,
        48, 170, 190, 210, 230, 156, 148, 150, 169, 189, 209, 229, 0, 0, 0, 0, 0, 0,
        100, 28, 100, 46);
    // Skills: 13 icon positions (rows of 5, 5 and 3 under the middle columns); pointer offset;
    // [28],[29] unused; name clip; steps down [34+i] and up [47+i] within each column, wrapping;
    // icon cell size; level offset (right edge, top); skill points (left edge); [66]-[68] name
    // scroll (run time).
    out.shorts("/ui/ui_menu3.ui", 26, 40, 58, 40, 90, 40, 122, 40, 154, 40, 26, 80, 58, 80, 90, 80,
        122, 80, 154, 80, 58, 120, 90, 120, 122, 120, 0, 0, 0, 0, 26, 162, 112, 16,
        5, 5, 5, 5, 5, -5, 4, 4, 4, -5, -9, -9, -9,
        5, 9, 9, 9, 5, -5, -5, -5, -5, -5, -4, -4, -4,
        20, 20, 20, 21, 150, 163, 0, 0, 0);
    // Save and load slots: slot x, three slot tops, slot w, h; text box x, three tops, w, h;
    // text x; [13]-[15] text tops (run time); title top.
    int[] slots = {20, 40, 110, 180, 160, 60, 26, 46, 116, 186, 148, 48, 32, 0, 0, 0, 12};
    out.shorts("/ui/ui_menu6.ui", slots);
    out.shorts("/ui/ui_menu7.ui", slots);
    // Volume: volume per bar, bar count, then x, y, w, h of each rising bar.
    int[] volume = new int[22];
    volume[0] = 20;
    volume[1] = 5;
    for (int i = 0; i < 5; i++)
    {
      volume[2 + i * 4] = 30 + 30 * i;
      volume[3 + i * 4] = 150 - (16 + 12 * i);
      volume[4 + i * 4] = 20;
      volume[5 + i * 4] = 16 + 12 * i;
    }
    out.shorts("/ui/ui_menu8.ui", volume);
    // Quest text (9) and SMS text (10): text box x, y, w, h; text clip x, y, w, h; [8] pause, [11]
    // offset and [12] its maximum (run time); scrollbar x, top, travel. 10 adds the 确认 left edge,
    // unused, 返回 right edge, their bottom, [20] dots (run time).
    out.shorts("/ui/ui_menu9.ui", 18, 38, 164, 163, 24, 44, 144, 151, 0, 0, 0, 0, 0, 184, 38, 151);
    out.shorts("/ui/ui_menu10.ui", 18, 38, 164, 163, 24, 44, 144, 151, 0, 0, 0, 0, 0, 184, 38, 151,
        8, 0, 192, 252, 0);
    // Shop: [0]-[3] unused; stats as the backpack; goods scrollbar top x, y, bottom x, y; goods
    // grid x, y, pitch, second row; backpack grid; name clip; [32]-[35] run time; backpack
    // scrollbar; count offset; [42]-[44] run time; price and money right edges and tops; [49]
    // the quantity, starting at 1.
    out.shorts("/ui/shoping.ui", 0, 0, 0, 0, 92, 170, 92, 198, 172, 198, 172, 170, 92, 184, 172, 184,
        166, 20, 166, 48, 40, 20, 20, 20, 40, 60, 20, 20, 40, 108, 120, 16, 0, 0, 0, 0,
        166, 60, 166, 88, 20, 10, 0, 0, 0, 160, 128, 160, 144, 1);
    // Job choice: [0] overlay frame (run time), title row height, title top; text clip x, y, w,
    // h; figure x, y (then run time, as [9]-[11]); first preview animation of /r/p (Things).
    out.shorts("/ui/ch_job.ui", 0, 20, 12, 20, 124, 160, 121, 93, 79, 0, 0, 0, Things.PREVIEW);
  }

  private static void sprites(Out out) throws IOException
  {
    // Panel and inner panel.
    List<Out.Frame> frames = new ArrayList<Out.Frame>();
    frames.add(new Out.Frame(0, 0, 200, 260, 0, 0, 1));
    frames.add(new Out.Frame(208, 8, 184, 244, 8, 8, 1));
    out.png("/ui/ui_back.png", 400, 260, 2, 1, PANEL);
    out.sprite("/ui/ui_back", frames, new int[][] {{0}, {1}});

    // game_ui: 20 px boxes. Frames 0-8 overlay the panel of screens 0, 1, 2, 3, shop, -, 8, -,
    // 9/10 (5 and 7 are drawn by none); 18 scrollbar thumb, 19 empty cell, 20 stat marker; the
    // rest are the pointer's.
    frames = new ArrayList<Out.Frame>();
    frames.add(new Out.Frame(0, 0, 160, 20, 20, 20, 1));
    frames.add(new Out.Frame(0, 20, 120, 40, 40, 172, 1));
    frames.add(new Out.Frame(0, 60, 120, 80, 40, 164, 1));
    frames.add(new Out.Frame(0, 140, 160, 20, 20, 158, 1));
    frames.add(new Out.Frame(0, 60, 120, 80, 40, 20, 1));
    frames.add(new Out.Frame(0, 0, 0, 0, 0, 0, 1));
    frames.add(new Out.Frame(0, 0, 160, 20, 20, 20, 1));
    frames.add(new Out.Frame(0, 0, 0, 0, 0, 0, 1));
    frames.add(new Out.Frame(0, 0, 160, 20, 20, 10, 1));
    // 9 the list bar; 10-13 a mark running round a 20 px cell; 14 nothing.
    frames.add(new Out.Frame(0, 160, 160, 20, 0, 0, 1));
    int[][] corners = {{-3, -3}, {17, -3}, {17, 17}, {-3, 17}};
    for (int[] c : corners) {
      frames.add(new Out.Frame(200, 40, 6, 6, c[0], c[1], 2));
    }
    frames.add(new Out.Frame(0, 0, 0, 0, 0, 0, 4));
    // 15-17 and 21: a curtain 40 to 160 wide over the list rows; 23 the same held.
    for (int w = 40; w <= 120; w += 40) {
      frames.add(new Out.Frame(0, 160, w, 160, 100 - w / 2, 52, 1));
    }
    frames.add(new Out.Frame(200, 0, 8, 12, 0, 0, 1));
    frames.add(new Out.Frame(200, 20, 20, 20, 0, 0, 1));
    frames.add(new Out.Frame(220, 20, 8, 8, 0, 0, 1));
    frames.add(new Out.Frame(0, 160, 160, 160, 20, 52, 1));
    // 22 the save slot bar.
    frames.add(new Out.Frame(220, 40, 6, 60, -10, 0, 8));
    frames.add(new Out.Frame(0, 160, 160, 160, 20, 52, 3));
    out.png("/ui/game_ui.png", 240, 320, 12, 16, GOLD);
    // Pointer modes: 0 backpack and shop, 1 lists, 2 skills, 3-5 the slide (curtain closes over
    // the old list, holds, opens on the new), 6 save slots.
    out.sprite("/ui/game_ui", frames, new int[][] {{10, 11, 12, 13}, {9}, {10, 11, 12, 13}, {15, 16, 17, 21}, {23},
        {21, 17, 16, 15}, {22, 14}});

    // The speaker marker, bobbing above the speaker; animation t for a dialogue of type t.
    frames = new ArrayList<Out.Frame>();
    for (int t = 0; t < 4; t++)
    {
      frames.add(new Out.Frame(t * 12, 0, 12, 12, -6, -16, 3));
      frames.add(new Out.Frame(t * 12, 0, 12, 12, -6, -19, 3));
    }
    out.png("/ui/talk_ico.png", 48, 12, 4, 1, new Color(255, 255, 160));
    out.sprite("/ui/talk_ico", frames, new int[][] {{0, 1}, {2, 3}, {4, 5}, {6, 7}});

    // HUD charge icon (four shades cycled), creature name and HP box, dialogue border parts (8 px
    // corners and edge tiles), job screen stage (two shades alternating).
    out.gridSprite("/ui/flash_ico", 10, 10, 4, 1, 0, 0, 1, new Color(255, 220, 60), null);
    out.gridSprite("/ui/e_ui2", 120, 24, 1, 1, 0, 0, 1, new Color(60, 60, 90), null);
    out.gridSprite("/ui/dialog_box", 8, 8, 4, 4, 0, 0, 1, new Color(145, 56, 2), null);
    out.gridSprite("/ui/ch_job", 120, 80, 2, 1, 40, 36, 1, GOLD, null);

    // World map: marker frame i centred on MapScreen's node i, the house above the node.
    short[][] nodes = {{111, 78}, {96, 34}, {87, 173}, {23, 165}, {27, 100}, {143, 134}, {67, 47}};
    frames = new ArrayList<Out.Frame>();
    for (short[] n : nodes) {
      frames.add(new Out.Frame(0, 0, 10, 10, n[0] - 5, n[1] - 5, 1));
    }
    out.png("/ui/map_blue.png", 10, 10, 1, 1, new Color(60, 110, 255));
    out.png("/ui/map_red.png", 10, 10, 1, 1, new Color(255, 50, 40));
    out.sprite("/ui/map_r_b", frames, new int[][] {{0, 1, 2, 3, 4, 5, 6}});
    out.gridSprite("/ui/house", 16, 16, 2, 1, -8, -20, 4, new Color(230, 120, 60), new int[][] {{0, 1}});
  }

  private static void hud(Out out) throws IOException
  {
    // Top bar 240 x 40: charge icons down its left (x 4, y 5 + 12 i), HP and MP bars (80 x 6) at
    // x 44, y 4 and 22, each with current/max below it ending at x 124; skill slots 4 px from the
    // edges, the outer two 6 px higher, the key glyph at (22, 20) in each; glyphs 7 x 10.
    out.bytes("/ui/ui_1.ui", 44, 4, 44, 22, 124, 11, 124, 29, 4, 6, 22, 20, 4, 5, 12);
    // Creature box: width, distance from the bottom (its foot level with the outer slots' tops),
    // lift, bar x, y, w, h, text row height.
    out.shorts("/ui/e_ui.ui", 120, 64, 0, 10, 17, 100, 4, 16);
    out.png("/ui/hmp.png", 240, 40, 1, 1, new Color(50, 50, 70));
    out.png("/ui/hp.png", 80, 6, 1, 1, new Color(230, 40, 40));
    out.png("/ui/mp.png", 80, 6, 1, 1, new Color(50, 100, 240));
    out.png("/ui/skk.png", 30, 30, 1, 1, new Color(90, 90, 110));
    out.glyphs("/ui/sk_num.png", "7*9#", 7, 9, 1, Color.WHITE);
    out.glyphs("/ui/num0.png", "0123456789/+", 7, 10, 1, Color.WHITE);
    out.glyphs("/ui/num1.png", "0123456789/+", 7, 10, 1, new Color(255, 70, 60));
    out.glyphs("/ui/num2.png", "0123456789/+", 7, 10, 1, new Color(80, 230, 80));
    out.png("/ui/skill_ico.png", 260, 20, 13, 1, new Color(120, 180, 255));
  }
}
