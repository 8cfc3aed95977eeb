/*
 * Thin wrapper over an LCDUI Graphics: each call forwards to graphics, which must be assigned
 * before any drawing, and drawString also applies the font held by currentFont.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter
{
	public Graphics graphics;
	public TextMetrics currentFont = null;

	public final void drawImage(GameImage image, int x, int y, int anchor)
	{
		// Draws the wrapped Image, so the GameImage must hold a successfully loaded image.
		graphics.drawImage(image.image, x, y, anchor);
	}

	public final void drawRegion(GameImage image, int x, int y, int w, int h, int flip, int destX, int destY, int anchor)
	{
		graphics.drawRegion(image.image, x, y, w, h, flip, destX, destY, anchor);
	}

	public final void setRgbColor(int red, int green, int blue)
	{
		graphics.setColor(red, green, blue);
	}

	public final void setColor(int color)
	{
		graphics.setColor(color);
	}

	public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public final void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public final int getClipX()
	{
		return graphics.getClipX();
	}

	public final int getClipY()
	{
		return graphics.getClipY();
	}

	public final int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	public final int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	public final void translate(int dx, int dy)
	{
		graphics.translate(dx, dy);
	}

	public final void drawString(String str, int x, int y)
	{
		// The font is set again on each call, so currentFont must be non-null and set to the
		// wanted metrics first.
		graphics.setFont(this.currentFont.font);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner of the
		// text.
		graphics.drawString(str, x, y, 20);
	}
}
