/*
 * Checks that choosing the last main-menu item calls destroyApp and lets the game thread end. An
 * anonymous subclass records the call in a one-slot array, which the polling lambda can read
 * because the array is final.
 */
package com.veldator.commandos;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.UP;
import static unnamed.Phone.press;
import static unnamed.Phone.waitFor;

import org.junit.Test;

import unnamed.Phone;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet()
	{
		Phone.emulator();
		final boolean[] destroyed = new boolean[1];
		final Co game = new Co()
		{
			public void destroyApp(boolean unconditional)
			{
				destroyed[0] = true;
			}
		};
		assertTrue(Phone.mainMenu(game));
		// UP on the first item wraps the cursor to the last one.
		press(UP);
		press(FIRE);
		assertTrue(waitFor(() -> destroyed[0] && !game.gameThread.isAlive()));
	}
}
