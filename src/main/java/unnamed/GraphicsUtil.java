/*
 * Static helpers for big-endian byte packing, a variable-length short reader, nine-slice box
 * drawing, text wrapping at '|' breaks and anchored string drawing. The box drawer and the string
 * drawer go through a Painter. wrapText calls findLineBreak once per line and resumes at the
 * offset it returns.
 */
package unnamed;

import java.util.Vector;

public final class GraphicsUtil
{
	private GraphicsUtil()
	{
	}

	public static short readVarShort(DataReader dis)
	{
		short value = (short) dis.readByte();
		// A non-negative first byte is the whole value (0..127). Otherwise a second byte follows.
		// If bit 0x40 is clear, the first byte is masked to 0x7F, so bytes 0x81 0x02 give 258. If
		// the bit is set, the sign-extended byte keeps the high bits, so 0xC1 0x02 give -16126.
		if (value < 0)
		{
			int carry;
			if ((value & 0x40) == 0)
			{
				carry = value & 0x7F;
			}
			else
			{
				carry = value;
			}
			value = (short) (carry << 8 | (short) dis.readByte() & 0xFF);
		}
		return value;
	}

	public static void writeInt(int value, byte[] image, int offset)
	{
		// Stores the most significant byte first, so 0x01020304 becomes bytes 01 02 03 04; readInt
		// reverses this.
		image[offset + 3] = (byte) (value & 0xFF);
		image[offset + 2] = (byte) ((value & 0xFF00) >> 8);
		image[offset + 1] = (byte) ((value & 0xFF0000) >> 16);
		image[offset + 0] = (byte) ((value & 0xFF000000) >> 24);
	}

	public static int readInt(byte[] image, int offset)
	{
		int value = 0;
		value |= (image[offset] & 0xFF) << 24;
		value |= (image[offset + 1] & 0xFF) << 16;
		value |= (image[offset + 2] & 0xFF) << 8;
		value |= image[offset + 3] & 0xFF;
		return value;
	}

	public static void writeShort(short value, byte[] image, int offset)
	{
		image[offset + 1] = (byte) (value & 0xFF);
		image[offset + 0] = (byte) ((value & 0xFF00) >> 8);
	}

	public static short readShort(byte[] image, int offset)
	{
		// The result is signed, so bytes FF FE read as -2.
		short value = 0;
		value |= (image[offset + 0] & 0xFF) << 8;
		value |= image[offset + 1] & 0xFF;
		return value;
	}

	/**
	 * The box's tiles come from resource index, chosen by position. Frames 0..3 are the corners, 4
	 * and 5 the top and bottom edges, 6 and 7 the left and right edges, and 8 the fill. tw and th
	 * are the tile size. With bg set, full tiles the fill over the whole rectangle; otherwise only
	 * the interior is filled.
	 */
	public static void drawNineSlice(Painter g, int x, int y, int w, int h, int index, int tw, int th, boolean bg, boolean full)
	{
		SpriteLibrary res = SpriteLibrary.getInstance();
		int cx = 0;
		int cy = 0;
		if (bg)
		{
			int bx = 0;
			int by = 0;
			if (full)
			{
				g.setClip(x + 0, y + 0, w, h);

				bx = 0;
				for (; bx < w; bx += tw)
				{
					by = full ? 0 : th;
					for (; by < h; by += th)
					{
						res.drawResource(g, index, 8, 0, x + bx, y + by);
					}
				}
			}
			else
			{
				bx = tw;
				by = th;
				// The clip cuts off the last fill tile where w - 2*tw is not a multiple of tw.
				g.setClip(x + bx, y + by, w - tw * 2, h - th * 2);

				for (bx = tw; bx < w - tw; bx += tw)
				{
					for (by = th; by < h - th; by += th)
					{
						res.drawResource(g, index, 8, 0, x + bx, y + by);
					}
				}
			}
		}
		int offsetX = tw;
		// Each edge run is clipped to the span between the corners, so a partial last tile does
		// not spill under a corner.
		g.setClip(x + offsetX, y, w - tw * 2, th);
		for (; offsetX < w - tw; offsetX += tw)
		{
			res.drawResource(g, index, 4, 0, x + offsetX, y);
		}
		offsetX = tw;
		g.setClip(x + offsetX, y + h - th, w - tw * 2, th);
		for (; offsetX < w - tw; offsetX += tw)
		{
			res.drawResource(g, index, 5, 0, x + offsetX, y + h - th);
		}
		int offsetY = th;
		g.setClip(x, y + offsetY, tw, h - th * 2);
		for (; offsetY < h - th; offsetY += th)
		{
			res.drawResource(g, index, 6, 0, x, y + offsetY);
		}
		offsetY = th;
		g.setClip(x + w - tw, y + offsetY, tw, h - th * 2);
		for (; offsetY < h - th; offsetY += th)
		{
			res.drawResource(g, index, 7, 0, x + w - tw, y + offsetY);
		}
		// The clip is reset to the full screen so the corners, drawn last, sit on top of the
		// edges.
		g.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);

