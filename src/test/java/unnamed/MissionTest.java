/*
 * Checks mission rules on shipped levels with the same frame stepping as the heroes' tests:
 * patrols and the alarm, lamps, notes, switches, objectives and the save that follows, game over,
 * pause, and the editor keys. The scene's state is static and carries into later tests in the same
 * JVM. Tests that set GameScene.editorMode or GameScreen.running therefore set or reset them where
 * a result depends on them. Soldiers are sometimes moved by hand, with spawned cleared, so that a
 * check does not wait on the patrol.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;
import static unnamed.Phone.hold;
import static unnamed.Phone.level;
import static unnamed.Phone.play;
import static unnamed.Phone.step;
import static unnamed.Phone.walkTo;

import org.junit.Test;

import com.veldator.commandos.Co;

/** The mission's rules on the shipped levels, through GameScene.processInput and update. */
public class MissionTest
{
	static Unit hero()
	{
		return GameScene.currentHero;
	}

	@Test
	public void soldiersPatrolTurnRaiseTheAlarmAndFall()
	{
		level(0, 0);
		play();
		// a soldier starts his round when his screen is first shown
		walkTo(9);
		Patroller soldier = GameScene.enemies[0];
		int turns = 0;
		boolean right = soldier.facingRight;
		// 1500 frames leave time for at least two turns, and on every frame he must stay within 10
		// px of his minX to maxX range.
		for(int n = 0; n < 1500; n++)
		{
			step(1);
			assertTrue(soldier.worldX >= soldier.minX - 10 && soldier.worldX <= soldier.maxX + 10);
			if(soldier.facingRight != right)
				turns++;
			right = soldier.facingRight;
		}
		assertTrue(turns >= 2);

		level(0, 5);
		play();
		walkTo(11);
		step(40);
		soldier = GameScene.enemies[0];
		soldier.spawned = false;
		// Placed 10 px past his minX and turned with applyDirection(-1); after one frame he chases
		// and the alarm is on, and 60 frames later the hero has lost a life.
		soldier.setTile(soldier.minX + 10, soldier.worldY);
		soldier.applyDirection(-1);
		step(1);
		assertTrue(soldier.chasing);
		assertTrue(GameScene.alarmOn);
		step(60);
		assertTrue(hero().lives < 3);

		// takeHit fells him, and his sprite must then be animations[3].
		soldier.takeHit();
		step(2);
		assertTrue(soldier.fallen);
		assertEquals(soldier.animations[3], soldier.sprite);
		// The alarm ends within 620 more frames, 12.4 s of game time at 20 ms a frame.
		step(620);
		assertFalse(GameScene.alarmOn);
	}

	@Test
	public void onlyPlacedSoldiersAreDrawnAndTheWatchHasItsLight()
	{
		level(0, 4);
		play();
		int placed = 0;
		// Only enemies whose spawnId is not -1 are placed; level 4 has two.
		for(int n = 0; n < GameScene.enemies.length; n++)
			if(GameScene.enemies[n].spawnId != -1)
				placed++;
		assertEquals(2, placed);
		Patroller watch = GameScene.enemies[1];
		assertTrue(watch.isKind(2));
		// the watch's light cone: white lines from its lamp down into the view
		walkTo(8);
		step(40);
		assertEquals(128, Co.camX);
		assertEquals(11, GameScene.lampX);
		int[] row = new int[128];
		// Row 140 of the painted frame is searched for pure white, 0xffffff.
		Phone.view.getRGB(row, 0, 128, 0, 140, 128, 1);
		boolean lit = false;
		for(int x = 0; x < 128; x++)
			lit |= (row[x] & 0xffffff) == 0xffffff;
		assertTrue(lit);
	}

	@Test
	public void aNoteOpensScrollsAndClosesForGood()
	{
		level(0, 0);
		play();
		walkTo(13);
		assertEquals(4, GameScene.sceneState);
		assertTrue(GameScene.noteShowing);
		assertEquals(Co.getText(4), Co.sourceText);
		// textLength above pageChars means the note runs past one page, so DOWN scrolls to 1 and
		// UP back to 0.
		assertTrue(Co.textLength > Co.pageChars);
		hold(DOWN, 2);
		assertEquals(1, Co.scrollPos);
		hold(UP, 2);
		assertEquals(0, Co.scrollPos);
		// A 5 straight after scrolling leaves the note open; after 50 frames the next 5 closes it.
		hold('5', 2);
		assertEquals(4, GameScene.sceneState);
		step(50);
		hold('5', 2);
		assertEquals(0, GameScene.sceneState);
		assertFalse(GameScene.noteShowing);
		// Walking away and back to column 13 leaves the scene in state 0, so the note does not
		// open again.
		hold(RIGHT, 40);
		walkTo(13);
		assertEquals(0, GameScene.sceneState);
	}

	@Test
	public void switchOpensItsDoorAndTheLightsSwitchChangesThem()
	{
		level(0, 2);
		play();
		// The tile at (10, 6) has type 11 before the switch and 0 after it; the scene shows this
		// in state 9 with the camera at 128, then returns after 110 frames.
		assertEquals(11, Co.getTileType(Co.getLayeredTile(10, 6)));
		walkTo(5);
		hold(UP, 2);
		assertEquals(9, GameScene.sceneState);
		assertEquals(128, Co.camX);
		assertEquals(0, Co.getTileType(Co.getLayeredTile(10, 6)));
		step(110);
		assertEquals(0, GameScene.sceneState);
		assertEquals(0, Co.camX);
		walkTo(12);
		assertEquals(12, hero().worldX / 16);

		level(0, 4);
		play();
		assertFalse(GameScene.lightsOff);
		walkTo(2);
		hold(UP, 2);
		assertTrue(GameScene.lightsOff);
	}

