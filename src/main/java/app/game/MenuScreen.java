/*
 * A menu board that reads its rows from "/main.mnu", keeps the current row (current) and the
 * highlighted entry (currentSlot), and draws a centered panel for that row. setState and canLeave
 * call layoutRow, which sets the geometry fields that draw, paintContent and the text-box calls
 * then read, so layout must run before the next paint. pollAction turns key presses into return
 * codes: 0 means nothing happened, and 1 to 4 are passed back to the caller. canLeave runs an
 * entry's effect: language, sound and vibration changes, name entry, slot creation or starting a
 * game. Each settings change is written by storeSettings and then loadRecords(false).
 */
package app.game;

import app.board.Board;
import app.board.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Board {
	Image[] images;

	/**
	 * Scales 200 pixels of a 240-wide reference to the real width, so a 480-wide screen gives a
	 * 400-wide panel and a panelHalfWidth of 200.
	 */
	public static final int panelWidth = 200 * MainCanvas.fullScreenWidth
			/ 240;
	public static final int panelHalfWidth = panelWidth >> 1;
	/**
	 * Bottom limits for rows 3 and 5, scaled from a 320-tall reference by fullHVal2; when
	 * fullHVal2 is 320 they stay 240 and 280.
	 */
	public static final int upperLimit = 240 * MainCanvas.fullHVal2 / 320;
	public static final int lowerLimit = 280 * MainCanvas.fullHVal2 / 320;
	public static final int iconX = 4 * MainCanvas.fullHVal2 / 320;
	public static final int iconY = 4 * MainCanvas.fullHVal2 / 320;
	public static final int markerX = 6 * MainCanvas.fullHVal2 / 320;
	public static final int markerY = 6 * MainCanvas.fullHVal2 / 320;
	/**
	 * Centers the panel horizontally, and labelX is its center column, used for text drawn with
	 * anchor 1.
	 */
	public static final int panelX = MainCanvas.halfScreenWidth
			- panelHalfWidth;
	public static final int labelX = panelX + panelHalfWidth;
	/**
	 * Both paddings are negative, so layoutRow widens the value area by subtracting them: on a
	 * 240-wide screen valueX moves 4 pixels left and valueWidth grows by 8.
	 */
	public static final int leftPadding = -4 * MainCanvas.fullScreenWidth
			/ 240;
	public static final int rightPadding = -4 * MainCanvas.fullScreenWidth
			/ 240;
	public static final int boxPaddingLeft = 4 * MainCanvas.fullScreenWidth
			/ 240;
	public static final int boxPaddingRight = 4 * MainCanvas.fullScreenWidth
			/ 240;
	public static final int rowGap = 6 * MainCanvas.fullHVal2 / 320;
	public static final int sectionGap = 2 * MainCanvas.fullHVal2 / 320;
	public static final int itemGap = 1 * MainCanvas.fullHVal2 / 320;
	public static final int titleGap = 8 * MainCanvas.fullHVal2 / 320;

	boolean dirty = false;
	int lastState = -1;
	/**
	 * Geometry written by layoutRow. contentTop and contentHeight bound the panel, valueX, valueY
	 * and valueWidth place its body, and rowHeight is the body height.
	 */
	private int contentTop;
	private int contentHeight;
	private int valueX;
	private int valueWidth;
	private int valueY;
	private int rowHeight;
	private static final int warningOffset = 12 * MainCanvas.fullHVal2 / 320;

	/**
	 * The image and the menu data are loaded only when absent, so reopening keeps the loaded rows.
	 * refreshOptions must follow load because it writes into flags and targets.
	 */
	public int onOpen() {
		if (images == null) {
			images = new Image[1];
			images[0] = MainCanvas.loadImage(1, 0);
		}
		MainCanvas.startSound(0, 0, 0);

		// Row 25 makes layoutRow return early, so this zero is the height that remains for that
		// row.
		clearContentHeight();
		if (links == null) {
			load("/main.mnu");
			if (GameData2.soundEnabled) {
				MainCanvas.queueSound(0, true);
			}
			GameData2.loadSettings();
		}
		setState(GameData2.selectedIndex);
		
		refreshOptions();
		return 0;

	}

	public void onShow() {
		MainCanvas.stopAllSounds();
	}

	public void onHide() {
		if (GameData2.soundEnabled) {
			MainCanvas.queueSound(0, true);
		}

	}

	private void clearContentHeight() {
		contentHeight = 0;
	}

	/**
	 * Layout runs before the row 5 text box is filled, because setText takes the fresh valueX,
	 * valueY, valueWidth and rowHeight.
	 */
	public void setState(int row) {
		current = row;
		currentSlot = 0;
		layoutRow(row);

		if (row == 5) {
			MainCanvas.setText(GameData2.credits, valueX,
					valueY, valueWidth, rowHeight, 0, 0);
		}
	}

	/**
	 * Row 25 leaves every geometry field as it was. For rows of 24 and above, rowHeight keeps its
	 * previous value.
	 */
	private void layoutRow(int row) {
		if (row == 25)
			return;
		valueX = panelX + GameData2.getPaddingLeft() + leftPadding;
		valueWidth = panelWidth - GameData2.getPaddingLeft() - leftPadding
				- rightPadding - GameData2.getPaddingRight();
		int extra = 0;

		// The panel height is padding, rowGap, titleGap, an optional title line (extra) and the
		// body (rowHeight).
		contentHeight = GameData2.getPaddingTop() + rowGap + titleGap
				+ GameData2.getPaddingBottom();
		// A title line is counted only when links gives a title. sectionGap is added when the row
		// also has entries or is row 3, 4 or 5.
		if (row < 24 && links[row][0] != -1) {
			extra += MainCanvas.fontHeightTable[0];
			if (flags[row].length > 0 || isSpecialRow(row) || row == 4) {
				extra += sectionGap;
			}
		}
		contentHeight += extra;

		if (row < 24) {
			switch (row) {
			case 3:
			case 5:
				// The body fills down to the limit. For example, row 3 with contentHeight 60 and
				// upperLimit 240 gets rowHeight 180, so the finished panel is exactly 240 tall.
				rowHeight = (row == 3 ? upperLimit : lowerLimit) - contentHeight;
				break;
			case 4:
				rowHeight = MainCanvas.fontHeightTable[0] * 5
						+ itemGap * 4;
				break;
			case 8:
				rowHeight = MainCanvas.fontHeightTable[0] * 2;
				break;
			case 10:
				rowHeight = MainCanvas.fontHeightTable[0] * 3
						+ itemGap * 2;
				break;
			default:
				if (row >= 14 && row <= 22) {
					// Rows 14 to 22 take the wrapped height of string ids 172 to 180 at the
					// current valueWidth.
					rowHeight = MainCanvas.wrappedHeightId(row - 14
							+ 172, valueWidth);
				} else {
					// One line per entry, with gaps between them. Three entries with font height
					// 12 and itemGap 1 give 12*3 + 2 = 38.
					rowHeight = MainCanvas.fontHeightTable[0]
							* flags[row].length
							+ itemGap * (flags[row].length - 1);
				}
				break;
			}
		}

		contentHeight += rowHeight;
		// Centers the panel vertically on halfHVal2. titleGap counts in contentHeight but not in
		// valueY, so that space ends up below the body.
		contentTop = MainCanvas.halfHVal2
				- (contentHeight >> 1);
		valueY = contentTop + GameData2.getPaddingTop() + rowGap + extra;
	}

	/**
	 * Rows 3 and 5 show a scrolling message box instead of an entry list.
	 */
	public boolean isSpecialRow(int row) {
		if (row == 3)
			return true;
		if (row == 5)
			return true;
		return false;
	}

	/**
	 * Each branch handles one kind of row. Any mask-1048575 key leaves row 25 for row 0. Row 8
	 * keeps the typed name and moves to row 9 once processInput reports a confirm. Row 23 runs its
	 * effects on every poll while it stays current.
	 */
	public int pollAction() {
		if (current == 25) {
			if (MainCanvas.consumeKey(1048575)) {
				setState(0);
				currentSlot = 0;
			}
		} else if (current == 8) {
			if (MainCanvas.consumeKey(128))
				return 1;
			if (processInput()) {
				GameCanvas.playerName = MainCanvas.getInput();
				setState(9);
			}
		} else if (current == 23) {
			MainCanvas.openCatalogUrl();
			setPendingScreen(0, -1);
			GameData2.storeSettings();
			MainCanvas.loadRecords(false);
		} else if (current == 10) {
			if (MainCanvas.consumeKey(128))
				return 1;
			if (MainCanvas.consumeKey(1)) {
				// The slot cursor wraps within 0..2: stepping back from 0 gives -1, which becomes
				// 2, and stepping forward from 2 gives 0.
				if (--currentSlot < 0)
					currentSlot = 2;
			} else if (MainCanvas.consumeKey(4)) {
				if (++currentSlot >= 3)
					currentSlot = 0;
			}
			if (MainCanvas.consumeKey(48)) {
				// Choosing a slot sets activeSlot and the player name from that slot, then returns
				// 2.
				GameData2.activeSlot = currentSlot;
				GameCanvas.playerName = GameData2.slotNames[currentSlot];
				return 2;
			}
		} else if (current == 5 || current == 3) {
			// Bit 0 of updateMessage's result ends the message rows with code 1.
			if ((MainCanvas.updateMessage() & 0x1) != 0) {
				return 1;
			}
		} else if (current == 4) {
			if (MainCanvas.consumeKey(176))
				return 1;
		} else if (current >= 14 && current <= 22) {
			if (MainCanvas.consumeKey(176))
				return 1;
		} else {
			// Generic rows map keys to codes in a fixed order, so when several keys are pending
			// the first match in this order wins this poll.
			if (MainCanvas.consumeKey(128))
				return 1;
			if (MainCanvas.consumeKey(48))
				return 2;
			if (MainCanvas.consumeKey(1))
				return 4;
			if (MainCanvas.consumeKey(4))
				return 3;
		}

		return 0;
	}

	/**
	 * key is the chosen entry's id and row/col select its target in targets. Every path returns
	 * true.
	 */
	protected boolean canLeave(int row, int col, int key) {
		switch (key) {
		case 154:
		case 155:
		case 156:
		case 157:
		case 158:
		case 159:
			// Ids 154 to 159 become language indexes 0 to 5 before the settings are saved.
			MainCanvas.loadLanguage((byte) (key - 154));
			step(1, current, currentSlot);
			GameData2.storeSettings();
			MainCanvas.loadRecords(false);
			break;
		case 238:
		case 239:
			GameData2.soundEnabled = !GameData2.soundEnabled;
			// The entry's label id is swapped, 239 when sound is on and 238 when off, so the list
			// shows the new state. Vibration below uses 275 and 274 the same way.
			flags[current][currentSlot] = GameData2.soundEnabled ? 239 : 238;
			if (GameData2.soundEnabled) {
				MainCanvas.queueSound(0, true);
			} else {
				MainCanvas.stopChannel(0);
			}
			GameData2.storeSettings();
			MainCanvas.loadRecords(false);
			break;
		case 274:
		case 275:
			GameData2.vibrationEnabled = !GameData2.vibrationEnabled;
			flags[current][currentSlot] = GameData2.vibrationEnabled ? 275
					: 274;
			if (GameData2.vibrationEnabled) {
				MainCanvas.vibrate(400);
			}
			GameData2.storeSettings();
			MainCanvas.loadRecords(false);
			break;
		default:
			if (targets[row][col] != 29) {
				// Target 29 is skipped here because it ends in setState(8), which lays out row 8
				// itself.
				layoutRow(targets[row][col]);
			}
			break;
		}

		if (targets[row][col] == 5 || targets[row][col] == 3) {
			// The text box takes the geometry set just above. The toggle cases run no layout, so
			// they use whatever geometry is current.
			MainCanvas.setText(targets[row][col] == 5 ? GameData2.credits : 
				MainCanvas.getString(131), valueX,
					valueY, valueWidth, rowHeight, 0, 0);
		} else if (targets[row][col] == 8) {
			clearNameInput();
		} else if (targets[row][col] == 11) {

		} else if (targets[row][col] == 26) {
			setPendingScreen(0, -1);
			GameData2.storeSettings();
			MainCanvas.loadRecords(false);
		} else if (targets[row][col] == 32 || targets[row][col] == 31) {

			if (targets[row][col] == 31) {
				// The difficulty is one bit chosen by the cursor: slot 0 gives 1, slot 1 gives 2
				// and slot 2 gives 4.
				GameCanvas.difficulty = 1 << currentSlot;
				
				GameData2.createSlot(GameData2.activeSlot);
				MainCanvas.loadRecords(false);
				GameCanvas.hasRing = true;
			} else {
				GameCanvas.hasRing = false;
			}
			setPendingScreen(3, 0);
		} else if (targets[row][col] == 29) {
			clearNameInput();
			setState(8);
			
		}
		return true;
	}

	/**
	 * Leaving a message row clears its text. The geometry is then recomputed with col passed as
	 * the row.
	 */
	protected boolean leaveCell(int row, int col) {
		if (row == 5 || row == 3) {
			MainCanvas.clearText();
		}
		if (row < 24) {
			layoutRow(col);
		}
		return true;
	}

	private void setPendingScreen(int screen, int arg1) {
		state = screen;
	}

	public void refreshOptions() {
		// Keeps the sound and vibration entries' labels in step with the stored settings.
		flags[2][0] = GameData2.soundEnabled ? 239 : 238;
		flags[2][1] = GameData2.vibrationEnabled ? 275 : 274;
		GameData2.readSlots();
		for (int slot = 0; slot < 3; slot++) {
			// After readSlots, an empty slot's entry leads to name entry (target 8) and a used
			// slot's entry leads to target 11.
			targets[10][slot] = GameData2.isSlotEmpty(slot) ? 8 : 11;
		}
	}

	/**
	 * Row 25 shows the image, the blinking warning and the title without a panel. Every other row
	 * paints its panel after them.
	 */
	public void draw(Graphics g) {
		MainCanvas.resetClip();
		
		if (current == 25) {
			g.drawImage(images[0], MainCanvas.halfScreenWidth
					- (images[0].getWidth() >> 1), 0, 0);
			paintWarning(g);
			MainCanvas.drawStringWrapped("El Che", MainCanvas.sixteenthW, 0,
					MainCanvas.screenW - MainCanvas.eighthW, 50, 0, 0x05);
		} else {
			g.drawImage(images[0], MainCanvas.halfScreenWidth
					- (images[0].getWidth() >> 1), 0, 0);
			MainCanvas.drawStringWrapped("El Che", MainCanvas.sixteenthW, 0,
					MainCanvas.screenW - MainCanvas.eighthW, 50, 0, 0x05);
			paintContent(g);
		}
	}

	private void paintContent(Graphics g) {
		int top = contentTop;
		if (current == 8) {
		}
		GameData2.drawPanel(g, panelX, top, panelWidth,
				contentHeight);
		int cursorY = top + (GameData2.getPaddingTop() + rowGap);

		if (current < 24) {
			int first = links[current][0];
			if (first != -1) {

				MainCanvas.setFont(0);
				MainCanvas.setFrame(0);
				// A negative title id means the row is titled with the player's name instead of a
				// string id.
				if (first < 0) {
					MainCanvas.drawStr(GameCanvas.playerName.toUpperCase(),
							labelX, cursorY, 1);
				} else {
					MainCanvas.drawStr(MainCanvas.getString(first).toUpperCase(),
							labelX, cursorY, 1);
				}
				cursorY += MainCanvas.fontHeightTable[0];
				if (flags[current].length > 0) {
					cursorY += sectionGap;
				}
			}
		}

		if (current == 8) {
		}

		MainCanvas.setFont(0);
		if (current == 4) {
			for (int i = 0; i < 5; i++) {
				MainCanvas.setFrame(0);
				// Names are drawn left-aligned at valueX and scores right-aligned at the body's
				// right edge (anchor 2).
				MainCanvas.drawStr(
						new StringBuffer().append("").append(
								GameData2.highScoreNames[i]).toString(),
						valueX, cursorY, 0);
				MainCanvas.setFrame(0);
				MainCanvas.drawStr(
						 new StringBuffer().append("").append(
								GameData2.highScores[i]).toString(),
				 		valueX + valueWidth, cursorY, 2);
				cursorY += MainCanvas.fontHeightTable[0];
				if (i < 4) {
					cursorY += itemGap;
				}
			}
			MainCanvas.drawIconPair(g, 5, 4);

		} else if (current == 10) {
			MainCanvas.setFrame(0);
			for (int i = 0; i < 3; i++) {
				if (currentSlot == i) {
					GameData2.fillPanel(g, valueX, cursorY,
							valueWidth,
							MainCanvas.curFontHeight);
					MainCanvas.setFrame(0);
				} else {
					MainCanvas.setFrame(0);
				}
				// A slot with no name is shown with string 76.
				if (GameData2.slotNames[i] == null) {
					MainCanvas.drawStr(MainCanvas.getString(76),
						MainCanvas.halfScreenWidth, cursorY, 1);
				} else {
					MainCanvas.drawStr(GameData2.slotNames[i],
						MainCanvas.halfScreenWidth, cursorY, 1);
				}
				cursorY += MainCanvas.fontHeightTable[0];
				if (i < 4) {
					cursorY += itemGap;
				}
			}
			MainCanvas.drawIconPair(g, 5, 4);
		} else if (isSpecialRow(current)) {
			if (current == 5) {
				MainCanvas.drawMessage(g, iconX, iconY, 0x4b4713, 0x4b4713);
			} else {
				MainCanvas.drawMessage(g, markerX, markerY, 0x4b4713, 0x4b4713);
			}
			MainCanvas.drawMessageIcons(g);
		} else if (current == 8) {
			// The box is sized for nine character widths plus 8. With a font width of 6 that is
			// 62, and on a 240-wide screen the box is 4 + 62 + 4 = 70 pixels.
			int textWidth = 9 * MainCanvas.curFontWidth + 8;
			int boxWidth = boxPaddingLeft
			+ textWidth + boxPaddingRight;
			MainCanvas.resetClip();
			g.setColor(0x0f0e02);
			g.fillRect(labelX - (boxWidth >> 1), cursorY,
					boxWidth,
					MainCanvas.curFontHeight);
			g.setColor(0x2f251a);
			g.drawRect(labelX - (boxWidth >> 1), cursorY,
					boxWidth - 1, MainCanvas.curFontHeight - 1);
			MainCanvas.setFrame(0);
			MainCanvas.drawStr(new StringBuffer().append(MainCanvas.getInput())
					.append(
							((MainCanvas.delta & 0x100) == 0 && (MainCanvas.getInput()
							.length() < 8)) ? "_" : "").toString(),
							labelX - (textWidth >> 1), cursorY, 0);
			MainCanvas.setFrame(0);
			MainCanvas.drawStr(
					MainCanvas.getString(82),
					MainCanvas.halfScreenWidth, cursorY
							+ MainCanvas.curFontHeight, 1);
			MainCanvas.drawIconPair(g, 5, 4);

			MainCanvas.isLoading = true;
		} else if (current == 13) {
			// Row 13 uses left-aligned entries, a plain highlight fill and the unlocked marker.
			paintRows(g, cursorY, true);
			
			MainCanvas.drawIconPair(g, 5, 4);
		} else if (current >= 14 && current <= 22) {
			MainCanvas.setFrame(0);
			MainCanvas.drawStringAt(MainCanvas.getString(
					current - 14 + 172),
					valueX, cursorY, valueWidth, rowHeight, 1);
			
			MainCanvas.drawIconPair(g, 5, 4);
		} else {
			paintRows(g, cursorY, false);
			
			MainCanvas.drawIconPair(g, 5, 4);
		}
	}

	private void paintRows(Graphics g, int y, boolean inputScreen) {
		for (int i = 0; i < flags[current].length; i++) {
			// entries flagged with 0x40000000 are hidden
			if ((flags[current][i] & 0x40000000) != 0) {
				continue;
			}
			if (currentSlot == i) {
				if (inputScreen) {
					MainCanvas.resetClip();
					g.setColor(0x2f251a);
					g.fillRect(valueX, y, valueWidth,
							MainCanvas.curFontHeight);
				} else {
					GameData2.fillPanel(g, valueX, y, valueWidth,
						MainCanvas.curFontHeight);
				}
				MainCanvas.setFrame(0);
			} else {
				MainCanvas.setFrame(0);
			}
			paintRow(g, current, i, y, inputScreen);
			
			y += MainCanvas.fontHeightTable[0];
			if (i < flags[current].length - 1) {
				y += itemGap;
			}
		}
	}

	private void paintRow(Graphics g, int row, int index, int y,
			boolean inputScreen) {
		// The low 16 bits of a flag hold the string id, and the high bits carry markers such as
		// the hidden bit.
		String s = MainCanvas.getString(flags[current][index] & 0xffff);
		if (inputScreen) {
			MainCanvas.drawStr(s, valueX, y, 0);
			// The marker is appended right after the measured label when the entry's bit is set in
			// unlockedMask.
			if ((GameCanvas.unlockedMask & 1 << index) != 0)
				MainCanvas.drawStr("(72)", valueX + 
						MainCanvas.measureString(s),
						y, 0);
		} else {
			MainCanvas.drawStr(s, labelX, y, 1);
		}
	}

	private void paintWarning(Graphics g) {
		// The warning shows for the upper half of every 256-tick cycle of elapsed, so it blinks.
		if ((MainCanvas.elapsed & 255) >= 128) {

			MainCanvas.setFont(0);
			MainCanvas.setFrame(0);
			MainCanvas.drawStr( MainCanvas.getString(225),
					MainCanvas.halfScreenWidth, MainCanvas.fullHVal2
							- warningOffset, 9);
		}
	}

	public void clearNameInput() {
		MainCanvas.setInput("");
		MainCanvas.clearKey(1048575);
	}

	public boolean processInput() {
		MainCanvas.updateInputTime(System
				.currentTimeMillis());
		// A typed character is handled first: an absolute value of 8 deletes, and any other value
		// goes to handleKeyDown.
		if (MainCanvas.charKey != 0) {
			if (MainCanvas.consumeKey(1024)) {
				MainCanvas.clearKey(1);
			}
			if (MainCanvas.consumeKey(4096)) {
				MainCanvas.clearKey(8);
			}
			if (MainCanvas.consumeKey(16384)) {
				MainCanvas.clearKey(2);
			}
			if (MainCanvas.consumeKey(65536)) {
				MainCanvas.clearKey(4);
			}
			if (MainCanvas.consumeKey(8192)) {
				MainCanvas.clearKey(16);
			}
			if (Math.abs(MainCanvas.charKey) == 8) {
				MainCanvas.backspace();
			} else {
				MainCanvas.handleKeyDown(0, 8);
			}
			MainCanvas.charKey = 0;
		} else {
			// Without a typed character, masks 256 to 131072 (bits 8 to 17) are checked one by
			// one, and each consumed key is forwarded.
			for (int i = 8; i <= 17; i++) {
				int key = 1 << i;
				if (MainCanvas.consumeKey(key)) {
					if (key == 4096) {
						MainCanvas.clearKey(8);
					}
					if (key == 8192) {
						MainCanvas.clearKey(16);
					}
					MainCanvas.handleKeyDown(key, 8);
				}
			}
			if (MainCanvas.consumeKey(262144)) {
				MainCanvas.backspace();
			}
		}
		// consumeKey(48) runs first, so the key is consumed even when the input is empty, yet an
		// empty name never confirms.
		return MainCanvas.consumeKey(48) && MainCanvas.getInput().length() > 0;
	}

	/**
	 * Frees images, sounds and menu data; images is set to null so onOpen reloads it next
	 * time.
	 */
	public void onDispose() {

		MainCanvas.clearArray(images);
		images = null;

		MainCanvas.stopAllSounds();
		MainCanvas.releaseAllChannels();
		unload();

		System.gc();
		System.gc();
	}
}
