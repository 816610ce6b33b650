import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏内菜单
public final class GameMenu {
	private PlayerCharacter player;
	private HudRenderer hud;

	private Image digitImage;
	private Image secondaryIcons;
	private Image numberIcons;
	private byte cellWidth, cellHeight;

	private ActorManager inventory = ActorManager.getInstance();
	private Item[] items;

	private Sprite backSprite; // 背景面板
	private Sprite cursorSprite; // 界面图块
	private CursorSprite pointer; // 指针动画

	// 菜单状态
	private byte parentMenu = 0;
	private byte menuState = 0;
	/**
	 * -1 to -4 select equipment slots in the backpack; in the shop, negative values select goods.
	 */
	private byte selectedIndex = 0; // 当前选中项
	private byte subState;
	private byte subIndex = 0;

	private String[] labels;
	/**
	 * Per-screen numbers loaded from a .ui file. Several entries are overwritten at run time with
	 * counters and saved state.
	 */
	private short[] layout;

	/**
	 * Set when the job preview changes, so the preview skill plays once more.
	 */
	private boolean previewSkillPending = true;

	// 界面坐标
	private short originX = 0;
	private short originY = 0;

	// 菜单文本内容
	private static String[] mainMenuLabels = { "物品", "状态", "技能", "秘笈", "系统" };
	private static String[] specialMenuLabels = { "双倍礼包", "快速升级", "神兵套装", "兑换金币", "返回" };
	private static String[] shopMenuLabels = { specialMenuLabels[0], specialMenuLabels[1], specialMenuLabels[2],
			specialMenuLabels[3], "购买神兽" };
	private static String[] systemMenuLabels = { "保存", "读取", "音量", "任务信息", "退出" };

	private static String[] itemActionLabels = { "使用", "快捷", "丢弃", "取消", "装备", "说明", "卸下" };
	private static String[] keypadLabels = { " 7 ", " * ", " 9 ", " # " };

	// 各类物品可用的操作，取值为 itemActionLabels 的下标
	private static byte[][] itemActionTable = { {}, {}, { 2, 3 }, { 4, 5, 2, 3 }, { 4, 5, 2, 3 }, { 4, 5, 2, 3 },
			{ 4, 5, 2, 3 }, { 0, 5, 2, 1, 3 }, { 0, 5, 2, 1, 3 }, { 5, 3 } };

	/**
	 * Also marks the job screen as open.
	 */
	private boolean shopOpen = false;

	// 转职界面中各职业预览时设置给角色的索引
	private static final byte[] jobWeapons = { 12, 11, 10 };

	// ===================== 构造与入口 =====================

	public GameMenu(Image digitImage, byte cellWidth, byte cellHeight, HudRenderer hud) {
		this.player = PlayerCharacter.getInstance();
		this.hud = hud;
		this.digitImage = digitImage;
		try {
			numberIcons = Image.createImage("/ui/num1.png");
			secondaryIcons = Image.createImage("/ui/num2.png");
		} catch (IOException error) {
			error.printStackTrace();
		}
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;

		backSprite = new Sprite("/ui/ui_back");
		short[] panelRect = backSprite.getFrameRect(0);
		// Centers the panel, using entries 6 and 7 of the frame rect as its width and height.
		// Example: a 176 px panel on a 240 px screen gives originX 32.
		originX = (short) ((Game.screenWidth - panelRect[6]) >> 1);
		originY = (short) ((Game.screenHeight - panelRect[7]) >> 1);
	}

	public final void openMenu(int menuId) {
		parentMenu = (byte) menuId;
		cursorSprite = hud.getUiSprite((byte) 0);
		pointer = hud.getCachedEffect((byte) 0);
		hud.setCacheEnabled(false);
		switchMenu(menuId);
		// Opening straight into state 4 skips the slide: pointer mode 1 draws the list at once,
		// with the first row selected.
		if (menuState == 4) {
			selectedIndex = 0;
			pointer.setMode(1);
		}
		ParticleEffect.getInstance().setActive(false);
	}

	// 直接打开指定计费项的短信购买界面
	public final boolean selectPurchase(int index) {
		if (!Game.optionC && SmsSender.isAvailable(index)) {
			selectedIndex = (byte) index;
			openMenu(10);
			return true;
		}
		return false;
	}

	/**
	 * Undoes what openMenu changed and drops the screen's resources.
	 */
	private void closeMenu() {
		Game.screenState = 2;
		labels = null;
		pointer = null;
		cursorSprite = null;
		hud.setCacheEnabled(true);
		ParticleEffect.getInstance().setActive(true);
		System.gc();
	}

	// ===================== 子菜单切换与初始化 =====================

	private void switchMenu(int newState) {
		labels = null;
		// Leaving state 1 or 2 puts back the collider offset and cell saved in layout[0..3]. This
		// must run before layout is replaced below.
		switch (menuState) {
		case 1:
		case 2:
			Collider collider = player.getMovement();
			collider.setCell(layout[2], (byte) layout[3]);
			collider.setOffset(layout[0], layout[1]);
			break;
		case 10:
			SmsSender.getInstance().reset();
			break;
		default:
			break;
		}

		byte previousState = menuState;
		menuState = (byte) newState;
		subState = subIndex = 0;
		layout = null;
		layout = ResourceLoader.readShortArray("/ui/ui_menu" + newState + ".ui");

		// On entering state 1 or 2, the file's layout[2] and layout[3] give the preview offset.
		// layout[0..3] are then reused to hold the previous offset and cell. The drawing code
		// never reads these four entries, because stats 0, 1 and 3 are skipped.
		if (newState == 1 || newState == 2) {
			Collider collider = player.getMovement();
			layout[0] = collider.getOffsetX();
			layout[1] = collider.getOffsetY();
			collider.setOffset(layout[2], layout[3]);
			layout[2] = collider.getCellRow();
			layout[3] = collider.getCellCol();
			collider.setCell((short) 0, (byte) 0);
		}

		switch (menuState) {
		case 0:
			pointer.setMode(1);
			break;
		case 1:
			pointer.setMode(0);
			// 加载物品
			Vector itemVector = inventory.getItems();
			items = new Item[itemVector.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = (Item) itemVector.elementAt(i);
			}
			break;
		case 2:
			// layout[28] holds the unspent points and layout[29] onward the pending value of each
			// base stat. Each pending value is raised to at least the current base value.
			layout[28] = player.getStatPoints();
			short[] baseStats = player.getBaseStats();
			for (byte i = 0; i < baseStats.length; i++) {
				if (layout[29 + i] < baseStats[i]) {
					layout[29 + i] = baseStats[i];
				}
			}
			break;
		case 3:
			// 技能
			if (Game.optionE) {
				closeMenu();
				DialogBox.getInstance().showText("暂时不能使用这项功能", 20);
			} else {
				pointer.setMode(2);
				secondaryIcons = null;
				try {
					secondaryIcons = Image.createImage("/ui/skill_ico.png");
				} catch (IOException error) {
					error.printStackTrace();
				}
				labels = ResourceLoader.readStringArray("/ui/skill_str.ui");
			}
			break;
		case 4:
		case 5:
			pointer.setMode(3);
			break;
		case 6:
		case 7:
			pointer.setMode(6);
			labels = Game.loadCredentials(true);
			// Centers two text lines in a slot of height layout[11]. Because >> binds looser than
			// + and -, this is (h - 2 * lineHeight + 1) / 2. Example: h 40 and lineHeight 14 give
			// 6.
			int lineOffset = layout[11] - (Game.lineHeight << 1) + 1 >> 1;
			layout[13] = (short) (layout[7] + lineOffset);
			layout[14] = (short) (layout[8] + lineOffset);
			layout[15] = (short) (layout[9] + lineOffset);
			break;
		case 9:
			labels = ResourceLoader.wrapText(hud.getQuestLog(), layout[6]);
			// layout[12] is the largest scroll offset: the text height minus the visible height
			// layout[7]. Zero or less means the text fits. Example: 10 lines of 16 px in a 120 px
			// view give 40.
			layout[12] = (short) (labels.length * Game.lineHeight - layout[7]);
			break;
		case 10:
			SmsSender sender = SmsSender.getInstance();
			// begin must read selectedIndex here, before the reset or remap at the end of this
			// method. Opening state 10 from the main menu resets the index to 0 afterwards.
			sender.begin((selectedIndex));
			labels = ResourceLoader.wrapText(SmsSender.concatStored(), layout[6]);
			layout[12] = (short) (labels.length * Game.lineHeight - layout[7]);
			break;
		default:
			break;
		}

		// A return to state 4 or 10 from any state other than the main menu keeps selectedIndex,
		// so the cursor comes back on the row that was chosen. Index 5 is the billing index used
		// for the beast purchase. It is mapped to 4, the fifth row, only after state 10 has
		// already passed it to SmsSender.begin.
		if ((menuState == 4 || menuState == 10) && previousState != 0) {
			if (selectedIndex == 5) {
				selectedIndex = 4;
				return;
			}
		} else {
			selectedIndex = 0;
		}
	}

	// ===================== 渲染 =====================

