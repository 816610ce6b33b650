/*
 * Full-screen popup whose mode, fixed at construction, selects what draw paints each frame. Mode 0
 * shows a flash image for 20 frames and then finishes; 1 shows a music prompt; 2 scrolls a tiled
 * image; 3 shows a face image with a menu label chosen by setFrame; 5 and 6 show scrolling
 * DialogBox text; 7 renders one sprite. Each constructor registers the new popup with HudRenderer.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Transition extends Popup
{
  /**
   * Shared by all instances. setFrame raises it when the frame changes, and the next mode 3 draw
   * clears it, so the label is skipped for that one draw.
   */
  public static boolean firstFrame = true;
  private Image image;
  private short frame;
  private byte mode;
  /**
   * Per-mode geometry. Mode 3 keeps the button-strip y at index 1 and the label y at index 2. Mode
   * 2 keeps columns, rows, scroll phase and tile size at indexes 2 to 6.
   */
  private short[] layout;
  private String[] labels;
  private Image buttonImage;
  private CursorSprite sprite;

  public Transition(byte mode, int data)
  {
    switch (mode)
    {
    case 1: 
      this.image = null;
      break;
    case 0: 
      this.frame = 0;
      try
      {
        this.image = Image.createImage(new StringBuffer().append("/flash").append(data).append(".png").toString());
      }
      catch (IOException e) {}
      break;
    case 3: 
      try
      {
        this.image = Image.createImage("/face.png");
        this.buttonImage = Image.createImage("/ui/e_ui2.png");
      }
      catch (IOException e) {}
      this.labels = ResourceLoader.readStringArray("/ui/menu.str");
      this.layout = new short[3];
      this.layout[0] = ((short)(Game.screenWidth / this.buttonImage.getWidth() + 1));
      // Example: screen height 320, button height 30 and line height 16 give 290*14/15 = 270 for
      // the strip and 270 + 7 = 277 for the label.
      this.layout[1] = ((short)((Game.screenHeight - this.buttonImage.getHeight()) * 14 / 15));
      this.layout[2] = ((short)(this.layout[1] + (this.buttonImage.getHeight() - Game.lineHeight) / 2));
      break;
    case 2: 
      this.frame = 0;
      try
      {
        this.image = Image.createImage("/move.png");
      }
      catch (IOException e) {}
      this.layout = new short[7];
      int width = this.image.getWidth();
      int height = this.image.getHeight();
      this.layout[0] = ((short)(width / 12));
      this.layout[1] = ((short)(height / 12));
      this.layout[4] = Game.screenWidth;
      this.layout[2] = 0;
      // Counts the tiles needed to cover the width, then adds two spare tiles for the scroll
      // shift. Example: width 240 and tile width 50 leave 190, 140, 90, 40, -10, giving 5 tiles
      // and then 7 columns.
      do
      {
        this.layout[4] = ((short)(this.layout[4] - width));
        this.layout[2] = ((short)(this.layout[2] + 1));
      } while (this.layout[4] > 0);
      this.layout[2] = ((short)(this.layout[2] + 1));
      this.layout[2] = ((short)(this.layout[2] + 1));
      this.layout[4] = ((short)Game.screenHeight);
      this.layout[3] = 0;
      do
      {
        this.layout[4] = ((short)(this.layout[4] - height));
        this.layout[3] = ((short)(this.layout[3] + 1));
      } while (this.layout[4] > 0);
      this.layout[3] = ((short)(this.layout[3] + 1));
      this.layout[3] = ((short)(this.layout[3] + 1));
      this.layout[5] = ((short)width);
      this.layout[6] = ((short)height);
      // Index 4 held the remaining length during counting and now starts the scroll phase at zero.
      this.layout[4] = 0;
      break;
    case 5: 
    case 6: 
      try
      {
        this.buttonImage = Image.createImage("/ui/e_ui2.png");
      }
      catch (IOException e) {}
      DialogBox dialog = DialogBox.getInstance();
      if (mode == 6)
      {
        // Mode 6 uses a text box 4/5 of the screen wide and 2/5 high, and mode 5 uses 4/5 by 4/5;
        // draw places each box so it is centered.
        dialog.loadTextResource(new StringBuffer().append("/").append(data).append(".t").toString(), (Game.screenWidth << 2) / 5, (Game.screenHeight << 1) / 5);
        dialog.setScrollPosition((Game.screenHeight << 1) / 5);
      }
      else
      {
        dialog.loadTextResource(new StringBuffer().append("/").append(data).append(".t").toString(), (Game.screenWidth << 2) / 5, (Game.screenHeight << 2) / 5);
        dialog.resetScroll(-40, 0);
      }
      break;
    }
    this.mode = mode;
    firstFrame = false;
    HudRenderer.getInstance().addPopup(this);
  }

  public Transition(String path, short x, short y, short mode, short loops)
  {
    // loops is narrowed to a byte, so values outside -128..127 wrap.
    this.sprite = new CursorSprite(new Sprite(path), x, y, mode, (byte)loops);
    this.mode = 7;
    HudRenderer.getInstance().addPopup(this);
  }

  public final void draw(Graphics paintable)
  {
    switch (this.mode)
    {
    case 7: 
      this.sprite.render(paintable, 0, 0);
      break;
    case 5: 
    case 6: 
      paintable.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      paintable.setColor(0);
      paintable.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      paintable.setColor(16777215);
      if (this.mode == 6)
      {
        // Anchor 40 is BOTTOM|RIGHT, so the label sits in the lower-right corner.
        paintable.drawString("跳过", Game.screenWidth, Game.screenHeight, 40);
        DialogBox.getInstance().drawScrollText(paintable, Game.screenWidth / 10, Game.screenHeight * 3 / 10, (Game.screenWidth << 2) / 5, (Game.screenHeight << 1) / 5, 16777215);
      }
      else
      {
        paintable.drawString("返回", Game.screenWidth, Game.screenHeight, 40);
        DialogBox.getInstance().drawScrollText(paintable, Game.screenWidth / 10, Game.screenHeight / 10, (Game.screenWidth << 2) / 5, (Game.screenHeight << 2) / 5, 16777215);
      }
      break;
    case 4: 
      break;
    case 2: 
      // The phase runs from 1 to 24 and shifts the grid left by tile width*phase/12 and down by
      // tile height*phase/12. At 24 the shift is two whole tiles, which gives the same pattern as
      // phase 0. Odd rows are offset half a tile left.
      this.layout[4] = ((short)(this.layout[4] + 1));
      for (short row = 0; row < this.layout[3]; row = (short)(row + 1)) {
        for (short col = 0; col < this.layout[2]; col = (short)(col + 1))
        {
          if (row % 2 == 0) {
            paintable.drawImage(this.image, this.layout[5] * col - this.layout[5] * this.layout[4] / 12, -(this.layout[6] << 1) + this.layout[6] * row + this.layout[6] * this.layout[4] / 12, 0);
          } else {
            paintable.drawImage(this.image, -(this.layout[5] >> 1) + this.layout[5] * col - this.layout[5] * this.layout[4] / 12, -(this.layout[6] << 1) + this.layout[6] * row + this.layout[6] * this.layout[4] / 12, 0);
          }
        }
      }
      if (this.layout[4] >= 24)
      {
        this.layout[4] = 0;
      }
      break;
    case 3: 
      paintable.drawImage(this.image, (Game.screenWidth - this.image.getWidth()) / 2, (Game.screenHeight - this.image.getHeight()) / 2, 0);
      // While firstFrame is set, only the face image is drawn, and the label for frame appears
      // from the next draw on.
      if (firstFrame)
      {
        firstFrame = false;
      }
      else
      {
        ResourceLoader.drawOutlinedText(paintable, this.labels[this.frame], Game.screenHalfWidth, this.layout[2], 0, 16777215, 17);
      }
      break;
    case 1: 
      paintable.setColor(0);
      paintable.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      paintable.setColor(16777215);
      // Anchor 17 is TOP|HCENTER and 36 is BOTTOM|LEFT, so the question is centered and the two
      // answer labels sit in the bottom corners.
      paintable.drawString("是否开启音乐", Game.screenHalfWidth, Game.screenHeight >> 1, 17);
      paintable.drawString("是", 0, Game.screenHeight, 36);
      paintable.drawString("否", Game.screenWidth, Game.screenHeight, 40);
      break;
    case 0: 
      paintable.setColor(16777215);
      paintable.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      paintable.drawImage(this.image, (Game.screenWidth - this.image.getWidth()) / 2, (Game.screenHeight - this.image.getHeight()) / 2, 0);
      this.frame = ((short)(this.frame + 1));
      // finished is raised on the 20th draw, so the flash stays up for 20 frames.
      if (this.frame >= 20) {
        this.finished = true;
      }
      break;
    }
  }

  public final void setFrame(short frame)
  {
    if (this.frame != frame) {
      firstFrame = true;
    }
    this.frame = frame;
  }

  public final short getFrame()
  {
    return this.frame;
  }

  public final byte getType()
  {
    return this.mode;
  }
}
