/*
 * Draws two independent on-screen boxes: a paged, typewriter-style speech box shown while active
 * is set, and a centred text bubble or selectable menu shown while visible is set. It also holds a
 * scrolling text page. setEncodedText loads a speech line, splitting the speaker name from the
 * body and starting a portrait effect. Each draw call then reveals one more character until
 * handleKeyAction advances or closes the page. layout must run before either box is drawn, because
 * it derives every box position and the row and column counts from the screen size and the frame
 * part sizes. The scrolling page is fed by loadTextResource, then paced by stepScroll,
 * handleScrollKey and drawScrollText working together through scrollOffset and scrollPause.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class DialogBox {
    /**
     * True while the paged speech box is open; isClosed reports its negation, and advancePage
     * clears it after the last page.
     */
    private boolean active = false;
    /** 屏幕绘制的x坐标 */
    private byte boxX;
    /** 屏幕绘制的y坐标 */
    private short boxY;
    /** 文字内容x坐标 */
    private byte textX;
    /** 文字内容y坐标 */
    private short textY;
    /** 名字框的x坐标 */
    private byte nameBoxX;
    /** 名字框的y坐标 */
    private short nameBoxY;
    /**
     * Text origin inside the name box, set by layout 10 pixels right of and 2 pixels below the
     * name box's top-left part; draw undoes these offsets for the name box fill and clip.
     */
    private byte nameX;
    private short nameY;
    /** 每行文字列数 */
    private byte colCount;
    /** 显示文字行数 */
    private byte rowCount;

    /**
     * Decoded speech characters, holding the speaker name, the "#@" separator and then the body,
     * which can contain "#b" and "#r" colour escapes.
     */
    private char[] textChars;
    /**
     * Index in textChars where the current page begins; for the first page it is the index just
     * after "#@".
     */
    private short pageStart;
    /**
     * Typewriter cursor: each draw reveals characters up to this index and pushes it forward by
     * one, so it also becomes the next page's start once the page is full.
     */
    private short nextPageStart;
    /**
     * Set once the whole current page is shown, either because the rows filled up or because
     * advancePage skipped the typing.
     */
    private boolean atPageEnd = false;
    /**
     * Set when drawing reached the end of textChars, so the next advancePage closes the box
     * instead of turning the page.
     */
    private boolean finished = false;

    private String speakerName;
    private boolean hasPortrait = false;

    // 对话框框架，九宫格结构
    private DialogFrame frame;
    /** 对话框背景颜色（浅米色 RGB255,228,149） */
    private static final int COLOR_CREAM = 0xFFE495;
    /** 对话框边框颜色（咖啡色 RGB145,56,2） */
    private static final int COLOR_BORDER = 0x913802;

    /** 选项列表 */
    private String[] items = null;
    /** 当前高亮选项索引 */
    private byte selectedIndex = 0;
    /** 是否可见 */
    private boolean visible;
    /** 是否为选择菜单模式 */
    private boolean isMenu;
    /** 当前显示的文字内容 */
    private String text;
    /** 字符宽度（像素） */
    private final byte charWidth;
    /** 行高（像素） */
    private final byte lineHeight;
    /**
     * Eagerly created single instance; its constructor reads Game.lineHeight and Game.charWidth,
     * so those must already hold values when this class is first loaded.
     */
    private static DialogBox instance = new DialogBox();

    /**
     * Wrap width for the centred bubble and menu title, two columns narrower than the speech box.
     */
    private byte textCols;
    /**
     * Countdown for a bubble opened by showText; it stays 0 when the bubble was opened by setText,
     * so that bubble stays up until dismissed.
     */
    private short appearTimer = 0;
    /**
     * Pixels the scroll page is shifted upward; a negative value pushes the first line below the
     * top of the window.
     */
    private short scrollOffset = 0;
    private short scrollMax = 0;
    /**
     * Ramps from 0 to 20 in drawScrollText while the page sits at the end, and back down at the
     * top; handleScrollKey moves the offset only at 0 or 20, so it makes the pauses at both ends.
     */
    private byte scrollPause = 0;

    private DialogBox() {
        lineHeight = Game.lineHeight;
        charWidth = Game.charWidth;
        frame = new DialogFrame("/ui/dialog_box");
    }

    public static DialogBox getInstance() {
        return instance;
    }

    /**
     * Screens taller than 280 pixels get three text rows and others two; the values are cached for
     * draw.
     */
    public final void layout() {
        if (Game.screenHeight > 280) {
            this.rowCount = 3;
        } else
            this.rowCount = 2;
        // Fits whole characters between the frame's left and right parts and 12 pixels of padding;
        // e.g. width 240, charWidth 12 and 8-pixel parts gives (240 - 28) / 12 = 17 columns.
        this.colCount = (byte) ((Game.screenWidth - (4 * 3 + frame.getPartWidth(0) + frame.getPartWidth(2))) / charWidth);
        // Centres the box on whatever width the whole columns leave over; with the numbers above,
        // (240 - 204 - 6 - 16) / 2 = 7.
        this.boxX = (byte) ((Game.screenWidth - this.colCount * charWidth - 2 * 3 - frame.getPartWidth(0) - frame.getPartWidth(2)) / 2);
        textX = (byte) (boxX + frame.getPartWidth(0) + 3);
        // Anchors the box to the bottom of the screen, with room for the rows, 9 pixels of padding
        // and the top and bottom frame parts.
        this.boxY = (short) (Game.screenHeight
                - (rowCount * (lineHeight + 1) + 2 * 3 + 3 + frame.getPartHeight(1) + frame.getPartHeight(6)));
        textY = (short) (boxY + frame.getPartHeight(1) + 3);
        // name box
        nameBoxX = textX;
        // Places the name box above the text area: one line of text, the name frame's top and
        // bottom parts, and a 4-pixel gap.
        nameBoxY = (short) (textY - 4 - frame.getPartHeight(9) - frame.getPartHeight(14) - lineHeight);
        nameX = (byte) (nameBoxX + 10 + frame.getPartWidth(8));
        nameY = (short) (nameBoxY + 2 + frame.getPartHeight(9));

        textCols = (byte) (colCount - 2);
    }

    // ========== 公共API ==========

    public final void setEncodedText(short[] row) {
        // 解码
        int len = row.length - 1;
        // The last element of row is a type code rather than a character, so only length - 1
        // elements are copied.
        textChars = null;
        textChars = new char[len];
        for (short i = 0; i < textChars.length; i++) {
            textChars[i] = (char) row[i];
        }
        // Type code handed on to the portrait effect's play call.
        short type = row[row.length - 1];

        atPageEnd = false;
        pageStart = 0;
        nextPageStart = 0;
        speakerName = "";

        HudRenderer hudRenderer = HudRenderer.getInstance();

        // Everything before the first "#@" is taken as the speaker name; the body starts two
        // characters after it.
        for (short i = 0; i < textChars.length; i++) {
            if (textChars[i] == '#' && i + 1 < textChars.length && textChars[i + 1] == '@') {
                pageStart = (short) (i + 2);
                break;
            } else {
                hasPortrait = true;
                speakerName = new StringBuffer().append(speakerName).append(textChars[i]).toString();
            }
        }
        // With no "#@" marker, pageStart stays 0, so the whole array is body text and any
        // collected name is dropped.
        if (pageStart == 0) {
            speakerName = "";
            hasPortrait = false;
        }

        if (hasPortrait) {
            short[] portrait_coord = null;
            String speakerName = this.speakerName;
            // This one name literal resolves to the player character's sprite position; other
            // names are looked up first among actors, then among creatures.
            if (speakerName.equals("加西亚")) {
                portrait_coord = new short[2];
                PlayerCharacter player = PlayerCharacter.getInstance();
                portrait_coord[0] = player.getSpriteX();
                portrait_coord[1] = player.getSpriteY();
            } else {
                Actor friend = ActorRegistry.getInstance().findActor(speakerName);
                if (friend != null) {
                    portrait_coord = new short[2];
                    // The actor's position is taken from hit box entries 6 and 2; computeHitBox is
                    // called once for each coordinate.
                    portrait_coord[0] = friend.computeHitBox()[6];
                    portrait_coord[1] = friend.computeHitBox()[2];
                } else {
                    Creature enemy = ActorRegistry2.getInstance().findByName(speakerName);
                    if (enemy != null) {
                        portrait_coord = enemy.computeCenter();
                    }
                }
            }
            // World coordinates become screen coordinates by subtracting the camera position
            // before the cached effect is started at them.
            if (portrait_coord != null) {
                Camera camera = Camera.getInstance();
                CursorSprite cs = hudRenderer.getCachedEffect((byte) 1);
                if (cs != null) {
                    cs.play(
                            type,
                            (short) (portrait_coord[0] - camera.getX()),
                            (short) (portrait_coord[1] - camera.getY()),
                            (short) -1);
                }
            } else {
                // No matching character was found, so draw skips the portrait effect.
                hasPortrait = false;
            }
        }

        // Opens the box at the first typewriter step; nextPageStart was reset to 0 above, so the
        // first draw reveals a single character.
        active = true;
        finished = false;
    }

    /** 是否关闭 */
    public final boolean isClosed() {
        if (active == false)
            return true;
        return false;
    }

    /** 翻页：先显示完当前页，再跳到下一页，全部显示完后关闭 */
    private void advancePage() {
        // Three-step cycle on each press: a page still typing is completed at once; a completed
        // page moves to the next one; after the final page the box closes.
        if (!atPageEnd) {
            atPageEnd = true;
        } else if (!finished) {
            // Typing resumes from where the full page stopped, because draw left nextPageStart at
            // the first character not shown.
            pageStart = nextPageStart;
            atPageEnd = false;
        } else {
            active = false;
        }
    }

    /**
     * 设置对话框文本
     */
    public final void setText(String text) {
        this.text = text;
        visible = true;
        isMenu = false;
    }

    /**
     * animFrames is not read; the bubble always gets 21, which draw counts down so the bubble
     * shows for 20 frames before hiding itself.
     */
    public final void showText(String text, int animFrames) {
        setText(text);
        appearTimer = 1;
        appearTimer += 20;
    }

    /**
     * 从短数组编码直接设置对话文本
     * 
     * @param textArr 文本的short编码数组
     */
    public final void setTextFromCodes(short[] textArr) {
        text = null;
        text = ResourceLoader.shortsToString(textArr, 2, textArr.length);
        visible = true;
        isMenu = false;
    }

    /** 是否隐藏 */
    public final boolean isHidden() {
        if (visible == false)
            return true;
        return false;
    }

    /**
     * 绘制对话框文本气泡
     */
    private void drawTextBox(Graphics g) {
        // Wraps text into rows of textCols characters, centres the bubble on screen and tiles the
        // 8 to 15 frame parts around it.
        if (text == null)
            return;
        String line = text;
        boolean needWrap = (line.length() > textCols) ? true : false;
        int rows = 0;
        byte charsPerLine = textCols;
        if (needWrap) {
            int length = line.length();
            // Ceiling division by subtraction; e.g. 25 characters with textCols 15 gives 25 - 15 =
            // 10 > 0, then 10 - 15 = -5, so 2 rows.
            do {
                rows++;
            } while ((length -= textCols) > 0);
            charsPerLine = textCols;
        } else {
            charsPerLine = (byte) line.length();
            rows = 1;
        }
        // 气泡的逻辑宽高
        final int bubbleWidth = charsPerLine * charWidth + 2 * 3;
        final int bubbleHeight = rows * (lineHeight + 1) + 2 * 3;
        // 居中
        int borderX = (Game.screenWidth - bubbleWidth) / 2;
        int borderY = (Game.screenHeight - bubbleHeight) / 2;
        // 划定裁剪区域
        g.setClip(borderX, borderY, bubbleWidth, bubbleHeight);
        // 填充气泡背景
        g.setColor(COLOR_CREAM);
        g.fillRect(borderX, borderY, bubbleWidth, bubbleHeight);
        // 设置颜色为边框颜色
        g.setColor(COLOR_BORDER);
        // 换行输出文本
        line = text;
        // Each pass draws up to charsPerLine characters centred on the screen middle and then
        // drops them from line; the final row is drawn whole.
        for (int row = 0; row < rows; row++) {
            if (charsPerLine >= line.length()) {
                // 居中
                g.drawString(line, Game.screenHalfWidth, borderY + 3 + row * (lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(line.substring(0, charsPerLine), Game.screenHalfWidth, borderY + 3 + row * (lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
                line = line.substring(charsPerLine, line.length());
            }
        }
        // draw border
        int startX = borderX - frame.getPartWidth(8);
        int startY = borderY - frame.getPartHeight(9);
        int endX = borderX + bubbleWidth;
        int endY = startY + frame.getPartHeight(9) + bubbleHeight;
        frame.drawPart(g, 8, startX, startY);
        frame.drawPart(g, 10, endX, startY);
        frame.drawPart(g, 13, startX, endY);
        frame.drawPart(g, 15, endX, endY);
        // Tiles the top and bottom edges; the last tile is pulled back to end exactly at endX, so
        // it overlaps its neighbour rather than running past the corner.
        while (true) {
            frame.drawPart(g, 9, borderX, startY);
            frame.drawPart(g, 14, borderX, endY);
            borderX = borderX + frame.getPartWidth(9);
            if (borderX >= endX)
                break;
            else if ((borderX + frame.getPartWidth(9)) > endX)
                borderX = endX - frame.getPartWidth(9);
        }
        // Same tiling down the left and right sides, using the height of part 11.
        while (true) {
            frame.drawPart(g, 11, startX, borderY);
            frame.drawPart(g, 12, endX, borderY);
            borderY = borderY + frame.getPartHeight(11);
            if (borderY >= endY)
                break;
            else if ((borderY + frame.getPartHeight(11)) > endY)
                borderY = endY - frame.getPartHeight(11);
        }
    }

    /**
     * 设置菜单标题和选项文本
     */
    public final void setMenu(String str, String[] items) {
        // Only the title and items change here; selectedIndex, visible and isMenu keep their
        // values, unlike setMenuEncoded.
        text = str;
        this.items = null;
        this.items = items;
    }

    /**
     * 从全部选项中按下标挑选菜单选项（标题被清空）
     */
    public final void setMenuIndexed(String str, String[] allItems, byte[] selectedItems) {
        // Leaves the title empty and copies items in the order given by selectedItems, whose
        // values index allItems.
        text = null;
        this.items = null;
        this.items = new String[selectedItems.length];
        for (byte i = 0; i < items.length; i++) {
            items[i] = allItems[selectedItems[i]];
        }
    }

    /**
     * 从short数组编码设置菜单内容
     * 
     * @param strArr 菜单编码数组 格式：选项数 + [标题长度 + 标题内容] + [各选项长度 + 各选项内容]
     */
    public final void setMenuEncoded(short[] strArr) {
        // Layout when strArr[0] > 0: strArr[0] items follow, each as a length then that many
        // codes, with the first length at index 1. When strArr[0] is negative, -strArr[0] - 1
        // items follow a title whose length is strArr[1] and whose codes begin at index 2.
        text = null;
        this.items = null;
        int i = 2; // 内容从下标2开始
        // 优先读入标题字符串
        if (strArr[0] > 0) {
            this.items = new String[strArr[0]];
        } else {
            this.items = new String[(-strArr[0]) - 1];
            // 从short[]转String
            text = ResourceLoader.shortsToString(strArr, 2, 2 + strArr[1]);
            // Moves i past the title codes and the next length slot; e.g. a title length of 4
            // gives i = 2 + 5 = 7, so the first item's length is read at index 6.
            i += (strArr[1] + 1);
        }
        // 读入菜单选项字符串
        for (byte j = 0; j < this.items.length; j++) {
            // i always points at an item's first code and i - 1 at its length, so each step skips
            // the codes plus the next length slot.
            items[j] = ResourceLoader.shortsToString(strArr, i, i + strArr[i - 1]);
            i += (1 + strArr[i - 1]);
        }

        // A fresh menu starts at the first item and switches draw to menu mode.
        selectedIndex = 0;
        visible = true;
        isMenu = true;
    }

    /**
     * 动态修改菜单中第4个选项的文本（index参数未使用）
     */
    public final void setMenuItemText(String text, int index) {
        // Writes directly into the current items array at slot 3, so the menu must already have at
        // least four items.
        this.items[3] = text;
    }

    /**
     * 处理方向键导航
     * 
     * @param keyState 按键状态码
     * @return true=确认或取消
     */
    public final boolean handleKey(int keyState) {
        // Key codes 4 and 1024 move the selection back and 256 and 2048 move it forward, both
        // wrapping at the ends; 32 and 16384 close the menu and return true. Any other code
        // changes nothing and returns false.
        switch (keyState) {
            case 4:
            case 1024:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = (byte) (items.length - 1);
                }
                break;
            case 256:
            case 2048:
                selectedIndex++;
                if (selectedIndex >= items.length) {
                    selectedIndex = 0;
                }
                break;
            case 32:
            case 16384:
                visible = false;
                isMenu = false;
                return true;
        }
        return false;
    }

    /** 获取当前选中的菜单项索引 */
    public final byte getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * 绘制带菜单的框（文本+菜单）
     */
    public final void drawMenu(Graphics g, int ySelect) {
        // The title wraps exactly as in drawTextBox, and the menu items follow it one per row
        // beneath it.
        String line = text;
        int rows_text = 0;
        int rows_choice = 0;
        byte charsPerLine = 0;
        if (line != null) {
            rows_text++;
            boolean needWrap = (line.length() > textCols) ? true : false;
            if (needWrap) {
                charsPerLine = textCols;
                int length = line.length();
                rows_text = 0;
                do {
                    rows_text++;
                } while ((length -= textCols) > 0);
            } else {
                charsPerLine = (byte) line.length();
            }
        }
        line = null;
        rows_choice = items.length;
        int rows = rows_text + rows_choice;
        // 计算气泡的逻辑宽高
        int bubbleWidth = Game.charWidth * charsPerLine;
        for (byte i = 0; i < items.length; i++) {
            int tempW = Game.font.stringWidth(items[i]);
            if (bubbleWidth < tempW) {
                bubbleWidth = tempW;
            }
        }
        bubbleWidth += 2 * 3;
        final int bubbleHeight = rows * (lineHeight + 1) + 2 * 3;
        // 对话框居中
        int borderX = (Game.screenWidth - bubbleWidth) / 2;
        int borderY = (Game.screenHeight - bubbleHeight) / 2;
        // 划定裁剪区域
        g.setClip(borderX, borderY, bubbleWidth, bubbleHeight);
        // 填充气泡背景
        g.setColor(COLOR_CREAM);
        g.fillRect(borderX, borderY, bubbleWidth, bubbleHeight);

        // 绘制菜单项选中状态
        // 选中行背景为红色
        g.setColor(0xDC0202);
        // The selection bar is placed by ySelect counted past the title rows, at the same 3-pixel
        // top padding the text uses.
        g.fillRect(borderX, borderY + (ySelect + rows_text) * (lineHeight + 1) + 3, bubbleWidth, lineHeight + 1);
        // 设置颜色为边框颜色
        g.setColor(COLOR_BORDER);
        // 换行输出文本
        line = text;
        int row = 0;
        for (; row < rows_text; row++) {
            if (charsPerLine >= line.length()) {
                // 居中
                g.drawString(line, Game.screenHalfWidth, borderY + 3 + row * (lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(line.substring(0, charsPerLine), Game.screenHalfWidth, borderY + 3 + row * (lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
                line = line.substring(charsPerLine, line.length());
            }
        }

        // Rows continue from the title's last row, so row - rows_text is the item index.
        for (; row < rows; row++) {
            // 选中项用白色
            if (row - rows_text == ySelect) {
                // The selected item is drawn white on the red bar, and the border colour is
                // restored for the items after it.
                g.setColor(0xFFFFFF);
                g.drawString(items[row - rows_text], Game.screenHalfWidth, borderY + 3 + row * (lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
                g.setColor(COLOR_BORDER);
            } else
                g.drawString(items[row - rows_text], Game.screenHalfWidth, borderY + 3 + row * (lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
        }
        // draw border
        int startX = borderX - frame.getPartWidth(8);
        int startY = borderY - frame.getPartHeight(9);
        int endX = borderX + bubbleWidth;
        int endY = startY + frame.getPartHeight(9) + bubbleHeight;
        frame.drawPart(g, 8, startX, startY);
        frame.drawPart(g, 10, endX, startY);
        frame.drawPart(g, 13, startX, endY);
        frame.drawPart(g, 15, endX, endY);
        while (true) {
            frame.drawPart(g, 9, borderX, startY);
            frame.drawPart(g, 14, borderX, endY);
            borderX = borderX + frame.getPartWidth(9);
            if (borderX >= endX)
                break;
            else if ((borderX + frame.getPartWidth(9)) > endX)
                borderX = endX - frame.getPartWidth(9);
        }
        while (true) {
            frame.drawPart(g, 11, startX, borderY);
            frame.drawPart(g, 12, endX, borderY);
            borderY = borderY + frame.getPartHeight(11);
            if (borderY >= endY)
                break;
            else if ((borderY + frame.getPartHeight(11)) > endY)
                borderY = endY - frame.getPartHeight(11);
        }
    }

    /**
     * 从资源文件加载文本内容（用于滚动文本页面）
     * 
     * @param path  资源文件路径
     * @param wid   文字换行宽度
     * @param hight 可视窗口高度（超出部分需滚动查看）
     */
    public final void loadTextResource(String path, int wid, int hight) {
        // Reads the whole resource in one read sized by available(), decodes it as UTF-8 and wraps
        // it into items. The page can scroll until its last line reaches the bottom of a window of
        // height hight.
        String str = null;
        InputStream is = getClass().getResourceAsStream(path);
        try {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            str = new String(buffer, "UTF-8");
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        items = ResourceLoader.wrapText(str, wid);
        // Content height minus window height; zero or negative means everything fits, which
        // resetScroll and handleScrollKey treat as no scrolling.
        scrollMax = (short) (Game.lineHeight * items.length - hight);
    }

    /**
     * 重置滚动位置到起始点（scrollOffset=-40为负，表示滚动到顶部以下）
     * 
     * @param wid 文字换行宽度（未使用）
     * @param hei 可视窗口高度（未使用）
     */
    public final void resetScroll(int wid, int hei) {
        // Starts 40 pixels below the top so the first line scrolls into view, unless the text
        // fits, in which case it is pinned at 0.
        scrollPause = 0;
        scrollOffset = -40;
        if (scrollMax <= 0) {
            scrollOffset = 0;
        }
    }

    /**
     * 直接设置滚动偏移量
     * 
     * @param scrollY 滚动偏移量（像素）
     */
    public final void setScrollPosition(int scrollY) {
        // Here the limit is the full content height, so the text can scroll until its last line
        // leaves the top.
        scrollMax = (short) (Game.lineHeight * items.length);
        // Puts the first line scrollY - lineHeight pixels down; e.g. scrollY 100 and lineHeight 16
        // gives offset -84.
        scrollOffset = (short) (-(scrollY - Game.lineHeight));
    }

    /**
     * 执行单帧自动滚动逻辑
     * 
     * @return true=已滚动到最大值（滚动完成），false=仍在滚动中
     */
    public final boolean stepScroll() {
        // Moves one pixel per call; the caller can stop once true is returned.
        scrollOffset++;
        if (scrollOffset >= scrollMax)
            return true;
        return false;
    }

    /**
     * 处理滚动时的用户按键交互：上/左回滚3像素，下/右前进3像素，其他键抵消本帧的自动滚动
     */
    public final void handleScrollKey() {
        // First applies one pixel of automatic movement chosen by scrollPause: forward when it is
        // 0, and back when it is 20 at the end. Nothing moves while it is ramping between those
        // values. The key code then adjusts the offset further.
        final int IS_TOP = 1;
        final int IS_MIDDLE = 2;
        final int IS_BOTTOM = 3;
        int isTop = 0;
        if (scrollMax <= 0) {
            scrollOffset = 0;
            isTop = IS_TOP;
        } else if (scrollPause == 0) {
            scrollOffset++;
            isTop = IS_MIDDLE;
        } else if (scrollPause == 20) {
            scrollOffset--;
            isTop = IS_BOTTOM;
        }

        switch (Game.keyState) {
            case 4:
            case 1024:
                // Stepping back 3 pixels only happens when at least 3 remain, so a non-negative
                // offset does not go below 0.
                if (scrollOffset >= 3)
                    scrollOffset -= 3;
                break;
            case 256:
            case 2048:
                if (isTop != IS_TOP && scrollOffset < scrollMax)
                    scrollOffset += 3;
                break;
            case 16:
            case 32:
            case 64:
            case 4096:
            case 8192:
            case 16384:
            case 65536:
                // These codes undo this call's automatic pixel, holding the page still while they
                // are pressed.
                if (isTop == IS_MIDDLE)
                    scrollOffset--;
                else if (isTop == IS_BOTTOM)
                    scrollOffset++;
                break;
        }
    }

    /**
     * 绘制滚动文本（配合stepScroll/handleScrollKey使用）
     * 
     * @param g           Graphics上下文
     * @param x           X绘制坐标
     * @param y           Y绘制坐标
     * @param wid         绘制宽度
     * @param hight       绘制高度
     * @param ySelectItem 未使用
     */
    public final void drawScrollText(
            Graphics g,
            int x,
            int y,
            int wid,
            int hight,
            int ySelectItem) {
        // Each line sits lineHeight below the last, shifted up by scrollOffset, and the clip hides
        // anything outside the window.
        g.setColor(0xFFFFFF);
        g.setClip(x, y, wid, hight);

        for (int i = 0; i < items.length; i++) {
            g.drawString(items[i], x, y + Game.lineHeight * i - scrollOffset, 0);
        }

        // Counts up to 20 while resting at the end and back down once the offset is at 0, which
        // drives the pauses in handleScrollKey.
        if (scrollOffset >= scrollMax && scrollPause < 20) {
            scrollPause++;
        } else if (scrollOffset == 0 && scrollPause > 0) {
            scrollPause--;
        }
    }

    /**
     * 处理对话框专属按键行为
     * 
     * @param keyboardState 按键状态码
     */
    public final void handleKeyAction(int keyboardState) {
        // Codes 32 and 16384 advance the speech box and then fall through, so like 32768 they also
        // hide a plain text bubble; an open menu is left alone. Codes 256 and 2048 only advance
        // the speech box.
        switch (keyboardState) {
            case 32:
            case 16384:
                advancePage();
            case 32768:
                if (!isMenu) {
                    visible = false;
                    text = null;
                }
                break;

            case 256:
            case 2048:
                advancePage();
                break;
        }
    }

    /**
     * 绘制对话框、名字框及提示框
     */
    public final void draw(Graphics g) {
        // Each draw call paints the speech box, then the name box when there is a speaker, then
        // reveals the body from pageStart.
        if (active) {
            if (hasPortrait) {
                CursorSprite cs = HudRenderer.getInstance().getCachedEffect((byte) 1);
                if (cs != null)
                    cs.draw(g, 0, 0);
            }

            short start = pageStart;

            char[] cs = textChars;


            // The speech box uses frame parts 0 to 7: corners 0, 2, 5 and 7, top and bottom edges
            // 1 and 6, and sides 3 and 4.
            int bubbleWidth = colCount * charWidth + 2 * 3;
            int bubbleHeight = rowCount * (lineHeight + 1) + 2 * 3;
            int borderX = boxX + frame.getPartWidth(0);
            int borderY = boxY + frame.getPartHeight(1);
            g.setColor(COLOR_CREAM);
            g.setClip(borderX, borderY, bubbleWidth, bubbleHeight);
            g.fillRect(borderX, borderY, bubbleWidth, bubbleHeight);

            int startY = borderY - frame.getPartHeight(1) + frame.getPartHeight(0);
            int endX = borderX + bubbleWidth;
            int endY = borderY + bubbleHeight;
            frame.drawPart(g, 0, boxX, boxY);
            frame.drawPart(g, 2, endX, boxY);
            frame.drawPart(g, 5, boxX, endY);
            frame.drawPart(g, 7, endX, endY);
            while (true) {
                frame.drawPart(g, 1, borderX, boxY);
                frame.drawPart(g, 6, borderX, endY);
                borderX = borderX + frame.getPartWidth(1);
                if (borderX >= endX)
                    break;
                else if ((borderX + frame.getPartWidth(1)) > endX)
                    borderX = endX - frame.getPartWidth(1);
            }
            while (true) {
                frame.drawPart(g, 3, boxX, startY);
                frame.drawPart(g, 4, endX, startY);
                startY = startY + frame.getPartHeight(3);
                if (startY >= endY)
                    break;
                else if ((startY + frame.getPartHeight(3)) > endY)
                    startY = endY - frame.getPartHeight(3);
            }

            // An empty name skips the name box, but the string is still drawn below, which shows
            // nothing.
            if (!speakerName.equals("")) {
                bubbleWidth = 20 + Game.font.stringWidth(speakerName);
                bubbleHeight = lineHeight + 4;
                borderX = nameBoxX + frame.getPartWidth(8);
                borderY = nameBoxY;
                // The clip and fill are 10 pixels left of and 2 pixels above nameX and nameY,
                // matching the offsets layout added.
                g.setClip(nameX - 10, nameY - 2, bubbleWidth, bubbleHeight);
                g.fillRect(nameX - 10, nameY - 2, bubbleWidth, bubbleHeight);

                startY = borderY + frame.getPartHeight(8);
                endX = borderX + bubbleWidth;
                endY = borderY + frame.getPartHeight(9) + bubbleHeight;
                frame.drawPart(g, 8, nameBoxX, nameBoxY);
                frame.drawPart(g, 10, endX, nameBoxY);
                frame.drawPart(g, 13, nameBoxX, endY);
                frame.drawPart(g, 15, endX, endY);
                while (true) {
                    frame.drawPart(g, 9, borderX, nameBoxY);
                    frame.drawPart(g, 14, borderX, endY);
                    borderX = borderX + frame.getPartWidth(9);
                    if (borderX >= endX)
                        break;
                    else if ((borderX + frame.getPartWidth(9)) > endX)
                        borderX = endX - frame.getPartWidth(9);
                }
                while (true) {
                    frame.drawPart(g, 11, nameBoxX, startY);
                    frame.drawPart(g, 12, endX, startY);
                    startY = startY + frame.getPartHeight(11);
                    if (startY >= endY)
                        break;
                    else if ((startY + frame.getPartHeight(11)) > endY)
                        startY = endY - frame.getPartHeight(11);
                }

            }

            g.setColor(COLOR_BORDER);
            // Resets the clip left by the box fills so the name and the body text are not cut off.
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.drawString(speakerName, nameX, nameY, 0);

            // 逐字显示：每帧多显示一个字符，中途跳出时不标记页尾
            outer: {
                // Walks the page's grid cells from pageStart; reaching the end of textChars marks
                // both the page and the whole text as finished.
                for (byte i = 0; i < rowCount; i++) {
                    for (byte j = 0; j < colCount; j++) {
                        if (start >= cs.length) {
                            atPageEnd = true;
                            finished = true;
                            break outer;
                        }

                        switch (cs[start]) {
                            case '#': {
                                // "#b" and "#r" change the text colour, and j-- makes the
                                // two-character escape take no column; any other character after
                                // '#' just draws the '#'.
                                switch (cs[start + 1]) {
                                    case 'b':
                                        g.setColor(COLOR_BORDER);
                                        start++;
                                        j--;
                                        break;
                                    case 'r':
                                        g.setColor(0xFF0000);
                                        start++;
                                        j--;
                                        break;
                                    case '@':
                                        break;
                                    default:
                                        g.drawString(new StringBuffer().append("").append(cs[start]).toString(),
                                                textX + charWidth * j,
                                                textY + i * (lineHeight + 1),
                                                0);
                                        break;
                                }
                                break;
                            }
                            default:
                                g.drawString(new StringBuffer().append("").append(cs[start]).toString(),
                                        textX + charWidth * j,
                                        textY + i * (lineHeight + 1),
                                        0);
                                break;
                        }

                        start++;

                        // Once the page is complete, every visible character is drawn and
                        // nextPageStart tracks where the next page begins. Otherwise drawing stops
                        // one character past the previous frame's stop, giving the typewriter
                        // effect.
                        if (atPageEnd) {
                            nextPageStart = start;
                        } else if (start > nextPageStart) {
                            nextPageStart = start;
                            break outer;
                        }
                    }
                }

                // The loop ran through every row and column without breaking, so the page is full.
                atPageEnd = true;
                if (start >= cs.length)
                    finished = true;
            }

        }

        if (visible) {
            // A count of 1 means the last of the showText frames has been drawn, so the bubble is
            // hidden now instead of drawn again.
            if (appearTimer == 1) {
                appearTimer = 0;
                visible = false;
                text = null;
            } else {
                if (appearTimer > 0)
                    appearTimer--;

                if (isMenu) {
                    this.drawMenu(g, this.selectedIndex);
                } else {
                    this.drawTextBox(g);
                }
            }
        }
    }
}
