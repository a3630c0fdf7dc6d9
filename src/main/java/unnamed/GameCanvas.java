/*
 * Full-screen canvas that passes painting, hide and show notices and key presses and releases to
 * the Screen stored in its screen field. Pointer events and key repeats are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{

    public GameCanvas()
    {
        super.setFullScreenMode(true);
    }

    public final void paint(Graphics g)
    {
        screen.paint(g);
    }

    public final void pointerPressed(int i, int j)
    {
    }

    public final void pointerDragged(int i, int j)
    {
    }

    public final void pointerReleased(int i, int j)
    {
    }

    public final void hideNotify()
    {
        screen.onHide();
    }

    public final void showNotify()
    {
        screen.onShow();
    }

    public final void keyRepeated(int i)
    {
    }

    public final void keyPressed(int i)
    {
        screen.onKeyPressed(i);
    }

    public final void keyReleased(int i)
    {
        screen.onKeyReleased(i);
    }

    /**
     * Must be assigned before the canvas is shown, because paint, the notify methods and the key
     * handlers use it without a null check.
     */
    public Screen screen;
}