	public final void paint(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		backSprite.drawFrame(g, originX, originY, (short) 0);

		switch (menuState) {
		case 0: // 主菜单
			backSprite.drawFrame(g, originX, originY, (short) 1);
			cursorSprite.drawFrame(g, originX, originY, (short) 0);
			drawLabelList(g, mainMenuLabels);
			break;

		case 1: { // 物品栏
			backSprite.drawFrame(g, originX, originY, (short) 1);
			cursorSprite.drawFrame(g, originX, originY, (short) 1);
			// 角色形象
			player.getMovement().draw(g, -originX, -originY);

			short[] equipped = PlayerCharacter.getStats();
			Item selected = getSelectedItem();
			short[] previewStats = player.computeStatsFor(selected);

			// Index into layout for each stat's x, y pair. The entries for stats 0, 1 and 3 are
			// placeholders, since those stats are skipped.
			short[] statOffsets = { 0, 0, 4, 0, 10, 12, 14, 6, 8 };
			for (byte i = 0; i < equipped.length; i++) {
				if (i != 0 && i != 1 && i != 3) {
					if (previewStats == null) {
						ResourceLoader.drawNumber(g, digitImage, equipped[i], originX + layout[statOffsets[i]],
								originY + layout[statOffsets[i] + 1], cellWidth, cellHeight, 1);
					} else {
						// A previewed stat is drawn with digitImage when unchanged, secondaryIcons
						// when higher and numberIcons when lower.
						if (previewStats[i] == equipped[i]) {
							ResourceLoader.drawNumber(g, digitImage, previewStats[i], originX + layout[statOffsets[i]],
									originY + layout[statOffsets[i] + 1], cellWidth, cellHeight, 1);
						} else if (previewStats[i] > equipped[i]) {
							ResourceLoader.drawNumber(g, secondaryIcons, previewStats[i],
									originX + layout[statOffsets[i]], originY + layout[statOffsets[i] + 1], cellWidth,
									cellHeight, 1);
						} else {
							ResourceLoader.drawNumber(g, numberIcons, previewStats[i], originX + layout[statOffsets[i]],
									originY + layout[statOffsets[i] + 1], cellWidth, cellHeight, 1);
						}
					}
				}
			}

			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			short capacity = inventory.getCapacity();

			// 背包只有一排时绘制第二排的占位格
			if (capacity <= 6) {
				for (byte i = 0; i < 6; i++) {
					cursorSprite.drawFrame(g, originX + layout[24] + i * layout[26], originY + layout[25] + layout[27],
							(short) 19);
				}
			}

			// 物品栏绘制
			int i;
			// The grid shows two rows of 6 starting at layout[32]. When the items run out in the
			// first row, i is stepped back so it cannot equal 6, and the second row is skipped.
			for (i = 0; i < 6; i++) {
				if (i + layout[32] >= items.length) {
					i--;
					break;
				}
				if (items[i + layout[32]] != null) {
					inventory.getIconSprite().drawFrame(g, originX + layout[24] + i * layout[26],
							originY + layout[25], items[i + layout[32]].getIcon());
					if (items[i + layout[32]].getCount() > 1 && items[i + layout[32]].kind != 1) {
						ResourceLoader.drawNumber(g, digitImage, items[i + layout[32]].getCount(),
								originX + layout[24] + i * layout[26] + layout[40],
								originY + layout[25] + layout[41], cellWidth, cellHeight, 1);
						g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					}
				}
			}

			if (i == 6) {
				for (; i < 12; i++) {
					if (i + layout[32] >= items.length)
						break;
					if (items[i + layout[32]] != null) {
						inventory.getIconSprite().drawFrame(g, originX + layout[24] + i % 6 * layout[26],
								originY + layout[25] + layout[27], items[i + layout[32]].getIcon());
						if (items[i + layout[32]].getCount() > 1 && items[i + layout[32]].kind != 1) {
							ResourceLoader.drawNumber(g, digitImage, items[i + layout[32]].getCount(),
									originX + layout[24] + i % 6 * layout[26] + layout[40],
									originY + layout[25] + layout[27] + layout[41], cellWidth, cellHeight, 1);
							g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
						}
					}
				}
			}

			// 装备绘制
			Item[] equippedItems = inventory.getEquipped();
			for (byte k = 0; k < 4; k++) {
				if (equippedItems[k] != null) {
					inventory.getIconSprite().drawFrame(g, originX + layout[16 + (k << 1)],
							originY + layout[17 + (k << 1)], equippedItems[k].getIcon());
				}
			}

			// 滚动条更新
			int currentStep = selectedIndex / 6;
			int maxStep = capacity / 6 - 1;
			if (currentStep == 0) {
				cursorSprite.drawFrame(g, originX + layout[36], originY + layout[37], (short) 18);
			} else if (currentStep == maxStep) {
				cursorSprite.drawFrame(g, originX + layout[38], originY + layout[39], (short) 18);
			} else {
				int offsetY = (layout[39] - layout[37]) / maxStep * currentStep;
				cursorSprite.drawFrame(g, originX + layout[38], originY + layout[37] + offsetY, (short) 18);
			}

			// Negative selections -1 to -4 are the four equipment slots, drawn at layout[16 + 2k]
			// and layout[17 + 2k].
			switch (selectedIndex) {
			case -1:
				pointer.draw(g, -(originX + layout[16]), -(originY + layout[17]));
				break;
			case -2:
				pointer.draw(g, -(originX + layout[18]), -(originY + layout[19]));
				break;
			case -3:
				pointer.draw(g, -(originX + layout[20]), -(originY + layout[21]));
				break;
			case -4:
				pointer.draw(g, -(originX + layout[22]), -(originY + layout[23]));
				break;
			default:
				// Selections past the first visible row sit in the second row.
				if (selectedIndex > layout[32] + 5) {
					pointer.draw(g, -(originX + layout[24] + selectedIndex % 6 * layout[26]),
							-(originY + layout[25] + layout[27]));
				} else {
					pointer.draw(g, -(originX + layout[24] + selectedIndex % 6 * layout[26]),
							-(originY + layout[25]));
				}
				break;
			}

			// 物品名称
			g.setClip(originX + layout[28], originY + layout[29], layout[30], layout[31]);
			g.setColor(0xFFFFFF);
			if (selected == null) {
				g.drawString("", originX + layout[28] - layout[34], originY + layout[29], 0);
			} else {
				g.drawString(selected.getName(), originX + layout[28] - layout[34], originY + layout[29], 0);
			}

			switch (subState) {
			case 0:
				break;
			case 1:
				DialogBox.getInstance().drawMenu(g, subIndex);
				break;
			case 2:
				break;
			case 3:
				DialogBox.getInstance().drawMenu(g, subIndex);
				break;
			case 4:
				DialogBox.getInstance().drawMenu(g, subIndex);
				break;
			}
			break;
		}

		case 2: // 状态
			cursorSprite.drawFrame(g, originX, originY, (short) 2);
			// 角色形象
			player.getMovement().draw(g, -originX, -originY);

			short[] mainStats = PlayerCharacter.getStats();
			short[] wearStats = player.computeStats(layout[29], layout[30], layout[31], layout[32]);
			short[] statOffsets = { 0, 0, 4, 0, 8, 10, 14, 6, 12 };

			for (byte i = 0; i < mainStats.length; i++) {
				if (i != 0 && i != 1 && i != 3) {
					if (wearStats[i] == mainStats[i]) {
						ResourceLoader.drawNumber(g, digitImage, wearStats[i],
								originX + layout[statOffsets[i]], originY + layout[statOffsets[i] + 1], cellWidth,
								cellHeight, 1);
					} else {
						ResourceLoader.drawNumber(g, secondaryIcons, wearStats[i],
								originX + layout[statOffsets[i]], originY + layout[statOffsets[i] + 1], cellWidth,
								cellHeight, 1);
					}
				}
			}

			// 可用属性点
			ResourceLoader.drawNumber(g, digitImage, layout[28], originX + layout[21],
					originY + layout[22], cellWidth, cellHeight, 1);

			short[] baseStats = PlayerCharacter.getBaseStats();
			for (byte i = 0; i < baseStats.length; i++) {
				if (layout[i + 29] == baseStats[i]) {
					ResourceLoader.drawNumber(g, digitImage, layout[i + 29], originX + layout[23],
							originY + layout[i + 24], cellWidth, cellHeight, 1);
				} else {
					ResourceLoader.drawNumber(g, secondaryIcons, layout[i + 29], originX + layout[23],
							originY + layout[i + 24], cellWidth, cellHeight, 1);
				}
			}

			ResourceLoader.drawNumber(g, digitImage, player.getLevel(), originX + layout[34],
					originY + layout[35], cellWidth, cellHeight, 0);
			ResourceLoader.drawNumber(g, digitImage, ActorManager.getInstance().getMoney(), originX + layout[36],
					originY + layout[37], cellWidth, cellHeight, 0);

			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			// The cursor marks the base stat row, whose y is at layout[17 + selectedIndex].
			cursorSprite.drawFrame(g, originX + layout[16], originY + layout[17 + selectedIndex], (short) 20);

			switch (subState) {
			case 0:
				break;
			case 1:
				DialogBox.getInstance().drawMenu(g, subIndex);
				break;
			}
			break;

		case 3: // 技能
			backSprite.drawFrame(g, originX, originY, (short) 1);
			cursorSprite.drawFrame(g, originX, originY, (short) 3);
			byte[] skillLevels = ActionFactory.getInstance().getSkillLevels();
			// Thirteen skills are drawn, and the clip shows one cell of the icon strip. Shifting
			// the image left by i cells puts cell i in the window; with 20 px cells, skill 3 is
			// drawn 60 px to the left.
			for (byte i = 0; i < 13; i++) {
				int x = originX + layout[i << 1];
				int y = originY + layout[(i << 1) + 1];
				g.setClip(x, y, layout[60], layout[61]);
				g.drawImage(secondaryIcons, x - (i * layout[60]), y, 0);
				ResourceLoader.drawNumber(g, digitImage, skillLevels[i], x + layout[62],
						y + layout[63], cellWidth, cellHeight, 1);
			}
			pointer.draw(g, -(originX + layout[selectedIndex << 1] + layout[26]),
					-(originY + layout[(selectedIndex << 1) + 1] + layout[27]));
			ResourceLoader.drawNumber(g, numberIcons, PlayerCharacter.getSkillPoints(), originX + layout[64],
					originY + layout[65], cellWidth, cellHeight, 0);

			g.setClip(originX + layout[30], originY + layout[31], layout[32], layout[33]);
			g.setColor(0xFFFFFF);
			// labels holds two entries per skill: the name at 2i and the description at 2i + 1.
			g.drawString(labels[selectedIndex << 1], originX + layout[30] - layout[67],
					originY + layout[31], 0);

			switch (subState) {
			case 0:
				break;
			case 1:
				DialogBox.getInstance().drawMenu(g, subIndex);
				break;
			case 2:
				DialogBox.getInstance().draw(g);
				break;
			case 3:
				DialogBox.getInstance().drawMenu(g, subIndex);
				break;
			}
			break;

		case 4: // 特殊菜单
			backSprite.drawFrame(g, originX, originY, (short) 1);
			// Pointer mode 1 means the slide has finished and the list is drawn still. Other modes
			// are still animating from the main menu labels.
			if (pointer.getMode() == 1) {
				cursorSprite.drawFrame(g, originX, originY, (short) 0);
				// From save version 40 on, the fifth row buys the beast instead of showing "返回";
				// handleKey checks the same threshold.
				if (Game.saveVersion >= 40) {
					drawLabelList(g, shopMenuLabels);
				} else {
					drawLabelList(g, specialMenuLabels);
				}
			} else if (Game.saveVersion >= 40) {
				paintTransition(g, mainMenuLabels, shopMenuLabels);
			} else {
				paintTransition(g, mainMenuLabels, specialMenuLabels);
			}
			break;

		case 5: // 系统菜单
			backSprite.drawFrame(g, originX, originY, (short) 1);
			if (pointer.getMode() == 1) {
				cursorSprite.drawFrame(g, originX, originY, (short) 0);
				drawLabelList(g, systemMenuLabels);
			} else {
				paintTransition(g, mainMenuLabels, systemMenuLabels);
			}
			break;

		case 6: // 保存
			paintSaveSlots(g, "保存");
			break;

		case 7: // 读取
			paintSaveSlots(g, "读取");
			break;

		case 8: // 音量
			backSprite.drawFrame(g, originX, originY, (short) 1);
			cursorSprite.drawFrame(g, originX, originY, (short) 6);
			g.setColor(0xDCC58F);
			// layout[1] is the number of volume bars, each an x, y, width, height record of four
			// shorts starting at layout[2]. The first selectedIndex bars are filled in the darker
			// color.
			for (int i = 0; i < layout[1]; i++) {
				g.fillRect(layout[2 + (i << 2)] + originX, layout[3 + (i << 2)] + originY,
						layout[4 + (i << 2)], layout[5 + (i << 2)]);
			}
			g.setColor(0x784830);
			for (int i = 0; i < selectedIndex; i++) {
				g.fillRect(layout[2 + (i << 2)] + originX, layout[3 + (i << 2)] + originY,
						layout[4 + (i << 2)], layout[5 + (i << 2)]);
			}
			break;

		case 9:
			// 任务信息
			paintScrollList(g, labels, true);
			break;
		case 10:
			// 短信购买
			paintScrollList(g, labels, false);

			// 菜单选项
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			ResourceLoader.drawOutlinedText(g, "确认", layout[16] + originX, layout[19] + originY, 0xff0000, 0xffffff,
					Graphics.BOTTOM | Graphics.LEFT);
			ResourceLoader.drawOutlinedText(g, "返回", layout[18] + originX, layout[19] + originY, 0x000000, 0xffffff,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 100: // 主菜单反向过渡
		case 101: // 主菜单反向过渡 (系统)
			backSprite.drawFrame(g, originX, originY, (short) 1);
			if (pointer.getMode() == 1) {
				cursorSprite.drawFrame(g, originX, originY, (short) 0);
				drawLabelList(g, mainMenuLabels);
				// The reverse slide returns to the main menu by changing menuState here once the
				// pointer reaches mode 1.
				menuState = 0;
			} else if (menuState == 100) {
				if (Game.saveVersion >= 40) {
					paintTransition(g, shopMenuLabels, mainMenuLabels);
				} else {
					paintTransition(g, specialMenuLabels, mainMenuLabels);
				}
			} else {
				paintTransition(g, systemMenuLabels, mainMenuLabels);
			}
			break;
		}
	}

	// ===================== 输入处理 =====================

	public final void handleKey(int keyCode) {
		switch (menuState) {
		case 0: // 主菜单
			switch (keyCode) {
			case 4:
			case 1024:
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = (byte) (mainMenuLabels.length - 1);
				}
				break;
			case 256:
			case 2048:
				selectedIndex++;
				if (selectedIndex == mainMenuLabels.length) {
					selectedIndex = 0;
				}
				break;
			case 32:
			case 16384:
				// Main menu rows 0 to 4 open states 1 to 5.
				switchMenu(selectedIndex + 1);
				break;
			case 32768:
				closeMenu();
				break;
			}
			break;

		case 1: // 物品栏
			switch (subState) {
			case 0: // 已进入物品栏
				byte previousIndex = selectedIndex;
				switch (keyCode) {
				case 4:
				case 1024:
					// From the first grid row the cursor moves into the equipment slots: columns 0
					// to 2 go to slot -3 and columns 3 to 5 to slot -4.
					switch (selectedIndex) {
					case 0:
					case 1:
					case 2:
						selectedIndex = -3;
						break;
					case 3:
					case 4:
					case 5:
						selectedIndex = -4;
						break;
					case -4:
						selectedIndex = -2;
						break;
					case -3:
						selectedIndex = -1;
						break;
					case -2:
					case -1:
						break;
					default:
						selectedIndex -= 6;
						break;
					}
					break;
				case 256:
				case 2048:
					switch (selectedIndex) {
					case -1:
						selectedIndex = -3;
						break;
					case -2:
						selectedIndex = -4;
						break;
					case -3:
						selectedIndex = 1;
						break;
					case -4:
						selectedIndex = 4;
						break;
					default:
						selectedIndex += 6;
						// Moves one row at a time and stays put if that row is beyond capacity.
						if (selectedIndex >= inventory.getCapacity()) {
							selectedIndex -= 6;
						}
						break;
					}
					break;
				case 16:
				case 4096:
					switch (selectedIndex) {
					case -1:
						selectedIndex = -2;
						break;
					case -2:
						selectedIndex = -1;
						break;
					case -3:
						selectedIndex = -4;
						break;
					case -4:
						selectedIndex = -1;
						break;
					default:
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = 0;
						}
						break;
					}
					break;
				case 64:
				case 8192:
					switch (selectedIndex) {
					case -1:
						selectedIndex = -2;
						break;
					case -2:
						selectedIndex = -1;
						break;
					case -3:
						selectedIndex = -4;
						break;
					case -4:
						selectedIndex = -1;
						break;
					default:
						selectedIndex++;
						if (selectedIndex >= inventory.getCapacity()) {
							selectedIndex--;
						}
						break;
					}
					break;
				case 32:
				case 16384: {
					Item selected = getSelectedItem();
					if (selected != null) {
						if (selected.getRecordIndex() == 4) {
							// 48 cells, eight rows of 6, is the largest backpack.
							if (ActorManager.getInstance().getCapacity() == 48) {
								DialogBox.getInstance().setText("背包已达极限");
							} else {
								subState = 4;
								DialogBox.getInstance()
										.setMenu("扩展一排背包（6格）需要花费3000金币，是否扩展？", new String[] { "是", "否" });
							}
						} else if (selectedIndex >= 0 && itemActionTable[selected.kind].length > 1) {
							subState = 1;
							DialogBox.getInstance().setMenuIndexed(null, itemActionLabels,
									itemActionTable[selected.kind]);
						}
					}
					break;
				}
				case 32768:
					releaseItems();
					return;
				}

				boolean scrolled = previousIndex != selectedIndex;
				ResourceLoader.updateScroll(layout, getSelectedName(true), scrolled, layout[30], 33, 35, 34);
				// 只有背包格子需要翻页
				if (scrolled && selectedIndex >= 0) {
					if (selectedIndex < layout[32]) {
						layout[32] -= 6;
					} else if (selectedIndex > layout[32] + 11) {
						layout[32] += 6;
					}
				}
				break;

			case 1:
				// 物品子菜单
				switch (keyCode) {
				case 4:
				case 1024:
					subIndex--;
					if (subIndex < 0) {
						subIndex = (byte) (itemActionTable[getSelectedItem().kind].length - 1);
					}
					break;
				case 256:
				case 2048:
					subIndex++;
					if (subIndex > itemActionTable[getSelectedItem().kind].length - 1) {
						subIndex = 0;
					}
					break;
				case 32:
				case 16384: {
					Item selected = getSelectedItem();
					byte actionType = itemActionTable[selected.kind][subIndex];
					switch (actionType) {
					case 0: // 使用
						if (selected.use()) {
							if (selected.isBound()) {
								hud.unbindSkill(selected);
							}
							items[selectedIndex] = null;
						}
						if (selected.getRecordIndex() == 7) {
							releaseItems();
							closeMenu();
						} else {
							subIndex = subState = 0;
						}
						break;
					case 2: // 丢弃
						subIndex = subState = 0;
						player.dropItem(selected);
						if (selected.isBound()) {
							hud.unbindSkill(selected);
						}
						// Dropped cells become null here, and releaseItems compacts the grid when
						// the backpack closes.
						items[selectedIndex] = null;
						break;
					case 1: // 快捷
						DialogBox.getInstance().setMenu(null, keypadLabels);
						subIndex = 0;
						subState = 3;
						break;
					case 4: // 装备
						Item[] equippedArr = ActorManager.getInstance().getEquipped();
						// The newly equipped item swaps places with the old one, which goes into
						// the same grid cell and may be null.
						switch (selected.getSlotType()) {
						case 0:
							Item temp = equippedArr[0];
							equippedArr[0] = selected;
							items[selectedIndex] = temp;
							player.getMovement().setWeapon(equippedArr[0].getWeapon());
							break;
						case 1:
							temp = equippedArr[1];
							equippedArr[1] = selected;
							items[selectedIndex] = temp;
							break;
						case 2:
							temp = equippedArr[2];
							equippedArr[2] = selected;
							items[selectedIndex] = temp;
							break;
						case 3:
							temp = equippedArr[3];
							equippedArr[3] = selected;
							items[selectedIndex] = temp;
							break;
						}
						player.refreshStats();
						subIndex = subState = 0;
						break;
					case 3: // 取消
						subIndex = subState = 0;
						break;
					case 5: // 说明
						DialogBox.getInstance().setText(selected.getName());
						subIndex = subState = 0;
						break;
					}
					break;
				}
				case 32768:
					subIndex = subState = 0;
					break;
				}
				break;

			case 2: // 等待提示框关闭
				if (!DialogBox.getInstance().isHidden())
					return;
				subIndex = subState = 0;
				break;

			case 3:
				handleQuickKeyMenu(keyCode);
				break;

			case 4: // 扩展背包菜单
				switch (keyCode) {
				case 32:
				case 16384:
					if (subIndex == 0) {
						ActorManager manager = ActorManager.getInstance();
						if (manager.getMoney() >= 2500) {
							manager.addMoney(-2500);
							manager.addSlots(6);
							DialogBox.getInstance().setText("购买成功");
						} else {
							DialogBox.getInstance().setText("对不起，您的金币不够，请到《秘笈》菜单中“兑换金币”!");
						}
					}
					subIndex = subState = 0;
					break;
				case 4:
				case 256:
				case 1024:
				case 2048:
					if (subIndex == 0) {
						subIndex = 1;
					} else {
						subIndex = 0;
					}
					break;
				case 32768:
					subIndex = subState = 0;
					break;
				}
				break;
			}
			break;

		case 2: // 状态
			switch (subState) {
			case 0:
				switch (keyCode) {
				case 4:
				case 1024:
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = 3;
					}
					break;
				case 256:
				case 2048:
					selectedIndex++;
					if (selectedIndex == 4) {
						selectedIndex = 0;
					}
					break;
				case 64:
				case 8192:
					if (layout[28] > 0) {
						layout[29 + selectedIndex]++;
						layout[28]--;
					}
					break;
				case 16:
				case 4096:
					// A stat cannot go below its current base value, so only points added in this
					// screen can be withdrawn.
					if (layout[29 + selectedIndex] > player.getBaseStats()[selectedIndex]) {
						layout[29 + selectedIndex]--;
						layout[28]++;
					}
					break;
				case 32:
				case 16384:
					if (layout[28] != player.getStatPoints()) {
						DialogBox.getInstance().setMenu("确定这样分配属性点吗？", new String[] { "确定", "取消" });
						subState = 1;
					}
					break;
				case 32768:
					if (layout[28] != player.getStatPoints()) {
						DialogBox.getInstance().setMenu("确定这样分配属性点吗？", new String[] { "确定", "取消" });
						subState = 1;
						// -1 marks that the dialog came from the back key, so closing it also
						// returns to the main menu.
						layout[33] = -1;
					} else {
						switchMenu(0);
					}
					break;
				}
				break;

			case 1:
				switch (keyCode) {
				case 4:
				case 1024:
					subIndex--;
					if (subIndex < 0) {
						subIndex = 1;
					}
					break;
				case 256:
				case 2048:
					subIndex++;
					if (subIndex > 1) {
						subIndex = 0;
					}
					break;
				// With no break, confirming falls through and also closes the dialog.
				case 32:
				case 16384:
					if (subIndex == 0) {
						player.setBaseStats(layout[29], layout[30], layout[31], layout[32], layout[28]);
					}
				case 32768:
					subState = subIndex = 0;
					if (layout[33] == -1) {
						switchMenu(0);
					}
					break;
				}
				break;
			}
			break;

