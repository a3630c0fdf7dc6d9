package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class for loading and working with bitmap fonts.
 */
public final class BitmapFont
{

	public byte		lineHeight; // height of the lines
	public byte		lineOffset; // offset between consecutive lines (lineOffset + lineHeight = distance)
	public byte		letterSpacing; // spacing between letters
	public byte		spaceWidth; // width of the whitespace

	private short[][]	glyphRects; // source rectangles of all glyphs in the image data: 0,1 = source x,y; 2,3 = width,height; 4,5 = x,y offsets
	private char[]		glyphChars; // chars that are represented by all the glyphs
	private short[][]	charGlyphs; // mapping between chars and glyph indices, i.e. glyph indices that describe chars
	public Image image;  
	private Image[] images;

	
	
	/**
	 * Load BitmapFont.
	 * 
	 * @param data Bitmap font file.
	 * @return BitmapFont with attached image data.
	 */
	public static BitmapFont load(byte[] data)
	{
		// With no palettes the font keeps a single image in image, and images stays empty.
		return readFont(new DataInputStream(new ByteArrayInputStream(data)), (int[][]) null);
	}

	/**
	 * Read font using DataInputStream.
	 * 
	 * @param dis DataInputStream for reading.
	 * @return BitmapFont with attached image data.
	 */
	private static BitmapFont readFont(DataInputStream dis, int[][] palettes)
	{
		// The file layout is four metric bytes, a glyph count, then six bytes per glyph, a char
		// count, then per char a 2-byte char, a glyph count and that many glyph indices.
		// Everything after that is image data. All counts and indices are single unsigned bytes,
		// so at most 255 glyphs and 255 chars.
		BitmapFont font = new BitmapFont();

		try
		{

			// Read metrics.
			font.lineHeight = (byte)dis.readUnsignedByte();
			// Offset and spacing are signed, so they can pull lines or letters closer together.
			font.lineOffset = dis.readByte();
			font.letterSpacing = dis.readByte();
			font.spaceWidth = (byte)dis.readUnsignedByte();

			// Read glyph rectangles.
			// 0,1 = source x,y; 2,3 = width,height; 4,5 = x,y offsets
			font.glyphRects = new short[dis.readUnsignedByte()][6];
			for (int i = 0; i < font.glyphRects.length; i++)
			{
				font.glyphRects[i][0] = (short)dis.readUnsignedByte();
				font.glyphRects[i][1] = (short)dis.readUnsignedByte();
				font.glyphRects[i][2] = (short)dis.readUnsignedByte();
				font.glyphRects[i][3] = (short)dis.readUnsignedByte();
				// Glyph offsets are signed and are subtracted from the pen position in drawGlyph.
				font.glyphRects[i][4] = (short)dis.readByte();
				font.glyphRects[i][5] = (short)dis.readByte();
			}

			// Read maps glyphs to characters.
			font.glyphChars = new char[dis.readUnsignedByte()];
			font.charGlyphs = new short[font.glyphChars.length][];
			for (int i = 0; i < font.glyphChars.length; i++)
			{
				char c = dis.readChar();

				// Several glyphs of one character are drawn on top of each other
				short[] glyphIdxs = new short[dis.readUnsignedByte()];
				for (int g = 0; g < glyphIdxs.length; g++)
					glyphIdxs[g] = (short)dis.readUnsignedByte();

				font.glyphChars[i] = c;
				font.charGlyphs[i] = glyphIdxs;
			}

			// Read the rest of the file.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[100];
			int read;
			// The remaining bytes are copied in 100-byte chunks until end of stream and become the
			// image source.
			while ((read = dis.read(data)) != -1)
				bos.write(data, 0, read);
			data = bos.toByteArray();
			bos.close();

			if (palettes != null)
			{
				// Patch palette.
				font.images = new Image[palettes.length];
				for (int p = 0; p < palettes.length; p++)
				{
					short[][] replace = new short[palettes[p].length][4];
					short r, g, b, a;
					for (int i = 0; i < palettes[p].length; i++)
					{
						int col = palettes[p][i];
						// Each palette entry is a packed ARGB int, e.g. 0x80FF0000 gives a=128,
						// r=255, g=0, b=0.
						a = (short)((col >>> 24) & 0xFF);
						r = (short)((col >>> 16) & 0xFF);
						g = (short)((col >>> 8) & 0xFF);
						b = (short)(col & 0xFF);

						replace[i][0] = a;
						replace[i][1] = r;
						replace[i][2] = g;
						replace[i][3] = b;
					}

					PngPalettePatcher.patchPalette(data, replace);

					font.images[p] = Image.createImage(data, 0, data.length);
				}
			}
			else
			{
				font.images = new Image[0];
				font.image = Image.createImage(data, 0, data.length);
				
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Any read failure yields null rather than a partly filled font.
			return null;
		}

		// sort chars and glyph-char map
		font.sortGlyphs();

		return font;
	}
	

	/**
	 * Draw wrapped text (can draw either to left, right or center).
	 * 
	 * @param g Graphics to draw to.
	 * @param str String to draw.
	 * @param x X position of drawing (depends on alignment).
	 * @param y Top position of drawing.
	 * @param width Maximum number of pixels that single line can have.
	 * @param height Number of pixels after which we stop drawing lines.
	 * @param alignment Graphics anchor flags (RIGHT, HCENTER, BOTTOM, VCENTER).
	 * @return short[][] representation of how text was split across lines (each line is array of 3 numbers, first two - indices in original string
	 *         (indices of first and last character of that line) and last number - number of pixels of that line). There is caching of wrapping
	 *         possible if you save this data.
	 */
	public final short[][] drawWrapped(Graphics g, String str, int x, int y, int width, int height, int alignment)
	{
		return drawWrappedChars(g, str.toCharArray(), x, y, width, height, alignment);
	}

	/**
	 * Draw wrapped text (can draw either to left, right or center).
	 * 
	 * @param g Graphics to draw to.
	 * @param str char[] array to draw.
	 * @param x X position of drawing (depends on alignment).
	 * @param y Top position of drawing.
	 * @param width Maximum number of pixels that single line can have.
	 * @param height Number of pixels after which we stop drawing lines.
	 * @param alignment Graphics anchor flags (RIGHT, HCENTER, BOTTOM, VCENTER).
	 * @return short[][] representation of how text was split across lines (each line is array of 3 numbers, first two - indices in original string
	 *         (indices of first and last character of that line) and last number - number of pixels of that line). There is caching of wrapping
	 *         possible if you save this data.
	 */
	private short[][] drawWrappedChars(Graphics g, char[] str, int x, int y, int width, int height, int alignment)
	{
		short[][] wrap = wrapText(str, width);
		drawWrappedLines(g, str, x, y, width, height, alignment, wrap);
		return wrap;
	}

	/**
	 * Draw wrapped text (can draw either to left, right or center).
	 * 
	 * @param g Graphics to draw to.
	 * @param str String to draw.
	 * @param x X position of drawing (depends on alignment).
	 * @param y Top position of drawing.
	 * @param width Maximum number of pixels that single line can have.
	 * @param height Number of pixels after which we stop drawing lines.
	 * @param alignment Graphics anchor flags (RIGHT, HCENTER, BOTTOM, VCENTER).
	 * @param wrap short[][] representation of how text was split across lines (each line is array of 3 numbers, first two - indices in original
	 *           string (indices of first and last character of that line) and last number - number of pixels of that line). There is caching of
	 *           wrapping possible if you save this data.
	 * @return short[][] representation of how text was split across lines (each line is array of 3 numbers, first two - indices in original string
	 *         (indices of first and last character of that line) and last number - number of pixels of that line). There is caching of wrapping
	 *         possible if you save this data.
	 */
	private short[][] drawWrappedLines(Graphics g, char[] str, int x, int y, int width, int height, int alignment, short[][] wrap)
	{
		// Only whole lines that fit are drawn, e.g. height 50, lineHeight 10, lineOffset 2 gives 4
		// lines.
		int lineCount = height / (lineOffset + lineHeight);
		if (wrap.length < lineCount) lineCount = wrap.length;
		int actualHeight = lineCount * (lineOffset + lineHeight);

		// Initial offset.
		if ((alignment & Graphics.BOTTOM) != 0)
			y -= actualHeight;
		else if ((alignment & Graphics.VCENTER) != 0)
			y += (lineHeight) + ((height - actualHeight) >> 1);
		else
			y += lineHeight;

		// Horizontal alignment.
		if ((alignment & Graphics.RIGHT) != 0)
			x += width;
		else if ((alignment & Graphics.HCENTER) != 0) x += width / 2;

		// Draw.
		for (int i = 0; i < lineCount; i++)
		{
			// A width of 0 marks an empty line, such as one produced by consecutive newlines. It
			// still takes up vertical space.
			if (wrap[i][2] != 0)
				drawLine(g, str, x, y, alignment, wrap[i]);
			y += lineOffset + lineHeight;
		}

		return wrap;
	}

	/**
	 * Draw specified number of pre-wrapped lines.
	 * 
	 * @param g Graphics to draw to.
	 * @param str String to draw in char[] form.
	 * @param wrap short[][] representation of how text was split across lines (each line is array of 3 numbers, first two - indices in original
	 *           string (indices of first and last character of that line) and last number - number of pixels of that line).
	 * @param x X position of drawing (depends on alignment).
	 * @param y Top position of drawing.
	 * @param width Maximum number of pixels that single line can have.
	 * @param alignment Graphics anchor flags (RIGHT, HCENTER).
	 * @param startlineNumber Lineindex adjustment.
	 * @param numLines How many lines to draw.
	 */
	public final void drawLines(Graphics g, char[] str, short[][] wrap, int x, int y, int width, int alignment, int startlineNumber, int numLines)
	{
		// Adjust and make sure we're in bounds.
		int numLast = (startlineNumber + numLines);
		if (numLast > wrap.length)
			numLast = wrap.length;

		// Initial offset.
		y += lineHeight;

		// Horizontal alignment.
		if ((alignment & Graphics.RIGHT) != 0)
			x += width;
		else if ((alignment & Graphics.HCENTER) != 0) x += width / 2;

		// Draw.
		for (int i = startlineNumber; i < numLast; i++)
		{
			if (wrap[i][2] != 0)
				drawLine(g, str, x, y, alignment, wrap[i]);
			y += lineOffset + lineHeight;
		}
	}

	/**
	 * x is the alignment anchor, and the line width stored in wrapLine[2] shifts it so the line
	 * ends there or is centred on it. The end index wrapLine[1] is inclusive.
	 */
	private void drawLine(Graphics g, char[] str, int x, int y, int alignment, short[] wrapLine)
	{
		// Horizontal alignment.
		if ((alignment & Graphics.RIGHT) != 0)
			x -= wrapLine[2];
		else if ((alignment & Graphics.HCENTER) != 0)
			x -= (wrapLine[2] / 2);

		// Draw.
		for (int k = wrapLine[0]; k < wrapLine[1] + 1; k++)
			x += drawChar(g, str[k], x, y) + letterSpacing;
	}

	/**
	 * Draw string (can draw either to left, right or center).
	 * 
	 * @param g Graphics to draw to.
	 * @param str String to draw.
	 * @param x X position of drawing (depends on alignment).
	 * @param y Top position of drawing.
	 * @param alignment Graphics anchor flags (TOP, BOTTOM, VCENTER, RIGHT, HCENTER).
	 * @return int with summed width of all characters that were drawn.
	 */
	public final int drawString(Graphics g, String str, int x, int y, int alignment)
	{
		return drawChars(g, str.toCharArray(), x, y, alignment);
	}

	/**
	 * Draw string (can draw either to left, right or center).
	 * 
	 * @param g Graphics to draw to.
	 * @param str char[] array to draw.
	 * @param x X position of drawing (depends on alignment).
	 * @param y Top position of drawing.
	 * @param alignment Graphics anchor flags (TOP, BOTTOM, VCENTER, RIGHT, HCENTER).
	 * @return int with summed width of all characters that were drawn.
	 */
	private int drawChars(Graphics g, char[] str, int x, int y, int alignment)
	{
		// Align.
		int width = 0;

		// Vertical alignment.
		if ((alignment & Graphics.TOP) != 0)
			y += lineHeight;
		else if ((alignment & Graphics.BOTTOM) != 0)
			y -= lineOffset;
		else if ((alignment & Graphics.VCENTER) != 0) y += lineHeight / 2;

		// Horizontal alignment.
		if ((alignment & Graphics.RIGHT) != 0)
		{
			width = measureChars(str);
			x -= width;
		}
		else if ((alignment & Graphics.HCENTER) != 0)
		{
			width = measureChars(str);
			x -= (width / 2);
		}

		// Draw.
		if (width == 0)
			for (int i = 0; i < str.length; i++)
				width += drawChar(g, str[i], x + width, y) + letterSpacing;
		else
			for (int i = 0; i < str.length; i++)
				x += (drawChar(g, str[i], x, y) + letterSpacing);

		return width;
	}

	/**
	 * Draw char.
	 * 
	 * @param g Graphics to draw to.
	 * @param c char to draw.
	 * @param x X position of drawing.
	 * @param y Top position of drawing.
	 * @return int with width of character.
	 */
	private int drawChar(Graphics g, char c, int x, int y)
	{
		// Space is special case.
		if (c == ' ') return spaceWidth;

		int charIdx = findGlyph(c, 0, glyphChars.length - 1);
		// An unknown char draws nothing and advances 0, so callers add only letterSpacing.
		if (charIdx == -1) return 0;

		short[] cglyphs = charGlyphs[charIdx];
		int width = drawGlyph(g, glyphRects[cglyphs[0]], x, y);

		for (int i = 1; i < cglyphs.length; i++)
			drawGlyph(g, glyphRects[cglyphs[i]], x, y);

		return width;
	}

	/**
	 * Draw glyph.
	 * 
	 * @param g Graphics to draw to.
	 * @param gl short[] glyph to draw.
	 * @param x X position of drawing.
	 * @param y Top position of drawing.
	 * @return int with width of character.
	 */
	private int drawGlyph(Graphics g, short[] gl, int x, int y)
	{
		// y is the baseline. The glyph's bottom sits gl[5] above it, e.g. height 8, offset 2,
		// baseline 100 puts the top at 90. Anchor 20 is TOP|LEFT and transform 0 is no transform.
		x -= gl[4];
		y -= (gl[5] + gl[3]);
		g.drawRegion(image, gl[0] , gl[1], gl[2], gl[3], 0, x, y,
			 20);
		return gl[2];
	}

	/**
	 * Sort glyph indices.
	 */
	private void sortGlyphs()
	{
		quickSort(0, glyphChars.length - 1);
	}

	/**
	 * Sort glyph indices between two indices.
	 * 
	 * @param lo0 Start index.
	 * @param hi0 End index.
	 */
	private void quickSort(int lo0, int hi0)
	{
		// Hoare-style partition that swaps glyphChars and charGlyphs together so each char keeps
		// its glyph list.
		int lo = lo0;
		int hi = hi0;
		char mid;

		mid = glyphChars[(lo0 + hi0) / 2];
		while (lo <= hi)
		{
			while ((lo < hi0) && (glyphChars[lo] < mid))
				++lo;

			while ((hi > lo0) && (mid < glyphChars[hi]))
				--hi;

			if (lo <= hi)
			{
				char t = glyphChars[lo];
				short[] tt = charGlyphs[lo];
				glyphChars[lo] = glyphChars[hi];
				charGlyphs[lo] = charGlyphs[hi];
				glyphChars[hi] = t;
				charGlyphs[hi] = tt;
				++lo;
				--hi;
			}
		}

		if (lo0 < hi) quickSort(lo0, hi);
		if (lo < hi0) quickSort(lo, hi0);
	}

	/**
	 * Wrap string to desired number of pixels. Return array of size n, n is number of wrapped lines, values are start index, stop index and width
	 * of that line in pixels.
	 * 
	 * @param str Line to wrap.
	 * @param width Desired line length in pixels.
	 * @return short[][] short array of arrays of size 3 with wrapped information.
	 */
	public final short[][] wrapText(char[] str, int width)
	{
		Vector<short[]> _wrap = new Vector<short[]>();

		char cur_char = 0;
		// The state values only need to be distinct.
		final char State_Init = 48;
		final char State_Char = 67;
		final char State_Space = 83;
		final char State_Newline = 78;

		char State_Cur;
		char State_Last = State_Init;

		int pixels = 0;
		int start = 0, end = 0;
		int end_alt = 0;
		int end_alt_pixels = 0;

		boolean isStart = true;

		for (int i = 0; i < str.length; i++)
		{
			cur_char = str[i];
			switch (cur_char)
			{
				case ' ': // Whitespace.
					State_Cur = State_Space;
					if (State_Last == State_Char)
					{
						end = i - 1;
						// Remember where the last complete word ended and its width without the
						// trailing spacing. A line break falls back to that point.
						end_alt_pixels = pixels - letterSpacing;
					}
					pixels += spaceWidth + letterSpacing;
					break;

				case '\n': // Newline.
					State_Cur = State_Newline;
					end = i - 1;
					end_alt_pixels = pixels - letterSpacing;
					break;

				default:
					// Span.
					State_Cur = State_Char;

					if (isStart)
					{
						start = i;
						isStart = false;
					}

					// First letter of a word.
					if (State_Last == State_Space || State_Last == State_Newline)
						end_alt = i;

					pixels += charWidth(cur_char) + letterSpacing;
					break;
			}

			State_Last = State_Cur;

			// Save last end.
			if (i == (str.length - 1))
			{
				end = i;
				end_alt_pixels = pixels - letterSpacing;

				// We have a newline.
				State_Last = State_Newline;
			}

			// A line is emitted once the width is reached or a newline (or the end of text)
			// arrives. The emitted width is that of the last complete word, so it stays below
			// width unless a single word overflows. Example: width 20, letterSpacing 1, spaceWidth
			// 3 and 5-pixel chars turn "ab cd" into [0,1,11] and [3,4,11].
			if (pixels < width && State_Last != State_Newline) continue;

			short[] sub = new short[3];

			// A line with no chars stays {0,0,0}. Indices and widths are stored as short, so only
			// values up to 32767 fit.
			if (isStart == false)
			{
				sub[0] = (short)start;
				sub[1] = (short)end;
				sub[2] = (short)end_alt_pixels;
			}
			_wrap.addElement(sub);

			if (end_alt > end)
			{
				// Carry the started word over to the next line.
				start = end_alt;
				// Subtract the spaces between the previous word end and the carried word. This
				// assumes only spaces separate them.
				pixels -= (end_alt - end - 1) * (spaceWidth + letterSpacing);
			}
			else
			{
				// Next character starts a new line.
				isStart = true;
			}

			// Leaves pixels equal to the width of the carried part, or about 0 after a full break.
			pixels -= (end_alt_pixels + letterSpacing);
		}

		short[][] lines = new short[_wrap.size()][];
		Enumeration wrappedIt = _wrap.elements();
		for (int i = 0; i < lines.length; i++)
			lines[i] = (short[])wrappedIt.nextElement();
		return lines;
	}

	/**
	 * Measure entire char[].
	 * 
	 * @param str Message to measure in char[].
	 * @return int with summed width.
	 */
	private int measureChars(char[] str)
	{
		// The sum has no trailing letterSpacing, unlike the left-aligned drawChars result.
		if (str.length < 1) return 0;

		int width = charWidth(str[0]);
		for (int i = 1; i < str.length; i++)
			width += charWidth(str[i]) + letterSpacing;
		return width;
	}

	/**
	 * Get width of single char.
	 * 
	 * @param c Char to get width of.
	 * @return Width of c.
	 */
	private int charWidth(char c)
	{
		short[] cg = glyphFor(c, 0);
		if (cg == null)
		{
			// A space with no glyph uses spaceWidth, matching drawChar. Other unknown chars are 0
			// wide.
			if (c == ' ') return spaceWidth;
			return 0;
		}

		return cg[2];
	}

	/**
	 * Retrieve glyph for a character.
	 * 
	 * @param c Character to retrieve glyph representation of.
	 * @param idx Adjustment index.
	 * @return short[] glyph representation.
	 */
	private short[] glyphFor(char c, int idx)
	{
		int charPos = findGlyph(c, 0, glyphChars.length - 1);
		if (charPos == -1) return null;
		// idx selects among the char's glyphs, and index 0 is the one whose width drawChar uses.
		return glyphRects[charGlyphs[charPos][idx]];
	}

	/**
	 * Find glyph index for the given char by binary search; glyph chars must be sorted.
	 * 
	 * @param c Char to find index of.
	 * @param start Start index.
	 * @param end End index.
	 * @return int corresponding index or -1.
	 */
	private int findGlyph(char c, int start, int end)
	{
		// The range is inclusive at both ends. An empty range means the char is absent.
		if (end < start) return -1;

		int i = (start + end) / 2;
		if (glyphChars[i] == c) return i;
		if (c < glyphChars[i]) return findGlyph(c, start, i - 1);
		return findGlyph(c, i + 1, end);
	}

}
