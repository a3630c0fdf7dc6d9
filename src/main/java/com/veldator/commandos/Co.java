/*
 * Runs the game's MIDlet: a thread steps through a small state machine (splash, menu, game, help,
 * credits, quit), and this class loads the images, animation clips and text each state needs
 * through ResourceCache. It also holds the current level in static fields shared with the scene
 * and screen classes: the base and overlay tile grids, per-tile attributes, door, trigger, portal
 * and object tables, and sprite rows. loadMap reads a level in a fixed order: base grid, optional
 * overlay, tileset attributes (read once) and then the layout file, which hands heroes, enemies
 * and watches to GameScene. drawLayers repaints the sky and the visible tiles into a 128×128
 * off-screen buffer, and door or trigger changes rewrite grid cells through tileRemap before
 * redrawing.
 */
package com.veldator.commandos;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.GameImage;
import unnamed.GameScene;
import unnamed.GameScreen;
import unnamed.MenuScreen;
import unnamed.ResourceCache;
import unnamed.RmsHelper;
import unnamed.ScreenConfig;
import unnamed.ScreenFill;
import unnamed.Screen;
import unnamed.SpriteAnimation;
import unnamed.TextInput;

/**
 * Most state is static and shared with the screen and scene classes; the instance flags make each
 * resource loader run at most once per MIDlet.
 */
public class Co extends MIDlet implements Runnable
{

	/**
	 * Values of gameState that run() dispatches on; any other value falls to its default branch,
	 * which loops without changing state.
	 */
	public static final short GS_SPLASH = 1;
	public static final short GS_MENU = 2;
	public static final short GS_GAME = 4;
	public static final short GS_HELP = 6;
	public static final short GS_CREDITS = 7;
	public static final short GS_QUIT = 9;
	public static final short GS_EXIT = 100;

	public static int[]          pendingCodes             = new int[7];
	public static char[]         textChars;
	public static String         sourceText;
	public static short[][]      wrappedLines;
	/**
	 * Exclusive upper bounds of the tile id ranges used by selectSpriteFrame; tile 100 is below
	 * 133 but not below 91, so it gets group 2 and frame 100 - 91 = 9.
	 */
	public static final int[]    tileBreakpoints          = { 49, 91, 133, 189 };
	public static final int[]    levelLimits              = { 4, 1, 1 };

	/**
	 * Written by setPlayState and startMode and read by run() on the game thread.
	 */
	public static int            gameState                = GS_SPLASH;
	/**
	 * Menu mode handed to MenuScreen: 0 makes run() go through enterMenu, loadGameDisplay sets -1,
	 * showLogo opens the menu screen in mode -2, and the credits and help builders set 22 and 23.
	 */
	public static int            screenMode               = 0;
	/**
	 * Last value passed to pauseThread, from 5 up to 104 while assets and a level load.
	 */
	public static int            loadProgress;

	public Thread                gameThread;
	public Display               display;

	/**
	 * 128×128 off-screen image; gfx is its Graphics, and all sky and tile drawing goes through
	 * gfx.
	 */
	public static GameImage      screenBuffer;
	public static GameImage[]    mapImages;
	public static GameImage      displayImage;
	public static GameImage      moonImage;
	public static GameImage      missionImage;
	public static GameImage      sightMarker;
	public static GameImage      iconImage;
	public static GameImage      explosionImage;
	public static GameImage      soldierImage;
	public static GameImage      commandoImage;

	public static SpriteAnimation explosionAnim;
	public static SpriteAnimation displayAnim;
	public static SpriteAnimation iconAnim;
	public static SpriteAnimation missionAnim;
	public static byte[]         animData;

	/**
	 * Sizes match the number of clips read from each .ckj file in loadCommandoSprites: 12, 12, 12
	 * and 6.
	 */
	public static SpriteAnimation[] commandoAnims         = new SpriteAnimation[12];
	public static SpriteAnimation[] sniperAnims           = new SpriteAnimation[12];
	public static SpriteAnimation[] spyAnims              = new SpriteAnimation[12];
	public static SpriteAnimation[] soldierAnims          = new SpriteAnimation[6];

	public static Graphics       gfx;
	public static GameImage[]    frameBuffers;

	public boolean               missionLoaded;
	public boolean               menuLoaded;
	public boolean               splashLoaded;
	public boolean               splashDone               = false;
	public static MenuScreen     menuScreen;
	public boolean               flagL;
	public static GameImage      backgroundImage;
	public static GameImage      titleImage;
	public GameImage             logoImage;
	public GameImage             lzImage;
	public GameScene             gameScene;
	public static GameScreen     gameScreen;
	public static String         statusText;
	public static int            menuState;
	public static TextInput      keyInput                 = new TextInput("0^1^2^3^4^5^6^7^8^9");

	/**
	 * Base grid indexed [first][second], allocated as [mapHeight][mapWidth] by loadMap; -1 marks
	 * an empty cell (byte 255 in the file).
	 */
	public static short[][]      tileMap;
	/**
	 * Same shape as tileMap; it is only read while hasOverlay is true.
	 */
	public static short[][]      overlayMap;
	/**
	 * One 6-byte row per tile id: [0] type, [1] width, [2] height, then the mark, effect and
	 * upper-pass flags in [3]..[5], each 1 when set and -1 when not.
	 */
	public static byte[][]       tileInfo;
	/**
	 * Tile id to the id it becomes when a door or trigger cell changes; -1 where the tileset gives
	 * none.
	 */
	public static short[]        tileRemap                = new short[265];
	public static GameImage[]    tilesetImages            = new GameImage[4];
	/**
	 * Ids flagged as floor in the tileset, in file order, with -1 in unused slots.
	 */
	public static short[]        floorTiles               = new short[20];
	/**
	 * Ten effect slots of [tile, x, y, extra]; a slot is free while [0] is -1, and drawLayers
	 * clears them all before each redraw.
	 */
	public static short[][]      activeEffects            = new short[10][4];
	/**
	 * Two consecutive rows per link pair, each row [own index, x, y], filled by readLinkTable.
	 */
	public static byte[][]       doorLinks;
	public static byte[][]       triggers;                                                                         // disparadores de puertas
	/**
	 * linkIds[i] is the row index of row i's partner.
	 */
	public static byte[]         linkIds;
	public static byte[][]       portals;
	public static byte[]         portalIds;
	/**
	 * Up to ten rows [id, cellX, cellY, active]; loadLevelLayout fills them in entry order, and an
	 * eleventh object entry throws ArrayIndexOutOfBoundsException, which that loader's catch turns
	 * into an early return.
	 */
	public static byte[][]       objects                  = new byte[10][4];
	/**
	 * Row layout: [kind, cellX, cellY, trigger row index, open flag, position among all layout
	 * entries].
	 */
	public static int[][]        doors;                                                                            // guarda la posicion y accion de las puertas encontradas en el mapa
	/**
	 * Row layout: the three value bytes of the layout entry, then cellX and cellY, then three
	 * counters that start at 0.
	 */
	public static int[][]        sprites;

	/**
	 * Camera position in pixels; drawTileLayer starts drawing at cell (camX / 16, camY / 16).
	 */
	public static int            camX, camY;
	/**
	 * When true, readTileGrid returns -3 without reading anything.
	 */
	public static boolean        cancelLoad;
	public boolean               framesReady;

	/**
	 * Text scroll state set by setText and scrollText: textPos and scrollPos hold the first
	 * visible wrapped line, textLength the wrapped line count, and pageChars and pageWidth the
	 * number of visible lines.
	 */
	public static int            textPos;
	public static int            textLength;
	public static int            scrollPos;
	public static int            pageWidth;
	public static int            pageChars;
	public static int            tickCounter;
	public static int            tickOffset;

	public static boolean        hasOverlay;
	/**
	 * Read from the map headers; mapHeight is the first array dimension of both grids and mapWidth
	 * the second.
	 */
	public static int            mapWidth                 = 0;
	public static int            mapHeight                = 0;
	/**
	 * Centre of the sky glow in screen pixels, read by drawSkyGlow and drawSky.
	 */
	public static int            skyBodyX, skyBodyY;
	public static int            skyDirY;
	/**
	 * Outputs of selectSpriteFrame, read right after each call.
	 */
	public static int            spriteGroup;
	public static int            spriteIndex;
	public static BitmapFont     font;
	public static boolean        tilesLoaded;
	public static boolean        resourcesReady;
	public int                   pageNumber;
	public static int            subPage;
	public static String         saveData;
	public static boolean        triggerFound;                                                                     // puerta encontrada
	/**
	 * Set by applyTileChange when clearPaths is true, together with the cell it changed.
	 */
	public static boolean        scrollDirty;
	public static int            cursorCellX, cursorCellY;
	public static boolean        dayLevel;
	/**
	 * Set before the night pass 2 and cleared by drawTileLayer when that pass draws its first
	 * layer-0 tile.
	 */
	public static boolean        drawAllLayers;
	/**
	 * Thirty rows [x, y, colour choice, size] filled at random in loadGameDisplay and drawn as
	 * small rectangles at night.
	 */
	public static int[][]        particles                = new int[30][4];
	public static boolean        commandoLoaded;
	public static boolean        scrollingUp;
	public static boolean        scrollingDown;
	public static boolean        scrollable;
	public static boolean        newGame;
	public static boolean        lowMemory;
	public boolean               skipFranceTiles;
	public boolean               textLoaded;
	public boolean               messagesLoaded;
	/**
	 * Time the splash screen was first shown.
	 */
	public long                  startTime;
	public static int            textSpeed;

