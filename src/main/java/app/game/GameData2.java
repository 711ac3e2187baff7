/*
 * Holds the game's shared static state and screen-scaled layout values, and moves data between
 * static fields and the save record in MainCanvas.recBytes. The record keeps settings in bytes 0
 * to 2, a five-entry high-score table of 8-byte names and 2-byte scores in bytes 3 to 52, and
 * three 46-byte save slots from byte 53. loadSlot, saveSlot and createSlot walk a slot field by
 * field in the same order, so a change to one must be made to all three. createSlot, addHighScore
 * and resetSave end by calling MainCanvas.loadRecords(false), while saveSlot, storeSettings and
 * storeHighScores only change the bytes. Easing helpers and panel drawing for the menus complete
 * the class.
 */
package app.game;

import app.board.MainCanvas;
import app.board.ImageCache;
import app.board.Screen;

import javax.microedition.lcdui.Graphics;

public class GameData2
{
	public static String credits;
	
	/**
	 * Written to byte 0 by resetSave; loadSettings reads -1 back as language 0.
	 */
	public static byte defaultLanguage = -1;
	
	public static int[] musicModes = new int[] { 2, 2, 2, 4, 2, 4, 4, 4, 2, 4, 4 };
	
	public static String[] musicNames = new String[] { "LOGO", "MENU", "JUN1", "JUN2", "CIT1", "CIT2", "BOSS", "YWIN", "YLOS" };
	
	public static String version = "0.16.0";
	
	public static final int STEP_COUNT = 10;
	
	public static int state;
	
	public static boolean soundEnabled;
	
	public static boolean vibrationEnabled;
	
	public static byte language;
	
	public static boolean started;
	
	public static int mode;
	
	public static ImageCache pool;
	
	// The board menu row MenuScreen opens on
	public static int selectedIndex;
	
	// The save slot in use
	public static int activeSlot;
	
	public static final int[] FONT_FRAME_COUNTS = new int[] { 1, 1, 1 };
	
	public static final String BACK_LABEL = "BACK";
	
	/**
	 * Paired with highScores by index; each pair is stored as an 8-byte name and a 2-byte score
	 * from byte 3, so the table ends at byte 53 where the slots begin.
	 */
	public static String[] highScoreNames = new String[5];
	
	public static short[] highScores = new short[5];
	
	/**
	 * Has five entries, but readSlots fills only indexes 0 to 2.
	 */
	public static String[] slotNames = new String[5];
	
	// Name read from a zeroed buffer; a slot holding it is unused
	public static final String EMPTY_NAME = MainCanvas.readString(new byte[8], 0, 8);
	
	/**
	 * Layout values are written for a 240 by 320 screen and scaled once, when this class is
	 * initialized, so MainCanvas must hold the real sizes by then. Example: width 480 gives
	 * PANEL_WIDTH 400 and PANEL_HALF_WIDTH 200, and PANEL_X 40 if halfScreenWidth is 240.
	 */
	public static final int PANEL_WIDTH = ((200 * MainCanvas.fullScreenWidth) / 240);
	
	public static final int PANEL_HALF_WIDTH = PANEL_WIDTH >> 1;
	
	public static final int PANEL_X = MainCanvas.halfScreenWidth - PANEL_HALF_WIDTH;
	
