/*
 * Checks the data the game loads. Each file under data/ must come back byte for byte from
 * ResourceCache. The tools/Pack.java packer is run in a separate JVM on temporary directories.
 * Phone.level loads shipped levels so the tile table, map grid and layout can be read from static
 * fields. Each Phone.level call replaces the scene before it, so every test loads the level it
 * reads before asserting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.veldator.commandos.Co;

/** Reading the shipped data: the resource packs, the tile table, maps and level layouts. */
public class DataTest
{
	@Test
	public void everyDataFileComesBackFromThePacksAndUnknownNamesDoNot() throws Exception
	{
		File[] files = new File("data").listFiles();
		for(File file : files)
			assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), ResourceCache.getInstance().getResource(file.getName()));
		// A name with no file behind it yields null.
		assertNull(ResourceCache.getInstance().getResource("m_9_9.BIN"));
	}

	@Test
	public void packerCountsNamesInBytesAndRefusesAFileOverAPack() throws Exception
	{
		File data = Files.createTempDirectory("data").toFile();
		File packs = Files.createTempDirectory("packs").toFile();
		// The name holds a non-ASCII letter, so its length in the pack must be counted in the
		// modified UTF-8 bytes that readUTF expects, not in characters.
		Files.write(new File(data, "a\u00f1o.bin").toPath(), new byte[] { 1, 2, 3 });
		// pack returns the packer's exit code, and 0 means it succeeded.
		assertEquals(0, pack(data, packs));
		byte[] pack = Files.readAllBytes(new File(packs, "resource.1").toPath());
		DataInputStream entry = new DataInputStream(new ByteArrayInputStream(pack));
		assertEquals("a\u00f1o.bin", entry.readUTF());
		// After the name come two unsigned 16-bit values, read with readChar: the file's offset in
		// the pack and then its length.
		int offset = entry.readChar();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOfRange(pack, offset, offset + entry.readChar()));

		// 70000 bytes is more than 65535, the largest value a 16-bit readChar field can hold, so
		// the packer must exit with a non-zero code.
		Files.write(new File(data, "big.bin").toPath(), new byte[70000]);
		assertTrue(pack(data, packs) != 0);
	}

	static int pack(File data, File packs) throws Exception
	{
		// Runs the packer as a single source file with the test JVM's own java binary, sends its
		// output to a temporary log, and waits for the exit code.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "tools/Pack.java", data.getPath(), packs.getPath())
				.redirectErrorStream(true).redirectOutput(File.createTempFile("pack", ".log")).start().waitFor();
	}

	@Test
	public void tileTableGivesTypesFloorsRemapsAndOffsets()
	{
		Phone.level(0, 0);
		assertEquals(1, Co.getTileType(4));
		assertEquals(19, Co.getTileType(150));
		assertTrue(Co.isFloorTile(2));
		assertFalse(Co.isFloorTile(150));
		assertFalse(Co.isFloorTile(-1));
		assertEquals(15, Co.getTileWidth((short)2));
		assertEquals(157, Co.tileRemap[156]);
		assertEquals(156, Co.tileRemap[157]);
		// tiles the table leaves out keep the loader's defaults, not its fallback for a broken table
		assertEquals(85, Co.getTileType(148));
		assertEquals(85, Co.getTileType(254));
	}

	@Test
	public void mapIsReadRowByRowIntoColumnsAndAnEmptyCellIsMinusOne() throws Exception
	{
		Phone.level(0, 2);
		assertEquals(8, Co.mapWidth);
		assertEquals(24, Co.mapHeight);
		assertFalse(Co.hasOverlay);
		assertEquals(156, Co.tileMap[5][5]);
		assertEquals(-1, Co.tileMap[5][4]);
		// The empty cell at column 5, row 4 still gives 0 through getLayeredTile.
		assertEquals(0, Co.getLayeredTile(5, 4));
		assertEquals(0, Co.getTileAt(24, 6));

		short[][] grid = new short[2][2];
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		// Cells fill row by row, grid[0][0]=1 then grid[1][0]=2, then grid[0][1]=3, and the
		// missing fourth byte makes the call return -2.
		assertEquals(-2, Co.readTileGrid(grid, data, false));
		assertEquals(2, grid[1][0]);
		// With cancelLoad set, the call returns -3 instead; the flag is cleared again so that
		// later loads in the same JVM run.
		Co.cancelLoad = true;
		assertEquals(-3, Co.readTileGrid(grid, data, false));
		Co.cancelLoad = false;
	}

	@Test
	public void layoutPlacesHeroesSoldiersLinksTriggersAndEntries()
	{
		Phone.level(0, 2);
		assertEquals(24, GameScene.commando.worldX);
		assertEquals(111, GameScene.commando.worldY);
		assertArrayEquals(new byte[] { 1, 0 }, Co.linkIds);
		// Chained lookups: findLink at (12, 5) gives an index, getLinkId maps it, and getDoorX of
		// that id must be 20.
		assertEquals(20, Co.getDoorX(Co.getLinkId(Co.findLink(12, 5, (byte)0))));
		assertEquals(16, Co.triggers[1][1]);
		assertEquals(5, Co.triggers[1][2]);
		assertEquals(1, Co.doors.length);
		assertEquals(5, Co.doors[0][1]);
		assertEquals(3, Co.sprites.length);
		assertEquals(2, Co.sprites[1][0]);
		assertEquals(14, Co.sprites[2][3]);
		// The conditional avoids indexing objects with -1; a missing object fails the assertion as
		// -1 instead.
		assertEquals(2, Co.findObject(7, 5) == -1 ? -1 : Co.objects[Co.findObject(7, 5)][0]);

		Phone.level(0, 4);
		Patroller guard = GameScene.enemies[0];
		assertTrue(guard.isKind(1));
		// Positions are pixels at tile centres: column 19 gives 19*16+8 = 312, and maxX at column
		// 21 gives 344.
		assertEquals(19 * 16 + 8, guard.worldX);
		assertEquals(21 * 16 + 8, guard.maxX);
		Patroller watch = GameScene.enemies[1];
		assertTrue(watch.isKind(2));
		assertEquals(168, watch.targetY);
		assertTrue(watch.minX < watch.targetX && watch.targetX < watch.maxX);

		// the first level's objectives stand one tile left of their entries
		Phone.level(0, 0);
		assertEquals(21, Co.sprites[0][3]);
	}

	@Test
	public void theLayoutsFirstByteChoosesDayOrTheNightMoon()
	{
		Phone.level(0, 0);
		assertTrue(GameScene.isDay());
		assertFalse(moonShows());
		Phone.level(0, 1);
		assertFalse(Co.dayLevel);
		assertFalse(GameScene.isDay());
		assertTrue(moonShows());
	}

	static boolean moonShows()
	{
		int[] pixels = new int[128 * 128];
		// Scans the top 128x128 pixels of the screen buffer; a single pixel of 0xf0f0d0 counts as
		// the moon.
		Co.getScreenBuffer().image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		for(int pixel : pixels)
			if((pixel & 0xffffff) == 0xf0f0d0)
				return true;
		return false;
	}
}
