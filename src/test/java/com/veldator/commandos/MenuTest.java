package com.veldator.commandos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MenuScreen;
import unnamed.Phone;
import unnamed.Screen2;

public class MenuTest
{
	static Co game;

	@BeforeClass
	public static void startPhone()
	{
		game = Phone.start();
	}

	@Test
	public void splashThenMainMenu()
	{
		assertTrue(Phone.waitFor(() -> game.splashDone && MenuScreen.menuId == 0 && MenuScreen.repaintNeeded));
		assertEquals(4, Co.gameCanvas.itemLabels.size());
		assertEquals(Co.getString(104), Co.gameCanvas.itemLabels.elementAt(0));
	}
}