		res.drawResource(g, index, 0, 0, x + 0, y + 0);

		res.drawResource(g, index, 1, 0, x + w - tw, y + 0);

		res.drawResource(g, index, 2, 0, x + 0, y + h - th);

		res.drawResource(g, index, 3, 0, x + w - tw, y + h - th);
	}

	public static final String[] wrapText(String text, int width, TextMetrics font)
	{
		Vector lines = new Vector();
		int wrapPos = 0;
		while (wrapPos < text.length())
		{
			int splitPos = wrapPos;
			// Skips leading spaces. A '|' that directly follows a skipped space is skipped too.
			while (splitPos < text.length() && text.charAt(splitPos) == ' ')
			{
				++splitPos;
				if (splitPos >= text.length())
				{
					break;
				}
				if (text.charAt(splitPos) == '|')
				{
					++splitPos;
				}
			}
       
			wrapPos = findLineBreak(text, splitPos, width, font);
			lines.addElement(text.substring(splitPos, wrapPos));
			// Consumes the '|' that ended the line so the next line does not start with it.
			if (wrapPos < text.length() && text.charAt(wrapPos) == '|')
			{
				++wrapPos;
			}
		}
		String[] resultLines = new String[lines.size()];
		for (int lineIndex = 0; lineIndex < resultLines.length; ++lineIndex)
		{
			resultLines[lineIndex] = (String) lines.elementAt(lineIndex);
		}
		return resultLines;
	}

	private static int findLineBreak(String text, int startPos, int maxWidth, TextMetrics font)
	{
		int lineEnd = startPos;
		int firstBreak = text.indexOf('|', startPos);
    
		// Scanning starts at the count of reference-glyph widths that fit. For width 100 and a
		// glyph 12 wide, it first tries startPos + 9, then grows until the measured width reaches
		// maxWidth; the step back then keeps the last fitting end.
		int wrapPoint = maxWidth / font.getWidth("\u4e2d") + lineEnd + 1;
		for (; wrapPoint <= text.length() && 
			font.getWidth(text, startPos, wrapPoint - startPos) < maxWidth; 
			++wrapPoint);
    
		--wrapPoint;
		// An earlier '|' takes precedence over the width limit; otherwise the end is capped at the
		// text length.
		if (firstBreak != -1 && firstBreak < wrapPoint)
		{
			wrapPoint = firstBreak;
		}
		else if (text.length() < wrapPoint)
		{
			wrapPoint = text.length();
		}
		lineEnd = wrapPoint;
		return lineEnd;
	}

	public static void drawAlignedString(Painter g, String s, int x, int y, int anchor)
	{
		if (s == null)
		{
			return;
		}

		if (g.currentFont == null)
		{
			g.drawString(s, x, y);
			return;
		}

		// Anchor bit 1 centres and bit 8 right-aligns by shifting x left. Any other combination of
		// bits 1, 4 and 8 leaves x unchanged. Likewise, 2 and 32 shift y up by half or all of the
		// font height.
		switch (anchor & 0xD)
		{
			case 1:
				x -= g.currentFont.getWidth(s) / 2;
				break;
			case 8:
				x -= g.currentFont.getWidth(s);
				break;
		}

		switch (anchor & 0x32)
		{
			case 2:
				y -= g.currentFont.getHeight() / 2;
				break;
			case 32:
				y -= g.currentFont.getHeight();
				break;
		}

		// A negative fontId uses the Painter's own drawString; otherwise the font's bitmap font
		// draws the text.
		if (g.currentFont.fontId < 0)
		{
			g.drawString(s, x, y);
		}
		else
		{
			g.currentFont.bitmapFont.drawString(g, x, y, s);
		}
	}
}
