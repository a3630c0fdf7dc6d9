/*
 * Plays shipped levels frame by frame from the test thread. Phone.level loads a level at its
 * briefing, and Phone.play leaves the briefing. hold, step and walkTo press keys into Co.keyInput
 * and run, for each frame, processInput, a 20 ms update and a paint. Assertions then read the
 * current hero, the enemies and static scene fields. hudMarks reads colours from the frame painted
 * into Phone.view. Some tests clear a soldier's spawned flag and move him with setTile so he
 * stands where the hero's action reaches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.UP;
import static unnamed.Phone.hold;
import static unnamed.Phone.level;
import static unnamed.Phone.play;
import static unnamed.Phone.step;
import static unnamed.Phone.walkTo;

import org.junit.Test;

import com.veldator.commandos.Co;

/** The heroes' controls, each driven by key codes through GameScene.processInput and update on a shipped level. */
public class HeroesTest
{
	static Unit hero()
	{
		// The hero the keys drive; it changes when 9 switches heroes.
		return GameScene.currentHero;
	}

	/** How many separate marks of a colour the last painted frame shows along a row of the HUD. */
	static int hudMarks(int y, int colour)
	{
		int[] row = new int[128];
		Phone.view.getRGB(row, 0, 128, 0, y, 128, 1);
		int marks = 0;
		// Counts runs, not pixels: a pixel starts a mark when it has the colour and is at x 0 or
		// follows a pixel that differs, so coloured pixels at x 3 to 5 and at x 9 give 2.
		for(int x = 0; x < 128; x++)
			if((row[x] & 0xffffff) == colour && (x == 0 || (row[x - 1] & 0xffffff) != colour))
				marks++;
		return marks;
	}

	@Test
	public void walkingTurnsScrollsAndStopsAtTheWall()
	{
		level(0, 0);
		play();
		// up where there is nothing to climb or enter leaves him standing
		hold(UP, 3);
		assertEquals(1, hero().state);
		// 100 frames of LEFT bring him to the wall, with worldX from 16 to 23 (tile column 1),
		// while the camera stays at 0.
		hold(LEFT, 100);
		assertFalse(hero().facingRight);
		assertTrue(hero().worldX >= 16 && hero().worldX < 24);
		assertEquals(0, Co.camX);
		// 150 frames of RIGHT take him past x 128, so the camera moves a whole 128-px screen.
		hold(RIGHT, 150);
		assertTrue(hero().facingRight);
		assertTrue(hero().worldX >= 128);
		assertEquals(128, Co.camX);
	}

	@Test
	public void ladderUpThenDownAndOff()
	{
		level(0, 1);
		play();
		// the heroes not chosen stand on the lower floor's top edge too
		assertEquals(112, GameScene.heroes[2].worldY);
		walkTo(3);
		Co.keyInput.keyPressed(UP);
		// Steps until he is off the ladder: at least 5 frames so the climb has begun, and at most
		// 300.
		for(int n = 0; n < 300 && (n < 5 || hero().onLadder); n++)
			step(1);
		Co.keyInput.keyReleased(UP);
		// he stands on the upper floor's top edge, his climb over
		step(40);
		assertEquals(64, hero().worldY);
		assertEquals(1, hero().state);
		// Up held on at the top leaves him there
		hold(UP, 40);
		assertEquals(64, hero().worldY);
		assertFalse(hero().onLadder);
		hold(RIGHT, 40);
		assertEquals(64, hero().worldY);
		assertTrue(hero().worldX > 60);
		walkTo(3);
		// DOWN at column 3 on the upper floor puts him back on the ladder, below y 64.
		hold(DOWN, 40);
		assertTrue(hero().onLadder);
		assertTrue(hero().worldY > 64);
		// Down held on takes him to the lower floor's top edge, where he walks off
		hold(DOWN, 80);
		assertEquals(112, hero().worldY);
		assertFalse(hero().onLadder);
		hold(RIGHT, 40);
		assertEquals(112, hero().worldY);
		assertTrue(hero().worldX > 60);
	}

	@Test
	public void doorLeadsToItsLinkedDoorAndAPassageToItsPair()
	{
		level(0, 1);
		play();
		walkTo(7);
		hold(UP, 5);
		// A door moves him at once, to tile column 10 with worldY 63.
		assertEquals(10, hero().worldX / 16);
		assertEquals(63, hero().worldY);

		level(0, 3);
		play();
		walkTo(3);
		hold(UP, 5);
		// The passage is checked after 100 more frames; column 20 is x 320, which lies in the
		// third 128-px screen, so camX is 256.
		step(100);
		assertEquals(20, hero().worldX / 16);
		assertEquals(111, hero().worldY);
		assertEquals(256, Co.camX);
	}

	@Test
	public void crawlSpaceHidesHimAndHeComesOutOnTheOtherSide()
	{
		level(0, 3);
		play();
		walkTo(11);
		// A short push right at column 11, then 40 frames, must leave him crouching.
		hold(RIGHT, 2);
		step(40);
		assertTrue(hero().crouching);
		hold(UP, 5);
		step(60);
		// State 21 and tileAtHero 3 are what the test reads while he is in the crawl space.
		assertEquals(21, hero().state);
		assertEquals(3, GameScene.tileAtHero);
		hold(RIGHT, 5);
		step(60);
		assertEquals(13, hero().worldX / 16);
		assertEquals(111, hero().worldY);
	}