		case 3: // 技能
			switch (subState) {
			case 0:
				handleSkillKey(keyCode);
				break;

			case 1: {
				switch (keyCode) {
				case 4:
				case 1024:
					subIndex--;
					if (subIndex < 0) {
						subIndex = (byte) (ActionFactory.actionNames[ActionFactory.actionGroups[selectedIndex]].length
								- 1);
					}
					break;
				case 256:
				case 2048:
					subIndex++;
					if (subIndex == ActionFactory.actionNames[ActionFactory.actionGroups[selectedIndex]].length) {
						subIndex = 0;
					}
					break;
				case 32:
				case 16384:
					if (subIndex == 0) {
						if (player.getSkillPoints() > 0) {
							ActionFactory.getInstance().apply(selectedIndex, labels[(selectedIndex << 1) + 1]);
						} else {
							DialogBox.getInstance().setText("技能点不足！");
						}
					} else if (subIndex == 1) {
						subState = subIndex = 0;
						DialogBox.getInstance().setText(labels[selectedIndex << 1] + labels[(selectedIndex << 1) + 1]);
					} else if (subIndex == 2 && ActionFactory.actionGroups[selectedIndex] == 0) {
						if (ActionFactory.getInstance().getSkillLevels()[selectedIndex] > 0) {
							DialogBox.getInstance().setMenu(null, keypadLabels);
							subState = 3;
							subIndex = 0;
							break;
						}
						DialogBox.getInstance().setText("请先分配技能点");
					} else {
						subState = subIndex = 0;
					}
				// The other confirm paths fall through here and close the submenu.
				case 32768:
					subState = subIndex = 0;
					break;
				}
				break;
			}

			case 3:
				handleQuickKeyMenu(keyCode);
				break;
			}
			break;

