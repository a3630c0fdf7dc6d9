package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.veldator.commandos.Co;

/** Test helper: MicroEmulator with no window (the phone's device descriptor, saves in memory) and the MIDlet on it. */
public final class Phone
{
	public static final int LEFT_SOFT = -202, RIGHT_SOFT = -203, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static Common common;

	/** What the phone's screen shows: the helper paints the current screen into it, as the display would. */
	public static Image screen;

	public static void emulator()
	{
		if(common != null)
			return;
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(context);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--device", "phone/device.xml")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		try
		{
			// the MIDlet's attributes, as --propertiesjad gives them to the emulator
			Field jad = Common.class.getDeclaredField("jad");
			jad.setAccessible(true);
			((Manifest) jad.get(common)).read(new FileInputStream("target/classes/META-INF/MANIFEST.MF"));
			// this thread makes the screens, as the MIDlet's does, so that the painter never initializes Screen first
			Class.forName("unnamed.Screen");
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
		screen = Image.createImage(128, 160);
		Thread painter = new Thread()
		{
			public void run()
			{
				while(true)
				{
					try
					{
						Screen.display.paint(screen.getGraphics());
						Thread.sleep(20L);
					}
					catch(Exception e)
					{
						// a screen half set up by the game thread paints again next time
					}
				}
			}
		};
		painter.setDaemon(true);
		painter.start();
	}

	private static Co game;
	/** What the stepped game loop last painted. */
	public static Image view;

	/** Starts the MIDlet as the phone does (its constructor starts the game thread); one a JVM. */
	public static Co start()
	{
		emulator();
		if(game == null)
			game = new Co();
		return game;
	}

	/** Waits for the main menu, ready for keys, with its cursor on the first item as the game leaves it. */
	public static boolean mainMenu(final Co midlet)
	{
		boolean shown = waitFor(new Condition()
		{
			public boolean holds()
			{
				return midlet.splashDone && Co.screenMode == 0 && MenuScreen.menuId == 0 && MenuScreen.menuActive;
			}
		});
		MenuScreen.selectedIndex = 0;
		return shown;
	}

	/**
	 * Starts a level as Co.startLevel does, on the MIDlet that waits in its main menu, but steps the game loop
	 * from the test (see step) instead of GameScreen.gameLoop's clock. The level's briefing is showing.
	 */
	public static Co level(int stage, int number)
	{
		final Co midlet = start();
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return midlet.splashDone && MenuScreen.menuActive;
			}
		});
		midlet.initGameAssets();
		midlet.pageNumber = stage;
		Co.subPage = number;
		Co.resourcesReady = true;
		midlet.gameScene = new GameScene(midlet);
		midlet.gameScene.prepareRound();
		midlet.gameScene.startGame();
		Co.gameScreen = new GameScreen(midlet);
		GameScreen.resetTimers();
		view = Image.createImage(128, 160);
		step(5);
		return midlet;
	}

	/** Leaves the briefing of a level started by level(): fire opens the objectives, fire again starts play. */
	public static void play()
	{
		hold(FIRE, 2);
		hold(FIRE, 2);
		step(5);
	}

	/** Runs frames of GameScreen.gameLoop: the keys, one 20 ms update, a paint (which sets the sprites' sizes). */
	public static void step(int frames)
	{
		for(int n = 0; n < frames; n++)
		{
			game.gameScene.processInput();
			GameScreen.gameTime += 20L;
			GameScreen.frameTime = GameScreen.gameTime;
			game.gameScene.update(GameScreen.gameTime);
			Co.gameScreen.paint(view.getGraphics());
		}
	}

	/** Holds a key down for some frames, then lets it go. */
	public static void hold(int keyCode, int frames)
	{
		Co.keyInput.keyPressed(keyCode);
		step(frames);
		Co.keyInput.keyReleased(keyCode);
		step(1);
	}

	/** Walks the current hero by short steps until he stands in the given tile column. */
	public static void walkTo(int tileX)
	{
		for(int n = 0; n < 60 && GameScene.currentHero.worldX / 16 != tileX; n++)
		{
			hold(GameScene.currentHero.worldX / 16 < tileX ? RIGHT : LEFT, 1);
			step(40);
		}
	}

	public static void press(int keyCode)
	{
		Screen.display.keyPressed(keyCode);
		Screen.display.keyReleased(keyCode);
	}

	/** Holds a key as a player does, so that the running game loop sees it down. */
	public static void pressLong(int keyCode)
	{
		Screen.display.keyPressed(keyCode);
		pause(150L);
		Screen.display.keyReleased(keyCode);
		pause(50L);
	}

	public static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** The colour the phone's screen shows at a point. */
	public static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Waits up to ten seconds for a condition the game thread brings about. */
	public static boolean waitFor(Condition condition)
	{
		for(int n = 0; n < 500; n++)
		{
			if(condition.holds())
				return true;
			pause(20L);
		}
		return condition.holds();
	}

	public interface Condition
	{
		boolean holds();
	}
}
