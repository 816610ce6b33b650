import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, described by a .sp file beside it. Each frame is eight shorts: image
 * x, image y, draw offset x, draw offset y, transform, duration in ticks, width and height, then a
 * count of hit boxes and four shorts (x, y, width, height, relative to the sprite) for each. The
 * animations follow: a count, then for each a length and that many frame indices.
 */
public final class Sprite
{
  private Image image;
  private short[][] frames;
  private short[][] hitBoxes;
  private short[][] animations;

  public Sprite(String name)
  {
    this(name, name + ".png");
  }

  public Sprite(String spritePath, String imagePath)
  {
    this(spritePath, ResourceLoader.loadImage(imagePath));
  }

  public Sprite(String spritePath, Image image)
  {
    this.image = image;
    if (!spritePath.endsWith(".sp")) {
      spritePath = spritePath + ".sp";
    }
    try
    {
      DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(spritePath));
      this.frames = new short[in.readShort()][8];
      this.hitBoxes = new short[this.frames.length][];
      for (int i = 0; i < this.frames.length; i++)
      {
        for (int j = 0; j < 8; j++) {
          this.frames[i][j] = in.readShort();
        }
        short boxes = in.readShort();
        if (boxes > 0)
        {
          this.hitBoxes[i] = new short[boxes << 2];
          for (int j = 0; j < this.hitBoxes[i].length; j++) {
            this.hitBoxes[i][j] = in.readShort();
          }
        }
      }
      this.animations = new short[in.readShort()][];
      for (int i = 0; i < this.animations.length; i++)
      {
        this.animations[i] = new short[in.readShort()];
        for (int j = 0; j < this.animations[i].length; j++) {
          this.animations[i][j] = in.readShort();
        }
      }
      in.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public final short[] getFrameRect(int frame)
  {
    return this.frames[frame];
  }

  public final int getFrameCount()
  {
    return this.frames.length;
  }

  /** Relative hit boxes of a frame, or null when it has none. */
  final short[] getHitBoxes(int frame)
  {
    return this.hitBoxes[frame];
  }

  /** Frame indices of an animation; an index past the last animation plays the last one. */
  final short[] getAnimation(int index)
  {
    if (index < 0) {
      index = 0;
    }
    return this.animations[index < this.animations.length ? index : this.animations.length - 1];
  }

  public final void drawFrame(Graphics g, int x, int y, int frame)
  {
    short[] f = this.frames[frame];
    if (this.image == null || f[6] <= 0 || f[7] <= 0) {
      return;
    }
    g.drawRegion(this.image, f[0], f[1], f[6], f[7], f[4], x + f[2], y + f[3], Graphics.TOP | Graphics.LEFT);
  }
}
