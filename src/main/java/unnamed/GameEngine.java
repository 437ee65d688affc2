/*
 * Runs a phone game as one static engine in which a numeric state code decides what handleKey,
 * gameLoop and paint do: splash and menus, scrolling text, level loading, play, in-game dialog and
 * exit. start lays out the screen, loads the menu images and schedules a GameEngine task on a
 * Timer whose run stays inside gameLoop. Each frame, gameLoop takes a snapshot of the key recorded
 * by onKeyPressed, passes it to handleKey, advances the current state and repaints, then waitFrame
 * paces the next frame. Texts, level data and sprite tables are decoded from packed resources that
 * seekStream and the read helpers read forward, keeping streamPos in step with the shared stream.
 * The game view comes from an off-screen map buffer that wraps in both directions, with sprites
 * and the status bar painted over it, and settings live in a four-byte record in a record store.
 */
package unnamed;

import com.melrotia.batman.BMIDlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends TimerTask so the game loop can run on a Timer thread; every field is static, so
 * instances serve only as scheduled tasks.
 */
public final class GameEngine extends TimerTask {
	/**
	 * Indices into this list are the language numbers that loadTexts reads from /txt and
	 * saveSaveData stores; the language menus step from 0 to length - 1.
	 */
	public static final String[] languages = {"English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol"};
	/**
	 * Number of text entries per language. loadTexts skips lang * textCount entries to reach a
	 * language, and textOffsets has one more slot for the end offset of the last entry.
	 */
	public static int textCount = 101;
	public static short width = 0;
	public static short height = 0;
	/**
	 * Target frame length in milliseconds for waitFrame, and the delay that start sets for the
	 * first task run.
	 */
	public static short frameMillis = 100;
	/**
	 * Name of the record store that holds the four-byte settings record.
	 */
	public static String recordStoreName = "BBDB";
	public static short centerX = 0;
	public static short viewX = 0;
	public static short viewWidth = 0;
	public static short dialogX = 4;
	/**
	 * Distance in pixels from the camera's left edge to a right-facing player; updateCamera
	 * mirrors it for a left-facing one.
	 */
	public static short lookAheadX = 0;
	public static int softkeyMargin = 4;
	public static short centerY = 0;
	public static short viewY = 0;
	public static short viewHeight = 0;
	public static short lookAheadY = 0;
	public static int lineHeight = 12;
	public static int textY = 0;
	public static int itemSpacing;
	public static int titleSpacing = 15;
	public static int titleGap = 15;
	public static int overlayMenuY;
	public static int menuY = 0;
	public static int titleY = 0;
	public static int footerHeight = 20;
	public static int textMargin = 8;
	public static int creditsSpeed = 1;
	public static int maxScrollSpeed = 2;
	/**
	 * Stored as an offset; initLayout makes it absolute by adding centerY.
	 */
	public static int splashOffsetY = -90;
	public static int dialogTop = 40;
	public static int dialogLines;
	public static int dialogTextY;
	public static int arrowWidth;
	public static int arrowHeight;
	/**
	 * Text colours picked by setTextStyle: colorDim for style 4, colorText for styles 1 and 5,
	 * colorHighlight for style 6; colorHighlight also frames the loading bar and the dialog panel.
	 */
	public static int colorDim;
	public static int colorText;
	public static int colorHighlight;
	/**
	 * Press phase: onKeyPressed sets 1, gameLoop turns 1 into 3 and 2 into 5, and releaseKey turns
	 * 3 into 4 and 5 into 0, clearing pressedKey on that last step.
	 */
	public static int keyPhase;
	/**
	 * Last key code recorded by onKeyPressed; gameLoop copies it into currentKey each frame unless
	 * keyHandled is set.
	 */
	public static int pressedKey;
	public static int currentKey;
	public static long keyTime;
	public static long currentKeyTime;
	/**
	 * When true, gameLoop passes no key to handleKey; onKeyPressed clears it only for a key code
	 * different from the last one, so a consumed press is not delivered again.
	 */
	public static boolean keyHandled;
	public static boolean soundOn;
	public static boolean hintsOn;
	/**
	 * Frame time at which blinking stops; paintStatusBar clears the blink flags once frameStart
	 * reaches it.
	 */
	public static long blinkUntil;
	/**
	 * Which HUD part blinks: 0 the health bar, 1 and 2 the first and second item icons, -1 none.
	 */
	public static byte blinkTarget;
	public static boolean blinkHealth;
	public static boolean blinkItem1;
	public static boolean blinkItem2;
	public static boolean powerHigh;
	public static boolean powerFlash;
	/**
	 * Stays -1 until a language is chosen or read from the save record.
	 */
	public static byte language;
	/**
	 * Level codes run from 11 up to lastLevel; maxLevel is the highest unlocked code, is saved,
	 * and is capped at lastLevel by loadSaveData.
	 */
	public static byte level;
	public static byte maxLevel;
	/**
	 * Time at which the timed states 0, 10 and 50 move on, compared with frameStart in gameLoop.
	 */
	public static long stateEndTime;
	public static long timerPeriod;
	public static long frameStart;
	/**
	 * Current screen code, written only by setState and exitGame. Codes ending in 1 (101, 131,
	 * 161) are in-game variants whose back action returns to the pause menu 170; 230 is play, 250
	 * a dialog over play, 200 level loading and 300 ends the loop.
	 */
	public static int state;
	/**
	 * Set to 50 when the title screen starts sound 0, so entering the main menu from there does
	 * not restart it; set to -1 when the main menu starts the sound itself.
	 */
	public static int menuMusicState;
	/**
	 * Forces a full redraw: setState and resumeTimer set it, a completed paint clears it, and
	 * while it is set paintStatusBar also repaints the bottom bar.
	 */
	public static boolean dirty;
	/**
	 * For the scrolling text screens, the lineBreaks index where each entry's lines begin, indexed
	 * by entry minus firstLine.
	 */
	public static short[] lineStarts;
	/**
	 * Highlighted menu entry held as a text index (15/16, 22 to 25, 28 to 32, a level code or a
	 * language number), so paint can compare it directly with the index it is drawing.
	 */
	public static int selection;
	public static int firstLine;
	public static int lastLine;
	/**
	 * Pixel height of the laid-out text plus one spare line; scrolling stops when the bottom of
	 * this height is reached.
	 */
	public static int textHeight;
	/**
	 * Pixels added to textY per frame; a positive value moves the text down.
	 */
	public static int scrollSpeed;
	public static boolean autoScroll;
	/**
	 * Shared toggle. On text screens the first paint after setState only clears the screen and
	 * resets it; in play it alternates each frame while an item is highlighted, making that icon
	 * flash.
	 */
	public static boolean flashToggle;
	/**
	 * Loading percentage, raised by 2 per loadStep; gameLoop starts play when it reaches 100.
	 */
	public static short loadProgress;
	/**
	 * Set on entering state 200, so the level music starts on the first entry into play but not
	 * when play resumes from the pause menu.
	 */
	public static boolean levelSoundPending;
	public static BMIDlet app;
	public static GameCanvas screen;
	/**
	 * Class whose getResourceAsStream opens every resource.
	 */
	public static Class resourceClass;
	/**
	 * Start offset of each text entry in textData; entry i spans textOffsets[i] up to
	 * textOffsets[i + 1].
	 */
	public static short[] textOffsets;
	/**
	 * Encoded bytes of the current language's texts, decoded by getText.
	 */
	public static byte[] textData;
	public static Timer timer;
	public static GameEngine task;
	/**
	 * Camera position in pixels, clamped by updateCamera to the limits set in initCamera.
	 */
	public static int cameraY;
	public static int cameraX;
	/**
	 * Camera x plus half the screen width; isNearView measures from it.
	 */
	public static int cameraCenterX;
	public static int minCameraY;
	public static int maxCameraY;
	public static int maxCameraX;
	public static int minCameraX;
	/**
	 * Screen shake in pixels, added to sprite and link positions and to the map scroll position.
	 */
	public static int shakeX;
	public static int shakeY;
	/**
	 * Tile edge in pixels; tileSizeFixed is the same length in the 1/256-pixel fixed-point units
	 * of actor positions, so posX / 256 gives pixels.
	 */
	public static short tileSize;
	public static short tileSizeFixed;
	/**
	 * Requests a bottom-bar redraw in paintStatusBar even when dirty is false; set on blink
	 * frames.
	 */
	public static boolean hudDirty;
	/**
	 * First dialog line shown; keys add dialogLines to page on, and paintDialog resets it when the
	 * text runs out.
	 */
	public static byte dialogScroll;
	/**
	 * Frames counted above half energy, which drive the power flash.
	 */
	public static byte powerBlinkCount;
	/**
	 * Item whose icon flashes, or -1 for none.
	 */
	public static int highlightedItem;
	/**
	 * Off-screen image of the map around the camera, one tile larger than the view each way;
	 * buildMap and scrollMap write into it through mapGraphics.
	 */
	public static Image mapBuffer;
	public static Graphics mapGraphics;
	/**
	 * Bar heights above and below the game view and the side margin; initLayout cuts the view
	 * rectangle out of the screen with them.
	 */
	public static short topBarHeight;
	public static short bottomBarHeight;
	public static short sideMargin;
	/**
	 * HUD sprite coordinates: a source rectangle in image 6 and a position relative to centerX and
	 * the top of the bottom bar. initConstants overwrites the values given in the static
	 * initializer.
	 */
	public static short item1SrcX;
	public static short item1SrcY;
	public static short item1Width;
	public static short item1Height;
	public static short item1OffsetX;
	public static short item1OffsetY;
	public static short item2SrcX;
	public static short item2SrcY;
	public static short item2Width;
	public static short item2Height;
	public static short item2OffsetX;
	public static short item2OffsetY;
	public static short item3SrcX;
	public static short item3SrcY;
	public static short item3Width;
	public static short item3Height;
	public static short item3OffsetX;
	public static short item4OffsetY;
	public static short item4Width;
	public static short item4Height;
	public static short item4OffsetX;
	public static short item3OffsetY;
	/**
	 * Positions of the two ammo counters relative to centerX and the bottom bar.
	 */
	public static short ammo1OffsetX;
	public static short ammo1OffsetY;
	public static short ammo2OffsetX;
	public static short ammo2OffsetY;
	/**
	 * Health and power bar geometry; the power bar starts powerBarOffset pixels left of the right
	 * edge.
	 */
	public static short healthBarX;
	public static short healthBarY;
	public static short healthBarWidth;
	public static short healthBarHeight;
	public static short powerBarOffset;
	public static short powerBarY;
	public static short powerBarWidth;
	public static short powerBarHeight;
	/**
	 * Digit glyph size and spacing, then the source x of each digit in image 6, used by
	 * drawNumber.
	 */
	public static short digitWidth;
	public static short digitHeight;
	public static short digitSpacing;
	public static short digit1X;
	public static short digitSrcY;
	public static short digit2X;
	public static short digit3X;
	public static short digit4X;
	public static short digit5X;
	public static short digit6X;
	public static short digit7X;
	public static short digit8X;
	public static short digit9X;
	public static short digit0X;
	/**
	 * 24-bit RGB colours for the health fill and for the power fill below and above half energy.
	 */
	public static int healthColor;
	public static int powerColor;
	public static int powerFullColor;
	/**
	 * Power icon source in image 6; its second frame sits powerIconWidth + 1 pixels to the right.
	 */
	public static short powerIconSrcX;
	public static short powerIconSrcY;
	public static short powerIconWidth;
	public static short powerIconHeight;
	public static short powerIconY;
	public static byte splashY;
	/**
	 * Horizontal half-range in pixels that isNearView accepts.
	 */
	public static short nearRange;
	/**
	 * Camera position, in pixels, that the map buffer currently shows.
	 */
	public static int bufferX;
	public static int bufferY;
	/**
	 * Buffer pixel that appears at the view's top-left; the buffer wraps around this origin.
	 */
	public static int bufferOffsetX;
	public static int bufferOffsetY;
	/**
	 * Buffer size in pixels and in tiles, set once by initLayout.
	 */
	public static int bufferWidth;
	public static int bufferHeight;
	public static int bufferRows;
	public static int bufferCols;
	/**
	 * Highest level code.
	 */
	public static int lastLevel;
	/**
	 * Text index of the last pause menu entry; the pause menu runs from 28 to this value.
	 */
	public static int pauseMenuLast;
	/**
	 * Sound slots, loaded on demand from /s<index>.ott.
	 */
	public static Sound[] sounds;
	/**
	 * Slot of the sound last started, or -1; stopSound stops it.
	 */
	public static byte currentSound;
	/**
	 * Per-file tables of entry offsets, which seekStream reads from the head of the file on first
	 * use.
	 */
	public static int[][] streamOffsets;
	/**
	 * Bytes read since the stream was opened, and the end offset of the entry being read.
	 */
	public static int streamPos;
	public static int streamEnd;
	/**
	 * Resource stream shared by the readers; currentStream is the file number it was opened for,
	 * or -1 once closed.
	 */
	public static DataInputStream stream;
	public static byte currentStream;
	/**
	 * Next free indices into the codeTable, animData and flagData tables that readSpriteTables
	 * fills.
	 */
	public static int codeTableCount;
	public static int animDataCount;
	public static int flagDataCount;
	/**
	 * Packed sprite definition per actor state: bits 0-15 the first part, 16-23 the frame count,
	 * 24-27 the image and 28-31 the alternate image.
	 */
	public static int[] spriteDefs;
	/**
	 * First part index of the frame drawObject drew last.
	 */
	public static int lastFrame;
	/**
	 * Text of the current dialog, laid out by setMessageText.
	 */
	public static String dialogText;
	/**
	 * Char index where each laid-out line starts; -1 ends a run of lines.
	 */
	public static short[] lineBreaks;
	public static short lineBreakCount;
	/**
	 * Width in pixels that dialog lines are wrapped to.
	 */
	public static short dialogWidth;
	/**
	 * Number of lines in the current dialog, used for the more-text arrow.
	 */
	public static int dialogLineCount;
	/**
	 * Capacity of lineBreaks; breakLines stops adding lines before reaching it.
	 */
	public static int maxLineBreaks;
	public static int maxLines;
	public static Font font;
	/**
	 * Loading bar layout in pixels: side margin, distance from the bottom, height, tick spacing
	 * and fill inset.
	 */
	public static byte barMargin;
	public static byte barBottom;
	public static byte barHeight;
	public static byte barTick;
	public static byte barInset;
	/**
	 * Source of the fourth item icon in its active and normal forms.
	 */
	public static short item4ActiveSrcX;
	public static short item4ActiveSrcY;
	public static short item4SrcX;
	public static short item4SrcY;
	/**
	 * Source of the one-pixel lines drawn above and below each bar.
	 */
	public static short barTopSrcX;
	public static short barTopSrcY;
	public static short barBottomSrcX;
	public static short barBottomSrcY;
	public static short barFrameWidth;
	public static short barFrameHeight;
	/**
	 * Image slots, loaded from /i<index>.png by loadImage.
	 */
	public static Image[] images;

