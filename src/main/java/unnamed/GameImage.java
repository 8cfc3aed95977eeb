/*
 * Wraps an LCDUI Image decoded either from a resource path or from a byte range.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameImage
{
	public Image image;

	public static GameImage load(String path)
	{
		GameImage img = new GameImage();
		try
		{
			// On failure the exception is dropped and image stays null.
			img.image = Image.createImage(path);
		} 
		catch (Exception ex) 
		{
		}
		return img;
	}

	public static GameImage loadFromBytes(int type, byte[] data, int offset, int length)
	{
		GameImage img = new GameImage();
		switch (type)
		{
			// Only type 0 decodes; any other type returns a wrapper whose image is null.
			case 0:
				img.image = Image.createImage(data, offset, length);
				break;
		}
		return img;
	}

	public final int getWidth()
	{
		return image.getWidth();
	}

	public final int getHeight()
	{
		return image.getHeight();
	}
}
