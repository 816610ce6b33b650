import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files in the formats the game reads (see the README): big-endian
 * shorts and ints, string tables, indexed record files, sprites and plain placeholder images.
 */
final class Out
{
  final File root;

  Out(File root)
  {
    this.root = root;
  }

  File file(String path)
  {
    File f = new File(this.root, path.substring(1));
    f.getParentFile().mkdirs();
    return f;
  }

  void write(String path, byte[] data) throws IOException
  {
    FileOutputStream out = new FileOutputStream(file(path));
    out.write(data);
    out.close();
  }

  /** A growing big-endian record. */
  static final class Data
  {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(this.bytes);

    Data b(int... values) throws IOException
    {
      for (int v : values) {
        this.out.writeByte(v);
      }
      return this;
    }

    Data s(int... values) throws IOException
    {
      for (int v : values) {
        this.out.writeShort(v);
      }
      return this;
    }

    Data i(int... values) throws IOException
    {
      for (int v : values) {
        this.out.writeInt(v);
      }
      return this;
    }

    Data utf(String... values) throws IOException
    {
      for (String v : values) {
        this.out.writeUTF(v);
      }
      return this;
    }

    /** A count, then the values: the form of every list inside a record. */
    Data list(short[] values) throws IOException
    {
      this.out.writeShort(values.length);
      for (short v : values) {
        this.out.writeShort(v);
      }
      return this;
    }

    byte[] bytes()
    {
      return this.bytes.toByteArray();
    }
  }

  void shorts(String path, int... values) throws IOException
  {
    write(path, new Data().s(values).bytes());
  }

  void bytes(String path, int... values) throws IOException
  {
    write(path, new Data().b(values).bytes());
  }

  void ints(String path, int... values) throws IOException
  {
    write(path, new Data().i(values).bytes());
  }

  /** A short count and the strings (ResourceLoader.readStringArray). */
  void strings(String path, String... values) throws IOException
  {
    write(path, new Data().s(values.length).utf(values).bytes());
  }

  void text(String path, String text) throws IOException
  {
    write(path, text.replace("\n", "\r\n").getBytes("UTF-8"));
  }

  /**
   * Records behind an index of 8-byte entries (ResourceLoader.openRecordStream): entry k holds
   * an int and the distance from the end of entry k to record k.
   */
  void records(String path, List<byte[]> records) throws IOException
  {
    Data d = new Data();
    int index = records.size() * 8;
    int offset = 0;
    for (int k = 0; k < records.size(); k++)
    {
      d.i(k, index - (k + 1) * 8 + offset);
      offset += records.get(k).length;
    }
    for (byte[] r : records) {
      d.out.write(r);
    }
    write(path, d.bytes());
  }

  /** A plain placeholder image: every cell of a cols x rows grid a box in its own shade. */
  void png(String path, int width, int height, int cols, int rows, Color color) throws IOException
  {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    int cw = width / cols, ch = height / rows;
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++)
      {
        float shade = 0.6f + 0.4f * ((r * cols + c) % 5) / 4f;
        g.setColor(new Color((int)(color.getRed() * shade), (int)(color.getGreen() * shade), (int)(color.getBlue() * shade)));
        g.fillRect(c * cw, r * ch, cw, ch);
        g.setColor(color.darker().darker());
        g.drawRect(c * cw, r * ch, cw - 1, ch - 1);
      }
    }
    g.dispose();
    ImageIO.write(image, "png", file(path));
  }

  /** A strip of glyphs, one per cell, each drawn in the cell's middle. */
  void glyphs(String path, String glyphs, int cellWidth, int height, int rows, Color color) throws IOException
  {
    BufferedImage image = new BufferedImage(cellWidth * glyphs.length(), height * rows, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setFont(new Font(Font.MONOSPACED, Font.BOLD, height - 1));
    for (int r = 0; r < rows; r++)
    {
      g.setColor(r == 0 ? color : color.darker());
      for (int i = 0; i < glyphs.length(); i++) {
        g.drawString(glyphs.substring(i, i + 1), i * cellWidth + (cellWidth - g.getFontMetrics().charWidth(glyphs.charAt(i))) / 2, r * height + height - 2);
      }
    }
    g.dispose();
    ImageIO.write(image, "png", file(path));
  }

  /** One frame of a sprite: image rect, draw offset, duration and hit boxes (x, y, w, h each). */
  static final class Frame
  {
    final int x, y, w, h, dx, dy, ticks;
    final int[] boxes;

    Frame(int x, int y, int w, int h, int dx, int dy, int ticks, int... boxes)
    {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.dx = dx;
      this.dy = dy;
      this.ticks = ticks;
      this.boxes = boxes;
    }
  }

  /** Writes NAME.sp (see Sprite) from frames and animations of frame indices. */
  void sprite(String name, List<Frame> frames, int[][] animations) throws IOException
  {
    Data d = new Data().s(frames.size());
    for (Frame f : frames)
    {
      d.s(f.x, f.y, f.dx, f.dy, 0, f.ticks, f.w, f.h, f.boxes.length / 4).s(f.boxes);
    }
    d.s(animations.length);
    for (int[] a : animations) {
      d.s(a.length).s(a);
    }
    write(name + ".sp", d.bytes());
  }

  /**
   * A sprite whose image is a grid of cols x rows cells of w x h, frame k being cell k, drawn at
   * (dx, dy) for ticks each; animation k plays frame k unless animations are given.
   */
  void gridSprite(String name, int w, int h, int cols, int rows, int dx, int dy, int ticks, Color color, int[][] animations) throws IOException
  {
    List<Frame> frames = new ArrayList<Frame>();
    for (int k = 0; k < cols * rows; k++) {
      frames.add(new Frame(k % cols * w, k / cols * h, w, h, dx, dy, ticks));
    }
    if (animations == null)
    {
      animations = new int[frames.size()][];
      for (int k = 0; k < animations.length; k++) {
        animations[k] = new int[] {k};
      }
    }
    png(name + ".png", w * cols, h * rows, cols, rows, color);
    sprite(name, frames, animations);
  }
}
