/*
 * Measures text with either the small system font or a bitmap font, chosen by the sign of fontId.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextMetrics
{
	public BitmapFont bitmapFont;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Starts at 0, so the bitmap font is used until setMode is given a negative mode.
	 */
	public int fontId;

	public TextMetrics()
	{
		bitmapFont = new BitmapFont();
	}

	public final void setMode(int mode)
	{
		// A negative mode switches to the system font and leaves the bitmap font's id unchanged.
		fontId = mode;
		if (mode < 0)
		{
			return;
		}
		bitmapFont.fontId = mode;
	}

	public final int getHeight()
	{
		if (fontId < 0)
		{
			return font.getHeight();
		}
		return bitmapFont.getLineHeight();
	}

	public final int getWidth(String str)
	{
		if (fontId < 0)
		{
			return font.stringWidth(str);
		}
		return bitmapFont.getStringWidth(str);
	}

	public final int getWidth(String str, int offset, int len)
	{
		if (fontId < 0)
		{
			return font.substringWidth(str, offset, len);
		}
		return bitmapFont.getStringWidth(str, offset, len);
	}
}
