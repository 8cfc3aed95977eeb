/*
 * Loads a layered tile grid, cloning each cell from the tile templates held in SpriteLibrary, and
 * marks each resource id it references as requested there. setTileSet must fill the templates
 * before any read.
 */
package unnamed;

public final class MapLayer implements Loadable
{
	public ValueBox[][][] tiles;
	private short mapId;
	private byte[] extra;

	public final Loadable read(DataReader reader, int id)
	{
		// A failed read logs the exception and returns the partly filled instance rather than
		// null.
		MapLayer spm = null;
		try
		{
			spm = new MapLayer();
			spm.readMap(reader);
			// After the grid comes a byte count of further resource ids to request.
			int count = reader.readUnsignedByte();
                        for (int i =0; i < count; i++)
                        {
                          SpriteLibrary.getInstance().markRequested(reader.readShort());
                        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return spm;
	}

	public final void reset()
	{
	}

	private void readMap(DataReader reader)
	{
		SpriteLibrary library = SpriteLibrary.getInstance();
		this.mapId = reader.readShort();
		if (this.mapId >= 0)
		{
			library.markRequested(this.mapId);
		}

		int xSize = reader.readUnsignedByte();
		int ySize = reader.readUnsignedByte();
		int extraLength = reader.readUnsignedByte();
		if (extraLength > 0)
		{
			this.extra = new byte[extraLength];
			reader.readFully(this.extra);
		}
		int layerCount = reader.readUnsignedByte();
		// Indexed [layer][x][y]; the loops below read y innermost, so the stream stores each
		// column's cells in one run.
		this.tiles = new ValueBox[layerCount][xSize][ySize];

		for (int layer = 0; layer < layerCount; layer++)
		{
			for (int x = 0; x < xSize; x++)
			{
				for (int y = 0; y < ySize; y++)
				{
					int tileIndex = reader.readUnsignedByte();
					// 127 marks an empty cell, which stays null and has no values following it.
					if (tileIndex != 127)
					{
						ValueBox tileRef = library.tileSet[tileIndex];	
						// Each cell is a fresh copy of its template and is read with as many
						// shorts as that template holds.
						ValueBox curTile = tileRef.create();
						tiles[layer][x][y] = curTile;

						int valueCount = curTile.getSize();
						for (int i = 0; i < valueCount; i++)
						{
							short value = reader.readShort();
							curTile.set(i, value);
						}
					}
				}
			}
		}
	}

	public static void setTileSet(ValueBox[] boxes)
	{
		SpriteLibrary library;
		library = SpriteLibrary.getInstance();
		library.tileSet = boxes;
	}
}
