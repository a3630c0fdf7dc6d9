package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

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
		screen = Image.createImage(128, 160);
		Thread painter = new Thread()
		{
			public void run()
			{
				while(true)
				{
					try
					{
						Screen2.display.paint(screen.getGraphics());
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

	/** Starts the MIDlet as the phone does: its constructor starts the game thread. */
	public static Co start()
	{
		emulator();
		return new Co();
	}

	public static void press(int keyCode)
	{
		Screen2.display.keyPressed(keyCode);
		Screen2.display.keyReleased(keyCode);
	}

	/** Waits up to ten seconds for a condition the game thread brings about. */
	public static boolean waitFor(Condition condition)
	{
		for(int n = 0; n < 500; n++)
		{
			if(condition.holds())
				return true;
			try
			{
				Thread.sleep(20L);
			}
			catch(InterruptedException e)
			{
				return false;
			}
		}
		return condition.holds();
	}

	public interface Condition
	{
		boolean holds();
	}
}