		case 4: // 特殊菜单
			switch (keyCode) {
			case 4:
			case 1024:
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = (byte) (mainMenuLabels.length - 1);
				}
				break;
			case 256:
			case 2048:
				selectedIndex++;
				if (selectedIndex == mainMenuLabels.length) {
					selectedIndex = 0;
				}
				break;
			case 32768:
				// When the menu was opened straight into this state, back closes it. Otherwise
				// state 100 plays the reverse slide to the main menu.
				if (menuState == parentMenu) {
					closeMenu();
				} else {
					menuState = 100;
					pointer.setMode(3);
				}
				break;
			case 32:
			case 16384:
				switch (selectedIndex) {
				case 0:
					// isAvailable returning false means the item is already owned.
					if (!SmsSender.isAvailable(selectedIndex)) {
						DialogBox.getInstance().setText("已开通双倍礼包！");
					} else {
						openSpecialMenu();
					}
					break;
				case 1:
					openSpecialMenu();
					break;
				case 3:
					openSpecialMenu();
					break;
				case 2:
					if (!SmsSender.isAvailable(selectedIndex)) {
						DialogBox.getInstance().setText("已获得最高级神兵利器！");
					} else {
						if (Game.saveVersion >= 170) {
							openSpecialMenu();
						} else {
							DialogBox.getInstance().setText("剧情道具，暂不能购买！");
						}
					}
					break;
				case 4:
					if (Game.saveVersion >= 40) {
						if (!SmsSender.isAvailable(5)) {
							DialogBox.getInstance().setText("已拥有神兽！无需重复购买。");
						} else {
							selectedIndex = 5;
							switchMenu(10);
						}
					} else if (menuState == parentMenu) {
						// 此时第五项为“返回”
						closeMenu();
					} else {
						menuState = 100;
						pointer.setMode(3);
					}
					break;
				}
				break;
			}
			break;

		case 5: // 系统菜单
			switch (keyCode) {
			case 4:
			case 1024:
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = (byte) (mainMenuLabels.length - 1);
				}
				subState = 0;
				break;
			case 256:
			case 2048:
				selectedIndex++;
				if (selectedIndex == mainMenuLabels.length) {
					selectedIndex = 0;
				}
				subState = 0;
				break;
			case 32:
			case 16384:
				switch (selectedIndex) {
				case 0:
					switchMenu(6);
					return;
				case 1:
					switchMenu(7);
					return;
				case 2:
					switchMenu(8);
					return;
				case 3:
					switchMenu(9);
					return;
				case 4:
					// Exit needs two confirm presses, and moving the cursor clears the first one.
					if (subState == 1) {
						Game.screenState = 1;
					}
					subState++;
					break;
				}
				break;
			case 32768:
				menuState = 101;
				pointer.setMode(3);
				break;
			}
			break;

		case 6:
		case 7: // 保存/读取
			switch (subState) {
			case 0:
				switch (keyCode) {
				case 4:
				case 1024:
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = 2;
					}
					break;
				case 256:
				case 2048:
					selectedIndex++;
					if (selectedIndex == 3) {
						selectedIndex = 0;
					}
					break;
				case 32:
				case 16384:
					// An empty slot can be saved to but not loaded.
					if (!labels[selectedIndex << 1].equals("") || menuState == 6) {
						if (menuState == 6) {
							DialogBox.getInstance().setMenu(null, new String[] { "保存", "取消" });
						} else {
							DialogBox.getInstance().setMenu(null, new String[] { "读取", "取消" });
						}
						subState = 1;
					}
					break;
				case 32768:
					switchMenu(5);
					pointer.setMode(1);
					break;
				}
				break;

			case 1:
				switch (keyCode) {
				case 4:
				case 1024:
					subIndex--;
					if (subIndex < 0) {
						subIndex = 1;
					}
					break;
				case 256:
				case 2048:
					subIndex++;
					if (subIndex == 2) {
						subIndex = 0;
					}
					break;
				case 32:
				case 16384:
					if (subIndex == 0) {
						if (menuState == 6) {
							if (Game.optionF) {
								Game.getInstance().saveGame(selectedIndex);
								String[] credentials = new String[2];
								credentials[0] = Dialogs.getInstance().getTitle();
								credentials[1] = player.getJobName() + " Lv:" + player.getLevel();
								Game.saveAccount(credentials, selectedIndex);
								// Reloading labels shows the new slot summary at once.
								labels = Game.loadCredentials(false);
							} else {
								DialogBox.getInstance().showText("这里不允存档", 20);
							}
						} else {
							closeMenu();
							Game.getInstance().loadGame(selectedIndex);
						}
					}
				case 32768:
					subIndex = subState = 0;
					break;
				}
				break;
			}
			break;

		case 8: // 音量
			// The bar count is derived from the volume on every key. Example: volume 60 with a
			// step of 20 gives 3 bars. With sound off, both are forced to 0.
			if (Game.soundOn) {
				selectedIndex = (byte) (Game.volume / layout[0]);
			} else {
				selectedIndex = 0;
				Game.volume = 0;
			}

			// Results 1 << 14, 1 << 15 and 1 << 16 leave the screen. Any other value is the new
			// bar count.
			int result = ResourceLoader.moveCursor(keyCode, selectedIndex, layout[1], 0, true, false);

			switch (result) {
			case 1 << 14:
			case 1 << 15:
			case 1 << 16:
				switchMenu(5);
				pointer.setMode(1);
				break;
			default:
				if (selectedIndex != result) {
					selectedIndex = (byte) result;
					Game.setVolume(selectedIndex * layout[0]);
				}
				break;
			}
			break;

		case 9: // 任务信息
			updateScroll(keyCode, (byte) 5);
			break;

		case 10: // 短信购买
			handleSmsSend(keyCode);
			break;
		}
	}

	private void drawLabelList(Graphics g, String[] options) {
		pointer.draw(g, -(layout[0] + originX), -(layout[selectedIndex + 1] + originY));
		drawOptions(g, options);
	}

	private void drawOptions(Graphics g, String[] options) {
		int textOffset = layout[6] - Game.lineHeight >> 1;
		for (byte i = 0; i < options.length; i++) {
			if (i == selectedIndex) {
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0xD0B99E);
			}
			g.drawString(options[i], Game.screenHalfWidth, textOffset + layout[i + 1] + originY,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Writes the grid back to the inventory in order, dropping null cells. It must run before
	 * items is cleared.
	 */
	private void releaseItems() {
		Vector itemVector = inventory.getItems();
		itemVector.removeAllElements();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				itemVector.addElement(items[i]);
			}
		}
		items = null;
		switchMenu(0);
	}

	private void handleSkillKey(int keyCode) {
		byte previousIndex = selectedIndex;
		switch (keyCode) {
		case 4:
		case 1024:
			// layout[47 + i] and layout[34 + i] hold the step added to the index from skill i for
			// keys 4 and 256, since the skill grid is not regular.
			selectedIndex += layout[47 + selectedIndex];
			break;
		case 256:
		case 2048:
			selectedIndex += layout[34 + selectedIndex];
			break;
		case 16:
		case 4096:
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 12;
			}
			break;
		case 64:
		case 8192:
			selectedIndex++;
			if (selectedIndex == 13) {
				selectedIndex = 0;
			}
			break;
		case 32:
		case 16384:
			DialogBox.getInstance().setMenu(null, ActionFactory.actionNames[ActionFactory.actionGroups[selectedIndex]]);
			subState = 1;
			break;
		case 32768:
			switchMenu(0);
			// The skill screen replaced secondaryIcons with the skill strip. It is put back
			// because other screens draw higher numbers with it.
			secondaryIcons = null;
			try {
				secondaryIcons = Image.createImage("/ui/num2.png");
			} catch (IOException error) {
				error.printStackTrace();
			}
			return;
		}

		boolean scrolled = previousIndex != selectedIndex;
		ResourceLoader.updateScroll(layout, labels[selectedIndex << 1], scrolled, layout[32], 66, 68, 67);
	}

	private void openSpecialMenu() {
		if (Game.optionC) {
			closeMenu();
			DialogBox.getInstance().showText("暂时不能使用这项功能", 20);
		} else {
			switchMenu(10);
		}
	}

	public final void paintSaveSlots(Graphics g, String title) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		backSprite.drawFrame(g, originX, originY, (short) 0);

		g.setColor(0xCDAB5C);
		for (int i = 0; i < 3; i++) {
			g.fillRect(layout[0] + originX, layout[i + 1] + originY, layout[4], layout[5]);
		}

		g.setColor(0xBB994A);
		for (int i = 0; i < 3; i++) {
			g.fillRect(layout[6] + originX, layout[i + 7] + originY, layout[10], layout[11]);
		}

		pointer.draw(g, -(layout[0] + originX), -(layout[selectedIndex + 1] + originY));

		g.setColor(0x000000);
		for (int i = 0; i < 3; i++) {
			// labels holds two lines per save slot, and an empty first line marks an empty slot.
			if (labels[i << 1].equals("")) {
				if (Game.screenState == 4) {
					g.drawString("空白", Game.screenHalfWidth, layout[i + 1] + (layout[5] >> 1) + originY, Graphics.HCENTER | Graphics.BASELINE);
				} else {
					g.drawString("新游戏", Game.screenHalfWidth, layout[i + 1] + (layout[5] >> 1) + originY, Graphics.HCENTER | Graphics.BASELINE);
				}
			} else {
				g.drawString(labels[i << 1], layout[12] + originX, layout[i + 13] + originY, 0);
				g.drawString(labels[(i << 1) + 1], layout[12] + originX,
						layout[i + 13] + originY + Game.lineHeight + 1, 0);
			}
		}

		ResourceLoader.drawOutlinedText(g, title, Game.screenHalfWidth, layout[16] + originY, 0x000000, 0xFFFFFF,
				Graphics.TOP | Graphics.HCENTER);

		switch (subState) {
		case 0:
			break;
		case 1:
			DialogBox.getInstance().drawMenu(g, subIndex);
			break;
		}
	}

	/**
	 * layout[11] is the scroll offset and layout[12] its maximum. layout[8] is a pause counter run
	 * by paintScrollList. At 0 the text creeps down and at 20 it creeps back up, so it stops at
	 * each end before reversing.
	 */
	private void updateScroll(int keyCode, byte returnMenu) {
		int scrollState = 0;
		if (layout[12] <= 0) {
			layout[11] = 0;
			scrollState = 1;
		} else if (layout[8] == 0) {
			layout[11]++;
			scrollState = 2;
		} else if (layout[8] == 20) {
			layout[11]--;
			scrollState = 3;
		}

		// Scrolling reads the held key state, while keyCode is checked only for back.
		switch (Game.keyState) {
		case 4:
		case 1024:
			// Up moves 3 px only when at least 3 remain, so the offset never goes negative.
			if (layout[11] >= 3) {
				layout[11] -= 3;
			}
			break;
		case 256:
		case 2048:
			if (scrollState != 1 && layout[11] < layout[12]) {
				layout[11] += 3;
			}
			break;
		case 16:
		case 64:
		case 4096:
		case 8192:
			if (scrollState == 2) {
				layout[11]--;
			} else if (scrollState == 3) {
				layout[11]++;
			}
			break;
		}

		if (keyCode == 32768) {
			if (menuState == parentMenu) {
				closeMenu();
			} else {
				switchMenu(returnMenu);
				pointer.setMode(1);
			}
		}
	}

	private void paintScrollList(Graphics g, String[] lines, boolean drawBackground) {
		if (drawBackground) {
			backSprite.drawFrame(g, originX, originY, (short) 1);
		}

		cursorSprite.drawFrame(g, originX, originY, (short) 8);
		// The thumb y is the track start plus layout[15] scaled by offset over maximum. Example:
		// track 100, offset 20 and maximum 40 give 50.
		cursorSprite.drawFrame(g, originX + layout[13], originY + layout[14] + (layout[12] == 0 ? 0 : layout[15] * layout[11] / layout[12]),
				(short) 18);

		g.setColor(0x9C5A29);
		g.fillRect(layout[0] + originX, layout[1] + originY, layout[2], layout[3]);

		g.setColor(0xffffff);
		g.setClip(layout[4] + originX, layout[5] + originY, layout[6], layout[7]);

		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], originX + layout[4], originY + layout[5] + Game.lineHeight * i - layout[11], 0);
		}

		if (layout[11] >= layout[12] && layout[8] < 20) {
			layout[8]++;
		} else if (layout[11] == 0 && layout[8] > 0) {
			layout[8]--;
		}
	}

	private void handleSmsSend(int keyCode) {
		// A negative result while busy means the send is still pending. A result of 0 is a
		// failure, and anything above 0 is a sent message.
		if (SmsSender.busy) {
			if (SmsSender.result >= 0) {
				if (SmsSender.result == 0) {
					DialogBox.getInstance().setText("发送失败");
				} else {
					// advance returns how many messages are still needed; 0 means the purchase is
					// complete.
					byte nextIndex = SmsSender.getInstance().advance();
					if (nextIndex == 0) {
						SmsSender.getInstance().applyReward();
						DialogBox.getInstance().setText("购买成功，请及时存档");
						// When the menu was opened directly for a purchase, subState 1 closes it
						// once the dialog is dismissed.
						if (parentMenu == 10) {
							subState = 1;
						} else {
							switchMenu(4);
						}
						pointer.setMode(1);
					} else {
						String message = "发送成功，还需发送" + nextIndex + "条短信。";
						DialogBox.getInstance().setText(message);
						labels = ResourceLoader.wrapText(SmsSender.concatStored(), layout[6]);
					}
				}
				SmsSender.busy = false;
			} else {
				// layout[20] cycles 0 to 3 and sets how many dots follow the text.
				if (Game.tickFlags[2]) {
					layout[20]++;
					if (layout[20] > 3) {
						layout[20] = 0;
					}
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("发送中");
				for (byte i = 0; i < 3; i++) {
					if (i < layout[20]) {
						buffer.append('.');
					} else {
						buffer.append(' ');
					}
				}
				String message = buffer.toString();
				DialogBox.getInstance().setText(message);
				// Sleeping and yielding give other threads time while this loop polls the send
				// result.
				try {
					Thread.sleep(80);
				} catch (Exception ignored) {
				}
			}
			Thread.yield();
		} else if (DialogBox.getInstance().isHidden()) {
			if (subState == 1) {
				closeMenu();
				return;
			}
			updateScroll(keyCode, (byte) 4);
			// Key 65536 starts sending.
			if (keyCode == 65536) {
				SmsSender.getInstance().launch();
				DialogBox.getInstance().setText("发送中   ");
			}
		}
	}

	private void handleQuickKeyMenu(int keyCode) {
		switch (keyCode) {
		case 4:
		case 1024:
			subIndex--;
			if (subIndex < 0) {
				subIndex = (byte) (keypadLabels.length - 1);
			}
			break;
		case 256:
		case 2048:
			subIndex++;
			if (subIndex == keypadLabels.length) {
				subIndex = 0;
			}
			break;
		case 32:
		case 16384:
			switch (menuState) {
			case 1:
				hud.bindSkill(getSelectedItem(), subIndex);
				break;
			case 3:
				hud.bindSkillImage(secondaryIcons, layout[60], layout[61], selectedIndex, subIndex);
				break;
			}
		// Confirm falls through, so binding a key also closes the submenu.
		case 32768:
			subState = 0;
			subIndex = 0;
			break;
		}
	}

	private String getSelectedName(boolean selected) {
		Item item;
		if (selected) {
			item = getSelectedItem();
		} else {
			item = getItemAt(layout[42]);
		}
		if (item == null)
			return "";
		return item.getName();
	}

	private Item getSelectedItem() {
		// -1 to -4 map to equipment slots 0 to 3. An empty slot or a cell past the grid gives
		// null.
		switch (selectedIndex) {
		case -1:
			if (inventory.getEquipped()[0] != null) {
				return inventory.getEquipped()[0];
			}
			break;
		case -2:
			if (inventory.getEquipped()[1] != null) {
				return inventory.getEquipped()[1];
			}
			break;
		case -3:
			if (inventory.getEquipped()[2] != null) {
				return inventory.getEquipped()[2];
			}
			break;
		case -4:
			if (inventory.getEquipped()[3] != null) {
				return inventory.getEquipped()[3];
			}
			break;
		default:
			if (selectedIndex < items.length && items[selectedIndex] != null) {
				return items[selectedIndex];
			}
			break;
		}
		return null;
	}

	/**
	 * In the shop, index -1 is goods 0, -2 is goods 1, and so on. An index past the goods gives
	 * null. Non-negative indexes are inventory cells, stored after the stepValue goods.
	 */
	private Item getItemAt(int stepValue) {
		if (selectedIndex < 0) {
			if (-selectedIndex > stepValue) {
				return null;
			}
			return items[-selectedIndex - 1];
		}
		return items[selectedIndex + stepValue];
	}

	/**
	 * Moves the 12-cell window by one row. For goods the window index runs negative, so the
	 * comparisons are mirrored.
	 */
	private void scrollTo(byte controlIndex) {
		if (selectedIndex >= 0) {
			if (selectedIndex < layout[controlIndex]) {
				layout[controlIndex] -= 6;
			} else if (selectedIndex > layout[controlIndex] + 11) {
				layout[controlIndex] += 6;
			}
		} else {
			if (selectedIndex > layout[controlIndex]) {
				layout[controlIndex] += 6;
			} else if (selectedIndex < layout[controlIndex] - 11) {
				layout[controlIndex] -= 6;
			}
		}
	}

	/**
	 * Modes 3, 4 and 5 are the three parts of the slide between two lists. Each finished part
	 * moves to the next, and mode 1 ends the slide with the new list drawn still.
	 */
	private void paintTransition(Graphics g, String[] firstLabels, String[] secondLabels) {
		CursorSprite anim = pointer;
		if (anim.getMode() == 3 && !anim.isAnimDone()) {
			anim.draw(g, -originX, -originY);
			drawOptions(g, firstLabels);
		} else if (anim.getMode() == 3 && anim.isAnimDone()) {
			anim.setMode(4);
			anim.draw(g, -originX, -originY);
		} else if (anim.getMode() == 4 && !anim.isAnimDone()) {
			anim.draw(g, -originX, -originY);
		} else if (anim.getMode() == 4 && anim.isAnimDone()) {
			anim.setMode(5);
			anim.draw(g, -originX, -originY);
			drawOptions(g, secondLabels);
		} else if (anim.getMode() == 5 && !anim.isAnimDone()) {
			anim.draw(g, -originX, -originY);
			drawOptions(g, secondLabels);
		} else if (anim.getMode() == 5 && anim.isAnimDone()) {
			anim.setMode(1);
			cursorSprite.drawFrame(g, originX, originY, (short) 0);
			drawLabelList(g, secondLabels);
		}
	}

	// ===================== 转职与商店 =====================

	// 转职界面
	public final void paintJobMenu(Graphics g) {
		if (!shopOpen)
			return;

		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		backSprite.drawFrame(g, originX, originY, (short) 0);
		backSprite.drawFrame(g, originX, originY, (short) 1);
		cursorSprite.drawFrame(g, originX, originY, layout[0]);

		g.setColor(0xffffff);
		g.drawString(labels[selectedIndex << 1], Game.screenHalfWidth, originY + layout[2], Graphics.TOP | Graphics.HCENTER);

		String[] lines = ResourceLoader.wrapText(labels[(selectedIndex << 1) + 1], layout[5]);
		g.setClip(originX + layout[3], originY + layout[4], layout[5], layout[6]);
		for (int i = 0; i < lines.length; i++) {
			int x = originX + layout[3];
			int y = originY + layout[4];
			g.drawString(lines[i], x, y + Game.lineHeight * i - layout[11], 0);
		}
		if (Game.lineHeight * lines.length - layout[11] <= layout[6] && layout[1] < 20) {
			layout[1]++;
		} else if (layout[11] == 0 && layout[1] > 0) {
			layout[1]--;
		}

		player.getMovement().draw(g, 0, 0);

		switch (subState) {
		case 0:
			break;
		case 1:
			DialogBox.getInstance().drawMenu(g, subIndex);
			break;
		}
	}

	public final void openShop(short[] shopItems) {
		if (!shopOpen) {
			cursorSprite = hud.getUiSprite((byte) 0);
			pointer = hud.getCachedEffect((byte) 0);
			hud.setCacheEnabled(false);
			selectedIndex = menuState = 0;
			ParticleEffect.getInstance().setActive(false);
			shopOpen = true;

			layout = null;
			layout = ResourceLoader.readShortArray("/ui/shoping.ui");

			pointer.setMode(0);
			Vector itemVector = inventory.getItems();
			// Goods fill the first layout[42] cells of items, followed by one cell per inventory
			// slot, padded with null.
			items = new Item[shopItems.length + inventory.getCapacity()];
			layout[42] = (short) shopItems.length;

			// layout[43] is the lowest goods index: the goods count rounded up to whole rows of 6,
			// at least 12, then negated. Example: 14 goods give -18. layout[44] starts 11 cells
			// above it.
			layout[43] = 12;
			while (layout[43] < layout[42]) {
				layout[43] += 6;
			}
			layout[43] = (short) -layout[43];
			layout[44] = (short) (layout[43] + 11);

			int i;
			for (i = 0; i < shopItems.length; i++) {
				items[i] = new Item(shopItems[i]);
			}

			int vectorSize = itemVector.size();
			for (; i < items.length; i++) {
				int relativeIndex = i - shopItems.length;
				if (relativeIndex < vectorSize) {
					items[i] = (Item) itemVector.elementAt(relativeIndex);
				} else {
					items[i] = null;
				}
			}
		}
	}

	/**
	 * addItem works on the inventory vector. The grid is therefore copied into the vector first
	 * and then rebuilt from it, keeping the cells in the same order.
	 */
	private boolean tryAddItem(Item sourceItem, int quantity) {
		Vector itemVector = inventory.getItems();
		itemVector.removeAllElements();
		for (int i = layout[42]; i < items.length; i++) {
			if (items[i] != null) {
				itemVector.addElement(items[i]);
			}
		}

		Item newItem = new Item(sourceItem.getRecordIndex() - -1);
		newItem.setCount(quantity);
		boolean success = inventory.add(newItem);

		int vectorSize = itemVector.size();
		for (int i = layout[42]; i < items.length; i++) {
			int relativeIndex = i - layout[42];
			if (relativeIndex < vectorSize) {
				items[i] = (Item) itemVector.elementAt(relativeIndex);
			} else {
				items[i] = null;
			}
		}
		return success;
	}

	private void closeShop() {
		Vector itemVector = inventory.getItems();
		itemVector.removeAllElements();
		// Only the inventory part after the goods is written back.
		for (int i = layout[42]; i < items.length; i++) {
			if (items[i] != null) {
				itemVector.addElement(items[i]);
			}
		}
		items = null;
		shopOpen = false;
		menuState = 0;
		selectedIndex = 0;
		Game.screenState = 2;
		labels = null;
		ParticleEffect.getInstance().setActive(true);
		hud.setCacheEnabled(true);
		System.gc();
	}

	public final void paintShopList(Graphics g) {
		if (!shopOpen)
			return;

		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		backSprite.drawFrame(g, originX, originY, (short) 0);
		backSprite.drawFrame(g, originX, originY, (short) 1);

		cursorSprite.drawFrame(g, originX, originY, (short) 4);

		short[] stats = PlayerCharacter.getStats();
		Item previewItem = getItemAt(layout[42]);
		short[] previewStats = player.computeStatsFor(previewItem);
		short[] statOffsets = { 0, 0, 4, 0, 10, 12, 14, 6, 8 };

		for (byte i = 0; i < stats.length; i++) {
			if (i != 0 && i != 1 && i != 3) {
				if (previewStats == null) {
					ResourceLoader.drawNumber(g, digitImage, stats[i], originX + layout[statOffsets[i]],
							originY + layout[statOffsets[i] + 1], cellWidth, cellHeight, 1);
				} else {
					if (previewStats[i] == stats[i]) {
						ResourceLoader.drawNumber(g, digitImage, previewStats[i], originX + layout[statOffsets[i]],
								originY + layout[statOffsets[i] + 1], cellWidth, cellHeight, 1);
					} else if (previewStats[i] > stats[i]) {
						ResourceLoader.drawNumber(g, secondaryIcons, previewStats[i],
								originX + layout[statOffsets[i]], originY + layout[statOffsets[i] + 1], cellWidth,
								cellHeight, 1);
					} else {
						ResourceLoader.drawNumber(g, numberIcons, previewStats[i], originX + layout[statOffsets[i]],
								originY + layout[statOffsets[i] + 1], cellWidth, cellHeight, 1);
					}
				}
			}
		}

		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		int i;
		for (i = 0; i < 6; i++) {
			int itemIndex = layout[42] + i + layout[32];
			if (itemIndex >= items.length) {
				i--;
				break;
			}
			if (items[itemIndex] != null) {
				inventory.getIconSprite().drawFrame(g, originX + layout[24] + i * layout[26],
						originY + layout[25], items[itemIndex].getIcon());
				if (items[itemIndex].getCount() > 1 && items[itemIndex].kind != 1) {
					ResourceLoader.drawNumber(g, digitImage, items[itemIndex].getCount(),
							originX + layout[24] + i * layout[26] + layout[40],
							originY + layout[25] + layout[41], cellWidth, cellHeight, 1);
					g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				}
			}
		}
		if (i == 6) {
			for (; i < 12; i++) {
				int itemIndex = layout[42] + i + layout[32];
				if (itemIndex >= items.length)
					break;
				if (items[itemIndex] != null) {
					inventory.getIconSprite().drawFrame(g, originX + layout[24] + i % 6 * layout[26],
							originY + layout[25] + layout[27], items[itemIndex].getIcon());
					if (items[itemIndex].getCount() > 1) {
						ResourceLoader.drawNumber(g, digitImage, items[itemIndex].getCount(),
								originX + layout[24] + i % 6 * layout[26] + layout[40],
								originY + layout[25] + layout[27] + layout[41], cellWidth, cellHeight, 1);
						g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					}
				}
			}
		}

		for (i = 0; i < 6; i++) {
			// Goods cell i shows goods i - layout[44] - 1. With layout[44] at -1, the first twelve
			// goods are shown.
			int itemIndex = i - layout[44] - 1;
			if (itemIndex >= layout[42]) {
				i--;
				break;
			}
			if (items[itemIndex] != null) {
				inventory.getIconSprite().drawFrame(g, originX + layout[20] + i * layout[22],
						originY + layout[21], items[itemIndex].getIcon());
			}
		}
		if (i == 6) {
			for (; i < 12; i++) {
				int itemIndex = i - layout[44] - 1;
				if (itemIndex >= layout[42])
					break;
				if (items[itemIndex] != null) {
					inventory.getIconSprite().drawFrame(g, originX + layout[20] + i % 6 * layout[22],
							originY + layout[21] + layout[23], items[itemIndex].getIcon());
				}
			}
		}

		short capacity = inventory.getCapacity();
		int downCount;
		if (selectedIndex >= 0) {
			downCount = selectedIndex / 6;
		} else {
			downCount = 0;
		}
		int downScrollMax = capacity / 6 - 1;
		if (downCount == 0) {
			cursorSprite.drawFrame(g, originX + layout[36], originY + layout[37], (short) 18);
		} else if (downCount == downScrollMax) {
			cursorSprite.drawFrame(g, originX + layout[38], originY + layout[39], (short) 18);
		} else {
			int barOffset = (layout[39] - layout[37]) / downScrollMax * downCount;
			cursorSprite.drawFrame(g, originX + layout[38], originY + layout[37] + barOffset, (short) 18);
		}

		int upCount;
		if (selectedIndex >= 0) {
			// While the cursor is in the inventory, the goods scrollbar stays at its last step.
			upCount = -layout[43] / 6 - 1;
		} else {
			upCount = (-selectedIndex - 1) / 6;
		}
		int upScrollMax = -layout[43] / 6 - 1;
		if (upCount == 0) {
			cursorSprite.drawFrame(g, originX + layout[16], originY + layout[17], (short) 18);
		} else if (upCount == upScrollMax) {
			cursorSprite.drawFrame(g, originX + layout[18], originY + layout[19], (short) 18);
		} else {
			int barOffset = (layout[19] - layout[17]) / upScrollMax * upCount;
			cursorSprite.drawFrame(g, originX + layout[18], originY + layout[17] + barOffset, (short) 18);
		}

		if (selectedIndex >= 0) {
			if (selectedIndex > layout[32] + 5) {
				pointer.draw(g, -(originX + layout[24] + selectedIndex % 6 * layout[26]),
						-(originY + layout[25] + layout[27]));
			} else {
				pointer.draw(g, -(originX + layout[24] + selectedIndex % 6 * layout[26]),
						-(originY + layout[25]));
			}
		} else {
			int absoluteSelection = -selectedIndex - 1;
			if (absoluteSelection > -layout[44] - 1 + 5) {
				pointer.draw(g, -(originX + layout[20] + absoluteSelection % 6 * layout[22]),
						-(originY + layout[21] + layout[23]));
			} else {
				pointer.draw(g, -(originX + layout[20] + absoluteSelection % 6 * layout[22]),
						-(originY + layout[21]));
			}
		}

		g.setClip(originX + layout[28], originY + layout[29], layout[30], layout[31]);
		g.setColor(0xffffff);
		if (previewItem == null) {
			g.drawString("", originX + layout[28] - layout[34], originY + layout[29], 0);
		} else {
			g.drawString(previewItem.getName(), originX + layout[28] - layout[34], originY + layout[29], 0);
		}

		if (previewItem != null) {
			int price;
			// Inventory cells show the sell price and goods show the buy price; a price of 0 is
			// not drawn.
			if (selectedIndex >= 0) {
				price = previewItem.getSellPrice();
			} else {
				price = previewItem.getBuyPrice();
			}
			if (price > 0) {
				ResourceLoader.drawNumber(g, digitImage, price, originX + layout[45], originY + layout[46], cellWidth,
						cellHeight, 1);
			}
		}
		ResourceLoader.drawNumber(g, digitImage, inventory.getMoney(), originX + layout[47], originY + layout[48],
				cellWidth, cellHeight, 1);

		switch (subState) {
		case 0:
			break;
		case 1:
		case 3:
			DialogBox.getInstance().drawMenu(g, subIndex);
			break;
		case 2:
			break;
		}
	}

	// 商店按键：非负下标为背包格子，负下标为商品
	public final void handleShopKey(int keyCode) {
		switch (subState) {
		case 0: {
			byte previousIndex = selectedIndex;
			switch (keyCode) {
			case 4:
			case 1024:
				if (selectedIndex >= 0) {
					selectedIndex -= 6;
					if (selectedIndex < 0) {
						// Leaving the top inventory row lands in the bottom goods row, same
						// column. Example: with layout[43] at -12, index 2 becomes -4 and then -9,
						// which is goods 8.
						selectedIndex = (byte) (layout[43] - 1 - selectedIndex);
					}
				} else {
					selectedIndex += 6;
					if (selectedIndex >= 0) {
						selectedIndex -= 6;
					}
				}
				break;
			case 16:
			case 4096:
				if (selectedIndex >= 0) {
					selectedIndex--;
					if (selectedIndex < 0) {
						// Moving left from cell 0 goes to the last goods cell.
						selectedIndex = (byte) layout[43];
					}
				} else {
					selectedIndex++;
					if (selectedIndex >= 0) {
						selectedIndex = -1;
					}
				}
				break;
			case 32:
			case 16384: {
				Item item = getItemAt(layout[42]);
				if (selectedIndex >= 0) {
					if (item != null && item.getSellPrice() > 0) {
						subState = 1;
						DialogBox.getInstance().setMenu(null,
								new String[] { "出售", "取消", "", "<" + layout[49] + ">" });
					}
				} else if (item != null) {
					subState = 1;
					DialogBox.getInstance().setMenu(null, new String[] { "购买", "取消", "", "<" + layout[49] + ">" });
				}
				break;
			}
			case 64:
			case 8192:
				if (selectedIndex >= 0) {
					selectedIndex++;
					if (selectedIndex >= inventory.getCapacity()) {
						selectedIndex--;
					}
				} else {
					selectedIndex--;
					if (selectedIndex < layout[43]) {
						selectedIndex = 0;
					}
				}
				break;
			case 256:
			case 2048:
				if (selectedIndex >= 0) {
					selectedIndex += 6;
					if (selectedIndex >= inventory.getCapacity()) {
						selectedIndex -= 6;
					}
				} else {
					selectedIndex -= 6;
					if (selectedIndex < layout[43]) {
						// Leaving the bottom goods row wraps into the inventory in the same
						// column. Example: -9 moves to -15, which is past -12, and so becomes 2.
						selectedIndex = (byte) (layout[43] - selectedIndex - 1);
					}
				}
				break;
			case 32768:
				closeShop();
				return;
			}

			if (previousIndex != selectedIndex) {
				// Long names scroll: layout[33] is how far the name overflows the box, layout[34]
				// the current offset and layout[35] the direction.
				layout[33] = (short) (Game.font.stringWidth(getSelectedName(false)) - layout[30]);
				if (layout[33] < 0) {
					layout[33] = 0;
				}
				layout[35] = 0;
				layout[34] = 0;
				if (selectedIndex >= 0) {
					scrollTo((byte) 32);
				} else {
					scrollTo((byte) 44);
				}
				break;
			}
			// 名称过长时来回滚动显示
			if (Game.tickFlags[1] && layout[33] > 0 && layout[33] > 0) {
				// The offset moves 2 px per tick and runs 6 px past each end before turning.
				if (layout[35] == 0) {
					layout[34] += 2;
					if (layout[34] >= layout[33] + 6) {
						layout[35] = 1;
					}
				} else {
					layout[34] -= 2;
					if (layout[34] <= -6) {
						layout[35] = 0;
					}
				}
			}
			break;
		}
		case 1:
			handleQuantityKey(keyCode);
			break;
		case 2:
			if (DialogBox.getInstance().isHidden()) {
				subIndex = 0;
				subState = 0;
			}
			break;
		}
	}

	private void handleQuantityKey(int keyCode) {
		switch (keyCode) {
		case 4:
		case 1024:
			subIndex--;
			if (subIndex < 0) {
				subIndex = 1;
			}
			break;
		case 256:
		case 2048:
			subIndex++;
			if (subIndex > 1) {
				subIndex = 0;
			}
			break;
		case 16:
		case 4096:
			// layout[49] is the quantity: at least 1, and at most 99 when buying or the stack size
			// when selling.
			layout[49]--;
			if (layout[49] <= 0) {
				layout[49] = 1;
			}
			DialogBox.getInstance().setMenuItemText("<" + layout[49] + ">", 3);
			break;
		case 64:
		case 8192:
			layout[49]++;
			if (selectedIndex < 0) {
				if (layout[49] > 99) {
					layout[49] = 99;
				}
			} else {
				int maxCount = getItemAt(layout[42]).getCount();
				if (layout[49] > maxCount) {
					layout[49] = (short) maxCount;
				}
			}
			DialogBox.getInstance().setMenuItemText("<" + layout[49] + ">", 3);
			break;
		case 32:
		case 16384:
			if (subIndex == 1) {
				subState = subIndex = 0;
				layout[49] = 1;
			} else {
				if (selectedIndex >= 0) {
					Item item = getItemAt(layout[42]);
					// Selling the whole stack clears the cell and any skill binding. A partial
					// sale only lowers the count.
					if (item.getCount() == (layout[49])) {
						if (item.isBound()) {
							hud.unbindSkill(item);
						}
						items[selectedIndex + layout[42]] = null;
					} else {
						items[selectedIndex + layout[42]].addCount(-(layout[49]));
					}
					inventory.addMoney(item.getSellPrice() * (layout[49]));
				} else {
					Item item = getItemAt(layout[42]);
					if (inventory.getMoney() >= item.getBuyPrice() * (layout[49])) {
						// Items with a stack limit of 1 are added and paid for one at a time. A
						// full backpack stops the loop and keeps what was already bought.
						if (item.getStackLimit() == 1) {
							for (int i = 0; i < (layout[49]); i++) {
								if (!tryAddItem(item, 1)) {
									DialogBox.getInstance().showText("背包已满！", 20);
									subState = subIndex = 0;
									layout[49] = 1;
									return;
								}
								inventory.addMoney(-item.getBuyPrice());
							}
						} else {
							// With no free cell, stackable items are also added one at a time, so
							// only what fits is charged.
							if (inventory.getItems().size() >= inventory.getCapacity()) {
								for (int i = 0; i < (layout[49]); i++) {
									if (!tryAddItem(item, 1)) {
										DialogBox.getInstance().showText("背包已满！", 20);
										subState = subIndex = 0;
										layout[49] = 1;
										return;
									}
									inventory.addMoney(-item.getBuyPrice());
								}
							} else {
								tryAddItem(item, (layout[49]));
								inventory.addMoney(-item.getBuyPrice() * (layout[49]));
							}
						}
					} else {
						DialogBox.getInstance().showText("对不起，您的金币不够！", 20);
					}
				}
				subState = 0;
				subIndex = 0;
				layout[49] = 1;
			}
			break;
		case 32768:
			subState = subIndex = 0;
			layout[49] = 1;
			break;
		}
	}

	public final void handleJobMenu(int keyCode) {
		if (!shopOpen) {
			// The first call sets up the job screen, and shopOpen then marks it as open.
			new Transition((byte) 2, 0);
			cursorSprite = null;
			cursorSprite = new Sprite("/ui/ch_job");
			shopOpen = true;
			layout = null;
			layout = ResourceLoader.readShortArray("/ui/ch_job.ui");
			labels = null;
			labels = ResourceLoader.readStringArray("/ui/ch_job.str");
			// Centers the title in a row of height layout[1]. layout[1] is then reused as the
			// scroll pause counter, starting at 19.
			layout[2] = (short) (layout[2] + ((layout[1] - Game.lineHeight) >> 1));
			layout[1] = 19;

			Collider collider = player.getMovement();
			// The player's position and cell are saved in layout[7..10] before the player is moved
			// to the preview spot. layout[7] and layout[8] are read as the preview offset before
			// they are overwritten.
			layout[9] = player.getX();
			layout[10] = player.getY();
			player.setPosition((short) (originX + layout[7]), (short) (originY + layout[8]));
			layout[7] = collider.getCellRow();
			layout[8] = collider.getCellCol();
			player.getMovement().setMode((short) 3, (byte) 0);
			collider.setCell(layout[12], (byte) 0);

			Image skillImage = null;
			try {
				skillImage = Image.createImage("/ui/skill_ico.png");
			} catch (IOException error) {
				error.printStackTrace();
			}
			hud.bindSkillImage(skillImage, (short) 20, (short) 20, (byte) 5, (byte) 0);
			hud.bindSkillImage(skillImage, (short) 20, (short) 20, (byte) 9, (byte) 1);
			hud.bindSkillImage(skillImage, (short) 20, (short) 20, (byte) 8, (byte) 2);
			player.getMovement().setWeapon(jobWeapons[0]);
		}

		// layout[0] alternates between 0 and 1 and is the frame drawn by paintJobMenu.
		if (Game.tickFlags[2]) {
			if (layout[0] > 0) {
				layout[0] = 0;
			} else {
				layout[0]++;
			}
		}

		// Auto-scrolls the job description. paintJobMenu moves layout[1] between 0 and 20, and
		// the text moves while the counter sits at either end.
		if (layout[1] == 0) {
			layout[11]++;
		} else if (layout[1] == 20) {
			layout[11]--;
		}

		// Plays the preview skill once after each job change, when the movement reports ready.
		if (player.getMovement().ready && previewSkillPending) {
			hud.useSkill(selectedIndex);
			previewSkillPending = false;
		}
		ActionFactory.getInstance().update();

		switch (subState) {
		case 0:
			switch (keyCode) {
			case 16:
			case 4096:
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 2;
				}
				player.getMovement().setCell((short) (layout[12] + selectedIndex), (byte) 0);
				layout[1] = 19;
				layout[11] = 0;
				player.getMovement().setWeapon(jobWeapons[selectedIndex]);
				previewSkillPending = true;
				ActionFactory.getInstance().refresh();
				break;
			case 64:
			case 8192:
				selectedIndex++;
				if (selectedIndex > 2) {
					selectedIndex = 0;
				}
				player.getMovement().setCell((short) (layout[12] + selectedIndex), (byte) 0);
				layout[1] = 19;
				layout[11] = 0;
				player.getMovement().setWeapon(jobWeapons[selectedIndex]);
				previewSkillPending = true;
				ActionFactory.getInstance().refresh();
				break;
			case 32:
			case 16384:
				subState = 1;
				DialogBox.getInstance().setMenu("确定选择这个职业吗？", new String[] { "确定", "取消" });
				break;
			}
			break;

		case 1:
			switch (keyCode) {
			case 4:
			case 256:
			case 1024:
			case 2048:
				if (subIndex == 1) {
					subIndex = 0;
				} else {
					subIndex = 1;
				}
				break;
			case 32:
			case 16384:
				// Confirming restores the saved position and cell and clears the three preview
				// skill slots. Cancel falls through to close the dialog.
				if (subIndex != 1) {
					Game.getInstance().resetGame();
					player.loadJob(selectedIndex);
					cursorSprite = null;
					shopOpen = false;
					menuState = subState = selectedIndex = 0;

					Collider collider = player.getMovement();
					collider.setCell(layout[7], (byte) layout[8]);
					player.setPosition(layout[9], layout[10]);
					player.getMovement().setWeapon((short) 0);
					ActionFactory.getInstance().refresh();
					for (byte i = 0; i < 3; i++) {
						hud.clearSkillSlot(i);
					}
					hud.setCacheEnabled(true);
					return;
				}
			case 32768:
				subState = subIndex = 0;
				break;
			}
			break;
		}
	}

	public final void handleSlotChoiceKey(int keyCode) {
		switch (subState) {
		case 0: {
			int cursorState = ResourceLoader.moveCursor(keyCode, selectedIndex, 2, 0, false, true);
			switch (cursorState) {
			case 1 << 14:
				// An empty save slot goes straight to screen state 5, the same state the "新游戏"
				// option sets. A used slot asks first.
				if (!labels[selectedIndex << 1].equals("")) {
					DialogBox.getInstance().setMenu(null, new String[] { "读取", "新游戏", "取消" });
					subState++;
				} else {
					Game.screenState = 5;
				}
				break;
			case 1 << 15:
				Game.gameState = 7;
				hud.getPopups().removeElementAt(1);
				Game.screenState = -1;
				selectedIndex = 0;
				break;
			default:
				if (selectedIndex != cursorState) {
					selectedIndex = (byte) cursorState;
				}
				break;
			}
			break;
		}

		case 1: {
			int cursorState = ResourceLoader.moveCursor(keyCode, subIndex, 2, 0, false, true);
			switch (cursorState) {
			case 1 << 14:
				switch (subIndex) {
				case 0:
					Game.getInstance().loadGame(selectedIndex);
					hud.setCacheEnabled(true);
					subState = subIndex = 0;
					break;
				case 1:
					Game.screenState = 5;
					subState = subIndex = 0;
					break;
				case 2:
					subState = subIndex = 0;
					break;
				default:
					subState = subIndex = 0;
					break;
				}
				break;
			case 1 << 15:
				subState = subIndex = 0;
				break;
			default:
				if (subIndex != cursorState) {
					subIndex = (byte) cursorState;
				}
				break;
			}
			break;
		}
		}
	}
}
