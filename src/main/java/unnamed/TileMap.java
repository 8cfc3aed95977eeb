/*
 * Reads a byte-counted list of cell groups and answers count, value and draw requests by row,
 * wrapping the row index over the number of groups.
 */
package unnamed;

public class TileMap implements Loadable
{
	public CellGroup[] rows;

	/**
	 * Returns a new map and leaves the receiver's rows unchanged.
	 */
	public Loadable read(DataReader reader, int kind)
	{
		TileMap map = new TileMap();
		map.readRows(reader);
		return map;
	}

	public void readRows(DataReader reader)
	{
		int count = reader.readUnsignedByte();
		if (count > 0)
		{
			rows = new CellGroup[count];
			for (int i = 0; i < count; i++)
			{
				CellGroup group = new CellGroup();
				group.read(reader);
				rows[i] = group;
			}
		}
	}

	public void reset()
	{
		if (this.rows == null)
		{
			return;
		}
		for (int i = 0; i < this.rows.length; i++)
		{
			this.rows[i].release();
		}
		this.rows = null;
	}

	public final int getCellCount(int row)
	{
		if (this.rows == null)
		{
			return 0;
		}

		// A negative row returns 0 here, since % would keep its sign.
		if (row < 0 || this.rows.length == 0)
		{
			return 0;
		}

		int index = row % this.rows.length;
		return this.rows[index].getCellCount();
	}

	public final int getRowCount()
	{
		if (this.rows == null)
		{
			return 0;
		}
		return this.rows.length;
	}

	public final int getValue(int row, int column, int kind)
	{
		if (this.rows == null)
		{
			return 0;
		}

		if (row < 0 || this.rows.length == 0)
		{
			return 0;
		}

		int index = row % this.rows.length;
		// Only the row is wrapped; the column is passed to CellGroup.getValue as given.
		return rows[index].getValue(column, kind);
	}

	public final void draw(Painter g, int row, int index, int x, int y)
	{
		if (rows == null)
		{
			return;
		}
		if (row < 0 || rows.length == 0)
		{
			return;
		}
		int slot = row % rows.length;
		rows[slot].draw(g, index, x, y);
	}
}