	@Test
	public void objectivesEndTheLevelAndTheSaveFollows()
	{
		// Emptied first, so the "0#3" read at the end can only come from this level's end.
		RmsHelper.saveString("CommandosSF2", "");
		level(0, 2);
		play();
		walkTo(5);
		hold(UP, 2);
		step(110);
		assertEquals(1, Co.sprites[0][5]);
		// Two presses of 9 give the spy, who opens the next door.
		hold('9', 2);
		hold('9', 2);
		walkTo(12);
		hold(UP, 2);
		assertEquals(20, hero().worldX / 16);
		walkTo(17);
		// the spy reaches the edge of the door that only he opens
		for(int n = 0; n < 10 && !hero().jumping; n++)
		{
			hold(LEFT, 2);
			step(40);
		}
		hold(FIRE, 2);
		step(40);
		assertEquals(1, Co.sprites[1][5]);
		walkTo(14);
		step(40);
		// At column 14, with both objectives marked 1, level 2 ends: the briefing (state 7) of
		// level 3 shows and the record reads "0#3".
		assertEquals(7, GameScene.sceneState);
		assertEquals(3, GameScene.currentLevel);
		assertEquals("0#3", RmsHelper.loadString("CommandosSF2"));

		level(0, 5);
		play();
		walkTo(9);
		GameScene.enemies[0].takeHit();
		step(2);
		assertEquals(1, Co.sprites[0][5]);
		// In editor mode 1 ends level 5, which stops GameScreen.running and leaves the save record
		// empty.
		GameScene.editorMode = true;
		hold('1', 2);
		step(30);
		assertFalse(GameScreen.running);
		assertEquals("", RmsHelper.loadString("CommandosSF2"));
		GameScene.editorMode = false;
	}

	@Test
	public void gameOverOffersRetryAndExit()
	{
		level(0, 5);
		play();
		// Three hits take his three lives: state 29, then after 60 frames the retry menu in scene
		// state 6.
		for(int n = 0; n < 3; n++)
			hero().takeHit();
		step(2);
		assertEquals(29, hero().state);
		step(60);
		assertEquals(6, GameScene.sceneState);
		hold(DOWN, 2);
		assertEquals(1, GameScene.retryMenuIndex);
		hold(UP, 2);
		assertEquals(0, GameScene.retryMenuIndex);
		// FIRE on index 0 loads level 5 again, at its briefing.
		hold(FIRE, 2);
		assertEquals(7, GameScene.sceneState);
		assertEquals(5, GameScene.currentLevel);

		play();
		for(int n = 0; n < 3; n++)
			hero().takeHit();
		step(62);
		// Set true first, so the false read after the second item is chosen comes from that
		// choice.
		GameScreen.running = true;
		hold(DOWN, 2);
		hold(FIRE, 2);
		assertFalse(GameScreen.running);
	}

	@Test
	public void pauseMenuAndHidingTheGame()
	{
		Co game = level(0, 0);
		play();
		hold(RIGHT_SOFT, 2);
		assertTrue(GameScreen.paused);
		long time = GameScreen.gameTime;
		// Three DOWNs wrap the pause cursor from 0 back to 0 and UP wraps it to 2, so the menu has
		// three items.
		hold(DOWN, 2);
		hold(DOWN, 2);
		hold(DOWN, 2);
		assertEquals(0, GameScene.pauseMenuIndex);
		hold(UP, 2);
		assertEquals(2, GameScene.pauseMenuIndex);
		hold(DOWN, 2);
		// From index 2, DOWN wraps to 0 and FIRE resumes play.
		hold(FIRE, 2);
		assertFalse(GameScreen.paused);

		hold(RIGHT_SOFT, 2);
		// Index 1 leaves the pause and returns to the briefing, state 7.
		hold(DOWN, 2);
		hold(FIRE, 2);
		assertFalse(GameScreen.paused);
		assertEquals(7, GameScene.sceneState);

		play();
		// onHide and pauseApp pause the game; onShow and startApp resume it.
		Co.gameScreen.onHide();
		assertTrue(GameScreen.paused);
		Co.gameScreen.onShow();
		assertFalse(GameScreen.paused);
		game.pauseApp();
		assertTrue(GameScreen.paused);
		game.startApp();
		assertFalse(GameScreen.paused);

		GameScreen.running = true;
		// UP wraps to index 2, whose FIRE stops GameScreen.running.
		hold(RIGHT_SOFT, 2);
		hold(UP, 2);
		hold(FIRE, 2);
		assertFalse(GameScreen.running);
		assertNotEquals(time, 0L);
	}

	@Test
	public void editorKeysEndTheLevelAndToggleGodMode()
	{
		level(0, 0);
		play();
		GameScene.editorMode = true;
		// In editor mode 3 turns godMode on, and a hit then costs no life; a second 3 turns it
		// off, and the next hit costs one.
		hold('3', 2);
		assertTrue(GameScene.godMode);
		hero().takeHit();
		assertEquals(3, hero().lives);
		hold('3', 2);
		assertFalse(GameScene.godMode);
		hero().takeHit();
		assertEquals(2, hero().lives);
		// 1 ends level 0, so 30 frames later the briefing of level 1 shows.
		hold('1', 2);
		step(30);
		assertEquals(7, GameScene.sceneState);
		assertEquals(1, GameScene.currentLevel);
		GameScene.editorMode = false;
	}
}
