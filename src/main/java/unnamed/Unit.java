/*
 * Tracks a combatant's current and maximum values at index 0 (hit points, stored times ten), 1
 * (attack) and 2 (a derived value), and passes other stat queries to its Creature. Hit-point
 * changes are queued through addPendingChange and drained one step per applyPendingChange call, so
 * they take effect gradually.
 */
package unnamed;

public final class Unit implements Stats
{
	private Creature stats;
	private int[] current;
	private int[] maximum;
	private int timer;
	public int id;
	public int pendingDelta;
	public int step;
	public int barLength;

	private Unit(Creature creature)
	{
		this.pendingDelta = 0;
		this.stats = creature;
	}

	public static Unit create(int index, Creature creature, short[][] table)
	{
		Unit unit = new Unit(creature);
		unit.load(table[index]);
		// Needs maximum loaded first, because computeMax reads maximum[2].
		unit.current[2] = unit.computeMax();
		unit.current[0] = unit.maximum[0];
		unit.id = index;
		return unit;
	}

	private void load(short[] data)
	{
		this.current = new int[10];
		this.maximum = new int[10];
		copyShorts(data, this.maximum);
		// Hit points are kept at ten times the table value, so 35 becomes 350; current copies
		// this, so a new unit starts at full hit points.
		this.maximum[0] *= 10;
		copyInts(this.maximum, this.current);
	}

	private static final void copyShorts(short[] src, int[] dst)
	{
		int min = Math.min(src.length, dst.length);
		for (int i = 0; i < min; i++)
		{
			dst[i] = src[i];
		}
	}

	private static final void copyInts(int[] src, int[] dst)
	{
		int min = Math.min(src.length, dst.length);
		for (int i = 0; i < min; i++)
		{
			dst[i] = src[i];
		}
	}

	public final int getHp()
	{
		return this.current[0];
	}

	public final int getBaseHp()
	{
		return this.maximum[0];
	}

	public final void addPendingChange(int delta)
	{
		this.pendingDelta += delta;
		// Sizes each step to about one 66th of base hit points, whatever the total: base 660 and
		// pending -200 give factor 20 and step -10. If |pending| * 66 is below base, the whole
		// change is one step; a very small base can give step 0, which is forced to plus or minus
		// 1.
		int factor = Math.abs(this.pendingDelta) * 66 / getBaseHp();
		this.step = (factor > 0) ? (this.pendingDelta / factor) : this.pendingDelta;
		if (this.step == 0)
		{
			if (this.pendingDelta > 0)
			{
				this.step = 1;
			}
			else if (this.pendingDelta < 0)
			{
				this.step = -1;
			}
		}
	}


	public final void adjustValue(int delta)
	{
		this.current[0] += delta;
		int max = getBaseHp();
		if (this.current[0] > max)
		{
			this.current[0] = max;
		}
		else if (this.current[0] < 0)
		{
			this.current[0] = 0;
		}
	}

	public final int getPendingChange()
	{
		return this.pendingDelta;
	}

	public final int getBonus()
	{
		return this.stats.getBonus();
	}

	public final int getMaxValue()
	{
		return this.stats.getMaxValue();
	}

	public final void addBonus(int bonus)
	{
		this.stats.addBonus(bonus);
	}

	public final int getLevelProgress()
	{
		return this.stats.getLevelProgress();
	}

	public final int getTime()
	{
		return this.stats.getTime();
	}

	public final int getAttack()
	{
		return this.current[1];
	}

	private int getMaximumAttack()
	{
		return this.maximum[1];
	}

	public final int getCondition()
	{
		return this.stats.getCondition();
	}

	public final void clearChanges()
	{
		this.step = 0;
		this.pendingDelta = 0;
	}

	public final void applyPendingChange()
	{
		// The Creature's own pending change is applied first, then current hit points are clamped
		// into 0..base before the queue drains.
		this.stats.applyPendingChange();

		int max = getBaseHp();
		if (this.current[0] > max)
		{
			this.current[0] = max;
		}
		else if (this.current[0] < 0)
		{
			this.current[0] = 0;
		}

		if (this.pendingDelta != 0)
		{
			// The last step takes whatever remains: pending -25 with step -10 goes -10, -10, then
			// -5.
			if (Math.abs(this.pendingDelta) <= Math.abs(this.step))
			{
				this.current[0] += this.pendingDelta;
				this.pendingDelta = 0;
				this.step = 0;
			}
			else
			{
				this.current[0] += this.step;
				this.pendingDelta -= this.step;
			}
			int clamp = getBaseHp();

			// Reaching either bound drops any change still pending.
			if (this.current[0] > clamp)
			{
				this.current[0] = clamp;
				this.pendingDelta = 0;
				this.step = 0;
			}
			else if (this.current[0] < 0)
			{
				this.current[0] = 0;
				this.pendingDelta = 0;
				this.step = 0;
			}
		}

		// When the countdown reaches 0 from a positive value, current[2] is recomputed.
		if (this.timer > 0)
		{
			this.timer--;
			if (this.timer == 0)
			{
				this.current[2] = computeMax();
			}
		}
	}

	public final int computeMax()
	{
		// Scales the result of Creature.computeExpForStep by maximum[2] / 100, so a value of 50
		// halves it.
		return this.maximum[2] * Creature.computeExpForStep(this.stats.getFifthBaseValue(), 0) / 100;
	}

	public final void incrementPp(int level)
	{
		this.stats.incrementPp(level);
	}

	public final int getMovePpOrDefault(int moveId)
	{
		return this.stats.getMovePpOrDefault(moveId);
	}

	public final void recalculate()
	{
		int maxAttack = getMaximumAttack();
		// Attack scales with remaining hit points but never drops below half: a maximum of 40 at
		// 100 of 400 hit points gives max(20, 10) = 20.
		this.current[1] = Math.max(maxAttack / 2, maxAttack * getHp() / getBaseHp());
		this.barLength = Creature.computeNeededExp(computeMax());
	}

	public final int getNextLevelExp()
	{
		return this.barLength;
	}

	public final int getStatusCode()
	{
		return this.id;
	}

	public final void setStatusCode(int code)
	{
		this.id = code;
	}

	public final void applyFrame(int hp, int levelProgress, int time, int[] moves)
	{
		this.current[0] = hp;
		// The Creature is restored with its own hit points; the hp argument only sets this unit's
		// value.
		this.stats.restore(this.stats.getHp(), levelProgress, time, moves);
	}

	public final void save(BattleCanvas canvas)
	{
		this.stats.copyTo(canvas);
		canvas.savedHp = getHp();
	}

	public final void growBonus()
	{
		this.stats.growBonus();
	}
}
