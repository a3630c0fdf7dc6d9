package com.veldator.commandos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.pixel;
import static unnamed.Phone.press;
import static unnamed.Phone.pressLong;
import static unnamed.Phone.waitFor;

import org.junit.Test;

import unnamed.GameScene;
import unnamed.Phone;
import unnamed.Screen;

/** A new game through the MIDlet's own thread: loading, briefing, objectives, then the play view. */
public class NewGameTest
{
	@Test
	public void newGameLoadsAndBriefsTheFirstLevel()
	{
		final Co game = Phone.start();
		assertTrue(Phone.mainMenu(game));
		press(FIRE);
		assertTrue(waitFor(() -> Co.screenMode == -1));
		assertTrue(waitFor(() -> Screen.display.screen == Co.gameScreen && GameScene.sceneState == 7 && GameScene.sceneReady));
		assertEquals(103, Co.loadProgress);
		assertEquals(0, GameScene.currentLevel);
		assertEquals(3, GameScene.heroes.length);
		assertEquals(Co.getString(36), GameScene.heroes[0].label);
		assertEquals(Co.getString(37), GameScene.heroes[1].label);
		assertEquals(Co.getString(38), GameScene.heroes[2].label);

		pressLong(FIRE);
		assertTrue(waitFor(() -> GameScene.currentState == 1));
		assertEquals(Co.getString(17), Co.getObjectText(GameScene.objectiveIndex));
		pressLong(RIGHT);
		assertEquals(1, GameScene.objectiveIndex);
		assertEquals(Co.getString(27), Co.getObjectText(GameScene.objectiveIndex));
		pressLong(LEFT);
		assertEquals(0, GameScene.objectiveIndex);
		pressLong(RIGHT_SOFT);
		assertTrue(waitFor(() -> GameScene.sceneState == 0));

		// the play view: HUD on top, the sky, the floor and the heroes where the layout puts them
		assertEquals(40, GameScene.heroes[0].worldX);
		assertEquals(111, GameScene.heroes[0].worldY);
		assertTrue(waitFor(() -> pixel(120, 4) == 0x3c4630 && pixel(64, 132) == 0x8a6a42 && pixel(40, 125) == 0x7fd07f));
		int sky = pixel(120, 24);
		assertTrue((sky & 0xff) > (sky >> 16));

		// walking past the screen's edge shows the next 128-px screen
		Screen.display.keyPressed(RIGHT);
		assertTrue(waitFor(() -> GameScene.currentHero.worldX >= 128));
		Screen.display.keyReleased(RIGHT);
		assertEquals(128, Co.camX);
	}
}
