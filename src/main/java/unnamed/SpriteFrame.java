/*
 * Wraps one GameImage. read builds a new frame, either from a short number naming "/<n>.png" when
 * pngMode is set or from length raw bytes, and drawFrame draws it at x, y with anchor 20.
 */
package unnamed;

public class SpriteFrame implements Loader
{
	public GameImage image;
	public byte flag;
	public static boolean pngMode = false;

	public void reset()
	{
		this.image = null;
	}

	public final void drawFrame(Painter g, int x, int y, int flip)
	{
		// A positive flip draws the whole image through drawRegion with that transform; zero or
		// negative draws it plainly.
		if (flip > 0)
		{
			g.drawRegion(this.image, 0, 0, getWidth(), getHeight(), flip, x, y, 20);
		}
		else
		{
			g.drawImage(this.image, x, y, 20);
		}
	}

	public final int getHeight()
	{
		return this.image.getHeight();
	}

	public final int getWidth()
	{
		return this.image.getWidth();
	}

	public Loadable read(DataReader dis, int length)
	{
		SpriteFrame frame = new SpriteFrame();

		if (SpriteFrame.pngMode)
		{	
			short resId = dis.readShort();
			frame.image = GameImage.load("/" + resId + ".png");
		}
		else
		{
			byte[] fileData = new byte[length];
			dis.readFully(fileData);
			frame.image = GameImage.loadFromBytes(0, fileData, 0, length);
		}
		frame.flag = 0;
		return frame;
	}
}