	static {
		// Defaults that later code may replace: dialogLines is assigned twice here, initConstants
		// below rewrites the layout values, and initLayout sets lineHeight and the dialog
		// positions again.
		dialogLines = 4;
		dialogTextY = 5;
		arrowWidth = 4;
		arrowHeight = 3;
		colorDim = 6710886;
		colorText = 13408563;
		colorHighlight = 16777011;
		keyPhase = 0;
		pressedKey = 0;
		currentKey = 0;
		keyTime = 0L;
		currentKeyTime = 0L;
		keyHandled = false;
		soundOn = true;
		hintsOn = true;
		blinkUntil = -1L;
		blinkTarget = -1;
		blinkHealth = false;
		blinkItem1 = false;
		blinkItem2 = false;
		powerHigh = false;
		powerFlash = false;
		language = -1;
		level = 11;
		maxLevel = 11;
		stateEndTime = 0L;
		timerPeriod = 0L;
		frameStart = 0L;
		state = 0;
		dirty = false;
		selection = 0;
		firstLine = 0;
		lastLine = 0;
		textHeight = 0;
		scrollSpeed = 0;
		autoScroll = false;
		flashToggle = false;
		loadProgress = 0;
		levelSoundPending = true;
		cameraY = 0;
		cameraX = 0;
		cameraCenterX = 0;
		minCameraY = 0;
		maxCameraY = 0;
		maxCameraX = 0;
		minCameraX = 0;
		shakeX = 0;
		shakeY = 0;
		hudDirty = false;
		dialogScroll = 0;
		powerBlinkCount = 0;
		highlightedItem = -1;
		topBarHeight = 0;
		bottomBarHeight = 0;
		sideMargin = 0;
		item1SrcX = 22;
		item1SrcY = 40;
		item1Width = 16;
		item1Height = 14;
		item1OffsetX = 49;
		item1OffsetY = 4;
		item2SrcX = 54;
		item2SrcY = 40;
		item2Width = 17;
		item2Height = 14;
		item2OffsetX = 15;
		item2OffsetY = 4;
		item3SrcX = 0;
		item3SrcY = 40;
		item3Width = 11;
		item3Height = 14;
		item3OffsetX = 20;
		item4OffsetY = 4;
		item4Width = 20;
		item4Height = 14;
		item4OffsetX = 43;
		item3OffsetY = 4;
		ammo1OffsetX = 32;
		ammo1OffsetY = 4;
		ammo2OffsetX = 0;
		ammo2OffsetY = 4;
		healthBarX = 2;
		healthBarY = 2;
		healthBarWidth = 60;
		healthBarHeight = 9;
		powerBarOffset = 85;
		powerBarY = 2;
		powerBarWidth = 57;
		powerBarHeight = 9;
		digitWidth = 3;
		digitHeight = 5;
		digitSpacing = 4;
		digit1X = 130;
		digitSrcY = 40;
		digit2X = 135;
		digit3X = 140;
		digit4X = 145;
		digit5X = 150;
		digit6X = 130;
		digit7X = 135;
		digit8X = 140;
		digit9X = 145;
		digit0X = 150;
		healthColor = 16711680;
		powerColor = 10066329;
		powerFullColor = 16573774;
		powerIconSrcX = 153;
		powerIconSrcY = 39;
		powerIconWidth = 11;
		powerIconHeight = 13;
		powerIconY = 3;
		splashY = 11;
		nearRange = 200;
		bufferX = 0;
		bufferY = 0;
		bufferOffsetX = 0;
		bufferOffsetY = 0;
		bufferWidth = 0;
		bufferHeight = 0;
		bufferRows = 0;
		bufferCols = 0;
		dialogLines = 2;
		lastLevel = 14;
		itemSpacing = 12;
		// Runs after the defaults above, so its values win for the fields it sets.
		initConstants();
		sounds = new Sound[11];
		currentSound = -1;
		streamOffsets = new int[2][];
		currentStream = -1;
		// One slot more than textCount, so the end offset of the last entry can be stored.
		textOffsets = new short[textCount + 1];
		codeTableCount = 0;
		animDataCount = 0;
		flagDataCount = 0;
		maxLineBreaks = 70;
		maxLines = 25;
		// Sized to 70 here; layoutLines replaces it with 100 slots.
		lineBreaks = new short[maxLineBreaks];
		lineBreakCount = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		barMargin = 14;
		barBottom = 20;
		barHeight = 8;
		barTick = 20;
		barInset = 2;
		item4ActiveSrcX = 111;
		item4ActiveSrcY = 0;
		item4SrcX = 4;
		item4SrcY = 3;
		images = new Image[15];
	}

	/**
	 * The task runs once, and gameLoop returns only when the loop ends, so this call lasts for the
	 * whole session on the Timer thread.
	 */
	public final void run() {
		gameLoop();
	}

	/**
	 * Entry point. If layout or image loading throws, it returns before creating the Timer, so the
	 * loop never starts.
	 */
	public static final void start(BMIDlet midlet, GameCanvas canvas, long startTime) {
		app = midlet;
		screen = canvas;
		resourceClass = screen.getClass();
		stateEndTime = startTime;
		System.gc();
		try {
			initLayout();
			loadGameImages();
		} catch (Exception e) { return; }

		// The Timer must exist before setTimerPeriod and scheduleTask, which lock on it. With no
		// task yet, setTimerPeriod only stores the period and resumeTimer schedules the first run.
		timer = new Timer();
		setTimerPeriod(frameMillis);
		resumeTimer();
		// state is already 0 from the static initializer, so this call returns at once and the
		// splash lasts until the startTime passed in.
		setState(0);
	}

	/**
	 * Derives the layout from the canvas size; it needs the tileSize and bar sizes that
	 * initConstants sets.
	 */
	public static final boolean initLayout() {
		lineHeight = 9;
		textMargin = 1;
		width = screen.screenWidth;
		height = screen.screenHeight;
		centerX = (short) (width / 2);
		centerY = (short) (height / 2);
		menuY = centerY - 29;
		menuY = 0;
		titleY = centerY - 14;
		viewX = sideMargin;
		viewY = topBarHeight;
		viewWidth = (short) (width - sideMargin * 2);
		viewHeight = (short) (height - topBarHeight - bottomBarHeight);
		// Rounds a third of the view width, less half a tile, down to whole tiles. Example with a
		// 176-pixel screen: viewWidth 168, and (56 - 5) / 10 * 10 = 50.
		lookAheadX = (short) ((viewWidth / 3 - tileSize / 2) / tileSize * tileSize);
		lookAheadY = (short) (viewY + (2 * viewHeight / 3 - tileSize / 2) / tileSize * tileSize);
		lookAheadY = (short) (viewY + viewWidth / 2);
		// The sprite tables are read from stream entry 0 before the actor tables are sized.
		loadSpriteData();
		// tileData holds 3001 tiles, so a level map's width times height must fit; mapKeys has 40
		// slots.
		Actor.tileData = new byte[3001];
		Actor.mapKeys = new byte[40];
		Actor.mapKeysX = new short[40];
		Actor.mapKeysY = new short[40];
		Actor.init(43, 48, tileSizeFixed);

		// the off-screen map buffer holds one extra tile in each direction
		bufferWidth = viewWidth / tileSize * tileSize + tileSize;
		bufferHeight = viewHeight / tileSize * tileSize + tileSize;
		// A partial tile at the view's edge needs one more tile. Example: viewWidth 168 gives 160
		// + 10 = 170, and the remainder 8 adds 10 more for 180.
		if (viewWidth % tileSize > 0) {
			bufferWidth += tileSize;
		}
		if (viewHeight % tileSize > 0) {
			bufferHeight += tileSize;
		}
		// With the 180 above, bufferCols is 18.
		bufferRows = bufferHeight / tileSize;
		bufferCols = bufferWidth / tileSize;
		// Created once; buildMap and scrollMap draw into mapGraphics, and drawMapTiles copies the
		// buffer to the screen.
		mapBuffer = Image.createImage(bufferWidth, bufferHeight);
		mapGraphics = mapBuffer.getGraphics();

		// Adds centerY to the stored offset, so a second call would add it again.
		splashOffsetY += centerY;
		dialogTop = 35 + centerY;
		dialogTop = 30;
		overlayMenuY = centerY - 29;
		dialogTextY = dialogTextY + dialogTop;
		// The later assignments are the ones kept: dialogTop 30 and dialogTextY 33.
		dialogTextY = dialogTop + 3;
		return true;
	}

	/**
	 * Schedules a task only when none is pending, then forces a full redraw.
	 */
	public static final void resumeTimer() {
		if (task == null)
			scheduleTask();

		dirty = true;
	}

	/**
	 * Stops the sound, then in play opens the pause menu; in other states it cancels the pending
	 * task.
	 */
	public static final void goBack() {
		stopSound();

		switch (state) {
			case 230:
				setState(170);
				return;
			default:
				if (task != null) {
					cancelTask();
				}
				return;
		}
	}