	@Test
	public void nineCyclesThroughThePlacedHeroes()
	{
		level(0, 0);
		play();
		// Each 9 moves to the next placed hero: 1, then 2, then back to 0, as heroes[n % 3] shows,
		// so kind 10 is checked on the first hero.
		for(int n = 1; n <= 3; n++)
		{
			hold('9', 2);
			assertEquals(GameScene.heroes[n % 3], hero());
			assertTrue(GameScene.switchHighlight);
		}
		assertEquals(10, hero().kind);
	}

	@Test
	public void commandoShootsAndHisBulletStopsAtWalls()
	{
		level(0, 5);
		play();
		hold(FIRE, 2);
		assertTrue(GameScene.projectiles[0][0] != 0);
		step(40);
		// Facing the nearby left wall, a new shot ends within its two frames and leaves
		// projectiles[0][0] at 0.
		hold(LEFT, 30);
		hold(FIRE, 2);
		assertEquals(0, GameScene.projectiles[0][0]);

		walkTo(9);
		hold(RIGHT, 2);
		step(40);
		Patroller soldier = GameScene.enemies[0];
		// The soldier is placed by hand 40 px ahead of the hero with spawned cleared, and
		// applyDirection(1) sets his direction.
		soldier.spawned = false;
		soldier.setTile(hero().worldX + 40, soldier.worldY);
		soldier.applyDirection(1);
		step(1);
		hold(FIRE, 2);
		step(30);
		assertFalse(soldier.isAlive());
		assertTrue(soldier.fallen);
	}

	@Test
	public void commandoExplosiveHitsAllWithinReach()
	{
		level(0, 5);
		play();
		walkTo(9);
		step(60);
		hold('7', 2);
		step(60);
		assertTrue(GameScene.bombPlaced);
		// Kept so that the soldier can be placed 10 px from the bomb after the commando walks away
		// to column 2.
		int bombX = GameScene.bombX;
		walkTo(2);
		step(60);
		Patroller soldier = GameScene.enemies[0];
		soldier.spawned = false;
		soldier.setTile(bombX + 10, soldier.worldY);
		// The second 7 sets the bomb off: the scene goes to state 9 with the camera at 128, while
		// the commando, far off at column 2, keeps his 3 lives.
		hold('7', 2);
		assertTrue(GameScene.exploding);
		assertEquals(9, GameScene.sceneState);
		assertEquals(128, Co.camX);
		assertFalse(soldier.isAlive());
		assertEquals(3, GameScene.commando.lives);
		// 120 frames later the scene is back in state 0, with the camera on his screen at 0.
		step(120);
		assertEquals(0, GameScene.sceneState);
		assertEquals(0, Co.camX);
		assertFalse(GameScene.exploding);
	}

	@Test
	public void sniperScopeMovesAcrossScreensAndShootsWhileShotsRemain()
	{
		level(0, 5);
		play();
		// the HUD: three portraits, the commando's weapon
		assertEquals(3, hudMarks(10, 0xc89870));
		assertEquals(1, hudMarks(14, 0xe8e8e8));
		hold('9', 2);
		walkTo(9);
		step(60);
		hold(FIRE, 2);
		step(40);
		assertTrue(hero().scopeRaised);
		int sightX = GameScene.scopePos[0];
		// 120 frames of RIGHT move the sight more than 100 px and scroll the camera two screens,
		// to 256.
		hold(RIGHT, 120);
		assertTrue(GameScene.scopePos[0] > sightX + 100);
		assertEquals(256, Co.camX);
		Patroller soldier = GameScene.enemies[0];
		// Puts the sight on the soldier: his position less the hero's origin, 128 px for each
		// scope page and 14 px, with a further 20 px off y.
		GameScene.scopeX = soldier.worldX - hero().originX - 128 * hero().scopePage - 14;
		GameScene.scopeY = soldier.worldY - hero().originY - 14 - 20;
		step(1);
		// the sniper's shots left, one mark each
		assertEquals(3, hudMarks(4, 0xe8e8e8));
		// After one shot shotsLeft reads 1 and two marks remain; two more shots bring it to -1,
		// and a fourth FIRE leaves it there.
		hold(FIRE, 2);
		assertEquals(1, GameScene.shotsLeft);
		assertEquals(2, hudMarks(4, 0xe8e8e8));
		assertFalse(soldier.isAlive());
		hold(FIRE, 2);
		hold(FIRE, 2);
		assertEquals(-1, GameScene.shotsLeft);
		hold(FIRE, 2);
		assertEquals(-1, GameScene.shotsLeft);
		hold('7', 2);
		assertFalse(hero().scopeRaised);
	}

	@Test
	public void spyStabsThenWearsAndTakesOffTheUniform()
	{
		level(0, 5);
		play();
		// Two presses of 9 select the third hero, kind 11.
		hold('9', 2);
		hold('9', 2);
		assertEquals(11, hero().kind);
		Patroller soldier = GameScene.enemies[0];
		soldier.spawned = false;
		// Placed 8 px ahead of the spy so the stab reaches him.
		soldier.setTile(hero().worldX + 8, soldier.worldY);
		step(1);
		hold(FIRE, 2);
		assertFalse(soldier.isAlive());
		step(100);
		assertTrue(GameScene.timerRemaining > 0);
		step(60);
		// 7 puts the uniform on and starts the timer; a second 7, after 40 more frames, takes it
		// off.
		hold('7', 2);
		step(40);
		assertTrue(hero().disguised);
		assertTrue(GameScene.timerRunning);
		hold('7', 2);
		step(40);
		assertFalse(hero().disguised);
	}
}
