package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
{

	static public GameCanvas display = new GameCanvas();
	static public ScreenFill emptyScreen = new ScreenFill();
	
	/**
	 * Until setCurrent is called, the canvas draws a blank ScreenFill.
	 */
	static 
	{
		display.screen = emptyScreen;
	}
	
	
	
	public boolean autoRepaint = true;
	
	
	
	/**
	 * Only swaps the screen. It calls neither onHide nor onShow and does not repaint.
	 */
	public static void setCurrent(Screen screen)
	{
		display.screen = screen;
	}
	
	public abstract void paint(Graphics g);
	
	public void onKeyPressed(int keyId)
	{
		
	}

	public void onKeyReleased(int keyId)
	{
		
	}
	
	public void onHide()
	{
		
	}

	public void onShow()
	{
		
	}
	
	
	/**
	 * Call this when graphical object's state changes (e.g. position, picture) and
	 * you want the update to be reflected on screen asap, not waiting for user input.
	 * Repaints only when autoRepaint is set.
	 */
	public final void requestRepaint()
	{
		if(autoRepaint)
			display.repaint();
	}
	
	
	/**
	 * Sets clip for the given graphics to the visible screen size.
	 */
	public static void setClipToScreen(Graphics g)
	{
		// Negating the translation puts the clip on the physical screen rectangle whatever
		// translation is active.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), ScreenConfig.screenWidth, ScreenConfig.screenHeight);
	}
	
	
	
	
	
}
