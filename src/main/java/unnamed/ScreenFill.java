package unnamed;

import javax.microedition.lcdui.Graphics;

// Solid color fill screen.
public final class ScreenFill extends Screen2
{

    public final void paint(Graphics gfx)
    {
        gfx.setColor(fillColor);
        gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    public int fillColor;

    public ScreenFill()
    {
        fillColor = 0xff000000;
    }
}
