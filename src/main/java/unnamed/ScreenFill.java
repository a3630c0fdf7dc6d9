/*
 * Paints the whole configured screen area in fillColor. setColor ignores the high byte, so the
 * default 0xff000000 draws black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Solid color fill screen.
public final class ScreenFill extends Screen
{

    public final void paint(Graphics gfx)
    {
        gfx.setColor(fillColor);
        gfx.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }

    public int fillColor;

    public ScreenFill()
    {
        fillColor = 0xff000000;
    }
}