	/**
	 * initDisplay runs before the thread starts, so gfx, the frame buffers and the first screen
	 * exist before run() reads them.
	 */
	public Co()
	{
		initDisplay();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * loadGameDisplay is guarded by menuLoaded, so later GS_GAME passes reload nothing.
	 */
	public final void initGameAssets()
	{
		loadGameDisplay();
	}

	/**
	 * Only source's length is read. For each of the first source.length entries of target, bits
	 * 16–23 are replaced with the low 8 bits of what SpriteAnimation.signedByteAt(target[n], 2)
	 * returns, and the other bits stay. target must be at least as long as source.
	 */
	public static void keepOffsetY(int[] source, int[] target)
	{
		int count = source.length;
		for(int n = 0; n < count; n++)
		{
		byte value = SpriteAnimation.signedByteAt(target[n], 2);
		target[n] = target[n] & ~0xff0000 | (0xff0000 & value << 16);
		}

	}

	/**
	 * Each channel is mixed as (from*(255-amount) + to*amount) >> 8, with amount in 0..255. With
	 * red 200 blended toward 0 at amount 128: 200*127 >> 8 = 99. Because the shift divides by 256,
	 * amount 255 from 0 toward 255 gives 254, not 255.
	 */
	public static int blendPixel(int from, int to, int amount)
	{
		byte red = (byte)((((from & 0xff0000) >> 16) * (255 - amount) + amount * ((to & 0xff0000) >> 16)) >> 8);
		byte green = (byte)((((from & 0xff00) >> 8) * (255 - amount) + amount * ((to & 0xff00) >> 8)) >> 8);
		byte blue = (byte)((((from & 0xff) >> 0) * (255 - amount) + amount * ((to & 0xff) >> 0)) >> 8);
		byte alpha = (byte)((((from & 0xff000000) >> 24) * (255 - amount) + amount * ((to & 0xff000000) >> 24)) >> 8);
		return 0 | (blue & 0xff) << 0 | (green & 0xff) << 8 | (red & 0xff) << 16 | (alpha & 0xff) << 24;
	}

	/**
	 * pixels is row-major with width columns and pixels.length / width rows. The lit disc uses
	 * radius*radius/2 as its squared limit, and with clearOutside the limit shrinks by (width/2)².
	 * In drawSkyGlow's day pass (width 60, radius 60) that gives 900 + distSq < 1800, so only
	 * pixels within 30 of the centre light up and the rest are set to 0.
	 */
	public static void drawRadialGlow(int[] pixels, int width, int centerX, int centerY, int color, int radius, int fade, boolean blend, boolean clearOutside)
	{
		int halfWidth = width / 2;
		int radiusSq = (radius * radius) / 2;
		int outerOffset = 0;
		if(clearOutside)
		outerOffset = halfWidth * halfWidth;
		for(int x = 0; x < width; x++)
		{
		// Jumps straight to the first column of the bounding square; after that x only grows, and
		// the loop ends once it passes centerX + radius.
		if(x < centerX - radius)
			x = centerX - radius;
		if(x > centerX + radius)
			break;
		for(int y = 0; y < pixels.length / width; y++)
		{
			int distSq = (centerY - y) * (centerY - y) + (centerX - x) * (centerX - x);
			if(distSq + outerOffset < radiusSq)
			{
			// Falloff is distSq scaled to 0..255 of the limit; distSq 450 over 1800 gives
			// (450<<16)/1800 = 16384, then 16384*255 >> 16 = 63, so alpha = 255 - 63 - fade,
			// floored at 0.
			int falloff = (distSq << 16) / radiusSq;
			falloff = (falloff * 0xff) >> 16;
			int alpha = 0xff - falloff - fade;
			if(alpha < 0)
				alpha = 0;
			if(blend)
			{
				// Blend mode mixes the existing pixel toward color by alpha; the other mode
				// replaces it with color at that alpha.
				pixels[x + y * width] = blendPixel(pixels[x + y * width], color, alpha);
			} else
			{
				int red = (color & 0xff0000) >> 16;
				int green = (color & 0xff00) >> 8;
				int blue = (color & 255) >> 0;
				pixels[x + y * width] = (alpha << 24) + (red << 16) + (green << 8) + blue;
			}
			} else
			if(clearOutside)
			pixels[x + y * width] = 0;
		}

		}

	}

	/**
	 * Copies a size×size square of the screen buffer near the sky body, brightens it with one or
	 * two radial glows and draws it back through gfx with alpha. Day uses a 60-pixel yellow
	 * square; night uses an 80-pixel pale square with radius 40 and fade 70, then adds stars and
	 * the moon.
	 */
	public static void drawSkyGlow(GameImage image)
	{
		int size = 60;
		int glowRadius = 20;
		int glowFade = 0;
		boolean clearOutside = true;
		int top = skyBodyY - 30;
		if(top < 0)
		top = 0;

		int glowColor;
		if(GameScene.isDay())
		glowColor = 0xffffff00;
		else
		{
		glowColor = 0xffffffdf;
		size = 80;
		glowRadius = 40;
		glowFade = 70;
		}

		int height = size;
		int width = size;
		int left = skyBodyX - (size / 2);
		if(left < 0)
		left = 0;

		int[] pixels = new int[width * height];
		try
		{
		// Math.min trims the copy where the square crosses the image's right or bottom edge; on
		// any exception the array keeps zeros, which drawRGB treats as fully transparent.
		image.image.getRGB(pixels, 0, width, left, top, Math.min(width, image.image.getWidth() - left), Math.min(height, image.image.getHeight() - top));
		}
		catch(Exception e)
		{
		}

		if(GameScene.isDay())
		{
		// Day only: a wide pass with clearOutside true zeroes every pixel beyond 30 from the
		// centre, so the later drawRGB leaves the background there unchanged. The second pass then
		// only adds light.
		drawRadialGlow(pixels, size, size / 2, size / 2, glowColor, size, 80, true, true);
		clearOutside = false;
		}

		// The second glow's fade is glowFade + 70: 70 by day and 140 at night.
		drawRadialGlow(pixels, size, size / 2, size / 2, glowColor, glowRadius, glowFade + 20 + 50, true, clearOutside);
		gfx.drawRGB(pixels, 0, width, left, top, width, height, true);

		if(!GameScene.isDay())
		{

		gfx.setColor(0xfffeecfd);
		clipToScreen(gfx);

		for(int n = 0; n < particles.length; n++)
		{
			// Colour choice 0 or 1 picks a star colour; any other value keeps the colour from the
			// previous particle, or from the setColor above for the first one.
			if(particles[n][2] == 0)
			gfx.setColor(0xfffefbff);
			else
			if(particles[n][2] == 1)
			gfx.setColor(0xffffdcff);

			// drawRect covers width+1 by height+1 pixels, so size 0 draws a single dot and size 1
			// a 2×2 outline.
			gfx.drawRect(particles[n][0], particles[n][1], particles[n][3], particles[n][3]);
		}

		// Centres the moon image in the square.
		int moonX = (left + (height / 2)) - (moonImage.getWidth() / 2);
		int moonY = (top + (width / 2)) - (moonImage.getHeight() / 2);
		gfx.drawImage(moonImage.image, moonX, moonY, Graphics.TOP | Graphics.LEFT);

		}
	}

	/**
	 * Installs a ScreenFill as the first screen, resets the load flags, builds the off-screen
	 * buffers and constructs a GameScene and a GameScreen with this MIDlet. lowMemory ends false
	 * whatever the screen height.
	 */
	public final void initDisplay()
	{
		display = Display.getDisplay(this);
		Screen.setCurrent(new ScreenFill());
		display.setCurrent(Screen.display);

		menuLoaded = missionLoaded = splashLoaded = commandoLoaded = cancelLoad = framesReady = resourcesReady = false;

		initFrameBuffers();

		new GameScene(this);
		new GameScreen(this);
		lowMemory = ScreenConfig.screenHeight >= 161;

		lowMemory = false;
	}

	/**
	 * The buffer is fixed at 128×128, and the band and title drawing also use 128 as the width.
	 */
	public static void createScreenBuffer()
	{
		screenBuffer = GameImage.create(128, 128);
		gfx = screenBuffer.getGraphics();
	}

	/**
	 * Builds eight opaque black 16×16 images once; framesReady keeps later calls from replacing
	 * them.
	 */
	public final void initFrameBuffers()
	{
		if(!framesReady)
		{
		createScreenBuffer();
		frameBuffers = new GameImage[8];

		for(int k = 0; k < frameBuffers.length; k++)
			frameBuffers[k] = GameImage.createFilled(16, 16, 0xff000000);

		framesReady = true;
		}
	}

	/**
	 * Loads once. Each .ckj holds consecutive clips, each starting with a frame-count byte
	 * followed by 6 bytes per frame, so the next clip starts at offset + count*6 + 1; a 4-frame
	 * clip takes 25 bytes. Commando, sniper and spy clips all cut frames from commandosD.png,
	 * soldier clips from gSoldierAll.png. After loading, selected clips are made non-looping or
	 * given their own frame duration in place of the default 120.
	 */
	public static void loadCommandoSprites()
	{
		if(!commandoLoaded)
		{
		// The flag is set before loading, so an exception thrown part-way leaves it true and later
		// calls skip the load.
		commandoLoaded = true;
		commandoImage = ResourceCache.getInstance().getImage("commandosD.png");

		byte[] tempData = ResourceCache.getInstance().getResource("gbR.ckj");
		int offset = 0;
		for(int n = 0; n < 12; n++)
		{
			SpriteAnimation animation = new SpriteAnimation(commandoImage, tempData, offset, 120, 0);
			offset += tempData[offset] * 6 + 1;
			commandoAnims[n] = animation;
		}

		commandoAnims[2].looping = false;
		commandoAnims[2].setFrameDuration(200);

		commandoAnims[4].setFrameDuration(130);
		commandoAnims[4].looping = false;

		commandoAnims[3].setFrameDuration(800);
		commandoAnims[6].looping = false;
		commandoAnims[6].setFrameDuration(150);
		commandoAnims[5].looping = false;

		commandoAnims[8].setFrameDuration(300);

		// Overrides the 150 set on this clip a few lines up; 200 is the value that stands.
		commandoAnims[6].setFrameDuration(200);
		commandoAnims[7].setFrameDuration(200);
		commandoAnims[9].looping = false;
		commandoAnims[9].setFrameDuration(200);

		tempData = ResourceCache.getInstance().getResource("sniperAll.ckj");
		offset = 0;

		for(int n = 0; n < 12; n++)
		{
			SpriteAnimation animation = new SpriteAnimation(commandoImage, tempData, offset, 120, 0);
			offset += tempData[offset] * 6 + 1;
			sniperAnims[n] = animation;
		}

		sniperAnims[2].looping = false;
		sniperAnims[3].setFrameDuration(800);
		sniperAnims[5].setFrameDuration(2000);
		sniperAnims[5].looping = false;

		sniperAnims[4].looping = false;
		sniperAnims[4].setFrameDuration(130);

		sniperAnims[10].setFrameDuration(150);
		sniperAnims[10].looping = false;
		sniperAnims[8].setFrameDuration(200);

		sniperAnims[6].setFrameDuration(200);
		sniperAnims[7].setFrameDuration(200);
		sniperAnims[9].looping = false;

		sniperAnims[0].setFrameDuration(150);
		sniperAnims[1].setFrameDuration(120);


		// ESPIA
		tempData = ResourceCache.getInstance().getResource("spyAll.ckj");
		offset = 0;

		for(int n = 0; n < 12; n++)
		{
			SpriteAnimation animation = new SpriteAnimation(commandoImage, tempData, offset, 120, 0);
			offset += tempData[offset] * 6 + 1;
			spyAnims[n] = animation;
		}

		spyAnims[2].looping = false;
		spyAnims[3].setFrameDuration(300);
		spyAnims[5].looping = false;
		spyAnims[10].setFrameDuration(150);

		spyAnims[11].setFrameDuration(200);
		spyAnims[8].setFrameDuration(200);

		spyAnims[4].looping = false;
		spyAnims[4].setFrameDuration(130);

		spyAnims[6].setFrameDuration(200);
		spyAnims[7].setFrameDuration(200);
		spyAnims[9].looping = false;

		spyAnims[0].setFrameDuration(100);

		// SOLDIERS
		soldierImage = ResourceCache.getInstance().getImage("gSoldierAll.png");
		tempData = ResourceCache.getInstance().getResource("gSoldierAll.ckj");
		offset = 0;

		for(int n = 0; n < 6; n++)
		{
			SpriteAnimation animation = new SpriteAnimation(soldierImage, tempData, offset, 120, 0);
			offset += tempData[offset] * 6 + 1;
			soldierAnims[n] = animation;
		}

		soldierAnims[3].setFrameDuration(200);
		soldierAnims[3].looping = false;

		soldierAnims[1].setFrameDuration(700);
		soldierAnims[0].setFrameDuration(200);
		soldierAnims[2].resetFrames();
		soldierAnims[2].setFrameDuration(200);

		}

	}

	/**
	 * loadGameIcons builds animations from explosionImage and iconImage, so this must run first.
	 */
	public static void loadEffectImages()
	{
		explosionImage = ResourceCache.getInstance().getImage("explosion1.png");

		moonImage = ResourceCache.getInstance().getImage("moon.png");

		iconImage = ResourceCache.getInstance().getImage("game-icons.png");

		sightMarker = ResourceCache.getInstance().getImage("sight.png");

	}

	/**
	 * animData is left holding the game-icon data after this call.
	 */
	public static void loadGameIcons()
	{
		animData = ResourceCache.getInstance().getResource("eExplosion.ckj");
		explosionAnim = new SpriteAnimation(explosionImage, animData, 0, 15, 0);

		animData = ResourceCache.getInstance().getResource("gameIcons.ckj");
		iconAnim = new SpriteAnimation(iconImage, animData, 0, 100, 0);

	}

	/**
	 * Zeroes only columns 0–2, so each row needs at least three; in objects, column 3 (the active
	 * flag) keeps its previous value.
	 */
	public static void clearRows(byte[][] rows)
	{
		for(int k = 0; k < rows.length; k++)
		{
		rows[k][0] = 0;
		rows[k][1] = 0;
		rows[k][2] = 0;
		}

	}

	// only tiles of the upper pass (and tile 153) report a height
	public static int getPriorityTileHeight(int tile)
	{
		// tileInfo[tile][5] is 1 only for tiles flagged upper in tileset.bin; any other tile
		// except 153 reports 0.
		byte height = 0;
		if(tileInfo[tile][5] != -1 || tile == 153)
		height = tileInfo[tile][2];
		return height;
	}

	/**
	 * Reads the level file strictly in order: day flag, one skipped byte, three hero positions,
	 * two enemy layers, watches, one more layer, portals, door links, triggers, then the mixed
	 * entry list. Each section after the heroes starts with a count byte, and 0 skips it. Any read
	 * failure returns at once, keeping what was already filled.
	 */
	public static void loadLevelLayout(int stage, int level)
	{
		String toLoad = "E_" + stage + "_" + level + ".gmapper";
		ByteArrayInputStream input = new ByteArrayInputStream(ResourceCache.getInstance().getResource(toLoad));
		DataInputStream data = new DataInputStream(input);
		// Cleared first so a level without a section leaves that table null; canPass treats null
		// triggers as passable.
		portals = doorLinks = triggers = null;
		portalIds = linkIds = null;
		sprites = doors = null;

		try
		{
			// A first byte of 0 marks a night level; any other value a day level.
			int temp = data.readUnsignedByte();
			dayLevel = true;
			if(temp == 0)
			dayLevel = false;

			data.readUnsignedByte();
			short[][] heroes = new short[3][2];
			for(int n = 0; n < 3; n++)
			{
			// Positions are scaled by scaleCoord; 220 becomes 159.
			heroes[n][0] = scaleCoord(data.readShort());
			heroes[n][1] = scaleCoord(data.readShort());
			}

			GameScene.placeHeroes(heroes);

			// The byte tags 0 and 1 end up in column 5 of each layer's rows.
			readLayer(data.readUnsignedByte(), data, (byte) 0);
			readLayer(data.readUnsignedByte(), data, (byte) 1);

			int watchCount;
			if((watchCount = data.readUnsignedByte()) > 0)
			{
			short[][] watches = new short[watchCount][6];
			for(int n = 0; n < watchCount; n++)
			{
				watches[n][0] = (short) data.readUnsignedByte();
				// Raw byte × 16, then scaled: 5 gives 80 and then 58. The two values then become a
				// lower and an upper bound around watches[n][3].
				watches[n][1] = (short)(data.readUnsignedByte() * 16 * 72727 / 100000);
				watches[n][2] = (short)(data.readUnsignedByte() * 16 * 72727 / 100000);
				watches[n][3] = scaleCoord(data.readShort());
				watches[n][4] = scaleCoord(data.readShort());
				watches[n][5] = 2;
				watches[n][1] = (short)(watches[n][3] - watches[n][1]);
				watches[n][2] = (short)(watches[n][3] + watches[n][2]);
			}

			GameScene.addWatches(watches);
			}

			int objCount;
			if((objCount = data.readUnsignedByte()) > 0)
			{
			// These rows also go to GameScene.addEnemies, tagged with layer 0.
			readLayer(objCount, data, (byte) 0);
			}

			int portalCount;
			if((portalCount = data.readUnsignedByte()) > 0)
			{
			// Two rows per pair, so 3 pairs make 6 rows.
			portals = new byte[portalCount << 1][3];
			portalIds = new byte[portalCount << 1];
			clearRows(portals);
			readLinkTable(data, portals, portalIds, portalCount, true);
			}

			int linkCount;
			if((linkCount = data.readUnsignedByte()) > 0)
			{
			doorLinks = new byte[linkCount << 1][3];
			linkIds = new byte[linkCount << 1];
			clearRows(doorLinks);
			readLinkTable(data, doorLinks, linkIds, linkCount, false);
			}

			int triggerCount;
			if((triggerCount = data.readUnsignedByte()) > 0)
			{
			triggers = new byte[triggerCount][3];
			clearRows(triggers);
			for(int n = 0; n < triggerCount; n++)
			{
				triggers[n][0] = (byte)n;
				// File positions are divided by 22 and truncated to cells; 130 gives 5.
				triggers[n][1] = (byte)(data.readShort() / 22);
				triggers[n][2] = (byte)(data.readShort() / 22);
			}

			}

			clearRows(objects);

			int objIndex = 0;
			int entryCount = data.readUnsignedByte();
			// Each kind's buffer is sized to the entry count as an upper bound; the filled rows
			// are copied into exact-size tables after the loop.
			int[][] doorRows = new int[entryCount][6];
			int doorCount = 0;
			int[][] spriteRows = new int[entryCount][8];
			int spriteCount = 0;
			int entryIndex = 0;
			for(int n = 0; n < entryCount; n++)
			{
			// Each entry is four unsigned bytes followed by two shorts, whatever its kind.
			int kind = data.readUnsignedByte();
			int value1 = data.readUnsignedByte();
			int value2 = data.readUnsignedByte();
			int value3 = data.readUnsignedByte();
			short cellX = (short)(data.readShort() / 22);
			short cellY = (short)(data.readShort() / 22);

			switch(kind)
			{

			case 0: // 0 = objeto
				objects[objIndex][0] = (byte)value1;
				objects[objIndex][1] = (byte)cellX;
				objects[objIndex][2] = (byte)cellY;
				objects[objIndex][3] = 1;

				objIndex++;
				break;

			case 1: // 1 = sprite
				spriteRows[spriteCount][0] = value1;
				spriteRows[spriteCount][1] = value2;
				spriteRows[spriteCount][2] = value3;
				spriteRows[spriteCount][3] = cellX;
				// Only on level 0, sprite columns are shifted one cell left.
				if(level == 0)
				spriteRows[spriteCount][3] = cellX - 1;

				spriteRows[spriteCount][4] = cellY;
				spriteCount++;
				break;

			case 3: // 3 = puerta
				doorRows[doorCount][0] = value1;
				doorRows[doorCount][1] = cellX;
				doorRows[doorCount][2] = cellY;
				doorRows[doorCount][3] = value2;
				// Records the entry's position among all entries, counting entries of every kind.
				doorRows[doorCount][5] = entryIndex;

				doorCount++;
				break;

			// Other kinds are read and dropped, but they still advance entryIndex.
			default:
				break;
			}
			entryIndex++;
			}
			if(spriteCount > 0)
			{
			sprites = new int[spriteCount][8];
			for(int n = 0; n < spriteCount; n++)
			{
				// The row arrays are shared with spriteRows, not copied.
				sprites[n] = spriteRows[n];
				sprites[n][5] = 0;
				sprites[n][6] = 0;
				sprites[n][7] = 0;
			}
			}
			if(doorCount > 0)
			{
			doors = new int[doorCount][6];
			for(int n = 0; n < doorCount; n++)
			{
				doors[n] = doorRows[n];
				doors[n][4] = 0;
			}
			}
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * Reads count pairs of unsigned x,y bytes. Pair p fills rows 2p and 2p+1, each storing its own
	 * index, and ids points each row at its partner: pair 0 gives ids[0] = 1 and ids[1] = 0. A
	 * read failure stops early, and the unread rows keep the zeros from clearRows.
	 */
	public static void readLinkTable(DataInputStream data, byte[][] table, byte[] ids, int count, boolean paired)
	{
		int k = 0;

		try
		{
			for(; k < count << 1; k += 2)
			{
			int firstX = data.readUnsignedByte();
			int firstY = data.readUnsignedByte();
			table[k][0] = (byte)k;
			table[k][1] = (byte)firstX;
			table[k][2] = (byte)firstY;

			int secondX = data.readUnsignedByte();
			int secondY = data.readUnsignedByte();
			table[k + 1][0] = (byte)(k + 1);
			table[k + 1][1] = (byte)secondX;
			table[k + 1][2] = (byte)secondY;

			if(paired)
			{
				ids[k] = (byte)(k + 1);
				ids[k + 1] = (byte)k;
			}
			else
			{
				ids[k] = (byte)(k + 1);
				ids[k + 1] = (byte)k;
			}
			}

		}
		catch(Exception exception)
		{
			return;

		}
	}

	// scales map coordinates by 0.72727
	public static short scaleCoord(short value)
	{
		// Integer scaling: 22 gives 1599994 / 100000 = 15. The int product stays in range for
		// values up to 29528.
		return (short) (value * 72727 / 100000);
	}

	/**
	 * Each row is an unsigned byte followed by four scaled shorts, with the layer tag in column 5.
	 * A count of 0 does nothing, and a read failure returns before anything is handed to
	 * GameScene.
	 */
	public static void readLayer(int count, DataInputStream data, byte layer)
	{
		if(count != 0)
		{
			short[][] entries = new short[count][6];

			try
			{
			int n = 0;
			while(n < count)
			{
				entries[n][0] = (short) data.readUnsignedByte();

				int m = 1;
				while(m < 5)
				{
				entries[n][m] = scaleCoord(data.readShort());
				m++;
				}
				entries[n][5] = layer;
				n++;
			}

			if(layer == 3)
			{
				int y = 0;
				short[][] copies = new short[count][6];
				while(y < count)
				{
				// copies holds the same row arrays as entries, so writing 3 into column 5 below
				// also changes the rows passed in the first addEnemies call.
				copies[y] = entries[y];
				copies[y][5] = 0;
				y++;
				}

				GameScene.addEnemies(copies);
				y = 0;
				while(y < count)
				{
				entries[y][5] = 3;
				y++;
				}

				GameScene.addEnemies(entries);
				return;
			}

			GameScene.addEnemies(entries);
			return;
			}
			catch(Exception exception)
			{
				return;
			}
		}
	}

	/**
	 * Order matters: grid sizes reset, GameScene's sky body reset, base grid read, optional
	 * overlay read, tileset attributes loaded once, then the layout. A failure while reading the
	 * base grid is swallowed and the remaining steps still run.
	 */
	public static void loadMap(int stage, int level)
	{
		ByteArrayInputStream input = null;

		mapWidth = 0;
		mapHeight = 0;
		GameScene.resetSkyBody();

		String mapName = "m_" + stage + "_" + level + ".BIN";
		try
		{
			input = openResource(mapName);

			DataInputStream data = new DataInputStream(input);
			mapWidth = data.readShort();

			mapHeight = data.readShort();

			tileMap = null;
			tileMap = new short[mapHeight][mapWidth];

			readTileGrid(tileMap, data, false);
		}
		catch(Exception c)
		{
		}

		// the overlay layer is optional
		hasOverlay = false;
		String overlayName = "m2_" + stage + "_" + level + ".BIN";

		try
		{
			// hasOverlay becomes true only if openResource returns without throwing.
			input = openResource(overlayName);
			hasOverlay = true;
		}
		catch(Exception c)
		{
			hasOverlay = false;
		}

		if(hasOverlay)
		{
			DataInputStream data = new DataInputStream(input);
			try
			{
			// The overlay header overwrites mapWidth and mapHeight, so its sizes are the ones
			// kept.
			mapWidth = data.readShort();
			mapHeight = data.readShort();
			}
			catch(Exception c)
			{
			}

			overlayMap = null;
			overlayMap = new short[mapHeight][mapWidth];
			readTileGrid(overlayMap, data, true);
		}

		loadTileset();

		loadLevelLayout(stage, level);

	}

	public static ByteArrayInputStream openResource(String name)
	{
		return new ByteArrayInputStream(ResourceCache.getInstance().getResource(name));
	}

	/**
	 * Loads once. Every id first gets defaults (type 85, no size, flags -1, no remap). Then 265
	 * records are read: short id, type byte, flags byte, short remap, height byte, width byte.
	 */
	public static void loadTileset()
	{
		if(!tilesLoaded)
		{
		tileInfo = new byte[255][6];

		tilesLoaded = true;
		int floorCount = 0;

		try
		{
			ByteArrayInputStream input = openResource("tileset.bin");
			DataInputStream data = new DataInputStream(input);
			int i;

			for(i = 0; i < tileInfo.length; i++)
			{
			tileInfo[i][0] = 85;
			tileInfo[i][2] = 0;
			tileInfo[i][1] = 0;
			tileInfo[i][3] = -1;
			tileInfo[i][4] = -1;
			tileInfo[i][5] = -1;

			tileRemap[i] = -1;
			}

			for(i = 0; i < floorTiles.length; i++)
			floorTiles[i] = -1;

			for(i = 0; i < 265; i++)
			{
			int tileID = data.readShort();

			// Ids above 244 are shifted down by 2 and then all ids by 1 to index the table; record
			// id 246 lands in row 243.
			if(tileID > 244)
				tileID -= 2;

			int type = data.read(); // type

			int flags = data.read();

			short remap = data.readShort(); // remap

			// Height and width are scaled like coordinates; 22 becomes 15.
			int height = data.read() * 72727 / 100000; // height

			int width = data.read() * 72727 / 100000; // width
			// Flag bits: 3 mark, 2 effect, 1 upper pass, 0 floor; flags 0b0101 set effect and
			// floor.
			int markFlag = flags >> 3 & 1;
			int effectFlag = flags >> 2 & 1;
			int upperFlag = flags >> 1 & 1;
			int floorFlag = flags & 1;

			tileID--;
			tileInfo[tileID][0] = (byte)type;
			tileInfo[tileID][2] = (byte)height;
			tileInfo[tileID][1] = (byte)width;

			if(markFlag != 0)
				tileInfo[tileID][3] = 1;

			if(effectFlag != 0)
				tileInfo[tileID][4] = 1;

			if(upperFlag != 0)
				tileInfo[tileID][5] = 1;

			if(floorFlag != 0)
			{
				floorTiles[floorCount] = (short)tileID;
				floorCount++;
			}

			// Stored minus one, so a remap of 0 in the file becomes -1.
			tileRemap[tileID] = (short)(remap - 1);

			}

			return;
		}
		catch(Exception exception)
		{
			// Any read failure, including running out of data, keeps the defaults already written
			// and then patches a fixed set of tile types, widths and floor entries.
			tileInfo[148][0] = 7;
			tileInfo[148][1] = 15;
			floorTiles[floorCount] = 148;
			floorCount++;

			tileInfo[166][0] = 9;

			tileInfo[173][0] = 9;
			tileInfo[173][1] = 15;

			tileInfo[165][0] = 22;

			tileInfo[172][0] = 22;
			tileInfo[172][1] = 15;

			tileInfo[131][0] = 7;
			tileInfo[131][1] = 15;

			floorTiles[floorCount] = 222;
			floorCount++;

			floorTiles[floorCount] = 179;
			tileInfo[179][1] = 0;
			floorCount++;

			floorTiles[floorCount] = 131;
			return;
		}
		}
	}

	/**
	 * Finds the door at cell (x, y), flips its open flag and takes the remap of the cell's layered
	 * tile. The door's kind then decides the side effect: kinds 0 and 1 change the cells below the
	 * linked trigger, kind 3 flips GameScene.lightsOff. The new tile is written into tileMap
	 * before the redraw. doors must be non-null; with no matching door, index stays 0, door 0
	 * drives the side effect and tile 0 is written.
	 */
	public static int toggleTrigger(int x, int y)
	{
		boolean ok = false;
		int index = 0, doorID = 0;
		short newTile = 0;
		int k = doors.length;

		short layeredTile = getLayeredTile(x, y);

		for(int z = 0; z < k; z++)
		{
			if(doors[z][1] == x && doors[z][2] == y)
			{
			index = z;
			doorID = doors[z][3];
			if(doors[z][4] == 0)
			{
				// ok is true only when the door goes from closed to open; applyTileChange receives
				// it as comesFromEntity, so GameScene.triggerEntity runs only on opening.
				ok = true;
				doors[z][4] = 1;
				newTile = tileRemap[layeredTile];
			}
			else
			{
				doors[z][4] = 0;
				newTile = tileRemap[layeredTile];
			}
			break;
			}
		}

		if(doors[index][0] != 1)
		{
		if(doors[index][0] == 3)
		{
			GameScene.lightsOff = !GameScene.lightsOff;
		}
		else if(doors[index][0] == 0)
		{
			applyTileChange(triggers[doorID][1], triggers[doorID][2] + 1, ok, true);
		}
		}
		else
		{
		applyTileChange(triggers[doorID][1], triggers[doorID][2] + 1, ok, true);
		}

		tileMap[x][y] = newTile;
		drawLayers();
		return index;

	}

	/**
	 * Replaces the cell with its remap; calling it twice restores the tile only when tileRemap
	 * maps the two ids onto each other. An empty cell (-1) throws because -1 is not a valid index.
	 */
	public static void resolveTile(int x, int y)
	{
		tileMap[x][y] = tileRemap[tileMap[x][y]];
	}

	/**
	 * Remaps the cell and the one above it, plus the one two above when that cell has door type
	 * 27, then redraws. clearPaths also records the cell and sets scrollDirty, and comesFromEntity
	 * adds the GameScene.triggerEntity call.
	 */
	public static void applyTileChange(int x, int y, boolean comesFromEntity, boolean clearPaths)
	{

		scrollDirty = false;
		if(clearPaths)
		{
		scrollDirty = true;
		cursorCellX = x;
		cursorCellY = y;
		}

		if(comesFromEntity)
		{
		resolveTile(x, y);
		resolveTile(x, y - 1);
		// The door test runs after the two lower cells have already been remapped.
		if(isDoorTile(x, y - 2))
		{
			resolveTile(x, y - 2);
		}

		GameScene.triggerEntity(x, y);

		}
		else
		{
		resolveTile(x, y);
		resolveTile(x, y - 1);
		if(isDoorTile(x, y - 2))
		{
			resolveTile(x, y - 2);
		}
		}

		drawLayers();

	}

	public static boolean isTileAt(int x, int y, int k)
	{
		boolean flag = false;
		// Only y is bounds-checked; x must already be a valid first index.
		if(y < 0 || y > mapWidth)
		return false;

		if(tileMap[x][y] == k)
		flag = true;
		return flag;
	}

	/**
	 * Off any trigger cell, or when the level has no triggers, passage is free. On trigger row k,
	 * passage needs tileValue 11 and no door of kind 1 or 2 whose column 3 equals k; a kind-1 door
	 * pointing at trigger 2 blocks trigger 2's cell. triggerFound is left set for the caller.
	 */
	public static boolean canPass(int x, int y, int tileValue)
	{
		boolean pass = false;
		triggerFound = false;
		int lockedDoor = 0;
		int doorIndex = 0;

		if(triggers == null)
		{
		return true;
		}

		for(int k = 0; k < triggers.length; k++)
		{
		if(triggers[k][1] == x && triggers[k][2] == y)
		{
			triggerFound = true;
			doorIndex = k;
			break;
		}
		}

		if(triggerFound && doors != null)
		{

		for(int k = 0; k < doors.length; k++)
		{
			if(doors[k][0] == 1 || doors[k][0] == 2)
			{
			if(doors[k][3] == doorIndex)
			lockedDoor = 1;
			}
		}
		}
		if(!triggerFound || (lockedDoor == 0 && tileValue == 11))
		pass = true;
		return pass;
	}

	/**
	 * Same remapping as applyTileChange, but the third cell is tested for tile 135 instead of door
	 * type, and there is no GameScene call or scrollDirty change.
	 */
	public static void restoreTileBlock(int x, int y)
	{
		resolveTile(x, y);
		resolveTile(x, y - 1);
		if(isTileAt(x, y - 2, 135))
		resolveTile(x, y - 2);
		drawLayers();
	}

	public static void clearEffects()
	{
		int k;
		for(k = 0; k < activeEffects.length; k++)
		{

		// Column 0 at -1 marks the slot free for addEffect.
		activeEffects[k][0] = -1;
		activeEffects[k][3] = -1;
		}

	}

	/**
	 * Takes the first free slot; when all ten are taken, the effect is dropped.
	 */
	public static void addEffect(short trapTile, int x, int y)
	{
		int k = activeEffects.length;
		for(int l = 0; l < k; l++)
		{
		if(activeEffects[l][0] == -1)
		{
			activeEffects[l][0] = trapTile;
			activeEffects[l][1] = (short)x;
			activeEffects[l][2] = (short)y;
			return;
		}
		}
	}

	/**
	 * These getters do no bounds or null checks; a level without links or portals leaves the
	 * tables null.
	 */
	public static byte getLinkId(int i)
	{
		return linkIds[i];
	}

	public static byte getPortalId(int i)
	{
		return portalIds[i];
	}

	public static byte getDoorX(int i)
	{
		return doorLinks[i][1];
	}

	public static byte getDoorY(int i)
	{
		return doorLinks[i][2];
	}

	public static byte getPortalX(int i)
	{
		return portals[i][1];
	}

	public static byte getPortalY(int i)
	{
		return portals[i][2];
	}

	/**
	 * Table 1 searches portals and any other value searches doorLinks. The last matching row wins,
	 * and no match also returns 0, the same result as a match on row 0.
	 */
	public static int findLink(int x, int y, byte table)
	{
		int found = 0;

		byte[][] rows = table != 1 ? doorLinks : portals;

		int count = rows.length;
		for(int n = 0; n < count; n++)
		{
		if(rows[n][1] == x && rows[n][2] == y)
			found = n;
		}

		return found;
	}

	/**
	 * Returns the last matching row or -1. Unused rows hold cell (0,0) after clearRows, so a query
	 * for (0,0) can match one.
	 */
	public static int findObject(int x, int y)
	{
		int found = -1;

		int count = objects.length;
		for(int n = 0; n < count; n++)
		{
		if(objects[n][1] == x && objects[n][2] == y)
			found = n;
		}

		return found;
	}

	public static boolean isObjectActive(int id)
	{
		if(objects[id][3] == 0)
		return false;
		else
		return true;
	}

	public static String getText(int id)
	{
		return RmsHelper.lines[id];
	}

	public static String getObjectText(int id)
	{
		if(sprites[id][0] != 3)
		{
		int text = sprites[id][2] + 1 + 16;
		return RmsHelper.lines[text];
		}
		return RmsHelper.lines[28] + RmsHelper.lines[sprites[id][1] + 29];
	}

	public static String getString(int id)
	{
		return RmsHelper.lines[id];
	}

	/**
	 * Inclusive range, each line followed by a newline; 40..47 yields 8 lines, and first > last
	 * yields an empty string.
	 */
	public static String joinText(int first, int last)
	{
		StringBuffer buffer = new StringBuffer();

		for(int n = first; n <= last; n++)
		{
		buffer.append(RmsHelper.lines[n]);
		buffer.append("\n");

		}

		return buffer.toString();
	}

	/**
	 * font must already be loaded by loadTextLayout. With 12 wrapped lines and 5 visible, the text
	 * becomes scrollable and starts in the scrolling-up state.
	 */
	public static void setText(String s, int visibleLines, int width)
	{
		textPos = 0;
		scrollable = false;
		pageChars = visibleLines;
		textChars = s.toCharArray();
		wrappedLines = font.wrapText(textChars, width);
		textLength = wrappedLines.length;
		scrollPos = 0;
		scrollingDown = scrollingUp = false;
		if(textLength > visibleLines)
		{
		scrollingUp = true;
		scrollable = true;
		}

		pageWidth = pageChars;
	}

	/**
	 * Ignored unless setText found more lines than fit. A position that would show past the end
	 * snaps to the last full page: 12 lines, 5 visible, position 9 becomes 7 and the state flips
	 * to scrolling down. Position 0 flips it back.
	 */
	public static void scrollText(int position)
	{
		if(scrollable)
		{
		scrollPos = position;
		pageWidth = pageChars;
		if(scrollPos + pageWidth >= textLength)
		{
			if(textLength - pageWidth >= 0)
			{
			textPos--;
			scrollPos = textPos;
			textPos = scrollPos = textLength - pageWidth;
			}
			scrollingUp = false;
			scrollingDown = true;
		}
		if(scrollPos == 0)
		{
			scrollingDown = false;
			scrollingUp = true;
		}
		}
	}

	public static boolean isFloorTile(int tile)
	{
		boolean ok = false;
		int count = floorTiles.length;
		// -1 is rejected up front because unused floorTiles slots hold -1.
		if(tile == -1)
		return false;
		for(int n = 0; n < count; n++)
		{
		if(floorTiles[n] == tile)
			ok = true;
		}
		return ok;
	}

	public static byte getTileWidth(short tile)
	{
		try
		{
		// Widths above 20 are capped at 15, and an id outside the table returns 0 through the
		// catch.
		if(tileInfo[tile][1] > 20)
		{
			return 15;
		}
		else
		return tileInfo[tile][1];
		}
		catch(Exception e)
		{
		return 0;
		}
	}

	public static byte getTileHeight(short tile)
	{
		return tileInfo[tile][2];
	}

	/**
	 * Byte i of the data goes to grid[i % grid.length][i / grid.length]; with grid.length 30, byte
	 * 31 fills grid[1][1]. Byte 255 becomes -1. Returns 1 on success, -2 on a read failure and -3
	 * when cancelLoad is set.
	 */
	public static int readTileGrid(short[][] grid, DataInputStream data, boolean overlay)
	{
		if(cancelLoad)
		return -3;

		try
		{
			int rows = grid[0].length;
			int cols = grid.length;
			int k = 0;
			while(k < rows)
			{
			int n = 0;

			while(n < cols)
			{
				short value = (short)data.readUnsignedByte();
				if(value == 255)
				value = -1;
				// During game event 5, three fixed cells of the base grid are replaced as they
				// load.
				if(GameScene.gameEvent == 5 && !overlay)
				{
					if(n == 28 && k == 9)
					value = 148;
					if(n == 28 && k == 8)
					value = 141;
					if(n == 25 && k == 15)
					value = 141;
				}

				grid[n][k] = value;

				n++;
			}
			k++;

			}

			return 1;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return -2;
		}
	}

	/**
	 * Draws an 8×8 block of 16-pixel cells starting at the camera's cell. For each tile, the clip
	 * is set to its cell and the whole tileset image is drawn shifted so the wanted frame lands
	 * there, with 7 frames per tileset row. Frame 9 sits at (32, 16), so the image is drawn at the
	 * cell origin minus (32, 16).
	 */
	public static void drawTileLayer(short[][] grid, Graphics graphics, byte layer, byte pass)
	{
		int startY, endY;
		int startX, endX;

		int tileSize = 16;
		startX = camX / tileSize;
		startY = camY / tileSize;
		endX = (startX + 8);
		endY = (startY + 8);


		for(int y = startY; y < endY; y++)
		{
			for(int x = startX; x < endX; x++)
			{
				short tileValue = grid[x][y];

				// Stops drawing the rest of this layer as soon as tile 170 is met during event 3.
				if(GameScene.gameEvent == 3 && tileValue == 170)
				return;

				// Skips empty cells (-1) and tile 0.
				if(tileValue <= 0)
				continue;

				if(tileValue < -2)
				{
					graphics.drawImage(mapImages[tileValue].image, x * tileSize - camX, x * tileSize - camY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					// Pass 2 draws only tiles flagged upper, pass 0 only the others, and pass 1
					// draws all of them.
					if(pass == 2)
					{
						if(tileInfo[tileValue][5] == -1)
							continue;

						if(layer == 0 && drawAllLayers)
						{
							drawAllLayers = false;
						}

					}
					else
					{
						if(pass == 0)
						{
							if(tileInfo[tileValue][5] == 1)
							continue;
						}
					}

					if(GameScene.gameEvent == 5 && tileValue == 67)
					tileValue = 78;

					// The lights swap changes only which tile is drawn; the grid keeps its value.
					if(GameScene.lightsOff)
					{
						if(tileValue == 137 || tileValue == 144)
						tileValue = 180;
					}
					else
					{
						if(tileValue == 180)
						tileValue = 137;
					}

					if(tileValue == 182)
					{
						GameScene.setLamp(x, y);
					}

					// A type-1 tile whose left neighbour has type 25 is rewritten in the grid: 140
					// becomes 190 and 147 becomes 191. Those ids get type 30 and the effect flag,
					// and selectSpriteFrame still draws them with the 140 and 147 frames.
					if(tileInfo[tileValue][0] == 1)
					{
					if(x > 0 && getTileType(grid[x - 1][y]) == 25)
					{
						if(tileValue == 140)
						{
							tileValue = grid[x][y] = 190;
							tileInfo[190][0] = 30;
							tileInfo[190][4] = 1;
							addEffect((short)190, (byte)x, (byte)y);
						}
						else
							if(tileValue == 147)
							{
								tileValue = grid[x][y] = 191;
								tileInfo[191][0] = 30;
								tileInfo[191][4] = 1;
								addEffect((short)191, (byte)x, (byte)y);
							}
					}
					}

					selectSpriteFrame(tileValue);

					int group = spriteGroup;
					int frame = spriteIndex;

					graphics.setClip(x * tileSize - camX, y * tileSize - camY, tileSize, tileSize);
					int frameX = frame % 7 * tileSize;
					int frameY = (frame / 7) * tileSize;
					int drawX = x * tileSize - camX - frameX;
					int drawY = y * tileSize - camY - frameY;


					// Groups 0 and 1 are drawn from tilesetImages[2]; tile 60 is group 1, frame 60
					// - 49 = 11, taken from that image.
					if(group == 1 || group == 0)
						group = 2;

					graphics.drawImage(tilesetImages[group].image, drawX, drawY, Graphics.TOP | Graphics.LEFT);

					// Restores the full-screen clip after the per-cell clip.
					clipToScreen(graphics);

					// Effect tiles are registered again on each redraw, so activeEffects always
					// reflects the latest drawLayers call.
					if(tileInfo[tileValue][4] != -1)
						addEffect(tileValue, x, y);
				}
			}
		}
	}

	/**
	 * Tiles 190 and 191 borrow the frames of 140 and 147. A tile at or above 189 matches no bound
	 * and keeps group 0, with its id as the frame index.
	 */
	public static void selectSpriteFrame(short tile)
	{
		int group = 0;

		if(tile == 190)
		tile = 140;
		else if(tile == 191)
		tile = 147;

		for(int n = 0; n < tileBreakpoints.length; n++)
		{
		if(tile < tileBreakpoints[n])
		{
			group = n;
			break;
		}
		}

		spriteGroup = group;
		spriteIndex = tile - (group != 0 ? tileBreakpoints[group - 1] : 0);
	}

	public static void resetEffects()
	{
		clearEffects();
	}

	/**
	 * Clears the effect slots, paints the sky, then draws tiles. By day or with lights off, the
	 * base and overlay are each drawn in one full pass. At night the upper-flagged tiles are drawn
	 * first and the others second, so later tiles cover earlier ones where they overlap.
	 */
	public static void drawLayers()
	{

		resetEffects();
		Graphics graphics = gfx;
		drawSky(graphics);

		// pass 2 draws tiles flagged in tileInfo[][5], pass 0 the others, pass 1 all of them
		if(GameScene.isDay() || GameScene.lightsOff)
		{
		drawTileLayer(tileMap, graphics, (byte)0, (byte)1);
		if(hasOverlay)
			drawTileLayer(overlayMap, graphics, (byte)1, (byte)1);
		if(GameScene.lightsOff)
			return;
		}
		else
		{
		drawAllLayers = true;
		drawTileLayer(tileMap, graphics, (byte)0, (byte)2);
		if(hasOverlay)
			drawTileLayer(overlayMap, graphics, (byte)1, (byte)2);
		drawTileLayer(tileMap, graphics, (byte)0, (byte)0);
		if(hasOverlay)
			drawTileLayer(overlayMap, graphics, (byte)1, (byte)0);
		}
	}

	/**
	 * Clamps to 0..255: 262 gives 255 and -4 gives 0.
	 */
	public static int clampByte(int i)
	{
		if(i > 255)
		i = 255;
		else
		if(i < 0)
		i = 0;
		return i;
	}

	/**
	 * Fills 5-pixel bands for n = 1, 6, 11 … below height, each placed at y = n - 10. In light
	 * mode, n = 101 gives red 262 clamped to 255, green 185 and blue 175.
	 */
	public static void drawGradientBands(Graphics graphics, int height, boolean light)
	{
		try
		{
		clipToScreen(graphics);

		for(int n = 1; n < height; n += 5)
		{
		int red;
		int green;
		int blue;
		if(light)
		{
			red = 60 + (n << 1);
			green = 210 - (n >> 2);
			blue = 225 - (n >> 1);
		}
		else
		{
			red = 20 + (n >> 1);
			green = 80 - (n >> 1);
			blue = 150;
		}

		red = clampByte(red);
		green = clampByte(green);
		blue = clampByte(blue);
		graphics.setColor(red, green, blue);
		graphics.fillRect(0, n - 10, 128, 5);
		}

		}
		catch(Exception e)
		{

		}
	}

	public static void drawSky(Graphics g)
	{
		clipToScreen(g);

		drawGradientBands(g, 137, GameScene.isDay());

		// The two tests together draw the glow whenever skyBodyY + 25 is not exactly 90.
		if(skyBodyY + 25 > 90)
		{
			drawSkyGlow(screenBuffer);
		}
		if(skyBodyY + 25 < 90)
		{
			drawSkyGlow(screenBuffer);
		}

	}

	public static void drawTileLayer(short[][] grid, Graphics graphics)
	{
		// Draws the whole layer in the all-tiles pass.
		drawTileLayer(grid, graphics, (byte)0, (byte)1);
	}

	public static GameImage getScreenBuffer()
	{
		return screenBuffer;
	}

	public static boolean isDoorTile(int x, int y)
	{
		boolean ok = false;

		// Only y is checked against the map; getLayeredTile returns 0 for any cell outside the
		// map, and then tile 0's type is tested.
		if(y < 0 || y > mapWidth)
			return false;

		if(27 == getTileType(getLayeredTile(x, y)))
			ok = true;

		return ok;

	}

	public static short getTileAt(int x, int y)
	{
		short tileValue;
		// Cells outside the map and empty cells both read as 0.
		if(x < 0 || y < 0 || x > mapHeight - 1 || y > mapWidth - 1)
			return 0;

		if(tileMap[x][y] == -1)
			tileValue = 0;
		else
			tileValue = tileMap[x][y];
		return tileValue;
	}

	public static short getLayeredTile(int x, int y)
	{
		short tileValue;
		// Cells outside the map read as 0.
		if(x < 0 || y < 0 || x > mapHeight - 1 || y > mapWidth - 1)
			return 0;

		// the overlay tile wins unless it is empty (-1)
		if(hasOverlay)
		{
			if(overlayMap[x][y] == -1)
			{
			if(tileMap[x][y] == -1)
				tileValue = 0;
			else
				tileValue = tileMap[x][y];
			}
			else
			{
			tileValue = overlayMap[x][y];
			}
		}
		else
		{
			if(tileMap[x][y] == -1)
			tileValue = 0;
			else
			tileValue = tileMap[x][y];
		}

		return tileValue;
	}

	public static byte getTileType(int t)
	{
		// Negative ids read as type 0; ids must stay below 255.
		if(t < 0)
		return 0;
		return tileInfo[t][0];
	}

	public static byte getTileTypeAt(int x, int y)
	{
		// Converts pixels to cells; (35, 70) reads cell (2, 4).
		return getTileType(getLayeredTile(x / 16, y / 16));
	}

	public static void clipToScreen(Graphics g)
	{
		g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
	}

	public static void drawTitle(Graphics g)
	{
		g.setColor(0xff000000);

		g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
		if(titleImage == null)
		titleImage = ResourceCache.getInstance().getImage("titulo.png");
		// backgroundImage must already be loaded by loadMissionScreen; the title is centred on the
		// 128-pixel width.
		g.drawImage(backgroundImage.image, 8, 34, Graphics.TOP | Graphics.LEFT);
		g.drawImage(titleImage.image, (128 - titleImage.getWidth()) / 2, 4, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Records progress, asks the screen to repaint and sleeps 10 ms so the loading display can
	 * update. A null screen only records the value, and exceptions are printed and swallowed.
	 */
	public static void pauseThread(int progress, Screen screen)
	{
		try
		{
			loadProgress = progress;
			if(screen == null)
			return;

			screen.requestRepaint();

			Thread.sleep(10L);

			return;
		}
		catch(Exception e)
		{
			System.out.println("e" + e.getMessage());
			return;
		}
	}

	/**
	 * Runs once per menuLoaded. It loads the tilesets and the display animation, then the sprite
	 * clips, effect images and icons in that order, reporting progress from 5 to 60.
	 */
	public final void loadGameDisplay()
	{
		if(!menuLoaded)
		{
		if(!skipFranceTiles)
		{
			tilesetImages[2] = ResourceCache.getInstance().getImage("Francia_Tile.png");
			tilesetImages[3] = ResourceCache.getInstance().getImage("Interior_Tile.png");
		}

		screenMode = -1;

		displayImage = ResourceCache.getInstance().getImage("game_display.png");

		animData = ResourceCache.getInstance().getResource("gameDisplay.gmapper");
		displayAnim = new SpriteAnimation(displayImage, animData, 0, 100, 1);

		pauseThread(5, menuScreen);
		loadCommandoSprites();
		pauseThread(20, menuScreen);
		loadEffectImages();
		pauseThread(35, menuScreen);
		loadGameIcons();
		pauseThread(50, menuScreen);
		menuLoaded = true;
		pauseThread(60, menuScreen);

		for(int k = 0; k < particles.length; k++)
		{
			particles[k][0] = RmsHelper.randomUpTo(128);
			particles[k][1] = RmsHelper.randomUpTo(75);

			particles[k][2] = RmsHelper.randomUpTo(3);
			particles[k][3] = RmsHelper.randomUpTo(1);

			// Every third particle (k = 0, 3, 6 …) gets size 0, a single-pixel dot.
			if((k % 3) == 0)
			particles[k][3] = 0;
		}
		}
	}

	/**
	 * Fills RmsHelper.lines, which every text getter in this class reads.
	 */
	public final void loadMessages()
	{
		if(!messagesLoaded)
			RmsHelper.loadLines("Mensajes.dat");
		messagesLoaded = true;
	}

	/**
	 * textSpeed is reset to 10 on every call, even when the font is already loaded.
	 */
	public final void loadTextLayout()
	{
		if(!textLoaded)
		font = BitmapFont.load(
		ResourceCache.getInstance().getResource("sf.g"));
		textLoaded = true;
		textSpeed = 10;
	}

	/**
	 * Also loads messages and the font, and drops the splash images.
	 */
	public final void loadMissionScreen()
	{

		if(!missionLoaded)
		{
		backgroundImage = ResourceCache.getInstance().getImage("background.png");
		titleImage = ResourceCache.getInstance().getImage("titulo.png");
		missionImage = ResourceCache.getInstance().getImage("missionBook.png");

		animData = ResourceCache.getInstance().getResource("missionBook.gmapper");
		missionAnim = new SpriteAnimation(missionImage, animData, 0, 150, 0);

		logoImage = null;
		lzImage = null;

		loadMessages();
		loadTextLayout();
		missionLoaded = true;
		}
	}

	/**
	 * Shows the splash once: it opens a MenuScreen in mode -2 and forces one paint right away
	 * through serviceRepaints.
	 */
	public final void showLogo()
	{
		if(!splashLoaded)
		{
		logoImage = ResourceCache.getInstance().getImage("logo.png");
		lzImage = ResourceCache.getInstance().getImage("lz.png");
		splashLoaded = true;
		splashDone = false;
		startTime = System.currentTimeMillis();
		menuScreen = new MenuScreen(this, -2);
		Screen.setCurrent(menuScreen);
		menuScreen.requestRepaint();
		Screen.display.serviceRepaints();
		}
	}

	public final void enterMenu()
	{
		screenMode = 0;
		loadMissionScreen();

		showScreen();
	}

	/**
	 * Expects "page#sub", so "3#1" gives page 3, sub-page 1. A missing '#' makes substring throw,
	 * which returns false, as does an empty or absent save.
	 */
	public final boolean parseSavedProgress()
	{
		boolean ok = false;
		int k;
		String s;
		pageNumber = 0;
		subPage = 0;
		if(loadSaveData("CommandosSF2") == false)
		{
		ok = false;
		}
		else
		{
		try
		{
			k = saveData.indexOf("#");
			s = saveData.substring(0, k);
			String s1 = saveData.substring(k + 1, saveData.length());
			pageNumber = Integer.parseInt(s);
			subPage = Integer.parseInt(s1);
			ok = true;
		}
		catch(Exception exception)
		{
			ok = false;
		}
		}
		return ok;
	}

	public static boolean loadSaveData(String name)
	{
		saveData = RmsHelper.loadString(name);
		if(saveData == null)
		saveData = "";
		// == compares references; it is true when saveData holds the "" literal assigned just
		// above.
		if(saveData == "")
			return false;
		return true;
	}

	public void startApp()
	{
		// Resumes only if GameScreen reports itself paused.
		if(GameScreen.paused)
		{
		GameScreen.setPaused(false);
		}
	}

	public void pauseApp()
	{
		if(!GameScreen.paused)
		{
		GameScene.togglePause();
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}

	/**
	 * Builds and starts a level in order: new GameScene, prepareRound, startGame, new GameScreen,
	 * timer reset, then hand control to gameLoop. The last progress step runs only once gameLoop
	 * returns, and run() then acts on whatever gameState has become.
	 */
	public final void startLevel()
	{
		gameScene = new GameScene(this);
		pauseThread(85, menuScreen);
		gameScene.prepareRound();
		pauseThread(90, menuScreen);
		pauseThread(95, menuScreen);
		gameScene.startGame();
		pauseThread(100, menuScreen);
		gameScreen = new GameScreen(this);
		pauseThread(101, menuScreen);
		GameScreen.resetTimers();
		pauseThread(102, menuScreen);
		Screen.setCurrent(gameScreen);
		pauseThread(103, menuScreen);
		gameScreen.gameLoop();
		pauseThread(104, menuScreen);
	}

	/**
	 * serviceRepaints waits for the paint, so loadingShown is true for exactly that one paint.
	 */
	public static void runScreenTransition(Screen canvas)
	{
		GameScene.loadingShown = true;

		canvas.requestRepaint();
		Screen.display.serviceRepaints();
		GameScene.loadingShown = false;

	}

	public final void showScreen()
	{
		// Reuses the existing menu screen, switching it to the current screenMode.
		if(menuScreen == null)
		menuScreen = new MenuScreen(this, screenMode);
		else
		menuScreen.setMenu(screenMode);

		Screen.setCurrent(menuScreen);
		menuScreen.runLoop();
	}

	public final void buildHelpText()
	{
		screenMode = 23;

		statusText = joinText(48, 76);
		statusText += RmsHelper.lines[110];

		// getAppProperty reads the MIDlet-Version attribute; if it is missing, string
		// concatenation appends "null".
		statusText += "\nV:" + getAppProperty("MIDlet-Version");

	}

	public static void buildCreditsText()
	{
		screenMode = 22;
		statusText = joinText(40, 47);
	}

	public final void quitGame()
	{
		try
		{
		destroyApp(false);
		}
		catch(MIDletStateChangeException e)
		{
		e.printStackTrace();
		}
		// notifyDestroyed is called even if destroyApp throws.
		notifyDestroyed();
	}

	public static void setPlayState()
	{
		gameState = GS_MENU;
		screenMode = 0;
	}

	public static void startMode(int mode)
	{
		screenMode = mode;
		gameState = GS_MENU;
		// Resets the menu selection so the new mode starts at its first item.
		MenuScreen.selectedIndex = 0;
		MenuScreen.menuActive = false;
	}

	/**
	 * Branches that use continue leave gameState alone, so the menu and game loops they call must
	 * change it. Help, for example, sets screenMode to 23 and moves to GS_MENU, where a non-zero
	 * mode goes straight to showScreen. Once gameState is GS_EXIT, the MIDlet quits.
	 */
	public void run()
	{
		while(gameState != GS_EXIT)
		{
			int next;
			switch(gameState)
			{
				case GS_SPLASH:
					showLogo();
					next = GS_MENU;
					break;

				case GS_MENU:
					if(screenMode == 0)
					{
						enterMenu();
						continue;
					}
					showScreen();
					continue;

				case GS_GAME:
					initGameAssets();
					startLevel();
					continue;

				case GS_HELP:
					buildHelpText();
					next = GS_MENU;
					break;

				case GS_CREDITS:
					buildCreditsText();
					next = GS_MENU;
					break;

				case GS_QUIT:
					next = GS_EXIT;
					break;

				default:
					continue;
			}
			gameState = next;
		}
		quitGame();
	}

	public static void saveProgress(int pageNumber, int subPage, boolean animating)
	{
		String datatemp = "";
		// While animating, an empty string is saved in place of the "page#sub" pair.
		if(!animating)
		datatemp = pageNumber + "#" + subPage;
		RmsHelper.saveString("CommandosSF2", datatemp);
	}
}
