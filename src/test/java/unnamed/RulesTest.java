/*
 * Unit tests that pin the game's rules: record-store saves, bitmap-font wrapping and drawing, key
 * buffering and translation, sprite-animation timing, trig tables, timed scene events, hit boxes,
 * objectives, doors, switches and line of sight. Most tests first build state through Phone
 * (emulator, level, play), then set shared static fields such as GameScene.now or Co.tileMap
 * directly. Private static GameScene methods are reached through the scene helper by name and
 * argument count. The event test empties its queue with resetEvents before it returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.veldator.commandos.Co;

/** The rules the jobs rest on: saves, text, keys, animation timing, timed events, hit tests and the mission's checks. */
public class RulesTest
{
	/**
	 * Invokes the first declared GameScene method whose name and parameter count match, with a
	 * null receiver, so only static methods work. Primitive arguments arrive boxed and are unboxed
	 * by invoke. A void method yields null.
	 */
	static Object scene(String name, Object... args) throws Exception
	{
		for(Method method : GameScene.class.getDeclaredMethods())
			if(method.getName().equals(name) && method.getParameterTypes().length == args.length)
			{
				// Needed because the targets are private.
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void savesReplaceTheLastOneAndAMissingStoreReadsEmpty()
	{
		Phone.emulator();
		// A store that was never written loads as the empty string.
		assertEquals("", RmsHelper.loadString("NoSuchStore"));
		RmsHelper.saveString("RulesTest", "0#2");
		// The second save replaces the first, so only "0#4" comes back.
		RmsHelper.saveString("RulesTest", "0#4");
		assertEquals("0#4", RmsHelper.loadString("RulesTest"));
	}

	@Test
	public void fontWrapsAtSpacesWithinTheWidthAndAtNewlines()
	{
		Phone.emulator();
		BitmapFont font = BitmapFont.load(ResourceCache.getInstance().getResource("sf.g"));
		char[] text = "uno dos tres\ncuatro".toCharArray();
		// Each row holds the start index, the inclusive end index and the pixel width. Here the
		// rows are 0..6 ("uno dos"), 8..11 ("tres") and 13..18 ("cuatro"). The breaking space at 7
		// and the newline at 12 belong to no row.
		short[][] lines = font.wrapText(text, 40);
		assertEquals(3, lines.length);
		assertEquals("uno dos", new String(text, lines[0][0], lines[0][1] - lines[0][0] + 1));
		assertEquals("tres", new String(text, lines[1][0], lines[1][1] - lines[1][0] + 1));
		assertEquals("cuatro", new String(text, lines[2][0], lines[2][1] - lines[2][0] + 1));
		assertTrue(lines[0][2] <= 40);
		// At width 118 the same words fit on a single row.
		assertEquals(1, font.wrapText("uno dos tres".toCharArray(), 118).length);

		// an area three lines high, each line with its offset, shows all three
		Image image = Image.createImage(100, 40);
		Graphics g = image.getGraphics();
		g.setColor(0x0000ff);
		g.fillRect(0, 0, 100, 40);
		// The height allows exactly three lines of lineHeight plus lineOffset each.
		font.drawWrapped(g, "uno\ndos\ntres", 0, 0, 100, 3 * (font.lineHeight + font.lineOffset), Graphics.TOP | Graphics.LEFT);
		int[] third = new int[100 * 10];
		// Copies ten rows starting at the third line's top. A pixel that differs from the blue
		// fill, with alpha masked off, shows that the third line was drawn.
		image.getRGB(third, 0, 100, 0, 2 * (font.lineHeight + font.lineOffset), 100, 10);
		boolean drawn = false;
		for(int pixel : third)
			drawn |= (pixel & 0xffffff) != 0x0000ff;
		assertTrue(drawn);
	}

	@Test
	public void keysBecomeTokensOfPressAndRelease()
	{
		TextInput input = new TextInput("0^1^2^3^4^5^6^7^8^9");
		// An empty buffer reads as '\b'.
		assertEquals('\b', input.read());
		input.keyPressed('7');
		input.keyReleased(-5);
		input.keyPressed(-999);
		// The press of '7' reads back with currentType 0. The next token is '\002' with
		// currentType 1.
		assertEquals('7', input.read());
		assertEquals(0, input.currentType);
		assertEquals('\002', input.read());
		assertEquals(1, input.currentType);
		// After those two reads the buffer reports no data.
		assertFalse(input.hasData);
		input.keyPressed(-1);
		// resetRead discards the queued -1 press.
		input.resetRead();
		assertFalse(input.hasData);
		// After 61 presses, hasData is set.
		for(int n = 0; n < 61; n++)
			input.keyPressed('1');
		assertTrue(input.hasData);

		KeyTranslator generic = new KeyTranslator();
		KeyTranslator phone = new PhoneKeyTranslator();
		// The generic translator gives '\0' for -6, while the phone translator gives '\b' for the
		// same code.
		assertEquals('\0', generic.translateKey(-6));
		assertEquals('\0', phone.translateKey(-202));
		assertEquals('\001', phone.translateKey(-203));
		assertEquals('\t', phone.translateKey(-204));
		assertEquals('\b', phone.translateKey(-6));
		assertEquals('\006', phone.translateKey(-2));
	}

	@Test
	public void animationFramesFollowTimeLoopOrHoldTheLast()
	{
		byte[] table = { 3, 0, 0, 8, 8, 1, -2, 0, 0, 8, 8, 0, 0, 0, 0, 8, 8, 0, 0 };
		SpriteAnimation animation = new SpriteAnimation(null, table, 0, 100, 1);
		// Three frames of 100 ms give a total of 300.
		assertEquals(300L, animation.totalDuration);
		assertEquals(0, animation.frameIndexAt(50L));
		assertEquals(1, animation.frameIndexAt(150L));
		// Looping wraps 350 to 50, which falls in frame 0.
		assertEquals(0, animation.frameIndexAt(350L));
		assertEquals(1, animation.getOffsetX(0));
		assertEquals(-2, animation.getOffsetY(0));
		animation.looping = false;
		// Without looping, any time past the end holds the last frame.
		assertEquals(2, animation.frameIndexAt(350L));
		animation.setFrameDuration(200);
		// setFrameDuration recomputes the total: 3 × 200 = 600, and 350 / 200 lands in frame 1.
		assertEquals(600L, animation.totalDuration);
		assertEquals(1, animation.frameIndexAt(350L));
		// The offset is subtracted first: 1350 − 1000 = 350, which is frame 1.
		animation.timeOffset = 1000L;
		assertEquals(1, animation.frameIndexAt(1350L));
		// k == 0 tables draw 20 px lower, below the HUD
		assertEquals(18, new SpriteAnimation(null, table, 0, 100, 0).getOffsetY(0));
	}

	@Test
	public void anglesAndTheirQuadrants()
	{
		// The tables return whole numbers and follow the quadrant signs: sine is mirrored about
		// 90, cosine is negated past 90, and cosine is even.
		assertEquals(0L, TrigTables.sin(0));
		assertEquals(TrigTables.sin(30), TrigTables.sin(150));
		assertEquals(-TrigTables.sin(30), TrigTables.sin(210));
		assertEquals(-TrigTables.cos(60), TrigTables.cos(120));
		assertEquals(TrigTables.cos(60), TrigTables.cos(-60));
		// The first argument acts as y, and results lie in 0..359, so a negative y gives an angle
		// above 300. A tiny y over a large x rounds to 0.
		assertEquals(90, TrigTables.atan2Degrees(5, 0));
		assertEquals(45, TrigTables.atan2Degrees(10, 10));
		assertEquals(135, TrigTables.atan2Degrees(10, -10));
		assertTrue(TrigTables.atan2Degrees(-10, 10) > 300);
		assertEquals(0, TrigTables.atan2Degrees(1, 2000));
	}

	@Test
	public void timedEventsFireOnceAndFollowTheHeroOrTheScene() throws Exception
	{
		Phone.level(0, 0);
		Phone.play();
		// Time is driven by hand through the static clock.
		GameScene.now = 1000L;
		assertTrue((Boolean)scene("addEvent", 30, (byte)9, 100L, (byte)0));
		// The same id is refused while its event is still pending.
		assertFalse((Boolean)scene("addEvent", 30, (byte)9, 100L, (byte)0));
		GameScene.now = 1085L;
		scene("updateEvents");
		// At 85 of 100 ms the event counts as ending, but its state is not yet applied.
		assertTrue((Boolean)scene("isEnding", (byte)30, (byte)0));
		assertEquals(0, GameScene.sceneState);
		GameScene.now = 1101L;
		scene("updateEvents");
		// Past 1100 the event fires once, and its id becomes free again.
		assertEquals(9, GameScene.sceneState);
		assertTrue((Boolean)scene("addEvent", 30, (byte)9, 100L, (byte)0));

		// Target 1 applies the state to currentHero. waiting stays set until the event fires at
		// 1101 + 100.
		assertTrue((Boolean)scene("addEvent", 31, (byte)19, 100L, (byte)1));
		assertTrue(GameScene.waiting);
		GameScene.now = 1202L;
		scene("updateEvents");
		assertEquals(19, GameScene.currentHero.state);
		assertFalse(GameScene.waiting);
		GameScene.sceneState = 0;
		// Clears event 30, which was re-added above, before the next case reuses the clock.
		scene("resetEvents");

		// an event near its end keeps its mark while a later one still waits
		GameScene.now = 2000L;
		scene("addEvent", 32, (byte)9, 100L, (byte)0);
		scene("addEvent", 33, (byte)9, 500L, (byte)0);
		GameScene.now = 2085L;
		scene("updateEvents");
		assertTrue((Boolean)scene("isEnding", (byte)32, (byte)0));
		// Drops event 33, which is still pending until 2500.
		scene("resetEvents");
	}

	@Test
	public void hitTestsUseEachKindsBox() throws Exception
	{
		Phone.level(0, 4);
		Phone.play();
		Patroller soldier = GameScene.enemies[0];
		soldier.setSize(10, 22);
		soldier.setTile(100, 111);
		// With size 10×22 at (100, 111), the box starts at x 95 (100 minus half the width),
		// includes y 130, and excludes y 108.
		assertTrue((Boolean)scene("collidesWith", soldier, 100, 111));
		assertTrue((Boolean)scene("collidesWith", soldier, 95, 130));
		assertFalse((Boolean)scene("collidesWith", soldier, 94, 111));
		assertFalse((Boolean)scene("collidesWith", soldier, 100, 108));
		soldier.setKind(3);
		// Kind 3 keeps the bottom row at 111, but row 110 misses. Kind 2 moves the box up, so 101
		// hits and 111 misses.
		assertTrue((Boolean)scene("collidesWith", soldier, 100, 111));
		assertFalse((Boolean)scene("collidesWith", soldier, 100, 110));
		soldier.setKind(2);
		assertTrue((Boolean)scene("collidesWith", soldier, 100, 101));
		assertFalse((Boolean)scene("collidesWith", soldier, 100, 111));
		soldier.setKind(1);
		// a hero crouching in a crawl space is out of the soldiers' shots
		GameScene.heroes[0].setSize(10, 22);
		GameScene.heroes[0].crouching = true;
		GameScene.heroes[0].state = 21;
		assertFalse((Boolean)scene("hitTestHeroes", GameScene.heroes[0].worldX, GameScene.heroes[0].worldY));
		GameScene.heroes[0].crouching = false;
		assertTrue((Boolean)scene("hitTestHeroes", GameScene.heroes[0].worldX, GameScene.heroes[0].worldY));
	}

	@Test
	public void theLevelIsDoneOnlyWhenEveryObjectiveIs() throws Exception
	{
		Phone.level(0, 2);
		Phone.play();
		GameScene.objectivesChanged = false;
		// With no change flagged, the check returns false.
		assertFalse((Boolean)scene("checkObjectivesDone"));
		Co.sprites[0][5] = 1;
		Co.sprites[1][5] = 1;
		GameScene.objectivesChanged = true;
		assertFalse((Boolean)scene("checkObjectivesDone"));
		// A check clears the flag even when it fails.
		assertFalse(GameScene.objectivesChanged);
		Co.sprites[2][0] = 4;
		GameScene.objectivesChanged = true;
		assertTrue((Boolean)scene("checkObjectivesDone"));
		// Both objectives are counted and the bonus totals 300.
		assertEquals(2, GameScene.objectiveCount);
		assertEquals(300, GameScene.bonusTotal);
	}

	@Test
	public void doorsPassOnlyWhenUnlockedAndOnlyForTheSpy()
	{
		Phone.level(0, 2);
		assertTrue(Co.canPass(3, 5, 10));
		assertFalse(Co.triggerFound);
		// A blocked pass sets triggerFound.
		assertFalse(Co.canPass(10, 5, 11));
		assertTrue(Co.triggerFound);
		// At column 16 the third argument 11 passes where 10 is refused.
		assertTrue(Co.canPass(16, 5, 11));
		assertFalse(Co.canPass(16, 5, 10));
		// With no trigger table, the refusal no longer applies.
		Co.triggers = null;
		assertTrue(Co.canPass(16, 5, 10));
	}

	@Test
	public void switchesToggleTheirDoorOrTheLights()
	{
		Phone.level(0, 2);
		// The first toggle returns 0 and changes the switch tile and both door tiles.
		assertEquals(0, Co.toggleTrigger(5, 5));
		assertEquals(157, Co.tileMap[5][5]);
		assertEquals(160, Co.tileMap[10][6]);
		assertEquals(162, Co.tileMap[10][5]);
		// Toggling again restores the switch to 156 and the door tile to 158.
		Co.toggleTrigger(5, 5);
		assertEquals(156, Co.tileMap[5][5]);
		assertEquals(158, Co.tileMap[10][6]);

		Phone.level(0, 4);
		assertFalse(GameScene.lightsOff);
		// On level 4 the switch at (2, 5) turns the lights off instead.
		Co.toggleTrigger(2, 5);
		assertTrue(GameScene.lightsOff);
	}

	@Test
	public void sightEndsAtTheFirstWallAndAtCrawlSpacesOnlyForACrouchingHero() throws Exception
	{
		Phone.level(0, 3);
		Unit hero = GameScene.commando;
		hero.crouching = false;
		// from column 15 looking left: the wall in the head row at column 12 stops it three tiles on
		assertEquals(48, scene("findFreeDistance", 15 * 16 + 8, 111, -1, 96, hero));
		// Looking right, nothing blocks sight within the full 96 pixels.
		assertEquals(96, scene("findFreeDistance", 15 * 16 + 8, 111, 1, 96, hero));
		hero.crouching = true;
		hero.state = 1;
		// Crouching with state 1, the view looking left reaches the full 96. With state 21 it
		// stops at 48 again.
		assertEquals(96, scene("findFreeDistance", 15 * 16 + 8, 111, -1, 96, hero));
		hero.state = 21;
		assertEquals(48, scene("findFreeDistance", 15 * 16 + 8, 111, -1, 96, hero));
	}
}
