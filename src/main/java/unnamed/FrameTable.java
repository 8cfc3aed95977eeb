/*
 * Holds five tables of per-frame widths and heights, one per animation index 0..4, each with a
 * current state that the width query uses as a 1-based frame number, plus a per-animation
 * multiplier. init must run first, because every static accessor indexes the shared instances and
 * frameOffsets arrays, and setState calls into host.
 */
package unnamed;

public final class FrameTable
{
	private int state;
	private short[][] frameData;
	private static FrameTable[] instances;
	private static int[] frameOffsets;
	public static BattleCanvas host;

	private FrameTable(short[][] data)
	{
		this.frameData = data;
		this.state = 1;
	}

	private int getFrameHeight(int frame)
	{
		// Frames are 1-based: frame 1 reads row 0, and column 1 holds the height.
		return this.frameData[frame - 1][1];
	}

	private static int getOffset(int anim)
	{
		return frameOffsets[anim];
	}

	public static void init(BattleCanvas host)
	{
		FrameTable.host = host;
		SpriteLibrary res = GameState.getInstance().resources;
		// Tables and multipliers are built only once; later init calls just reset every state to
		// 1.
		if (instances == null)
		{
			instances = new FrameTable[5];
			instances[0] = new FrameTable(((ShortGrid) res.getResource(1443)).cells);
			instances[3] = new FrameTable(((ShortGrid) res.getResource(1446)).cells);
			instances[1] = new FrameTable(((ShortGrid) res.getResource(1444)).cells);
			instances[2] = new FrameTable(((ShortGrid) res.getResource(1445)).cells);
			instances[4] = new FrameTable(((ShortGrid) res.getResource(1447)).cells);
		}
		for (int i = 0; i < instances.length; i++)
		{
			instances[i].state = 1;
		}
		if (frameOffsets == null)
		{
			frameOffsets = new int[5];
			short[][] dragonData = ((ShortGrid) res.getResource(1455)).cells;
			// Rows map to animations out of order; for example, animation 4 takes row 0.
			frameOffsets[0] = dragonData[2][0];
			frameOffsets[3] = dragonData[3][0];
			frameOffsets[1] = dragonData[1][0];
			frameOffsets[2] = dragonData[4][0];
			frameOffsets[4] = dragonData[0][0];
		}
	}

	public static int getOffsetSize(int anim, int frame)
	{
		int w = instances[anim].getFrameWidth(frame);
		int offset = getOffset(anim);
		// For example, a multiplier of 3 and a frame width of 16 give 48.
		return offset * w;
	}

	private int getFrameWidth(int frame)
	{
		return this.frameData[frame - 1][0];
	}

	public static int getWidthForState(int anim)
	{
		FrameTable inst = instances[anim];
		int state = getState(anim);
		return inst.getFrameWidth(state);
	}

	public static void setState(int anim, int val)
	{
		instances[anim].state = val;
		host.playerUnit.recomputeBase();
	}

	public static int getState(int anim)
	{
		return instances[anim].state;
	}

	public static int getFrameHeightAt(int anim, int frame)
	{
		return instances[anim].getFrameHeight(frame);
	}

	public static int getFrameCount(int anim)
	{
		return instances[anim].frameData.length;
	}
}