	/**
	 * Java integer division truncates toward zero, so -(3*w)/240 equals minus (3*w/240): -3 at
	 * width 240, -4 at width 320.
	 */
	public static final int PANEL_LEFT_INSET = -(3 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int PANEL_RIGHT_INSET = -(3 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int PANEL_HEIGHT = ((280 * MainCanvas.fullHVal2) / 320);
	
	public static final int PANEL_TOP_INSET = ((4 * MainCanvas.fullHVal2) / 320);
	
	public static final int PANEL_BOTTOM_INSET = ((4 * MainCanvas.fullHVal2) / 320);
	
	public static final int PANEL_LINE_SPACING = ((5 * MainCanvas.fullHVal2) / 320);
	
	public static final int PANEL_TOP_PADDING = ((1 * MainCanvas.fullHVal2) / 320);
	
	public static final int PANEL_BOTTOM_PADDING = ((1 * MainCanvas.fullHVal2) / 320);
	
	public static final int PANEL_ROW_SPACING = ((9 * MainCanvas.fullHVal2) / 320);
	
	public static final int PANEL_MAX_HEIGHT = ((280 * MainCanvas.fullHVal2) / 320);
	
	public static final int FRAME_BORDER = 3;
	
	public static final int FRAME_INNER_BORDER = 3;
	
	public static final int FRAME_MARGIN_X = (3 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int FRAME_PADDING_X = (10 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int FRAME_MARGIN_Y = (3 * MainCanvas.fullHVal2) / 320;
	
	public static final int FRAME_PADDING_Y = (5 * MainCanvas.fullHVal2) / 320;
	
	public static final int DIALOG_WIDTH = ((200 * MainCanvas.fullScreenWidth) / 240);
	
	public static final int DIALOG_HALF_WIDTH = DIALOG_WIDTH >> 1;
	
	public static final int POPUP_WIDTH = ((200 * MainCanvas.fullScreenWidth) / 240);
	
	public static final int POPUP_HALF_WIDTH = POPUP_WIDTH >> 1;
	
	public static final int POPUP_X = MainCanvas.halfScreenWidth - POPUP_HALF_WIDTH;
	
	public static final int POPUP_LEFT_INSET = -(10 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int POPUP_RIGHT_INSET = -(10 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int POPUP_PADDING = (6 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int POPUP_SPACING = (2 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int POPUP_DOUBLE_SPACING = POPUP_SPACING << 1;
	
	public static final int POPUP_TOP_INSET = (8 * MainCanvas.fullHVal2) / 320;
	
	public static final int POPUP_LINE_SPACING = (3 * MainCanvas.fullHVal2) / 320;
	
	public static final int POPUP_BOTTOM_INSET = (10 * MainCanvas.fullHVal2) / 320;
	
	public static final int[] MESSAGE_DURATIONS = { 750, 2500, 1250, 1000, 1000, 1000 };
		
	public static final int ICON_SIZE = (32 * MainCanvas.fullScreenWidth) / 240;
		
	public static final int ROW_HEIGHT = MainCanvas.fullHVal2 / 8;
	
	public static final int[] STEP_DURATIONS = new int[] { 750, 1500, 1500, 2000 };
	
	public static final boolean[] STEP_FLAGS = new boolean[] { true, false, true, false };
		
	public static final int LIST_WIDTH = (220 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int LIST_HALF_WIDTH = PANEL_WIDTH >> 1;
	
	public static final int LIST_X = (MainCanvas.halfScreenWidth - LIST_HALF_WIDTH);
	
	public static final int LIST_CENTER_X = (LIST_X + LIST_HALF_WIDTH);
	
	public static final int LIST_LEFT_INSET = -(4 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int LIST_RIGHT_INSET = -(4 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int LEFT_ARROW_OFFSET = -(12 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int RIGHT_ARROW_OFFSET = (12 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int LEFT_ARROW_X = (LIST_CENTER_X + LEFT_ARROW_OFFSET);
	
	public static final int RIGHT_ARROW_X = (LIST_CENTER_X + RIGHT_ARROW_OFFSET);
	
	public static final int ARROW_SIZE = (6 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int ARROW_HALF_SIZE = ARROW_SIZE >> 1;
	
	/**
	 * Covers odd sizes: ARROW_SIZE 7 (width 280) gives half 3 and remainder 4, so the two parts
	 * still add to the full size.
	 */
	public static final int ARROW_REMAINDER = ARROW_SIZE - ARROW_HALF_SIZE;
	
	public static final int LIST_TOP_INSET = (7 * MainCanvas.fullHVal2) / 320;
	
	public static final int LIST_LINE_SPACING = (2 * MainCanvas.fullHVal2) / 320;
	
	public static final int LIST_PADDING = (4 * MainCanvas.fullHVal2) / 320;
	
	public static final int LIST_BOTTOM_INSET = (6 * MainCanvas.fullHVal2) / 320;
	
	public static final int BAR_WIDTH = (230 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int BAR_X = MainCanvas.halfScreenWidth - (BAR_WIDTH >> 1);
	
	public static final int BAR_LEFT_INSET = -(4 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int BAR_RIGHT_INSET = (4 * MainCanvas.fullScreenWidth) / 240;
	
	public static final int TITLE_OFFSET_Y = (0 * MainCanvas.fullHVal2) / 320;
	
	public static final int SUBTITLE_OFFSET_Y = (0 * MainCanvas.fullHVal2) / 320;
	
	/**
	 * The only non-zero vertical offset: -10 at height 320, -20 at height 640.
	 */
	public static final int HEADER_OFFSET_Y = (-10 * MainCanvas.fullHVal2) / 320;
	
	public static final int BODY_OFFSET_Y = (0 * MainCanvas.fullHVal2) / 320;
	
	public static final int FOOTER_OFFSET_Y = (0 * MainCanvas.fullHVal2) / 320;
	
	public static final int LABEL_OFFSET_Y = (0 * MainCanvas.fullHVal2) / 320;
	
	public static final int VALUE_OFFSET_Y = (0 * MainCanvas.fullHVal2) / 320;
	
	public static final int HINT_OFFSET_Y = (0 * MainCanvas.fullHVal2) / 320;
	
	public static final int ICON_OFFSET_Y = (0 * MainCanvas.fullHVal2) / 320;
	
	public static final int CURSOR_OFFSET_Y = (0 * MainCanvas.fullHVal2) / 320;

	/**
	 * Ids 1 to 3 build a new screen each call; any other id returns null, which the caller must
	 * handle.
	 */
	public static Screen createScreen(int id)
	{
		Screen screen = null;
		switch (id)
		{
			case 1:
				screen = new StartScreen();
				break;
			case 2:
				screen = new MenuScreen();
				break;
			case 3:
				screen = new GameCanvas();
				break;
			default:
				break;
		}
		return screen;
	}

	/**
	 * Unlike the fields above, these paddings are fixed pixel counts and are not scaled to the
	 * screen.
	 */
	public static int getPaddingLeft()
	{
		return 8;
	}

	public static int getPaddingRight()
	{
		return 8;
	}

	public static int getPaddingTop()
	{
		return 6;
	}

	public static int getPaddingBottom()
	{
		return 6;
	}

	// Save slots start at byte 53 of the record and take 46 bytes each
	public static boolean readSlots()
	{
		boolean has = false;
		// Only three slots are read, matching the range resetSave clears; an unused slot's name is
		// set to null so later checks see it as empty.
		for (int i = 0; i < 3; ++i)
		{
			slotNames[i] = MainCanvas.readString(MainCanvas.recBytes, 53 + 46 * i, 8);
			if (GameData2.isSlotEmpty(i))
			{
				slotNames[i] = null;
			}
			else
			{
				// One used slot is enough to make the result true.
				has |= true;
			}
		}
		return has;
	}

	public static boolean isSlotEmpty(final int n)
	{
		// The null test runs first, so compareTo is never called on a null name.
		return GameData2.slotNames[n] == null || GameData2.slotNames[n].compareTo(GameData2.EMPTY_NAME) == 0;
	}

	public static void loadSlot(final int n)
	{
		// Slot n starts at 53 + 46n: slot 2 spans bytes 145 to 190.
		int i = 53 + 46 * n;
		
		GameCanvas.playerName = MainCanvas.readString(MainCanvas.recBytes, i, 8);
		i += 8;
		
		GameCanvas.difficulty = MainCanvas.recBytes[i++];
		
		int x;
		
		// Maps difficulty 1 to 300, 2 to 250 and anything else to 200, the same mapping createSlot
		// uses for starting health.
		if (GameCanvas.difficulty == 1)
			x = 1 * 300;
		else if (GameCanvas.difficulty == 2)
			x = 1 * 250;
		else if (GameCanvas.difficulty == 3)
			x = 1 * 200;
		else
			x = 1 * 200;
			
		GameCanvas.levelIndex = MainCanvas.readShort(MainCanvas.recBytes, i);
		i += 2;
		
		GameCanvas.totalScore = MainCanvas.readShort(MainCanvas.recBytes, i);
		i += 2;
		
		// The high 16 bits hold the difficulty's upper bound
		GameWorld.unit.health = MainCanvas.readShort(MainCanvas.recBytes, i);
		// Example: difficulty 2 with a stored 180 gives (250 << 16) | 180, so the low 16 bits hold
		// current health.
		GameWorld.unit.health |= x << 16;
		i += 2;
		
		GameWorld.unit.lives = MainCanvas.recBytes[i++];
		
		GameWorld.unit.zone = MainCanvas.recBytes[i++];
		
		GameWorld.unit.weapon = MainCanvas.recBytes[i++];
			
		GameWorld.unit.weaponMask = MainCanvas.recBytes[i++];
		
		// Weapons 1 to 6 each take one ammo byte and one clip byte; index 0 is never saved or
		// loaded.
		for( int b = 1; b < 7; ++b )
			GameWorld.unit.ammoByWeapon[b] = MainCanvas.recBytes[i++];
		
		for( int b = 1; b < 7; ++b )
			GameWorld.unit.clipsByWeapon[b] = MainCanvas.recBytes[i++];
		
		GameWorld.unit.state = MainCanvas.recBytes[i++];
		// Twelve bytes follow: a short, an int, three flag bytes, where any non-zero byte reads as
		// true, then the checkpoint int.
		GameCanvas.unlockedMask = MainCanvas.readShort(MainCanvas.recBytes, i);
		i += 2;
		
		GameCanvas.elapsedTime = MainCanvas.readInt(MainCanvas.recBytes, i);
		i += 4;
		
		GameCanvas.hasCrown = ( MainCanvas.recBytes[i++] != 0 );
		GameCanvas.hasMap = ( MainCanvas.recBytes[i++] != 0 );
		GameCanvas.hasGem = ( MainCanvas.recBytes[i++] != 0 );
		
		GameCanvas.checkpoint = MainCanvas.readInt(MainCanvas.recBytes, i);
		i += 4;
		
		GameCanvas.checkpointScript = MainCanvas.recBytes[i++];
	}

	public static void saveSlot(final int n)
	{
		// Values are masked to the byte or short they fill, so larger numbers wrap: a totalScore
		// of 70000 is stored as 4464.
		int i = 53 + 46 * n;
		
		MainCanvas.writeString(MainCanvas.recBytes, i, GameCanvas.playerName, 8);
		i += 8;
		
		MainCanvas.recBytes[i++] = (byte)( GameCanvas.difficulty & 0xff );
		
		MainCanvas.writeShort( MainCanvas.recBytes, i, (short)( GameCanvas.levelIndex & 0xffff ) );
		i += 2;
		
		MainCanvas.writeShort( MainCanvas.recBytes, i, (short)( GameCanvas.totalScore & 0xffff ) );
		i += 2;
		
		// Only the low 16 bits are written; loadSlot rebuilds the high bits from difficulty.
		MainCanvas.writeShort( MainCanvas.recBytes, i, (short)( GameWorld.unit.health & 0xffff ) );
		i += 2;
		
		MainCanvas.recBytes[i++] = (byte)( GameWorld.unit.lives & 0xff );
		
		MainCanvas.recBytes[i++] = (byte)( GameWorld.unit.zone & 0xff );
		
		// A weapon value of 5 is never saved; it is stored as 1, so loadSlot brings it back as 1.
		// So is a weapon that the All weapons cheat lends (GameWorld.lentMask).
		MainCanvas.recBytes[i++] = (byte)( ( GameWorld.unit.weapon != 5
				&& ( GameWorld.lentMask & 1 << GameWorld.unit.weapon ) == 0 ? GameWorld.unit.weapon : 1 ) & 0xff );
		
		// Lent weapons are cleared from the saved mask: weaponMask 0b0110 with lentMask 0b0100
		// stores 0b0010.
		MainCanvas.recBytes[i++] = (byte)( GameWorld.unit.weaponMask & ~GameWorld.lentMask & 0xff );
		
		for( int b = 1; b < 7; ++b )
			MainCanvas.recBytes[i++] = (byte)( GameWorld.unit.ammoByWeapon[b] & 0xff );
		
		for( int b = 1; b < 7; ++b )
			MainCanvas.recBytes[i++] = (byte)( GameWorld.unit.clipsByWeapon[b] & 0xff );
		
		MainCanvas.recBytes[i++] = (byte)( GameWorld.unit.state & 0xff );
		
		MainCanvas.writeShort( MainCanvas.recBytes, i, (short)( GameCanvas.unlockedMask & 0xffff ) );
		i += 2;

		MainCanvas.writeInt( MainCanvas.recBytes, i, GameCanvas.elapsedTime );
		i += 4;
		
		MainCanvas.recBytes[i++] = (byte)( GameCanvas.hasCrown ? 1 : 0 );
		MainCanvas.recBytes[i++] = (byte)( GameCanvas.hasMap ? 1 : 0 );
		MainCanvas.recBytes[i++] = (byte)( GameCanvas.hasGem ? 1 : 0 );
		
		MainCanvas.writeInt( MainCanvas.recBytes, i, GameCanvas.checkpoint );
		i += 4;
		
		MainCanvas.recBytes[i++] = GameCanvas.checkpointScript;
		
		// Cleared only after the write, so the saved slot keeps the top bit of checkpoint while
		// the in-memory value loses it.
		GameCanvas.checkpoint &= 0x7fffffff;
	}

	public static void createSlot(final int n)
	{
		// Starting health by difficulty, written to the health short below.
		int x;
		if( GameCanvas.difficulty == 1 )
			x = 300;
		else if( GameCanvas.difficulty == 2 )
			x = 250;
		else
			x = 200;
		
		int i = 53 + 46 * n;
		MainCanvas.writeString(MainCanvas.recBytes, i, GameCanvas.playerName, 8);
		i += 8;
		
		MainCanvas.recBytes[i++] = (byte)( GameCanvas.difficulty & 0xffff );
		
		MainCanvas.writeShort( MainCanvas.recBytes, i, (short)0 );
		i += 2;
		
		MainCanvas.writeShort( MainCanvas.recBytes, i, (short)0 );
		i += 2;
		
		MainCanvas.writeShort( MainCanvas.recBytes, i, (short)x ); 
		i += 2;
		
		// Starting lives: 3 for difficulty 1, 2 for difficulty 2, 1 otherwise.
		MainCanvas.recBytes[i++] = ( GameCanvas.difficulty == 1 ? (byte)3 : GameCanvas.difficulty == 2 ? (byte)2 : (byte)1 );
		MainCanvas.recBytes[i++] = 1;
		// Zone 1, weapon -1 and an empty weapon mask, followed by zeroed ammo, clips, state,
		// unlocked mask and elapsed time.
		MainCanvas.recBytes[i++] = -1;
		MainCanvas.recBytes[i++] = 0;
		
		for( int b = 1; b < 7; ++b )
			MainCanvas.recBytes[i++] = 0;
		
		for( int b = 1; b < 7; ++b )
			MainCanvas.recBytes[i++] = 0;
		
		MainCanvas.recBytes[i++] = 0;
		
		MainCanvas.writeShort( MainCanvas.recBytes, i, (short)0 );
		i += 2;
		
		MainCanvas.writeInt( MainCanvas.recBytes, i, 0 );
		i += 4;
		
		// The first two flags start set; the third is set only for difficulty 4.
		MainCanvas.recBytes[i++] = 1;
		MainCanvas.recBytes[i++] = 1;
		MainCanvas.recBytes[i++] = (byte)( GameCanvas.difficulty == 4 ? 1 : 0 );
		
		MainCanvas.writeInt( MainCanvas.recBytes, i, 0 );
		i += 4;
		
		MainCanvas.recBytes[i++] = 0;
		
		// Unlike saveSlot, the new slot is followed at once by a loadRecords call.
		MainCanvas.loadRecords( false );
	}

	public static int addHighScore(final String s, final short n)
	{
		// The new score goes above the first entry it strictly beats, so ties rank below older
		// scores. With the default table, 6000 lands at index 2 and returns 2, pushing 714 off the
		// end; 714 itself returns -1 and changes nothing.
		int i = 0;
		while (i < GameData2.highScores.length)
		{
			if (n > GameData2.highScores[i])
			{
				// Shifting from the bottom up copies each entry before it is overwritten; the last
				// entry is dropped.
				for (int x = GameData2.highScores.length - 1; x > i; --x)
				{
					GameData2.highScoreNames[x] = GameData2.highScoreNames[x - 1];
					GameData2.highScores[x] = GameData2.highScores[x - 1];
				}
				GameData2.highScoreNames[i] = s;
				GameData2.highScores[i] = n;
				// The settings and the table are copied into the record before saving, so that a
				// settings change not yet stored is saved too.
				storeSettings();
				storeHighScores();
				MainCanvas.loadRecords(false);
				return i;
			}
			i++;
		}
		return -1;
	}

	public static void initialize()
	{
		// Replaces both music arrays with a single MENU entry of mode 0, so afterwards only index
		// 0 is valid.
		GameData2.musicNames = new String[1];
		GameData2.musicNames[0] = "MENU";
		GameData2.musicModes = new int[1];
		GameData2.musicModes[0] = 0;
		GameData2.started = false;
		GameData2.pool = ImageCache.getInstance(8);
		
		// Built once here, so it carries the version value at that moment.
		GameData2.credits = new StringBuffer().append("El Che:\n").append("v").append(GameData2.version).append("\n").append("contact@studio.example\n").append("studio.example\n").append("\n").append("\n").append("\n").append("PROGRAMMING\n").append("Peter Brown\n").append("\n").append("ADDITIONAL PROGRAMMING\n").append("Oliver Hayes\n").append("Sam Porter\n").append("Leo Grant\n").append("\n").append("ART\n").append("Ivan Holt\n").append("Noah Price\n").append("\n").append("GAME DESIGNER \n").append("Ray Dalton\n").append("\n").append("PRODUCER\n").append("Tom Walsh\n").append("\n").append("TECHNOLOGY\n").append("DIRECTOR\n").append("Eric Stone\n").append("\n").append("ART DIRECTOR\n").append("Paul Reed\n").append("\n").append("QA TEAM\n").append("Max Bell\n").append("Ray Dalton\n").append("\n").append("PORTING\n").append("Hugo Lane\n").append("Carl Ford\n").append("\n").append("COMPOSER\n").append("Dan Moss\n").append("\n").append("GENERAL\n").append("MANAGER\n").append("Karl West\n").append("\n").append("EXECUTIVE\n").append("PRODUCER\n").append("Glen Shaw").toString();
	}

	// Writes default settings and the default high-score table, clears the slots and saves
	public static void resetSave()
	{
		// Sound and vibration start enabled.
		MainCanvas.recBytes[0] = GameData2.defaultLanguage;
		MainCanvas.recBytes[1] = 1;
		MainCanvas.recBytes[2] = 1;
		int i = 3;
		MainCanvas.writeString(MainCanvas.recBytes, i, "Ace", 8);
		i += 8;
		MainCanvas.writeShort(MainCanvas.recBytes, i, (short) 25000);
		i += 2;
		MainCanvas.writeString(MainCanvas.recBytes, i, "Bolt", 8);
		i += 8;
		MainCanvas.writeShort(MainCanvas.recBytes, i, (short) 10000);
		i += 2;
		MainCanvas.writeString(MainCanvas.recBytes, i, "Dash", 8);
		i += 8;
		MainCanvas.writeShort(MainCanvas.recBytes, i, (short) 5000);
		i += 2;
		MainCanvas.writeString(MainCanvas.recBytes, i, "Flash", 8);
		i += 8;
		MainCanvas.writeShort(MainCanvas.recBytes, i, (short) 2500);
		i += 2;
		MainCanvas.writeString(MainCanvas.recBytes, i, "Spike", 8);
		i += 8;
		MainCanvas.writeShort(MainCanvas.recBytes, i, (short) 714);
		// After the fifth score i is 53, so this zeroes bytes 53 to 190, all three slots, which
		// readSlots then reports as empty.
		for (i += 2; i < 53 + 46 * 3; ++i)
		{
			MainCanvas.recBytes[i] = 0;
		}
		
		// The static settings and high-score fields are reloaded from the reset bytes, so they
		// match the record.
		MainCanvas.loadRecords( false );
		loadSettings();
		loadHighScores();
	}

	public static void loadSettings()
	{
		GameData2.language = MainCanvas.recBytes[0];
		// -1 is the default language written by resetSave; it is read as language 0.
		if (GameData2.language == -1)
		{
			GameData2.language = 0;
		}
		// Any non-zero byte counts as enabled; storeSettings writes 1 or 0.
		GameData2.soundEnabled = (MainCanvas.recBytes[1] != 0);
		GameData2.vibrationEnabled = (MainCanvas.recBytes[2] != 0);
	}

	public static void storeSettings()
	{
		MainCanvas.recBytes[0] = GameData2.language;
		MainCanvas.recBytes[1] = (byte)(GameData2.soundEnabled ? 1 : 0);
		MainCanvas.recBytes[2] = (byte)(GameData2.vibrationEnabled ? 1 : 0);
	}

	public static void loadHighScores()
	{
		// Reads the same layout storeHighScores writes: five 10-byte entries from byte 3.
		int i = 3;
		for (int x = 0; x < 5; ++x)
		{
			GameData2.highScoreNames[x] = MainCanvas.readString(MainCanvas.recBytes, i, 8);
			i += 8;
			GameData2.highScores[x] = MainCanvas.readShort(MainCanvas.recBytes, i);
			i += 2;
		}
	}

	public static void storeHighScores()
	{
		int i = 3;
		for (int x = 0; x < 5; ++x)
		{
			MainCanvas.writeString(MainCanvas.recBytes, i, GameData2.highScoreNames[x], 8);
			i += 8;
			MainCanvas.writeShort(MainCanvas.recBytes, i, GameData2.highScores[x]);
			i += 2;
		}
	}

	// Quadratic ease-in in 10-bit fixed point
	public static final int easeIn(final int n, final int n2, final int n3, final int n4)
	{
		// n is elapsed time, n2 the start, n3 the change and n4 the duration, which must be
		// non-zero. Progress is scaled so 1024 means 1.0: n=5 and n4=10 give 512, and n3=100 gives
		// 100*0.5*0.5 = 25 added to n2.
		final int n5 = (n << 10) / n4;
		return ((n3 * n5 >> 10) * n5 >> 10) + n2;
	}

	// Quadratic ease-out in 10-bit fixed point
	public static final int easeOut(final int n, final int n2, final int n3, final int n4)
	{
		final int n5 = (n << 10) / n4;
		// Computes n2 - n3*p*(p-2) with 2048 standing for 2.0. At n=5, n4=10, n3=100: 50*-1536 >>
		// 10 is -75, so the result is n2+75; at n=n4 it reaches n2+100.
		return -((n3 * n5 >> 10) * (n5 - 2048) >> 10) + n2;
	}

	public static final void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4)
	{
		// The clip is reset first, so the panel is drawn under whatever clip resetClip sets rather
		// than one left by earlier drawing.
		MainCanvas.resetClip();
		graphics.setColor(4933395);
		graphics.fillRect(n, n2, n3, n4);
		graphics.setColor(3089690);
		// MIDP drawRect covers width+1 by height+1 pixels, so width-1 and height-1 put the outline
		// exactly on the filled area's edge.
		graphics.drawRect(n, n2, n3 - 1, n4 - 1);
		graphics.setColor(3089690);
		// Second outline starting 2 pixels in; n3-5 ends it at x n+n3-3, two pixels inside the
		// right edge.
		graphics.drawRect(n + 2, n2 + 2, n3 - 5, n4 - 5);
	}

	public static final void fillPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4)
	{
		MainCanvas.resetClip();
		// Uses the border colour from drawPanel, with no outline.
		graphics.setColor(3089690);
		graphics.fillRect(n, n2, n3, n4);
	}
}
