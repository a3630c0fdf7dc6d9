/*
 * Writes a save record under the key the game reads, then presses FIRE on the main menu and checks
 * what follows. The readable record "0#3" opens menu 27. Its first item continues at stage 0,
 * level 3, and its second opens confirm menu 28, which leads to level 0. An unreadable record goes
 * straight to level 0. All tests share one started game, and briefingOfLevel brings it back to the
 * main menu after each test.
 */
package com.veldator.commandos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.press;
import static unnamed.Phone.pressLong;
import static unnamed.Phone.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScene;
import unnamed.MenuScreen;
import unnamed.Phone;
import unnamed.RmsHelper;
import unnamed.Screen;

/** Play with a saved game: the continue menu, the confirm menu, and a save that cannot be read. */
public class SavedGameTest
{
	static Co game;

	@BeforeClass
	public static void startPhone()
	{
		game = Phone.start();
	}

	static void mainMenu()
	{
		assertTrue(Phone.mainMenu(game));
	}

	static void briefingOfLevel(int level)
	{
		// The briefing counts as shown once the game screen is current, the scene is in state 7
		// and sceneReady is set.
		assertTrue(waitFor(() -> Screen.display.screen == Co.gameScreen && GameScene.sceneState == 7 && GameScene.sceneReady));
		assertEquals(level, GameScene.currentLevel);
		// A long press is used so the running game loop sees the key down; it leaves the briefing
		// for the main menu, ready for the next test.
		pressLong(RIGHT_SOFT);
		mainMenu();
	}

	@Test
	public void continueTakesTheSavedStageAndLevel()
	{
		mainMenu();
		// Written once the main menu shows and before FIRE, so this record is the one in place
		// when the first item is chosen.
		RmsHelper.saveString("CommandosSF2", "0#3");
		press(FIRE);
		assertTrue(waitFor(() -> MenuScreen.menuId == 27 && MenuScreen.menuActive));
		assertEquals(Co.getString(89), Co.menuScreen.itemLabels.elementAt(0));
		assertEquals(Co.getString(90), Co.menuScreen.itemLabels.elementAt(1));
		press(FIRE);
		// Loading has begun once either flag is set, and only then are the stage and level
		// compared.
		assertTrue(waitFor(() -> Co.resourcesReady || GameScene.sceneReady));
		assertEquals(0, game.pageNumber);
		assertEquals(3, Co.subPage);
		briefingOfLevel(3);
	}

	@Test
	public void newGameAsksThenStartsFromTheFirstLevel()
	{
		mainMenu();
		RmsHelper.saveString("CommandosSF2", "0#3");
		press(FIRE);
		assertTrue(waitFor(() -> MenuScreen.menuId == 27 && MenuScreen.menuActive));
		press(DOWN);
		press(FIRE);
		assertTrue(waitFor(() -> MenuScreen.menuId == 28 && MenuScreen.menuActive));
		for(int n = 0; n < 3; n++)
			assertEquals(Co.getString(91 + n), Co.menuScreen.itemLabels.elementAt(n));
		press(FIRE);
		briefingOfLevel(0);
	}

	@Test
	public void anUnreadableSaveStartsANewGameAtOnce()
	{
		mainMenu();
		RmsHelper.saveString("CommandosSF2", "tres");
		press(FIRE);
		briefingOfLevel(0);
	}
}