	/**
	 * Cancels the Timer and closes the stream. setTimerPeriod and scheduleTask lock on timer, so
	 * they must not run again until a new Timer exists.
	 */
	public static final void stopTimer(boolean doCancel) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		closeStream();
	}

	/**
	 * Changing the period reschedules a pending task with the new delay; with no task it only
	 * stores the value.
	 */
	public static final void setTimerPeriod(long period) {
		synchronized(timer) {
			timerPeriod = period;
			if (task != null) {
				cancelTask();
				scheduleTask();
			}
			return;
		}
	}

	/**
	 * Timer.schedule with a delay runs a task once, and a cancelled TimerTask cannot be scheduled
	 * again, so each scheduling builds a fresh GameEngine. A period of 0 leaves no task scheduled.
	 */
	public static final void scheduleTask() {
		synchronized(timer) {
			cancelTask();
			if (timerPeriod != 0L) {
				task = new GameEngine();
				timer.schedule(task, timerPeriod);
			}
			return;
		}
	}

	/**
	 * Cancels the pending task and forgets it, so resumeTimer will schedule a new one; with no
	 * Timer it does nothing.
	 */
	public static final void cancelTask() {
		if (timer != null)
			synchronized(timer) {
				if (task != null)
					task.cancel();
				task = null;
				return;
			}
	}

	/**
	 * Records the key code and press time for gameLoop to pick up on its next frame.
	 */
	public static final void onKeyPressed(int key) {
		keyTime = System.currentTimeMillis();
		// A repeat of the same code keeps keyHandled as it is, so a press that was consumed is not
		// delivered again.
		if (pressedKey != key)
			keyHandled = false;

		pressedKey = key;

		if (keyPhase != 1) keyPhase = 1;
	}

	/**
	 * Moves keyPhase on for a consumed press: phase 3 becomes 4, and phase 5 becomes 0 and clears
	 * pressedKey; other phases stay as they are.
	 */
	public static final void releaseKey() {
		switch (keyPhase) {
			case 3:
				keyPhase = 4;
				return;
			case 5:
				keyPhase = 0;
				pressedKey = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Acts on one key for the current state. The switch picks a single case and each case returns
	 * after any setState, so one key acts on one screen per call.
	 */
	public static final void handleKey(int keyCode) {
		int i = 0;
		try {
			// Outside scrolling text and play the press is consumed at once, so a held key acts
			// once; in states 130, 131 and 230 a key is consumed only by the cases that choose to,
			// so held keys keep arriving each frame.
			switch (state) {
				case 130:
				case 131:
				case 230:
					break;
				default:
					releaseKey();
					keyHandled = true;
					break;
			}

			switch (state) {
				// A clear key during the splash goes to state 300, which ends the loop and quits.
				case 0:
				case 10:
					if (GameCanvas.isClearKey(keyCode)) {
						setState(300);
						return;
					}
					break;
				case 40:
					// findNextItem returns -20 for select, -1 for back and otherwise the next
					// item. Here back does nothing, and select stores the sound choice (15 on, 16
					// off), saves, and moves to screen 50.
					if ((i = findNextItem(keyCode, selection, 15, 16, null)) != -20) {
						if (i != -1) {
							selection = i;
							repaint();
							return;
						}
						break;
					} else {
						switch (selection) {
							case 15: soundOn = true; break;
							case 16: soundOn = false; break;
						}
						saveSaveData();
						setState(50);
						return;
					}
				// On screen 50 the clear key quits, and one soft key or FIRE opens the main menu
				// 60 before the timer runs out.
				case 50:
					if (GameCanvas.isClearKey(keyCode)) {
						setState(300);
					}

					switch (keyCode) {
						case -897646383:
						case Canvas.FIRE:
							setState(60);
							break;
					}
					return;
				case 60:
					// Main menu, items 2 to 6: back opens the quit prompt 160, and select opens
					// the level list 80, options 100, text 130, credits 150 or the quit prompt.
					if ((i = findNextItem(keyCode, selection, 2, 6, null)) != -20) {
						selection = i;
						if (i == -1) {
							setState(160);
							return;
						}
						repaint();
						return;
					} else {
						switch (selection) {
							case 2:
								setState(80);
								return;
							case 3:
								setState(100);
								return;
							case 4:
								setState(130);
								return;
							case 5:
								setState(150);
								return;
							case 6:
								setState(160);
								break;
						}
					}
					return;
				case 70:
					return;
				case 80:
					// Level list from 11 to maxLevel. Select stores the chosen code in level,
					// restores the retry count and starts loading in state 200.
					if ((i = findNextItem(keyCode, selection, 11, maxLevel, null)) != -20) {
						selection = i;
						if (i == -1) {
							setState(60);
							return;
						}
						repaint();
						return;
					}

					level = (byte)selection;
					Actor.retryCount = (byte)Actor.startRetries;
					setState(200);
					return;
				case 100:
					// Options menu, items 22 to 25; back saves the settings and returns. 22
					// toggles sound and plays sound 0 when it turns on, 23 toggles hints, 24 opens
					// the language list 181 and 25 the delete prompt 103.
					if ((i = findNextItem(keyCode, selection, 22, 25, null)) != -20) {
						selection = i;
						if (i == -1) {
							saveSaveData();
							goBackState();
							return;
						}
						repaint();
						return;
					} else {
						switch (selection) {
							case 22:
								if (soundOn) {
									stopSound();
									soundOn = false;
									break;
								}
								soundOn = true;
								playSound((byte)0);
								break;
							case 23:
								hintsOn = !hintsOn;
								break;
							case 24:
								switch (state) {
									case 100:
										setState(181);
										repaint();
										return;
									case 101:
										setState(182);
										repaint();
										return;
									default:
										repaint();
										return;
								}
							case 25:
								setState(103);
								break;
						}
						repaint();
					}
					return;
				case 101:
					// In-game options offer only sound and hints; back saves and returns to the
					// pause menu through goBackState.
					if ((i = findNextItem(keyCode, selection, 22, 23, null)) != -20) {
						selection = i;
						if (i == -1) {
							saveSaveData();
							goBackState();
						} else {
							repaint();
						}
					} else {
						switch (selection) {
							case 22:
								if (soundOn) {
									stopSound();
									soundOn = false;
									break;
								}
								soundOn = true;
								playSound((byte)0);
								break;
							case 23:
								hintsOn = !hintsOn;
								break;
						}
					}
					repaint();
					return;
				case 103:
					// Delete prompt: 15 deletes the save store and 16 keeps it, both returning to
					// options; back does nothing.
					if ((i = findNextItem(keyCode, selection, 15, 16, null)) != -20) {
						if (i != -1) {
							selection = i;
							repaint();
							return;
						}
						break;
					} else {
						switch (selection) {
							case 15:
								deleteSaveData();
								setState(100);
								return;
							case 16:
								setState(100);
								break;
						}
					}
					return;
				case 130:
				case 131:
					// Scrolling text: select leaves, and UP or DOWN set a speed of half a tile for
					// this frame, which paintScrollableText applies and then resets, so the text
					// moves only while the key keeps arriving.
					switch (keyCode) {
						case -897646383:
						case Canvas.FIRE:
							releaseKey();
							keyHandled = true;
							goBackState();
							break;
						case Canvas.UP:
							releaseKey();
							scrollSpeed = tileSize / 2;
							return;
						case Canvas.DOWN:
							releaseKey();
							scrollSpeed = -(tileSize / 2);
							return;
					}
					return;
				case 150:
					// Credits: select goes to the main menu, and the arrows change the speed by 1
					// per press within plus or minus maxScrollSpeed; the speed persists because
					// the credits auto-scroll.
					switch (keyCode) {
						case -897646383:
						case Canvas.FIRE:
							releaseKey();
							keyHandled = true;
							setState(60);
							break;
						case Canvas.UP:
						case Canvas.LEFT:
							scrollSpeed--;
							if (scrollSpeed < -maxScrollSpeed) scrollSpeed = -maxScrollSpeed;
							keyHandled = true;
							return;
						case Canvas.RIGHT:
						case Canvas.DOWN:
							scrollSpeed++;
							if (scrollSpeed > maxScrollSpeed) scrollSpeed = maxScrollSpeed;
							keyHandled = true;
							return;
					}
					return;
				case 160:
				case 161:
					// Quit prompt: 15 quits through state 300, while 16 and back return through
					// goBackState.
					if ((i = findNextItem(keyCode, selection, 15, 16, null)) != -20) {
						selection = i;
						if (i == -1) {
							goBackState();
							return;
						}
						repaint();
						return;
					} else {
						switch (selection) {
							case 15:
								setState(300);
								return;
							case 16:
								goBackState();
								break;
						}
					}
					return;
				case 170:
					// Pause menu, items 28 to pauseMenuLast. currentKey is cleared so the key is
					// not seen again this frame. Back does nothing; 28 resumes play, 29 opens
					// in-game options, 30 restarts the level with full retries, 31 goes to the
					// main menu and 32 opens the in-game quit prompt.
					i = findNextItem(keyCode, selection, 28, pauseMenuLast, null);
					keyHandled = true;
					currentKey = 0;
					currentKeyTime = 0L;
					if (i != -20) {
						if (i != -1) {
							selection = i;
						}
						if (i == -1) {
							return;
						}
						repaint();
						return;
					} else {
						switch (selection) {
							case 28:
								setState(230);
								return;
							case 29:
								setState(101);
								return;
							case 30:
								Actor.retryCount = (byte)Actor.startRetries;
								setState(200);
								return;
							case 31:
								setState(60);
								return;
							case 32:
								setState(161);
								break;
						}
					}
					return;
				case 180:
				case 181:
				case 182:
					// Language lists. On the first-run list 180, back becomes item 0, so the list
					// cannot be left without a choice; on 181 and 182 back returns. Select loads
					// the texts, and loadTexts also saves and goes back.
					i = findNextItem(keyCode, selection, 0, languages.length - 1, null);
					if (i != -20) {
						if (i == -1 && state == 180) i = 0;
						selection = i;
						if (i == -1) {
							goBackState();
							return;
						}
						repaint();
						return;
					}
					loadTexts((byte)selection);
					return;
				case 200:
					return;
				case 220:
					// Level complete: one soft key moves to the next level, wrapping after
					// lastLevel to 11, and unlocks it while maxLevel is below lastLevel. Example
					// with maxLevel 14 after level 14: level becomes 15 and wraps to 11, maxLevel
					// stays, and the credits 150 follow instead of loading. After level 12 with
					// maxLevel 12: level 13, maxLevel 13 is saved, then loading starts.
					switch (keyCode) {
						case -897646382:
							stopSound();
							level++;
							if (level > lastLevel)
								level = 11;
							if (maxLevel >= 11 && maxLevel < lastLevel) {
								maxLevel++;
								saveSaveData();
							}
							if (maxLevel == lastLevel && level == 11) {
								setState(150);
								return;
							}
							setState(200);
							break;
					}
					return;
				case 230:
					// In play only the key codes listed in these switches are consumed; any other
					// key is left for Actor.update on later frames while it is held.
					switch (keyCode) {
						case -897646383:
							// Falls through into case FIRE, so the key is released as well.
							Actor.cycleItem();
						case Canvas.FIRE:
							releaseKey();
							keyHandled = true;
							break;
						case -897646382:
							releaseKey();
							keyHandled = true;
							setState(170);
							return;
					}

					// FIRE or 1 page through a pending in-game message by dialogLines lines.
					switch (keyCode) {
						case Canvas.FIRE:
						case Canvas.KEY_NUM1:
							if (Actor.pauseRequested) {
								releaseKey();
								keyHandled = true;
								dialogScroll += dialogLines;
							}
							break;
					}

					switch (keyCode) {
						case -897646380:
							releaseKey();
							keyHandled = true;
							break;
					}
					return;
				case 250:
					// In the dialog state these keys page on by dialogLines lines while a message
					// is pending; paintDialog ends the dialog when the text runs out.
					switch (keyCode) {
						case -897646382:
						case Canvas.RIGHT:
						case Canvas.DOWN:
						case Canvas.FIRE:
						case Canvas.KEY_NUM1:
							if (Actor.pauseRequested) {
								releaseKey();
								keyHandled = true;
								dialogScroll += dialogLines;
							}
							return;
						default:
							return;
					}
				case 300:
					return;
				case 320:
					return;
				case 340:
					// Game over prompt: 15 restores the retries, calls Actor.respawn(true) and
					// reloads the level; 16 goes to the main menu; back does nothing.
					if ((i = findNextItem(keyCode, selection, 15, 16, null)) != -20) {
						if (i != -1) {
							selection = i;
							repaint();
							return;
						}
						break;
					} else {
						switch (selection) {
							case 15:
								Actor.retryCount = (byte)Actor.startRetries;
								Actor.respawn(true);
								setState(200);
								return;
							case 16:
								setState(60);
								break;
						}
					}
					return;
				default:
					return;
			}
		} catch (Throwable ex) {
			// A failure while handling a key falls back to the main menu.
			setState(60);
		}
	}

	// returns -20 for select, -1 for back, otherwise the new menu item
	private static int findNextItem(int keyCode, int from, int min, int max, boolean disabled[]) {
		// LEFT and RIGHT return from unchanged, and so does any key not listed below.
		if (keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT) {
			// With disabled null, the loops below take a single step.
			int next = from;
			switch (keyCode) {
				case -897646383:
				case -897646381:
					return -1;
				case -897646382:
				case Canvas.FIRE:
					return -20;
				case Canvas.UP:
				case Canvas.LEFT:
					next = from;
					// Steps wrap around the range. Example with min 2 and max 6: UP from 2 gives
					// 6, and DOWN from 6 gives 2.
					do {
						if (--next < min)
							next = max;
					} while (disabled != null && !disabled[next] && next != from);
					break;
				case Canvas.RIGHT:
				case Canvas.DOWN:
					next = from;
					do {
						if (++next > max)
							next = min;
					} while (disabled != null && !disabled[next] && next != from);
					break;
			}
			return next;
		}
		return from;
	}

	/**
	 * Ignores a request for the current state, so re-entering it resets neither selection nor
	 * timers. The pending press is consumed so the new screen does not act on the key that opened
	 * it, and selection starts at 0 before the per-state defaults below.
	 */
	public static final synchronized void setState(int newState) {
		if (newState == state) {
			return;
		}
		releaseKey();
		keyHandled = true;
		app.engineMode = true;
		screen.gameRunning = true;
		screen.splashImage = null;
		System.gc();

		selection = 0;
		switch (newState) {
			// State 10 loads its image and falls through to share the splash timer with state 0.
			case 10:
				loadImage(10);
			case 0:
				stateEndTime = System.currentTimeMillis() + GameCanvas.splashMillis;
				break;

			case 40:
				unloadImage(10);
				selection = 15;
				// Starts on the item that matches the current sound setting.
				selection = soundOn ? 15 : 16;
				break;

			case 50:
				stateEndTime = System.currentTimeMillis() + 3000L;
				playSound((byte)0);
				menuMusicState = 50;
				break;

			case 60:
				// Frees level images, actors, sounds and sprite tables and reloads the menu
				// images, so the main menu also serves as the way out of a level.
				unloadLevel();
				loadGameImages();
				selection = 2;

				// Skips the restart when screen 50 already started the same sound.
				if (menuMusicState != 50) {
					playSound((byte)0);
					menuMusicState = -1;
				}
				break;

			case 80:
				// Starts the level list on the current level code.
				selection = level;
				break;

			case 100:
			case 101:
				selection = 22;
				break;

			case 103:
			case 160:
			case 161:
			case 300:
			case 340:
				selection = 15;
				break;

			case 130:
			case 131:
				// Lays out text entries 45 to 68 from the top; flashToggle makes the first paint
				// only clear the screen.
				textY = 1;
				flashToggle = true;
				autoScroll = false;
				scrollSpeed = 0;
				layoutLines(45, 68);
				break;

			case 150:
				// Credits start just above the footer and rise by creditsSpeed per frame; text
				// entries 87 to 100 are laid out.
				flashToggle = true;
				autoScroll = true;
				scrollSpeed = -creditsSpeed;
				textY = height - footerHeight;
				layoutLines(87, 100);
				unloadLevel();
				loadGameImages();
				break;

			case 170:
				// Sound stops when the pause menu opens, and playLevelSound does not restart it on
				// resume.
				stopSound();
				selection = 28;
				break;

			case 180:
			case 181:
			case 182:
				// Highlights the current language, or the first one when none is set.
				selection = language;
				if (selection < 0) {
					selection = 0;
				}
				break;

			case 200:
				// Restarts the loader from its first step and arms the level music.
				levelSoundPending = true;
				loadProgress = 0;
				break;

			case 230:
				playLevelSound();
				break;

			case 320:
				stateEndTime = System.currentTimeMillis() + GameCanvas.splashMillis + GameCanvas.splashMillis;
				break;
		}
		// Assigned after the switch, so code in the cases still sees the old state.
		state = newState;

		dirty = true;
		// repaint requests a paint and waits for it to finish.
		repaint();
	}

	/**
	 * Levels 11 to 14 use sounds 1 to 4; the flag limits this to once per load.
	 */
	private static void playLevelSound() {
		if (levelSoundPending) {
			switch (level) {
				case 11:
					playSound((byte)1);
					break;
				case 12:
					playSound((byte)2);
					break;
				case 13:
					playSound((byte)3);
					break;
				case 14:
					playSound((byte)4);
					break;
			}

			levelSoundPending = false;
		}
	}

	/**
	 * Options and the quit prompt return to the main menu, their in-game variants to the pause
	 * menu, and the language lists to the screen that opened them; other states stay where they
	 * are.
	 */
	public static final void goBackState() {
		switch (state) {
			case 100:
			case 160:
				setState(60);
				return;
			case 101:
			case 161:
				setState(170);
				return;
			case 130:
				setState(60);
				return;
			case 131:
				setState(170);
				return;
			case 180:
				setState(40);
				return;
			case 181:
				setState(100);
				return;
			case 182:
				setState(101);
				return;
		}
	}

	public static final void showGameOver() {
		setState(340);
	}

	/**
	 * Levels 12 and 13 count as complete whenever this is called; 11 needs cuffCount 4 and 14
	 * needs takedownCount equal to takedownGoal. Completion shows as a move to state 220, and the
	 * returned value is false in every case.
	 */
	public static final boolean checkLevelComplete() {
		int complete = 0;
		switch (level) {
			case 11:
				if (Actor.cuffCount == 4) {
					complete = 1;
				}
				break;
			case 12:
				complete = 1;
				break;
			case 13:
				complete = 1;
				break;
			case 14:
				if (Actor.takedownCount == Actor.takedownGoal) {
					complete = 1;
				}
				break;
		}
		if (complete != 0) {
			dialogText = null;
			Actor.retryCount = (byte)Actor.startRetries;
			setState(220);
		}
		return false;
	}

	/**
	 * Sets the camera limits from the map size and places the camera on the player, then draws the
	 * whole buffer. Example: a 100-tile-wide map with tileSize 10 and viewWidth 168 gives
	 * maxCameraX 832. The position is not clamped here; updateCamera clamps it on the next frame.
	 */
	public static final void initCamera() {
		minCameraY = 0;
		maxCameraY = tileSize * Actor.mapHeight - viewHeight;
		minCameraX = 0;
		maxCameraX = tileSize * Actor.mapWidth - viewWidth;
		cameraY = Actor.player.posY / 256 - lookAheadY;
		cameraX = Actor.player.posX / 256 - lookAheadX;
		cameraCenterX = Actor.player.posX / 256;
		buildMap(cameraY, cameraX);
	}

	private static void exitGame() {
		state = 300;
		app.quit();
	}

	/**
	 * Draws the screen for the current state. An exception ends the paint early and leaves dirty
	 * set, so the next paint redraws the bottom bar again.
	 */
	public static final void paint(Graphics g) {
		try {
			g.setClip(0, 0, width, height);

			switch (state) {
				case 0:
					fillScreen(g, 0);
					break;
				case 10:
					fillScreen(g, 0);
					fillScreen(g, 0);
					// Anchor 3 is HCENTER | VCENTER, which centres image 10 on the screen.
					drawImage(10, g, centerX, centerY, 3);
					break;
				case 40:
					fillScreen(g, 0);
					paintTitledItems(g, 0, 15, 16, 17, -1, centerX, titleY);
					break;
				case 50:
					fillScreen(g, 0);
					// Image 11 is centred horizontally and vertically on splashY.
					drawImage(11, g, centerX - images[11].getWidth() / 2, splashY - images[11].getHeight() / 2, 20);
					break;
				case 60:
					fillScreen(g, 0);
					paintTitledItems(g, 1, 2, 6, 17, 18, centerX, menuY);
					break;
				case 70:
					fillScreen(g, 0);
					paintTitledItems(g, 7, 8, 9, 17, 18, centerX, menuY);
					break;
				case 80:
					fillScreen(g, 0);
					paintTitledItems(g, 10, 11, maxLevel, 17, 18, centerX, menuY);
					break;
				case 100:
				case 101:
					if (state == 100) {
						fillScreen(g, 0);
						textY = menuY;
					} else {
						clearScreen(g);
						textY = overlayMenuY;
					}

					textY += titleGap;
					paintItemRange(g, 22, 22, centerX, textY);
					textY += titleSpacing;

					// Each on/off pair sits on either side of centerX, text 15 right-aligned
					// (anchor 24, TOP | RIGHT) and text 16 left-aligned (anchor 20), with the
					// current setting highlighted.
					if (soundOn) {
						paintHighlightedLabel(g, 15, centerX - 3, textY, 24);
						paintPlainLabel(g, 16, centerX + 3, textY, 20);
					} else {
						paintPlainLabel(g, 15, centerX - 3, textY, 24);
						paintHighlightedLabel(g, 16, centerX + 3, textY, 20);
					}
					textY += itemSpacing;

					paintItemRange(g, 23, 23, centerX, textY);
					textY += titleSpacing;
					if (hintsOn) {
						paintHighlightedLabel(g, 15, centerX - 3, textY, 24);
						paintPlainLabel(g, 16, centerX + 3, textY, 20);
					} else {
						paintPlainLabel(g, 15, centerX - 3, textY, 24);
						paintHighlightedLabel(g, 16, centerX + 3, textY, 20);
					}
					// Only the full options menu shows rows 24 and 25, matching the item ranges in
					// handleKey.
					if (state == 100) {
						textY += itemSpacing;
						paintItemRange(g, 24, 25, centerX, textY);
					}

					paintOptionPair(g, 17, 18);
					break;
				case 103:
					fillScreen(g, 0);
					paintTitledItems(g, 25, 15, 16, 17, -1, centerX, menuY);
					break;
				case 130:
				case 131:
					paintScrollableText(g, 0);
					break;
				case 150:
					paintScrollableText(g, 2);
					break;
				case 160:
					fillScreen(g, 0);
					paintTitledItems(g, 33, 15, 16, 17, 18, centerX, menuY);
					break;
				case 161:
					clearScreen(g);
					paintTitledItems(g, 33, 15, 16, 17, 18, centerX, overlayMenuY);
					break;
				case 170:
					clearScreen(g);
					paintTitledItems(g, 27, 28, pauseMenuLast, 17, -1, centerX, overlayMenuY);
					break;
				case 180:
				case 181:
				case 182:
					fillScreen(g, 0);
					textY = menuY + titleGap;
					paintFooter(g, "OK", "");
					// The language names come from this list because the first-run list opens
					// before any texts are loaded.
					for (int i = 0; i < languages.length; i++) {
						if (i == selection) {
							paintHighlightedText(g, languages[i], centerX, textY, 17);
						} else {
							paintPlainText(g, languages[i], centerX, textY, 17);
						}

						textY += itemSpacing;
					}
					break;
				case 200: {
						int introIndex = 0;
						// The heading and intro are drawn only while loadProgress is 0, in the
						// paint that setState triggers; later frames redraw just the loading bar.
						if (loadProgress == 0) {
							fillScreen(g, 0);
							// Joins text 20 with the text at index level, taken from its first
							// space onward.
							paintHeader(g, getWrappedText(20).concat(" ").concat(getWrappedText(level).substring(getWrappedText(level).indexOf(" "))), menuY);

							setTextStyle(g, 1);
							switch (level) {
								case 11:
									introIndex = 41;
									break;
								case 12:
									introIndex = 42;
									break;
								case 13:
									introIndex = 43;
									break;
								case 14:
									introIndex = 44;
									break;
							}

							clearLineBreaks();
							// Text 38, with its '#' replaced by startRetries + 1, is appended to
							// the level intro.
							String heading = new StringBuffer().append(getWrappedText(introIndex)).append(" ").append(formatText(38, Actor.startRetries + 1)).toString();
							int lines = breakLines(heading, width - textMargin * 2, 0, 1);
							// Centres the wrapped block vertically: it starts lines * lineHeight /
							// 2 above centerY.
							drawWrappedLines(g, heading, 0, 0, centerX, centerY - lines * lineHeight / 2, lines * lineHeight, lineHeight, 2, 0);

							formatText(38, Actor.startRetries + 1);
						}
						paintLoadingBar(g);
					}
					break;
				case 220:
				case 221: {
						int textIndex = 0, levelNumber = 0;
						fillScreen(g, 0);

						setTextStyle(g, 1);
						// Level codes 11 to 14 map to messages 83 to 86 and to the numbers 1 to 4
						// in the heading.
						switch (level) {
							case 11:
								textIndex = 83;
								levelNumber = 1;
								break;
							case 12:
								textIndex = 84;
								levelNumber = 2;
								break;
							case 13:
								textIndex = 85;
								levelNumber = 3;
								break;
							case 14:
								textIndex = 86;
								levelNumber = 4;
								break;
						}

						paintHeader(g, formatText(40, levelNumber), menuY);

						String heading = getWrappedText(textIndex);
						clearLineBreaks();
						int lines = breakLines(heading, width - textMargin * 2, 0, 1);
						drawWrappedLines(g, heading, 0, 0, centerX, centerY, lines * lineHeight, lineHeight, 2, 0);

						paintOptionPair(g, 9, -1);
					}
					break;
				case 230:
					paintGameView(g);
					break;
				case 250:
					paintDialog(g);
					break;
				case 330:
					fillScreen(g, 0);
					paintTitledItems(g, 0, 15, 16, 17, 18, centerX, menuY);
					break;
				case 340:
					fillScreen(g, 0);
					paintTitledItems(g, 37, 15, 16, 17, -1, centerX, menuY);
					break;
			}

			dirty = false;
		} catch (Exception ex) { }
	}

	private static void layoutLines(int start, int end) {
		// Wraps each entry in the range once, so paintScrollableText can draw from the stored
		// breaks. Both buffers get 100 slots, so the range must stay within 100 entries.
		maxLines = 100;
		maxLineBreaks = 100;
		if (maxLineBreaks != lineBreaks.length) {
			lineBreaks = new short[maxLineBreaks];
		}
		if (lineStarts == null) {
			lineStarts = new short[maxLines];
		}
		lineStarts[0] = 0;

		clearLineBreaks();
		textHeight = 0;
		firstLine = start;
		lastLine = end;
		// Each entry's lines follow the previous entry's in lineBreaks, because breakLines
		// continues from lineBreakCount.
		for (int i = firstLine; i <= lastLine; i++) {
			// a leading '*' or '!' marks a heading line; the marker is skipped
			char marker = getTextChar(i);
			int startChar = 0;
			int style = 1;
			int lineH = lineHeight;
			// A heading gets a titleSpacing line height and is wrapped without its marker.
			if (marker == '*') {
				style = 5;
				lineH = titleSpacing;
				startChar = 1;
			} else if (marker == '!') {
				style = 6;
				lineH = titleSpacing;
				startChar = 1;
			}

			String msg = getWrappedText(i);
			// These substitutions must match those in paintScrollableText, or the stored break
			// positions would not fit the strings drawn.
			if (i == 87) {
				msg = msg.concat(" ").concat(BMIDlet.version);
			} else if (i == 88) {
				msg = " ";
			}

			lineStarts[i - firstLine] = lineBreakCount;
			int lines = breakLines(msg, width - textMargin * 2, startChar, style);
			textHeight += lines * lineH;
		}
		// Adds one spare line at the bottom.
		textHeight += lineHeight;
	}

	/**
	 * Moves and draws the text laid out by layoutLines; the footer shows only text 18, at the
	 * bottom-left.
	 */
	private static void paintScrollableText(Graphics g, int align) {
		footerHeight = 10;
		int visibleHeight = height - footerHeight - 1;

		paintOptionPair(g, -1, 18);

		// The first paint after entering only clears the screen and resets flashToggle.
		if (!flashToggle) {
			if (!autoScroll)
				textY += scrollSpeed;

			// Stops at the top when the first line reaches y 1, and at the bottom when the text's
			// end reaches the footer. Example: with height 208 the visible height is 197, so a
			// 500-pixel text stops at textY 1 + 197 - 500 = -302.
			if (scrollSpeed > 0 && textY >= 1) {
				scrollSpeed = 0;
				textY = 1;
			}
			if (scrollSpeed < 0 && textY <= 1 + visibleHeight - textHeight) {
				scrollSpeed = 0;
				textY = 1 + visibleHeight - textHeight;
			}
			// The text is clipped to the band between the top line and the footer.
			g.setClip(0, 1, width, visibleHeight);
			fillScreen(g, 0);
			int y = textY;
			int h = height - footerHeight + lineHeight;
			for (int i = firstLine; i <= lastLine; i++) {
				char marker = getTextChar(i);
				int style = 1;
				int lineH = lineHeight;
				int textAlign = align;
				if (marker == '*') {
					style = 5;
					lineH = titleSpacing;
					textAlign = 2;
				} else if (marker == '!') {
					style = 6;
					lineH = titleSpacing;
				}

				setTextStyle(g, style);
				String msg = getWrappedText(i);
				if (i == 87) {
					msg = msg.concat(" ").concat(BMIDlet.version);
				} else if (i == 88) {
					msg = " ";
				}

				// Centred headings use anchor HCENTER at half the width, and other lines start at
				// textMargin. The remaining height h - y caps the lines drawn, and minY 1 skips
				// lines above the band while still advancing y.
				y += drawWrappedLines(g, msg, lineStarts[i - firstLine], 0, textAlign == 2 ? width / 2 : textMargin, y + (lineH - lineHeight) + 3, h - y, lineH, textAlign, 1);
			}

			g.setClip(0, 0, width, height);
		} else {
			fillScreen(g, 0);
			flashToggle = false;
		}
		// Manual scrolling moves only while handleKey keeps setting a speed.
		if (!autoScroll)
			scrollSpeed = 0;
	}

	/**
	 * Clears the view band, moves the camera, draws the map and sprites, then draws the status bar
	 * over the screen edges.
	 */
	private static void paintGameView(Graphics g) {
		g.setClip(0, viewY, width, viewHeight);
		fillScreen(g, 0);
		g.setClip(0, 0, width, height);

		updateCamera();
		paintGameMap(g, cameraY, cameraX);

		// In player state 124 the shake flips sign and doubles each frame: 1, -2, 4, -8.
		if (Actor.player.state == 124) {
			shakeX *= -2;
			shakeY *= -2;
		}

		paintStatusBar(g);
	}

	/**
	 * Follows the player with a look-ahead: facing right, the player sits lookAheadX from the left
	 * edge; facing left, viewWidth - lookAheadX from it. Example with viewWidth 168 and lookAheadX
	 * 50: at 50 or at 118.
	 */
	private static void updateCamera() {
		Actor player = Actor.player;
		short rightLook = (short)(viewWidth - lookAheadX);
		int targetX = player.posX / 256 - (player.facingLeft ? rightLook : lookAheadX);
		int targetY = player.posY / 256 - lookAheadY;

		// smoothStep eases the camera toward the target, then the clamps keep the view inside the
		// map.
		cameraX += smoothStep(targetX - cameraX);
		cameraY += smoothStep(targetY - cameraY);

		if (cameraX < minCameraX)
			cameraX = minCameraX;
		else if (cameraX > maxCameraX)
			cameraX = maxCameraX;

		if (cameraY < minCameraY)
			cameraY = minCameraY;
		else if (cameraY > maxCameraY)
			cameraY = maxCameraY;

		cameraCenterX = (short)(cameraX + width / 2);
	}

	// moves halfway towards the target, capped at half a tile unless the target is far away
	private static int smoothStep(int diff) {
		// With tileSize 10: accel 130, minDiff 30, cap 5. Examples: a distance of 7 gives 4, 40
		// gives 5, and 200 gives 170, ending 30 pixels short; a negative distance gives the
		// negated step.
		short accel = (short)(13 * tileSize);
		short minDiff = (short)(3 * tileSize);
		short cap = (short)(tileSize / 2);
		int negative;
		if (diff < 0) {
			negative = 1;
			diff = -diff;
		} else {
			negative = 0;
		}
		int step;
		if (diff > accel)
			step = diff - minDiff;
		else if ((step = (diff + 1) / 2) > cap)
			step = cap;
		if (negative != 0)
			step = -step;

		return step;
	}

	public static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, width, height);
	}

	public static final void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
	}

	private static void paintTitledItems(Graphics g, int title, int first, int last, int leftLabel, int rightLabel, int x, int y) {
		// Titles 1, 10 and 27 are not drawn, and their items start titleSpacing higher.
		if (title != 1 && title != 10 && title != 27) {
			paintHeader(g, title, y);
			y += titleSpacing;
		}

		paintItemRange(g, first, last, x, y + titleGap);
		paintOptionPair(g, leftLabel, rightLabel);
	}

	private static void paintItemRange(Graphics g, int first, int last, int x, int y) {
		// selection holds a text index, so the entry drawn highlighted is the one whose text index
		// equals it.
		for (int i = first; i <= last; i++) {
			if (i == selection)
				paintHighlightedLabel(g, i, x, y, 17);
			else
				paintPlainLabel(g, i, x, y, 17);

			y += itemSpacing;
		}
	}

	private static void paintHeader(Graphics g, int index, int y) {
		paintHeader(g, getWrappedText(index), y);
	}

	/**
	 * Style 5 text, centred horizontally and anchored at its top (anchor 17).
	 */
	private static void paintHeader(Graphics g, String s, int y) {
		setTextStyle(g, 5);
		drawText(g, s, centerX, y, 17);
	}

	private static void paintHighlightedLabel(Graphics g, int index, int x, int y, int anchor) {
		paintHighlightedText(g, getWrappedText(index), x, y, anchor);
	}

	private static void paintHighlightedText(Graphics g, String s, int x, int y, int anchor) {
		setTextStyle(g, 6);
		drawText(g, s, x, y, anchor);
	}

	private static void paintPlainLabel(Graphics g, int index, int x, int y, int anchor) {
		paintPlainText(g, getWrappedText(index), x, y, anchor);
	}

	private static void paintPlainText(Graphics g, String s, int x, int y, int anchor) {
		setTextStyle(g, 4);
		drawText(g, s, x, y, anchor);
	}

	private static void paintOptionPair(Graphics g, int left, int right) {
		// A negative index leaves that side blank.
		paintFooter(g, left >= 0 ? getWrappedText(left) : "", right >= 0 ? getWrappedText(right) : "");
	}

	/**
	 * The first string is drawn at the bottom-right (anchor 40, BOTTOM | RIGHT) and the second at
	 * the bottom-left (anchor 36).
	 */
	private static void paintFooter(Graphics g, String right, String left) {
		setTextStyle(g, 1);

		drawText(g, right, width - softkeyMargin, height, 40);
		drawText(g, left, softkeyMargin, height, 36);
	}

	/**
	 * Draws the pending message in a panel below dialogTop, dialogLines lines from dialogScroll,
	 * using the breaks setMessageText stored from index 0.
	 */
	private static void paintDialog(Graphics g) {
		short x = dialogX;
		g.setColor(0);
		g.fillRect(0, dialogTop, width, height);
		g.setColor(colorHighlight);
		g.drawLine(0, dialogTop, width, dialogTop);

		setTextStyle(g, 1);
		// A zero result means the scroll has passed the last line; clearing pauseRequested makes
		// gameLoop return to play.
		if (drawWrappedLines(g, dialogText, 0, dialogScroll, x, dialogTextY, dialogLines * lineHeight, lineHeight, 0, dialogTextY) == 0) {
			dialogScroll = 0;
			Actor.pauseRequested = false;
			return;
		}

		// arrow showing that more text follows
		if (dialogScroll + dialogLines < dialogLineCount) {
			// Example with 5 lines and dialogLines 2: at scroll 2 the arrow shows (4 < 5), and at
			// scroll 4 it does not. The arrow is a small downward triangle at the panel's right,
			// just below the text.
			int x1 = x + dialogWidth - arrowWidth;
			int y1 = dialogTextY + dialogLines * lineHeight;
			g.setColor(colorText);

			g.drawLine(x1, y1, x1 + arrowWidth, y1);
			g.drawLine(x1, y1, x1 + arrowWidth / 2, y1 + arrowHeight);
			g.drawLine(x1 + arrowWidth, y1, x1 + arrowWidth / 2, y1 + arrowHeight);
		}
	}

	/**
	 * Per frame: takes a snapshot of the key, moves keyPhase on, handles the key, runs the state's
	 * step and waits out the rest of the frame.
	 */
	private static void gameLoop() {
		int done = 0;
		long lag = 0L;
		while (done == 0) {
			long frameTime = System.currentTimeMillis();
			// A consumed press is not passed again; otherwise the held key and its press time go
			// to handleKey and Actor.update.
			if (keyHandled) {
				currentKey = 0;
				currentKeyTime = 0L;
			} else {
				currentKey = pressedKey;
				currentKeyTime = keyTime;
			}
			switch (keyPhase) {
				case 1:
					keyPhase = 3;
					break;
				case 2:
					keyPhase = 5;
					break;
			}
			if (currentKey != 0) {
				// Keys are handled before the state step, so a state change from a key takes
				// effect in the same frame.
				handleKey(currentKey);
			}
			frameStart = System.currentTimeMillis();
			try {
				switch (state) {
					case 0:
						// The splash has ended; the save record is read here because state 10
						// needs the stored language.
						if (frameStart >= stateEndTime) {
							loadSaveData();
							// A melrotiaLogo of "1" opens the language list after the splash every
							// time. Otherwise state 10 opens it only when no language is saved.
							if (BMIDlet.melrotiaLogo.compareTo("1") == 0) {
								setState(180);
							} else {
								setState(10);
							}
						}
						break;
					case 10:
						// Without a saved language, the list 180 opens on the first entry;
						// otherwise the texts load and the sound prompt 40 follows. The
						// goBackState inside loadTexts does nothing in state 10.
						if (frameStart >= stateEndTime) {
							if (language == -1) {
								language = 0;
								setState(180);
							} else {
								loadTexts(language);
								setState(40);
							}
						}
						break;
					case 50:
						if (frameStart >= stateEndTime) {
							setState(60);
						}
						repaint();
						break;
					case 60:
					case 120:
					case 121:
					case 130:
					case 131:
						repaint();
						break;
					case 150:
						// Credits move here rather than in paint, because autoScroll is set.
						textY += scrollSpeed;
						repaint();
						break;
					case 200:
						// One loader step per frame; at 100 play starts, with flashToggle set and
						// Actor.running on.
						loadStep();
						if (loadProgress == 100) {
							flashToggle = true;
							Actor.running = true;
							setState(230);
							break;
						}
						repaint();
						break;
					case 230:
						// Switches to the dialog when Actor.paused is set, but Actor.update still
						// runs in this frame.
						if (Actor.paused) {
							setState(250);
						}
						Actor.update(currentKey, currentKeyTime);
						repaint();
						break;
					case 250:
						// The dialog stays until paintDialog clears pauseRequested.
						if (!Actor.pauseRequested) {
							Actor.paused = false;
							setState(230);
						}
						repaint();
						break;
					case 300:
						done = 1;
						break;
				}
			} catch (Exception ex) {
				// An exception in a state step ends the loop, and exitGame follows.
				break;
			}
			// The key is not carried into the next frame; the next snapshot comes from pressedKey.
			currentKey = 0;
			currentKeyTime = 0L;
			lag = waitFrame(frameTime, lag);
		}
		exitGame();
	}

	/**
	 * Yields until the frame has lasted frameMillis less the previous overrun, then returns the
	 * new overrun. Example: work taking 130 ms returns 30 at once; the next frame waits only until
	 * 70 ms and returns -30, so the one after waits until 130 ms.
	 */
	private static long waitFrame(long start, long lag) {
		long elapsed;
		while ((elapsed = System.currentTimeMillis() - start) < frameMillis - lag) {
			Thread.yield();
		}
		return elapsed - frameMillis;
	}

	/**
	 * serviceRepaints blocks until pending paints are done, so the caller continues after the
	 * screen is drawn.
	 */
	public static final void repaint() {
		screen.repaint();
		screen.serviceRepaints();
	}

	/**
	 * Reads one language from /txt, where each entry is a short length followed by that many bytes
	 * and the languages follow one another. Example: language 2 skips 2 * 101 = 202 entries. An
	 * entry must fit the 1024-byte buffer, and a read failure is swallowed, leaving unread offsets
	 * at -1.
	 */
	public static final void loadTexts(byte lang) {
		for (int i = 0; i <= textCount; i++) {
			textOffsets[i] = -1;
		}
		try {
			DataInputStream in = openResource("/txt");
			// skip the texts of the languages before this one
			for (int i = lang * textCount; i > 0; i--) {
				in.skipBytes(in.readShort());
			}
			short offset = 0;
			byte[] buffer = new byte[1024];
			textData = new byte[0];
			for (int i = 0; i < textCount; i++) {
				short length = in.readShort();
				in.readFully(buffer, 0, length);
				byte[] joined = new byte[textData.length + length];
				System.arraycopy(textData, 0, joined, 0, textData.length);
				System.arraycopy(buffer, 0, joined, textData.length, length);
				textData = joined;
				textOffsets[i] = offset;
				offset += length;
			}
			textOffsets[textCount] = offset;
			in.close();
		} catch (Exception ex) {}
		// The choice is saved and the language list is left in every case, even after a failed
		// read.
		language = lang;
		saveSaveData();
		goBackState();
	}

	/**
	 * Pause menu items 29 and 32 reuse the texts of main menu items 3 and 6. Bytes decode by
	 * adding 32, and results above 126 move 33 further. Example: byte 33 gives 'A' (65), and byte
	 * 95 gives 160.
	 */
	public static final String getText(int index) {
		switch (index) {
			case 29:
				index = 3;
				break;
			case 32:
				index = 6;
				break;
		}
		char[] chars = new char[textOffsets[index + 1] - textOffsets[index]];
		int pos = textOffsets[index];
		int i = 0;
		while (pos < textOffsets[index + 1]) {
			short value;
			if ((value = (short) ((textData[pos] & 0xff) + 32)) > 126) {
				value += 33;
			}
			chars[i] = (char) value;
			pos++;
			i++;
		}
		return new String(chars);
	}

	/**
	 * Decodes an entry's first character the same way; layoutLines and paintScrollableText read
	 * the '*' and '!' markers with it.
	 */
	public static final char getTextChar(int index) {
		short value;
		if ((value = (short) ((textData[textOffsets[index]] & 0xff) + 32)) > 126) {
			value += 33;
		}
		return (char) value;
	}

	/**
	 * Drops a loaded sound so the garbage collector can reclaim it; with sound off the slots are
	 * left as they are.
	 */
	public static final void unloadSound(int index) {
		if (soundOn) {
			sounds[index] = null;
			System.gc();
		}
	}

	/**
	 * Loads a slot only when sound is on and the slot is empty, passing the file bytes as type 1.
	 * If loading fails, a 440 Hz, one-second tone takes the slot and 1 is returned.
	 */
	public static final int loadSound(byte index) {
		if (soundOn && sounds[index] == null) {
			String name = new StringBuffer("/s").append(index).append(".ott").toString();
			try {
				InputStream in;
				byte[] data = readStream(in = resourceClass.getResourceAsStream(name));
				in.close();
				sounds[index] = new Sound(data, 1);
			} catch (Exception ex) {
				sounds[index] = new Sound(440, 1000L);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Plays the sound once (loop count 1), loading it first if needed, and records it for
	 * stopSound.
	 */
	public static final void playSound(byte index) {
		if (soundOn) {
			if (sounds[index] == null) {
				loadSound(index);
			}
			sounds[index].play(1);
			currentSound = index;
		}
	}

	/**
	 * Stops the sound last started and forgets it.
	 */
	public static final void stopSound() {
		if (soundOn && currentSound != -1) {
			sounds[currentSound].stop();
			currentSound = -1;
		}
	}

	/**
	 * Deletes the whole store and resets progress to the first level; if deleting throws, progress
	 * stays as it was.
	 */
	public static final void deleteSaveData() {
		try {
			RecordStore.deleteRecordStore(recordStoreName);
			maxLevel = 11;
			level = maxLevel;
		} catch (Exception ex) {
		}
	}

	/**
	 * Record 1 holds sound on/off, language, maxLevel and hints. A read failure, such as a missing
	 * store, resets all four to defaults, language -1 included.
	 */
	public static final void loadSaveData() {
		try {
			RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			soundOn = record[0] == 1;
			language = record[1];
			maxLevel = record[2];
			if (maxLevel > lastLevel) {
				maxLevel = (byte) lastLevel;
			}
			hintsOn = record[3] == 1;
		} catch (Exception ex) {
			soundOn = true;
			hintsOn = true;
			language = -1;
			maxLevel = 11;
		}
	}

	/**
	 * Writes the same four bytes in the order that loadSaveData reads them.
	 */
	public static final void saveSaveData() {
		byte[] data = new byte[4];
		data[0] = (byte) (soundOn ? 1 : 0);
		data[1] = language;
		data[2] = maxLevel;
		data[3] = (byte) (hintsOn ? 1 : 0);
		writeRecord(data, 4, recordStoreName);
	}

	// the data must be record 1; otherwise the store is recreated
	private static void writeRecord(byte[] data, int length, String name) {
		// addRecord appends, so the first record of a new store gets id 1. Any other id means
		// older records exist; the store is then deleted and rebuilt so the new data becomes
		// record 1.
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			int id = store.addRecord(data, 0, length);
			store.closeRecordStore();
			if (id != 1) {
				RecordStore.deleteRecordStore(name);
				RecordStore newStore = RecordStore.openRecordStore(name, true);
				newStore.addRecord(data, 0, length);
				newStore.closeRecordStore();
				return;
			}
		} catch (Exception ex) {}
	}

	/**
	 * Draws a non-negative value digit by digit from image 6; a negative value is drawn as a
	 * single 0.
	 */
	public static final void drawNumber(Graphics g, short value, short x, short y) {
		if (value < 0) {
			drawImagePart(6, digit0X, digitSrcY, digitWidth, digitHeight, 0, 0, g, x, y, false);
			return;
		}
		// Counts the digits and finds the highest power of ten, then takes digits from the top.
		// Example 305: 3 digits and divisor 100, giving 3, 0 and 5 at x, x + 4 and x + 8 with
		// digitSpacing 4.
		int digits = 1;
		short divisor = 1;
		for (short rest = value; rest >= 10; rest /= 10) {
			digits++;
			divisor *= 10;
		}
		short srcX = 0;
		short rest = value;
		for (short i = 0; i < digits; i++) {
			byte digit = (byte) (rest / divisor);
			rest %= divisor;
			divisor /= 10;
			switch (digit) {
				case 0:
					srcX = digit0X;
					break;
				case 1:
					srcX = digit1X;
					break;
				case 2:
					srcX = digit2X;
					break;
				case 3:
					srcX = digit3X;
					break;
				case 4:
					srcX = digit4X;
					break;
				case 5:
					srcX = digit5X;
					break;
				case 6:
					srcX = digit6X;
					break;
				case 7:
					srcX = digit7X;
					break;
				case 8:
					srcX = digit8X;
					break;
				case 9:
					srcX = digit9X;
					break;
			}
			drawImagePart(6, srcX, digitSrcY, digitWidth, digitHeight, 0, 0, g, x + i * digitSpacing, y, false);
		}
	}

	private static void paintGameMap(Graphics g, int y, int x) {
		scrollMap(y + shakeX, x + shakeY);
		drawMapTiles(g);
	}

	// redraws the whole map buffer
	private static void buildMap(int y, int x) {
		// Column 0 of the buffer holds the tile that contains x. Example: x 137 with tileSize 10
		// gives tile column 13, and bufferOffsetX 7 shifts the image so pixel 137 lands at the
		// view's left edge.
		int col = x / tileSize;
		int row = y / tileSize;
		for (int r = 0; r < bufferRows; r++) {
			for (int c = 0; c < bufferCols; c++) {
				byte tile = Actor.tileAt(r + row, c + col);
				drawCell(Actor.mapVariant, tile, mapGraphics, c * tileSize, r * tileSize);
			}
		}
		bufferOffsetX = x % tileSize;
		bufferOffsetY = y % tileSize;
		bufferX = x;
		bufferY = y;
	}

	// draws the wrapping map buffer as four parts
	private static void drawMapTiles(Graphics g) {
		// w1 and h1 reach from the origin to the buffer's far edges; w2 and h2 are the wrapped
		// parts from the buffer's start, stopping a tile short of the origin. Example: bufferWidth
		// 180 and offset 47 give 133 + 37 = 170 pixels across, enough for a 168-pixel view.
		int w1 = bufferWidth - bufferOffsetX;
		int h1 = bufferHeight - bufferOffsetY;
		int w2 = bufferOffsetX - tileSize;
		int h2 = bufferOffsetY - tileSize;
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.clipRect(viewX, viewY, w1, h1);
		g.drawImage(mapBuffer, viewX - bufferOffsetX, viewY - bufferOffsetY, 20);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.clipRect(viewX + w1, viewY, w2, h1);
		g.drawImage(mapBuffer, viewX + w1, viewY - bufferOffsetY, 20);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.clipRect(viewX, viewY + h1, w1, h2);
		g.drawImage(mapBuffer, viewX - bufferOffsetX, viewY + h1, 20);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.clipRect(viewX + w1, viewY + h1, w2, h2);
		g.drawImage(mapBuffer, viewX + w1, viewY + h1, 20);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		paintSprites(g);
	}

	// scrolls the map buffer and draws only the newly visible row and column
	private static void scrollMap(int y, int x) {
		// An unchanged position needs no drawing.
		if (y == bufferY && x == bufferX)
			return;

		// A move of more than a tile redraws the whole buffer.
		if (bufferX != x && Math.abs(x - bufferX) > tileSize) {
			buildMap(y, x);
			return;
		}

		if (bufferY != y && Math.abs(y - bufferY) > tileSize) {
			buildMap(y, x);
			return;
		}

		// Shifts the wrap origin; adding the buffer size keeps the value non-negative, since the
		// move is at most a tile.
		bufferOffsetX += x - bufferX + bufferWidth;
		bufferOffsetX %= bufferWidth;
		bufferOffsetY += y - bufferY + bufferHeight;
		bufferOffsetY %= bufferHeight;

		// Tile columns and rows crossed by this move, each -1, 0 or 1 for non-negative positions;
		// (l + 1) * 4 + k folds them into one key, with 4 meaning no new tile.
		int k = x / tileSize - bufferX / tileSize;
		int l = y / tileSize - bufferY / tileSize;

		bufferX = x;
		bufferY = y;

		int col = bufferOffsetX / tileSize;
		int row = bufferOffsetY / tileSize;
		// The column or row just before the origin holds the last logical column or row, so moves
		// right or down redraw it, and moves left or up redraw the one at the origin. A value of
		// -2 or -1 means that direction draws nothing.
		int prevCol = (col - 1 + bufferCols) % bufferCols;
		int prevRow = (row - 1 + bufferRows) % bufferRows;

		int rely = -1;
		int relx = -1;

		switch ((l + 1) * 4 + k) {
			case -1: // up left
				relx = col;
				rely = row;
				break;
			case 0: // up
				relx = -2;
				rely = row;
				break;
			case 1: // up right
				relx = prevCol;
				rely = row;
				break;
			case 3: // left
				relx = col;
				break;
			case 5: // right
				relx = prevCol;
				break;
			case 7: // down left
				relx = col;
				rely = prevRow;
				break;
			case 8: // down
				relx = -2;
				rely = prevRow;
				break;
			case 9: // down right
				relx = prevCol;
				rely = prevRow;
				break;
		}

		if (relx >= 0) {
			// Turns the buffer column into a map column counted from the origin. Example:
			// bufferCols 18, col 5 and relx 4 give 4 + 18 - 5 = 17 tiles right of bufferX's tile.
			int tileX = bufferX / tileSize + (col <= relx ? relx - col : relx + bufferCols - col);
			for (int i = 0; i < bufferRows; i++) {
				// Rows are written at (i + row) % bufferRows so they follow the wrapped origin.
				drawCell(Actor.mapVariant, Actor.tileAt(bufferY / tileSize + i, tileX), mapGraphics,
						relx * tileSize, (i + row) % bufferRows * tileSize);
			}
		}

		if (rely >= 0) {
			int tileY = bufferY / tileSize + (row <= rely ? rely - row : rely + bufferRows - row);
			for (int i = 0; i < bufferCols; i++) {
				drawCell(Actor.mapVariant, Actor.tileAt(tileY, bufferX / tileSize + i), mapGraphics,
						(i + col) % bufferCols * tileSize, rely * tileSize);
			}
			return;
		}
	}

	/**
	 * Effects are clipped to the view band, the grapple line and stun flash come after them, and
	 * the player is drawn last so it sits on top.
	 */
	private static void paintSprites(Graphics g) {
		// isOnScreen is true when the actor lies within 100 px of the screen, so only those
		// actors are drawn. Enemies are drawn from the last slot down, so lower slots end up on
		// top.
		for (int i = Actor.enemies.length - 1; i >= 0; i--) {
			try {
				Actor actor;
				if ((actor = Actor.enemies[i]) != null) {
					if (isOnScreen(actor.posX, actor.posY, 100)) {
						paintSprite(g, actor);
					}
				}
			} catch (Exception ex) { }
		}

		g.setClip(0, 0, width, viewHeight);
		int i = 0;
		try {
			for (; i < Actor.effects.length; i++) {
				if (Actor.effects[i] != null) {
					paintSprite(g, Actor.effects[i]);
				}
			}
		} catch (Exception ex) { }

		// Offsets in 1/256 pixels: one pixel right, or two left when facing left, applied to both
		// ends of the grapple line.
		int offset = 256;
		if (Actor.player.facingLeft)
			offset = -512;

		boolean grappling;
		switch (Actor.player.state) {
			case 133:
			case 134:
			case 135:
			case 136:
				grappling = true;
				break;
			default:
				grappling = false;
				break;
		}
		if (grappling) {
			// In states 133 to 136 a black line runs from the player, raised by jumpHeight tiles,
			// to the climb point.
			g.setColor(0);
			drawLink(g, Actor.player.posX + offset, Actor.player.posY - Actor.jumpHeight * tileSizeFixed,
					Actor.climbX + offset, Actor.climbY);
		}

		// Fills the view white behind the player while stunned in state 123 or 125.
		if ((Actor.player.state == 123 || Actor.player.state == 125) && Actor.stunned) {
			g.setColor(16777215);
			g.setClip(0, 0, width, height);
			g.fillRect(0, viewY, width, viewHeight);
		}

		try {
			paintSprite(g, Actor.player);
		} catch (Exception ex) { }

		g.setClip(0, 0, width, viewHeight);
	}

	public static final void drawLink(Graphics g, int x1, int y1, int x2, int y2) {
		// Converts fixed point to screen pixels the same way paintSprite does; the far end is held
		// at the top of the view.
		int fromX = x1 / 256 - cameraX + viewX + shakeX;
		int fromY = y1 / 256 - cameraY + viewY + shakeY;
		int toX = x2 / 256 - cameraX + viewX + shakeX;
		int toY;
		if ((toY = y2 / 256 - cameraY + viewY + shakeY) < viewY) {
			toY = viewY;
		}
		g.drawLine(fromX, fromY, toX, toY);
	}

	public static final boolean isOnScreen(int x, int y, int margin) {
		// The margin in pixels extends the full screen, and the bounds are strict. Example:
		// cameraX 300 and margin 100 accept pixel x from 201 up to 300 + width + 99.
		if (x / 256 > cameraX - margin && y / 256 > cameraY - margin && x / 256 < cameraX + width + margin && y / 256 < cameraY + height + margin)
			return true;

		return false;
	}

	public static final boolean isNearView(int x, int y) {
		// Accepts a point within nearRange pixels on either side of cameraCenterX (120 after
		// initConstants) and vertically inside the camera's screen-height span.
		if (x / 256 > cameraCenterX - nearRange && y / 256 > cameraY && x / 256 < cameraCenterX + nearRange && y / 256 < cameraY + height)
			return true;

		return false;
	}

	private static void paintSprite(Graphics g, Actor actor) {
		// State -1 draws nothing.
		if (actor.state == -1) {
			return;
		}
		// spriteId records the first part of the frame just drawn; an effect, if set, is drawn at
		// the offsets from Actor.computeOffsets and with prevFacing.
		drawObject(actor.state, actor.age, g, (short) (actor.posX / 256 - cameraX + viewX + shakeX),
				(short) (actor.posY / 256 - cameraY + viewY + shakeY), actor.facingLeft);
		actor.spriteId = lastFrame;
		if (actor.effectState != 0) {
			Actor.computeOffsets(actor);
			drawObject(actor.effectState, actor.effectTimer, g,
					(short) ((actor.posX + actor.drawOffsetX) / 256 - cameraX + viewX + shakeX),
					(short) ((actor.posY + actor.drawOffsetY) / 256 - cameraY + viewY + shakeY), actor.prevFacing);
		}
	}

	/**
	 * Closes and reopens /m from its start, since the DataInputStream only reads forward; both
	 * file numbers open the same resource, and the number is kept in currentStream.
	 */
	public static final void openStream(byte file) throws Exception {
		if (stream != null) {
			stream.close();
			stream = null;
		}
		if (stream == null) {
			stream = openResource("/m");
		} else {
			stream.reset();
		}
		streamPos = 0;
		currentStream = file;
	}

	/**
	 * Reads tagged records up to streamEnd: 2 places the player, 3 spawns an actor, 4 reads the
	 * tile map and 5 adds a map key; other tags read no payload. A read failure ends loading
	 * silently.
	 */
	public static final void readLevel(byte entry) {
		try {
			seekStream(entry);
			while (true) {
				if (streamPos >= streamEnd)
					return;

				switch (readByte()) {
					case 2:
						// x lands on the tile's centre and y on its bottom unit. Example: column 3
						// and row 4 with tileSizeFixed 2560 give 8960 and 12799, pixels 35 and 49.
						Actor.player.posX = readShort() * tileSizeFixed + tileSizeFixed / 2;
						Actor.player.posY = readShort() * tileSizeFixed + (tileSizeFixed - 1);

						Actor.respawnX = Actor.player.posX;
						Actor.respawnY = Actor.player.posY;

						Actor.player.facingLeft = readBoolean();
						// The starting ammo is also kept separately. -1 marks an item as absent,
						// and when both are present item 1 is selected, since it is checked last.
						Actor.initialAmmoA = readByte();
						Actor.initialAmmoB = readByte();

						Actor.ammoB = Actor.initialAmmoB;
						Actor.ammoA = Actor.initialAmmoA;

						if (Actor.ammoB != -1)
							Actor.selectedItem = 2;

						if (Actor.ammoA != -1)
							Actor.selectedItem = 1;

						// Two flag bytes follow; a value of 1 unlocks climbing and gliding
						// respectively.
						if (readByte() == 1) {
							Actor.climbUnlocked = true;
						} else
							Actor.climbUnlocked = false;

						if (readByte() == 1) {
							Actor.canGlide = true;
							continue;
						}
						Actor.canGlide = false;
						continue;
					case 3: {
						Actor actor;
						byte kind;

						// Kind 10 goes into pickups; every other kind goes into enemies.
						switch (kind = readByte()) {
							case 10:
								actor = Actor.spawnInto(Actor.pickups);
								break;
							default:
								actor = Actor.spawnInto(Actor.enemies);
								break;
						}

						// Kind 8 sits on the tile's left edge, and type 2 half a tile right of the
						// centre.
						if (kind == 8) {
							actor.posX = readShort() * tileSizeFixed;
						} else {
							actor.posX = readShort() * tileSizeFixed + tileSizeFixed / 2;
						}
						actor.posY = readShort() * tileSizeFixed + (tileSizeFixed - 1);
						actor.defaultAnim = readByte();
						actor.baseAnim = actor.defaultAnim;
						actor.type = readByte();

						if (actor.type == 2) {
							actor.posX += tileSizeFixed / 2;
						}

						// Ranges in tiles become fixed-point limits; 0 leaves a limit unset.
						int leftRange = readByte() * tileSizeFixed;
						int rightRange = readByte() * tileSizeFixed;

						if (leftRange != 0)
							actor.leftLimit = actor.posX - leftRange;

						// For kind 10, rightLimit holds the raw tile count. For other kinds it
						// holds an x position rightRange ahead of posX.
						if (kind == 10)
							actor.rightLimit = rightRange / tileSizeFixed;
						else if (rightRange != 0)
							actor.rightLimit = actor.posX + rightRange;

						actor.facingLeft = readBoolean();
						actor.stopped = readBoolean();
						actor.active = readBoolean();
						continue;
					}
					case 4: {
						// A map larger than the 3001-byte tileData array does not fit.
						Actor.mapVariant = readByte();
						Actor.mapWidth = readShort();
						Actor.mapHeight = readShort();
						short encodedLength = readShort();
						int p = 0;
						// run-length encoded tiles: 0xC0 marks a repeat of the previous tile
						for (int i = 0; i < encodedLength; i++) {
							// A byte with its top two bits set repeats the previous tile (-code) &
							// 0x3f times. Examples: -1 gives 1 repeat and -63 gives 63. -64 gives
							// 0 and is stored as a tile value. encodedLength counts encoded bytes, not
							// tiles.
							int repeats = 0;
							byte code;
							if (((code = readByte()) & 0xc0) == 192)
								repeats = code * -1 & 0x3f;
							if (repeats > 0) {
								// Steps back to the last tile written, copies it repeats times after
								// it, then moves past the copies. Example: with p 10 and repeats 3,
								// copies go to 10, 11 and 12, and p ends at 13.
								p--;
								int last = p;
								for (int j = 0; j < repeats; j++) {
									p++;
									Actor.tileData[p] = Actor.tileData[last];
								}
								p++;
							} else {
								Actor.tileData[p] = code;
								p++;
							}
						}
						continue;
					}
					case 5: {
						short col = readShort();
						short row = readShort();
						byte key = readByte();

						// Fills the first slot still at -1, as cleared by loadStep; with 40 slots,
						// further keys are dropped.
						for (int i = 0; i < Actor.mapKeys.length; i++) {
							if (Actor.mapKeys[i] == -1) {
								Actor.mapKeys[i] = key;
								Actor.mapKeysX[i] = col;
								Actor.mapKeysY[i] = row;
								break;
							}
						}
						continue;
					}
					default:
						continue;
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Converts tenths of a tile to pixels: with tileSize 10, 25 gives 25.
	 */
	public static final short toPixels(short tenths) {
		return (short)(tileSize * tenths / 10);
	}

	/**
	 * A typeInfo entry of -1 marks that type as not loaded. A zero codeTableCount makes the next
	 * readSpriteTables reallocate every table.
	 */
	public static final void resetTypeTables() {
		if (Actor.typeInfo != null) {
			for (int i = 0; i < Actor.typeInfo.length; i++) {
				Actor.typeInfo[i] = -1;
			}
		}

		codeTableCount = 0;
		animDataCount = 0;
		flagDataCount = 0;
		Actor.codeTable = null;
		Actor.animData = null;
	}

	public static final void readSpriteTables(byte entry) {
		try {
			// The first call after resetTypeTables reads the table sizes from entry 22 and
			// allocates the shared tables. Later calls append to them.
			if (codeTableCount == 0) {
				Actor.typeInfo = new int[13];
				resetTypeTables();
				seekStream((byte)22);
				Actor.codeTable = new int[readShort()];
				Actor.animData = new int[readShort()];
				// flagData gets five bytes per unsigned count read here plus a separate short
				// count.
				Actor.flagData = new byte[readUByte() * 5 + readShort()];
			}
			seekStream(entry);
			while (true) {
				if (streamPos >= streamEnd)
					return;

				switch (readByte()) {
					case 1: {
						byte type = readByte();

						// A type already loaded ends reading of this whole entry.
						if (Actor.typeInfo[type] != -1)
							return;

						switch (type) {
							case 0:
							case 2:
							case 8:
								// Types 0, 2 and 8 share type 1's code and flag starts, and 11
								// shares type 6's, so type 1 or 6 must already be loaded; the mask
								// drops the anim start, which each type sets below.
								Actor.typeInfo[type] = Actor.typeInfo[1] & 0x3fffff;
								break;
							case 11:
								Actor.typeInfo[type] = Actor.typeInfo[6] & 0x3fffff;
								break;
							default: {
								// typeInfo layout: bits 0-11 hold the start in codeTable, bits
								// 12-21 the start in flagData, and bits 22-31 the start in
								// animData (set below). The starts must stay below 4096 and 1024
								// to fit.
								Actor.typeInfo[type] = codeTableCount & 0xfff | (flagDataCount & 0x3ff) << 12;
								short groupCount = readShort();
								// Type 1 keeps five flag bytes per group, room for events 0 to 39;
								// other types keep one.
								boolean wideFlags = type == 1;
								int flagBytes = wideFlags ? 5 : 1;
								if (wideFlags) {
									for (int i = 0; i < 5; i++)
										Actor.flagData[flagDataCount + i] = 0;
								} else {
									Actor.flagData[flagDataCount] = 0;
								}

								for (int i = 0; i < groupCount; i++) {
									byte count = readByte();
									// Alternates with each group, so consecutive groups differ in
									// bit 31.
									int parity = i % 2;

									for (int j = 0; j < count; j++) {
										byte event = readByte();
										short value = readShort();

										// codeTable entry: bit 31 is the group's parity, bits
										// 23-30 the group size, bits 16-22 the event, and
										// bits 0-15 the value.
										Actor.codeTable[codeTableCount] = (parity & 1) << 31 | (count & 0xff) << 23
												| (event & 0x7f) << 16 | value & 0xffff;

										// Example: parity 1, count 3, event 5 and value 100 pack
										// as 1 << 31 | 3 << 23 | 5 << 16 | 100.
										codeTableCount++;
										// Sets bit event % 8 in flag byte event / 8 of the group.
										// Events below 7 land in the first byte either way.
										if (event < 7)
											Actor.flagData[flagDataCount] |= 1 << event;
										else
											Actor.flagData[flagDataCount + event / 8] |= 1 << event % 8;
									}

									flagDataCount += flagBytes;
								}
								break;
							}
						}

						short animCount = readShort();
						// The anim start goes into bits 22-31 and must stay below 1024.
						Actor.typeInfo[type] |= (animDataCount & 0x3ff) << 22;
						for (int i = 0; i < animCount; i++) {
							short value = readShort();
							byte frame = readByte();
							// Each animData entry keeps the value in bits 0-15 and the frame byte
							// in bits 16-23.
							Actor.animData[animDataCount] = value & 0xffff | (frame & 0xff) << 16;
							animDataCount++;
						}
						continue;
					}
					default:
						continue;
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	// the upper two bits select the file, the lower six the entry in its offset table
	private static void seekStream(byte entry) throws Exception {
		// Example: entry 22 is file 0, index 22, and entry 71 would be file 1, index 7. The offset
		// table is a count byte followed by one int per entry, counted from the start of the file.
		byte file = (byte)(entry >> 6);
		byte index = (byte)(entry & 0x3f);

		if (streamOffsets[file] == null) {
			openStream(file);

			byte count = readByte();
			streamOffsets[file] = new int[count];
			for (int i = 0; i < count; i++) {
				streamOffsets[file][i] = readInt();
			}
		}

		// Switching files or seeking backwards reopens the stream, since skipBytes only goes
		// forward.
		if (currentStream != file || streamOffsets[file][index] < streamPos)
			openStream(file);

		stream.skipBytes(streamOffsets[file][index] - streamPos);
		streamPos = streamOffsets[file][index];
		// The end is the next entry's offset, so the table holds one offset past the last entry
		// read.
		streamEnd = streamOffsets[file][index + 1];
	}

	/**
	 * Each reader adds the bytes it reads to streamPos, keeping seekStream's skip distances right;
	 * reading stream directly would put them out of step.
	 */
	public static final byte readByte() throws Exception {
		streamPos++;
		return stream.readByte();
	}

	/**
	 * Returns 0 to 255.
	 */
	public static final short readUByte() throws Exception {
		streamPos++;
		return (short) stream.readUnsignedByte();
	}

	public static final boolean readBoolean() throws Exception {
		streamPos++;
		return stream.readBoolean();
	}

	public static final short readShort() throws Exception {
		streamPos += 2;
		return stream.readShort();
	}

	public static final int readInt() throws Exception {
		streamPos += 4;
		return stream.readInt();
	}

	/**
	 * A short count, then that many shorts; the values are read straight from the stream and added
	 * to streamPos afterwards.
	 */
	public static final short[] readShortArray() throws Exception {
		short[] values = new short[readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = stream.readShort();
		}
		streamPos += values.length * 2;
		return values;
	}

	/**
	 * Entry 0 holds the definition and part counts, five fields per part, then the definitions and
	 * the state map. The part arrays get 15 spare slots, and Actor.nextSlot starts just after the
	 * loaded parts.
	 */
	public static final void loadSpriteData() {
		try {
			seekStream((byte) 0);
			short defCount = readShort();
			short partCount;
			Actor.nextSlot = partCount = readShort();
			int size = partCount + 15;
			spriteDefs = new int[defCount];
			Actor.spritePos = new int[size];
			Actor.spriteBounds = new int[size];
			Actor.partWidths = new byte[size];
			Actor.partHeights = new byte[size];
			Actor.partInfo = new byte[size];
			for (int i = 0; i < partCount; i++) {
				Actor.spritePos[i] = readInt();
				Actor.spriteBounds[i] = readInt();
				Actor.partWidths[i] = readByte();
				Actor.partHeights[i] = readByte();
				Actor.partInfo[i] = readByte();
			}
			for (int i = 0; i < defCount; i++) {
				spriteDefs[i] = readInt();
			}
			Actor.stateMap = readShortArray();
		} catch (Exception ex) {
			return;
		}
	}

	public static final void drawObject(int actorState, int frame, Graphics g, short x, short y, boolean flipped) {
		int def;
		// Decodes the state's definition; the frame count wraps frame.
		byte index = (byte)(((def = spriteDefs[actorState]) & 0xf000000) >>> 24);
		byte altIndex = (byte)((def & 0xf0000000) >>> 28);
		int frameIndex = frame % ((def & 0xff0000) >>> 16);
		int start = def & 0xffff;
		// In a group's first part, the low five bits give how many frames beyond the first the
		// group lasts, and bits 5-7 how many parts follow it. Example: a two-frame group then a
		// one-frame group: frameIndex 1 stays on the first, and 2 moves to the second.
		int offset = 0;
		// skip the parts of the earlier frames
		for (int f = Actor.partInfo[start] & 0x1f; f < frameIndex; f++, f += Actor.partInfo[start + offset] & 0x1f) {
			offset += (Actor.partInfo[start + offset] >>> 5 & 7) + 1;
		}

		int first = start + offset;
		int parts = Actor.partInfo[first] >>> 5 & 7;
		for (int p = 0; p <= parts; p++) {
			int part = first + p;
			int pos = Actor.spritePos[part];
			int bounds = Actor.spriteBounds[part];
			boolean useAlt = (pos & 0x40000000) != 0;

			// Offsets are 10-bit signed fields, x in bits 0-9 and y in bits 10-19, extended from
			// their sign bit. Example: 0x3FE becomes -2. The source x sits in bits 20-29, and bit
			// 30 picks the alternate image.
			short offsetX = (short)(pos & 0x1ff);
			if ((pos >>> 9 & 1) == 1)
				offsetX |= 0xfe00;

			short offsetY = (short)(pos >>> 10 & 0x1ff);
			if ((pos >>> 19 & 1) == 1)
				offsetY |= 0xfe00;

			// spriteBounds bits 20-29 give the source y. partWidths and partHeights give the part's
			// width and height.
			drawImagePart(useAlt ? altIndex : index, pos >>> 20 & 0x3ff, bounds >>> 20 & 0x3ff,
					Actor.partWidths[part], Actor.partHeights[part], offsetX, offsetY, g, x, y, flipped);
		}

		// paintSprite copies this into the actor's spriteId.
		lastFrame = first;
	}

	public static final void clearLineBreaks() {
		// Marks the slots empty; breakLines depends on these -1 values to end each run of lines.
		lineBreakCount = 0;
		for (int i = 0; i < maxLineBreaks; i++) {
			lineBreaks[i] = -1;
		}
	}

	// replaces every '#' in the text with the value
	public static final String formatText(int index, int value) {
		// '#' is character 35. Example: "Lives #" with 3 gives "Lives 3"; text without '#' comes
		// back unchanged.
		String text = getWrappedText(index);
		String result = "";
		int start = 0;
		int pos = text.indexOf(35);
		for (; pos >= start; start = pos + 1, pos = text.indexOf(35, start)) {
			result = new StringBuffer(result).append(text.substring(start, pos)).append(value).toString();
		}
		return new StringBuffer(result).append(text.substring(start)).toString();
	}

	public static final void showMessage(int index, int maxWidth, int margin, boolean flag, int value) {
		String text;
		// A value of -1 means no substitution.
		if (value == -1) {
			text = getWrappedText(index);
		} else {
			text = formatText(index, value);
		}
		setMessageText(text, maxWidth, margin, flag);
	}

	public static final void setMessageText(String text, int maxWidth, int margin, boolean flag) {
		// Wraps from lineBreaks index 0, replacing earlier layouts; dialogLineCount drives the
		// more-text arrow.
		dialogWidth = (short) (maxWidth - margin * 2);
		dialogText = text;
		clearLineBreaks();
		dialogLineCount = breakLines(dialogText, dialogWidth, 0, 1);
	}

	// stores the line starts in lineBreaks and returns the number of lines
	public static final int breakLines(String s, int maxWidth, int start, int style) {
		// Lines break only at a space or ';'. When the text from the line start to the current
		// separator is wider than maxWidth, the next line starts after the previous space; ';'
		// forces a break after itself. Example: in "aaa bbb ccc" with "aaa bbb" too wide, the
		// check at the space after bbb starts the next line at bbb. lineBreakCount ends one past
		// the last break, leaving a -1 slot that ends this run, and the returned count includes
		// the first line.
		int lineStart = start;
		int lastSpace = -1;
		short first = lineBreakCount;
		int count = lineBreakCount + 1;
		lineBreaks[first] = (short) start;
		for (; start < s.length(); start++) {
			char ch;
			if ((ch = s.charAt(start)) == ' ' || ch == ';' || start == s.length() - 1) {
				if (substringWidth(s, lineStart, start - lineStart) > maxWidth || ch == ';') {
					// Stops two short of capacity so a -1 terminator still fits.
					if (count >= maxLineBreaks - 1) {
						break;
					}
					switch (ch) {
						case ';':
							lineStart = start + 1;
							break;
						default:
							lineStart = lastSpace + 1;
							break;
					}
					lineBreaks[count] = (short) lineStart;
					count++;
				}
				lastSpace = start;
			}
		}
		lineBreakCount = (short) (count + 1);
		return count - first;
	}

	public static final int drawWrappedLines(Graphics g, String s, int first, int line, int x, int y, int maxHeight,
			int lineH, int align, int minY) {
		// Draws up to maxHeight / lineH lines starting at index first + line, stopping at a -1
		// break. Example: maxHeight 18 and lineH 9 draw lines line and line + 1.
		if (first + line >= maxLineBreaks) {
			return 0;
		}
		int anchor = 20;
		int last = line + maxHeight / lineH - 1;
		int drawn = 0;
		switch (align) {
			case 1:
				anchor = 24;
				break;
			case 2:
				anchor = 17;
				break;
		}
		short begin;
		for (; line <= last && (begin = lineBreaks[first + line]) != -1; line++) {
			short next;
			int length;
			// The length drops the separator before the next start; the last line runs to the end
			// of the string.
			if ((next = lineBreaks[first + line + 1]) != -1) {
				length = next - begin - 1;
			} else {
				length = s.length() - begin;
			}
			// Lines above minY - lineH or below the screen are skipped but still advance y and the
			// returned height; empty lines are skipped too.
			if (y > minY - lineH && length != 0) {
				if (y < height) {
					drawSubstring(g, s, begin, length, x, y, anchor);
				}
			}
			drawn += lineH;
			y += lineH;
		}
		return drawn;
	}

	public static final void closeStream() {
		// currentStream -1 makes seekStream reopen the stream next time, while the offset tables
		// are kept. A close failure, including a null stream, is ignored.
		currentStream = -1;
		try {
			stream.close();
		} catch (Exception ex) {}
		stream = null;
		System.gc();
	}

	public static final int substringWidth(String s, int offset, int length) {
		return font.substringWidth(s, offset, length);
	}

	/**
	 * Styles 1 and 5 share colorText; an unknown style keeps the current colour.
	 */
	public static final void setTextStyle(Graphics g, int style) {
		g.setFont(font);
		switch (style) {
			case 1:
				g.setColor(colorText);
				return;
			case 4:
				g.setColor(colorDim);
				break;
			case 5:
				g.setColor(colorText);
				return;
			case 6:
				g.setColor(colorHighlight);
				return;
		}
	}

	public static final void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.drawString(s, x, y, anchor);
	}

	public static final void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
		g.drawSubstring(s, offset, length, x, y, anchor);
	}

	// loading progress bar
	public static final void paintLoadingBar(Graphics g) {
		// The bar sits barHeight + 2 pixels above the bottom. Its background and frame are drawn
		// only at progress 0, and later frames draw the fill over them. Example: width 176 gives
		// barWidth 148, and at 50 the fill is (148 - 2) * 50 / 100 = 73 pixels.
		barBottom = (byte) (barHeight + 2);
		int barWidth = width - barMargin * 2;
		if (loadProgress == 0) {
			g.setColor(colorDim);
			g.fillRect(barMargin, height - barBottom, barWidth, barHeight);
			g.setColor(colorHighlight);
			g.drawRect(barMargin, height - barBottom, barWidth, barHeight);
		}
		g.setColor(colorText);
		g.fillRect(barMargin + barInset, height - barBottom + barInset, (barWidth - barInset) * loadProgress / 100, barHeight - barInset * 2 + 1);
		g.setColor(colorHighlight);
		int right = width - barMargin;
		// Tick lines every barTick pixels from the left margin to the right one.
		for (int x = barMargin + barTick; x <= right; x += barTick) {
			g.drawLine(x, height - barBottom, x, height - barBottom + barHeight);
		}
	}

	public static final void paintStatusBar(Graphics g) {
		// Health drains from the left. Example: health 60 with healthBarWidth 25 gives missing 40
		// * 25 / 100 = 10, so the fill starts 11 pixels in and is 14 wide. It is hidden on blink
		// frames.
		short top = (short) (height - bottomBarHeight);
		g.setClip(0, 0, width, height);
		int missing = (100 - Actor.player.health) * healthBarWidth / 100;
		g.setColor(healthColor);
		if (!blinkHealth) {
			g.fillRect(healthBarX + missing + 1, healthBarY + 1, healthBarWidth - missing - 1, healthBarHeight - 1);
		}
		// The bar frame pieces are clipped to the 25 by 4 corner at the top-left.
		g.setClip(0, 0, 25, 4);
		drawImagePart(6, barTopSrcX, barTopSrcY, barFrameWidth, barFrameHeight, 0, 0, g, healthBarX, healthBarY, false);
		drawImagePart(6, barBottomSrcX, barBottomSrcY, barFrameWidth, barFrameHeight, 0, 0, g, healthBarX, healthBarY + healthBarHeight, false);
		g.setClip(0, 0, width, height);
		g.setColor(powerFullColor);
		g.drawLine(healthBarX, healthBarY, healthBarX, healthBarY + healthBarHeight);
		g.drawLine(healthBarX + healthBarWidth, healthBarY, healthBarX + healthBarWidth, healthBarY + healthBarHeight);

		int fill;
		// Energy makes two passes over the same bar. Up to half of maxEnergy it fills in powerColor;
		// above half, the excess refills it in powerFullColor. Example with maxEnergy 100 and energy
		// 75: (75 - 50) * 25 / 50 = 12 px. maxEnergy must be at least 2 for the division to work.
		if (Actor.energy <= Actor.maxEnergy / 2) {
			g.setColor(powerColor);
			fill = Actor.energy * powerBarWidth / (Actor.maxEnergy / 2);
			powerBlinkCount = 0;
			drawImagePart(6, powerIconSrcX, powerIconSrcY, powerIconWidth, powerIconHeight, 0, 0, g, centerX, powerIconY, false);
		} else {
			g.setColor(powerFullColor);
			fill = (Actor.energy - Actor.maxEnergy / 2) * powerBarWidth / (Actor.maxEnergy / 2);
			drawImagePart(6, powerIconSrcX + powerIconWidth + 1, powerIconSrcY, powerIconWidth, powerIconHeight, 0, 0, g, centerX, powerIconY, false);
			powerBlinkCount++;
		}
		// This reduces to powerBlinkCount > 6, so above half energy the count resets once it passes
		// 6.
		if ((Actor.energy <= Actor.maxEnergy / 2 || powerBlinkCount > 3) && powerBlinkCount > 6) {
			powerBlinkCount = 0;
		}
		if (!powerFlash) {
			g.fillRect(width - powerBarOffset, powerBarY, fill, powerBarHeight);
		} else {
			drawImagePart(6, powerIconSrcX, powerIconSrcY, powerIconWidth, powerIconHeight, 0, 0, g, centerX, powerIconY, false);
		}
		// Integer division: a maxEnergy of 150 sets the threshold at 90 * 1 = 90.
		if (Actor.energy >= 90 * (Actor.maxEnergy / 100)) {
			powerHigh = true;
		} else {
			powerHigh = false;
		}
		drawImagePart(6, barTopSrcX, barTopSrcY, barFrameWidth, barFrameHeight, 0, 0, g, width - powerBarOffset, powerBarY, false);
		drawImagePart(6, barBottomSrcX, barBottomSrcY, barFrameWidth, barFrameHeight, 0, 0, g, width - powerBarOffset, powerBarY + powerBarHeight, false);
		g.setColor(powerFullColor);
		g.drawLine(width - powerBarOffset, powerBarY, width - powerBarOffset, powerBarY + powerBarHeight);
		g.drawLine(width - powerBarOffset + powerBarWidth, powerBarY, width - powerBarOffset + powerBarWidth, powerBarY + powerBarHeight);

		// the bottom bar is only redrawn when something changed
		if (dirty || hudDirty) {
			g.setClip(0, viewY + viewHeight, width, height);
			fillScreen(g, 0);
			g.setColor(0);
			g.fillRect(0, top + 1, width, 15);
			g.setColor(0);
			// An icon's first frame shows when its item is selected and not blinking, or
			// unselected and blinking; the second frame sits the icon's width to the right.
			if (Actor.selectedItem != 1 && blinkItem1 || Actor.selectedItem == 1 && !blinkItem1) {
				drawImagePart(6, item1SrcX, item1SrcY, item1Width, item1Height, 0, 0, g, centerX - item1OffsetX, top + item1OffsetY, false);
			} else {
				drawImagePart(6, item1SrcX + item1Width, item1SrcY, item1Width, item1Height, 0, 0, g, centerX - item1OffsetX, top + item1OffsetY, false);
			}
			if (Actor.selectedItem != 2 && blinkItem2 || Actor.selectedItem == 2 && !blinkItem2) {
				drawImagePart(6, item2SrcX, item2SrcY, item2Width, item2Height, 0, 0, g, centerX - item2OffsetX, top + item2OffsetY, false);
			} else {
				drawImagePart(6, item2SrcX + item2Width, item2SrcY, item2Width, item2Height, 0, 0, g, centerX - item2OffsetX, top + item2OffsetY, false);
			}
			// Item 3's first frame shows when it is selected with no item highlighted or item 4
			// highlighted, or on flash frames while it is highlighted itself.
			if (Actor.selectedItem == 3 && (highlightedItem == -1 || highlightedItem == 4) || highlightedItem == 3 && flashToggle) {
				drawImagePart(6, item3SrcX, item3SrcY, item3Width, item3Height, 0, 0, g, centerX + item3OffsetX, top + item3OffsetY, false);
			} else {
				drawImagePart(6, item3SrcX + item3Width, item3SrcY, item3Width, item3Height, 0, 0, g, centerX + item3OffsetX, top + item3OffsetY, false);
			}
			// Item 4 uses its active source only when gliding is available and the item is
			// selected or flashing.
			if (Actor.selectedItem != 4 && (highlightedItem != 4 || !flashToggle) || !Actor.canGlide) {
				drawImagePart(6, item4SrcX, item4SrcY, item4Width, item4Height, 0, 0, g, centerX + item4OffsetX, top + item4OffsetY, false);
			} else {
				drawImagePart(6, item4ActiveSrcX, item4ActiveSrcY, item4Width, item4Height, 0, 0, g, centerX + item4OffsetX, top + item4OffsetY, false);
			}
			g.setColor(16777215);
			// drawNumber shows negative ammo as 0.
			drawNumber(g, Actor.ammoB, (short) (centerX - ammo2OffsetX), (short) (top + ammo2OffsetY));
			drawNumber(g, Actor.ammoA, (short) (centerX - ammo1OffsetX), (short) (top + ammo1OffsetY));
			hudDirty = false;
		}
		// flashToggle alternates each frame only while an item is highlighted.
		if (highlightedItem != -1) {
			flashToggle = !flashToggle;
		} else {
			flashToggle = false;
		}
		if (powerHigh && powerBlinkCount > 3) {
			powerFlash = true;
		} else {
			powerFlash = false;
		}
		// The chosen part flips its blink flag each frame, and the bottom bar is redrawn.
		switch (blinkTarget) {
			case 0:
				blinkHealth = !blinkHealth;
				hudDirty = true;
				break;
			case 1:
				blinkItem1 = !blinkItem1;
				hudDirty = true;
				break;
			case 2:
				blinkItem2 = !blinkItem2;
				hudDirty = true;
				break;
		}
		// On expiry the flags clear and blinkUntil moves 100000 ms ahead, so the reset does not
		// repeat every frame.
		if (blinkUntil <= frameStart) {
			blinkTarget = -1;
			blinkHealth = false;
			blinkItem1 = false;
			blinkItem2 = false;
			blinkUntil = frameStart + 100000L;
		}
	}

	/**
	 * Layout constants for the target screen. Where a field is assigned twice, the second value is
	 * the one used, for example itemSpacing 10 and titleSpacing 8.
	 */
	public static final boolean initConstants() {
		tileSize = 10;
		// Fixed-point tile size: 10 * 256 = 2560.
		tileSizeFixed = (short) (tileSize * 256);
		nearRange = 120;
		menuY = 35;
		titleGap = 2;
		titleY = 50;
		titleSpacing = 14;
		titleSpacing = 8;
		itemSpacing = 12;
		itemSpacing = 10;
		topBarHeight = 10;
		topBarHeight = 0;
		bottomBarHeight = 20;
		bottomBarHeight = 10;
		sideMargin = 4;
		lastLevel = 14;
		pauseMenuLast = 32;
		item1SrcX = 51;
		item1SrcY = 0;
		item1Width = 14;
		item1Height = 13;
		item1OffsetX = 54;
		item1OffsetX = 38;
		item1OffsetY = 3;
		item1OffsetY = 1;
		item2SrcX = 79;
		item2SrcY = 0;
		item2Width = 16;
		item2Height = 13;
		item2OffsetX = 25;
		item2OffsetX = 19;
		item2OffsetY = 3;
		item2OffsetY = 1;
		item3SrcX = 31;
		item3SrcY = 0;
		item3Width = 10;
		item3Height = 13;
		item3OffsetX = 11;
		item3OffsetX = 4;
		item4OffsetY = 3;
		item4OffsetY = 1;
		item4Width = 17;
		item4Height = 12;
		item4OffsetX = 38;
		item4OffsetX = 19;
		item3OffsetY = 3;
		item3OffsetY = 1;
		ammo1OffsetX = 38;
		ammo1OffsetY = 3;
		ammo2OffsetX = 8;
		ammo2OffsetY = 3;
		digitWidth = 3;
		digitHeight = 5;
		digitSpacing = 4;
		digit1X = 31;
		digit2X = 34;
		digit3X = 38;
		digit4X = 42;
		digit5X = 46;
		digit6X = 50;
		digit7X = 54;
		digit8X = 58;
		digit9X = 62;
		digit0X = 65;
		digitSrcY = 13;
		healthBarX = 2;
		healthBarX = 0;
		healthBarY = 4;
		healthBarY = 0;
		healthBarWidth = 48;
		healthBarWidth = 25;
		healthBarHeight = 4;
		healthBarHeight = 4;
		powerBarOffset = 50;
		powerBarOffset = 25;
		powerBarY = 4;
		powerBarY = 0;
		powerBarWidth = 48;
		powerBarWidth = 25;
		powerBarHeight = 4;
		powerBarHeight = 4;
		powerIconSrcX = 21;
		powerIconSrcY = 4;
		powerIconWidth = 3;
		powerIconHeight = 10;
		powerIconY = 0;
		barTopSrcX = 68;
		barTopSrcY = 13;
		barBottomSrcX = 68;
		barBottomSrcY = 17;
		barFrameWidth = 48;
		barFrameHeight = 1;
		splashY = 1;
		splashY = 32;
		return true;
	}

	/**
	 * Loads image 11, drawn on screen 50, and image 6, the source of the HUD glyphs used by
	 * drawNumber and paintStatusBar.
	 */
	public static final boolean loadGameImages() {
		loadImage(11);
		loadImage(6);

		System.gc();
		return true;
	}

	/**
	 * Frees level images, actor groups, level sounds and sprite type tables, so the next
	 * readSpriteTables starts from empty tables.
	 */
	public static final void unloadLevel() {
		unloadImage(2);
		unloadImage(1);
		unloadImage(0);
		unloadImage(4);
		unloadImage(3);
		unloadImage(5);
		unloadImage(12);
		Actor.clearGroup(Actor.enemies);
		Actor.clearGroup(Actor.pickups);
		Actor.clearGroup(Actor.effects);
		unloadSound(1);
		unloadSound(2);
		unloadSound(3);
		unloadSound(4);
		unloadSound(7);
		unloadSound(9);
		unloadSound(10);
		unloadSound(8);
		resetTypeTables();
		System.gc();
	}

	// loads the level in steps, one per frame, while the progress bar advances
	public static final boolean loadStep() {
		// Step k runs when loadProgress reaches k, and values without a case are idle frames. The
		// 50 steps to 100 take at least 5 seconds at frameMillis 100.
		loadProgress += 2;
		System.gc();
		switch (loadProgress) {
			case 2:
				// The first step stops the sound and frees the menu images and anything left from
				// the previous level.
				stopSound();
				unloadLevel();
				unloadImage(11);
				unloadImage(14);
				break;
			case 4:
				loadImage(3);
				break;
			case 6:
				// Levels 11 and 14 use image 4 and the others 12; below, levels 12 and 13 use
				// image 1 and the others 0.
				switch (level) {
					case 11:
					case 14:
						loadImage(4);
						break;
					default:
						loadImage(12);
						break;
				}
				break;
			case 8:
				switch (level) {
					case 12:
					case 13:
						loadImage(1);
						break;
					default:
						loadImage(0);
						break;
				}
				break;
			case 10:
				switch (level) {
					case 12:
					case 14:
						loadImage(13);
						break;
					case 13:
						loadImage(9);
						break;
				}
				break;
			case 14:
				loadImage(7);
				// Map key slots are cleared to -1 before readLevel fills free slots.
				Actor.resetPlayer();
				for (int i = 0; i < Actor.mapKeys.length; i++) {
					Actor.mapKeys[i] = -1;
					Actor.mapKeysX[i] = -2;
					Actor.mapKeysY[i] = -2;
				}
				break;
			case 18:
				// Stream entries 1 to 4 hold levels 11 to 14.
				readLevel((byte) (level - 11 + 1));
				break;
			case 70:
				loadImage(5);
				break;
			case 80:
				// Entries 7 and 13 are read for every level, then the level's own; level 14 reads
				// 14 and 16.
				readSpriteTables((byte) 7);
				readSpriteTables((byte) 13);
				switch (level) {
					case 11:
						readSpriteTables((byte) 15);
						break;
					case 12:
						readSpriteTables((byte) 16);
						break;
					case 13:
						readSpriteTables((byte) 16);
						break;
					case 14:
						readSpriteTables((byte) 14);
						readSpriteTables((byte) 16);
						break;
				}
				break;
			case 88:
				// The stream is closed after the last read.
				closeStream();
				break;
			case 92:
				// Level music 1 to 4 here, then the shared sounds on the next step.
				loadSound((byte) (level - 11 + 1));
				Actor.running = true;
				break;
			case 94:
				loadSound((byte) 7);
				loadSound((byte) 9);
				loadSound((byte) 10);
				loadSound((byte) 8);
				break;
			case 96:
				// The camera needs the map size and player start read at step 18.
				initCamera();
				break;
			case 98:
				switch (level) {
					case 11:
						// Counters that checkLevelComplete reads are reset for levels 11 and 14.
						Actor.spawning = true;
						Actor.cuffCount = 0;
						Actor.takedownCount = 0;
						break;
					case 14:
						Actor.spawning = true;
						Actor.takedownCount = 0;
						break;
				}
				loadImage(2);
				break;
		}
		return true;
	}

	/**
	 * Returns null if opening throws.
	 */
	public static final DataInputStream openResource(String name) {
		try {
			return new DataInputStream(resourceClass.getResourceAsStream(name));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Loads /i<index>.png only into an empty slot. A failed load leaves the slot null, which
	 * drawImage skips and drawImagePart catches.
	 */
	public static final void loadImage(int index) {
		try {
			if (images[index] == null) {
				String name = new StringBuffer("/i").append(index).append(".png").toString();
				System.gc();
				images[index] = Image.createImage(name);
				return;
			}
		} catch (Exception ex) {}
	}

	public static final void unloadImage(int index) {
		images[index] = null;
		System.gc();
	}

	/**
	 * Draws the w by h region at srcX, srcY of images[index] with its top-left offsetX, offsetY up
	 * and left of x, y, by drawing the whole image clipped to that region. Flipped, the image is
	 * mirrored with FLIP_HORIZONTAL and the region is mirrored about x. The caller's clip is
	 * restored, and failures such as an empty slot are ignored.
	 */
	public static final void drawImagePart(int index, int srcX, int srcY, int w, int h, int offsetX, int offsetY,
			Graphics g, int x, int y, boolean flipped) {
		try {
			int transform = 0;
			Image image = images[index];
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			short frameX = (short) (srcX + offsetX);
			short frameY = (short) (srcY + offsetY);
			short left = (short) (x - frameX);
			short top;
			short drawY = top = (short) (y - frameY);
			short drawX;
			if (flipped) {
				// left and drawX are recomputed for the mirrored image.
				transform = DirectGraphics.FLIP_HORIZONTAL;
				left = (short) (x - (srcX + (w - offsetX)));
				drawX = (short) (x - (short) (image.getWidth() - frameX));
			} else {
				drawX = left;
			}
			// clipRect intersects with the caller's clip, so the part stays inside it.
			g.clipRect(left + srcX, top + srcY, w, h);
			DirectUtils.getDirectGraphics(g).drawImage(image, drawX, drawY, 20, transform);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	// tiles are laid out seven per row in the tile image
	public static final void drawCell(int index, short tile, Graphics g, int x, int y) {
		// Example with tileSize 10: tile 9 comes from source 20, 10. The image is drawn shifted so
		// that tile falls into the cell clipped at x, y.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		Image image = images[index];
		short srcX = (short) (tile % 7 * tileSize);
		short srcY = (short) (tile / 7 * tileSize);
		short drawX = (short) (x - srcX);
		short drawY = (short) (y - srcY);
		g.setClip(x, y, tileSize, tileSize);
		try {
			g.drawImage(image, drawX, drawY, 20);
		} catch (Exception ex) {}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void drawImage(int index, Graphics g, int x, int y, int anchor) {
		try {
			// An empty slot is skipped.
			if (images[index] != null) {
				g.drawImage(images[index], x, y, anchor);
				return;
			}
		} catch (Exception ex) { }
	}

	/**
	 * Reads until read returns 0 or less, growing the result by copying.
	 */
	public static final byte[] readStream(InputStream inputStream) throws IOException {
		byte buffer[] = new byte[1024];
		byte result[] = new byte[0];
		int read;
		while ((read = inputStream.read(buffer)) > 0) {
			byte joined[] = new byte[result.length + read];
			System.arraycopy(result, 0, joined, 0, result.length);
			System.arraycopy(buffer, 0, joined, result.length, read);
			result = joined;
		}
		return result;
	}

	// breaks words longer than 19 characters with a hyphen
	public static final String getWrappedText(int index) {
		// Counts characters since the last space or ';'; after 20 without one, it inserts "- "
		// before the next character, giving breakLines a space to break at. Example: a 25-letter
		// word at the start comes out as 20 letters, "- ", then the last 5.
		String s = getText(index);
		StringBuffer out = new StringBuffer(s.length());
		int lastBreak = 0;
		for (int i = 0; i < s.length(); i++) {
			char c;
			if ((c = s.charAt(i)) == ' ' || c == ';')
				lastBreak = i;

			if (i - lastBreak > 19) {
				out.append("- ");
				lastBreak = i;
			}
			out.append(c);
		}

		return out.toString();
	}
}
