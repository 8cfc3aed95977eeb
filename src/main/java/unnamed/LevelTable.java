/*
 * Builds int threshold tables from short grids in the shared resource library; init must run
 * before getTable.
 */
package unnamed;

public final class LevelTable
{
	public int[][] thresholds;
	private static LevelTable[] tables;

	public static void init()
	{
		SpriteLibrary library = GameState.getInstance().resources;
		tables = new LevelTable[9];
		// Of the nine slots, only the first three are filled, from resources 1451 to 1453.
		for (int i = 0; i < 3; i++)
		{
			tables[i] = new LevelTable(((ShortGrid) library.getResource(1451 + i)).cells);
		}
	}

	public static LevelTable getTable()
	{
		return tables[2];
	}

	private LevelTable(short[][] grid)
	{
		thresholds = new int[grid.length][grid[0].length];
		for (int i = 0; i < grid.length; i++)
		{
			Creature.copyToInts(grid[i], thresholds[i]);
		}
	}

	public final int indexFor(int value)
	{
		int index = 0;
		// Expects column 1 to ascend: with values 0, 100 and 250, an input of 120 gives 2 and an
		// input of 300 gives 3, the row count.
		while (index < this.thresholds.length && this.thresholds[index][1] <= value)
		{
			index++;
		}
		return index;
	}

	public final int getValue(int index)
	{
		if (index >= this.thresholds.length)
		{
			// Clamping makes the past-the-end result of indexFor read the last row.
			index = this.thresholds.length - 1;
		}
		return this.thresholds[index][1];
	}

	public final int getCount()
	{
		return this.thresholds.length;
	}
}
