/*
 * A sprite frame variant whose read also builds the shared CRC table on first use. In byte mode it
 * keeps the raw PNG bytes and sets flag to 1; when loading a numbered ".png" file it sets flag to
 * 0. read returns a new frame rather than filling this one, and returns null after printing any
 * exception.
 */
package unnamed;

public final class PngSpriteFrame extends SpriteFrame
{
	private byte[] pngData;

	public final void reset()
	{
		super.reset();
		this.pngData = null;
	}

	public final Loadable read(DataReader dis, int length)
	{
		SpriteLibrary res = SpriteLibrary.getInstance();
		PngSpriteFrame frame = new PngSpriteFrame();
		if (res.crcTable == null)
		{
			initCrcTable();
		}
		try
		{
			if (SpriteFrame.pngMode)
			{	
				short resId = dis.readShort();
				frame.image = GameImage.load("/" + resId + ".png");
				frame.flag = 0;
			}
			else
			{
				frame.pngData = new byte[length];
				dis.readFully(frame.pngData);

				frame.image = GameImage.loadFromBytes(0, frame.pngData, 0, length);
				frame.flag = 1;
			}
			"MutablePNGImage load:".concat(String.valueOf(frame.flag));
			return frame;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private static void initCrcTable()
	{
		SpriteLibrary res = SpriteLibrary.getInstance();
		res.crcTable = new long[256];
		for (int n = 0; n < 256; n++)
		{
			long c = n;
			for (int k = 0; k < 8; k++)
			{
				if ((c & 1L) == 1L)
				{
					// Builds the reflected CRC-32 table with polynomial 0xEDB88320; entry n is the
					// value after 8 shift steps of n.
					c = (c >> 1) ^ 0xEDB88320L;
				}
				else
				{
					c >>= 1;
				}
				res.crcTable[n] = c;
			}
		}
	}
}
