/*
 * Drives the menus by sending key codes to Screen.display through Phone.press while the game's own
 * thread reacts, then polls static MenuScreen and Co fields for the cursor, submenus and text
 * screens. All tests share one game, started once before any test runs. Each test therefore first
 * waits for the main menu, and Phone.mainMenu puts the cursor back on the first item. Tests that
 * open a submenu leave with the right soft key, so the next test finds the main menu again.
 */
package com.veldator.commandos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;
import static unnamed.Phone.press;
import static unnamed.Phone.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScene;
import unnamed.MenuScreen;
import unnamed.Phone;

/** The menu jobs, driven by key codes into the GameCanvas while the MIDlet's own thread runs them. */
public class MenuTest
{
	static Co game;
	static long started;

	@BeforeClass
	public static void startPhone()
	{
		// Taken before the game is created, so the splash test measures its two seconds from that
		// moment.
		started = System.currentTimeMillis();
		game = Phone.start();
	}

	static void mainMenu()
	{
		assertTrue(Phone.mainMenu(game));
	}

	static void openMenu(int id)
	{
		// For ids 22 and above the wait also needs MenuScreen.textPending; the credits and help
		// tests open ids 22 and 23.
		assertTrue(waitFor(() -> MenuScreen.menuId == id && MenuScreen.menuActive && (id < 22 || MenuScreen.textPending)));
	}

	@Test
	public void splashForTwoSecondsThenTheMainMenu()
	{
		assertTrue(waitFor(() -> game.splashLoaded));
		assertFalse(game.splashDone);
		mainMenu();
		// The splash must have held for at least 2000 ms since the game was created.
		assertTrue(System.currentTimeMillis() - started >= 2000L);
		assertEquals(4, Co.menuScreen.itemLabels.size());
		for(int n = 0; n < 4; n++)
			assertEquals(Co.getString(new int[] { 104, 105, 106, 98 }[n]), Co.menuScreen.itemLabels.elementAt(n));
	}

	@Test
	public void cursorMovesAndWrapsWithArrowsAndDigits()
	{
		mainMenu();
		press(UP);
		assertEquals(3, MenuScreen.selectedIndex);
		press(DOWN);
		assertEquals(0, MenuScreen.selectedIndex);
		// Digits 8 and 6 move the cursor down, from 0 to 2, and 2 and 4 move it back up to 0.
		press('8');
		press('6');
		assertEquals(2, MenuScreen.selectedIndex);
		press('2');
		press('4');
		assertEquals(0, MenuScreen.selectedIndex);
	}

	@Test
	public void creditsScrollAndTheRightSoftKeyReturns()
	{
		mainMenu();
		press(DOWN);
		press(LEFT_SOFT);
		openMenu(22);
		assertEquals(Co.joinText(40, 47), Co.statusText);
		assertTrue(Co.scrollable);
		press(DOWN);
		// DOWN and then 8 each scroll the credits one line, to position 2.
		press('8');
		assertEquals(2, Co.scrollPos);
		press(UP);
		assertEquals(1, Co.scrollPos);
		press(RIGHT_SOFT);
		mainMenu();
	}

	@Test
	public void helpSubmenuShowsTheHelpLinesAndVersion()
	{
		mainMenu();
		press(DOWN);
		press(DOWN);
		press('5');
		openMenu(3);
		assertEquals(Co.getString(107), Co.menuScreen.itemLabels.elementAt(0));
		press(FIRE);
		openMenu(23);
		assertEquals(Co.joinText(48, 76) + Co.getString(110) + "\nV:1.0.0", Co.statusText);
		press(RIGHT_SOFT);
		mainMenu();
	}

	@Test
	public void typingTheEditorCodeOnTheMainMenu()
	{
		mainMenu();
		GameScene.editorMode = false;
		// The first five digits leave editor mode off; only the sixth, 4, completes the code.
		press('1');
		press('3');
		press('1');
		press('2');
		press('3');
		assertFalse(GameScene.editorMode);
		press('4');
		assertTrue(GameScene.editorMode);
	}
}
