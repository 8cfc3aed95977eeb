/*
 * Holds sprite layers read from a byte-counted stream and forwards size queries and drawing to one
 * chosen layer; before read, every query returns 0 and draw does nothing.
 */
package unnamed;

public final class CellGroup
{
	public SpriteLayer[] cells;

	public final void read(DataReader reader)
	{
		int count = reader.readUnsignedByte();
		if (count > 0)
		{
			cells = new SpriteLayer[count];
			for (int i = 0; i < count; i++)
			{
				SpriteLayer entry = new SpriteLayer();
				entry.loadEntries(reader);
				cells[i] = entry;
			}
		}
	}

	public final void release()
	{
		if (cells == null)
		{
			return;
		}
		for (int i = 0; i < cells.length; i++)
		{
			cells[i].release();
		}
		cells = null;
	}

	public final int getCellCount()
	{
		if (cells == null)
		{
			return 0;
		}
		return cells.length;
	}

	/**
	 * The index is used as given, so it must lie in 0..length-1.
	 */
	public final int getValue(int index, int kind)
	{
		if (cells == null || cells.length == 0)
		{
			return 0;
		}
		return cells[index].getExtent(kind);
	}

	public final void draw(Painter painter, int index, int x, int y)
	{
		if (cells == null || cells.length == 0)
		{
			return;
		}
		// Wraps the index, so index 7 with 3 cells draws cell 1; the index must not be negative,
		// since % keeps the sign.
		int slot = index % cells.length;
		cells[slot].draw(painter, x, y);
	}
}
