/*
 * Models a creature whose stats sit in two parallel int arrays: baseValues holds the reference
 * values and currentValues the live ones, both addressed by fixed indices that the getters name (0
 * hit points, 1 bonus, 2 attack, 3 base experience, 5 experience, 6 condition, 7 level progress, 8
 * time). The fromShorts, fromStats and fromGrid factories fill these arrays in different ways, and
 * base stats come from linear formulas over BattleCanvas.mapTable or a loaded grid. Hit-point
 * changes are queued with addPendingChange and applied one step per applyPendingChange call.
 * Experience rolls over into new values through computeNextThreshold.
 */
package unnamed;

public final class Creature implements Stats {
	public int statusCode;
	/**
	 * Live stat values, indexed like baseValues; fromStats sizes this array to its input, while
	 * fromShorts and fromGrid give it nine slots, and the getters read indices up to 8.
	 */
	private int[] currentValues;
    public int level = 1;
	/**
	 * Reference values that restoreHp, recalculateStats and the countdown in applyPendingChange
	 * copy back into currentValues.
	 */
	private int[] baseValues;
	/**
	 * Three level tables set up by initMoves; only slot 2 is read, by getMoveLimit.
	 */
	private LevelTable[] moves;
  /**
   * Per-slot counters, three entries after initMoves; restore and copyTo move them from and to
   * BattleCanvas fields.
   */
  private int[] movePp;
  /**
   * Five per-stat additions that recomputeBase feeds into computeBaseStat; only fromStats
   * allocates this array.
   */
  private int[] effortValues;

  // constants
	private static final int[] statOrder = { 4, 1, 0, 3, 2 };

    /**
     * Hit-point change still to be applied; a positive value raises hit points, and
     * applyPendingChange drains it by stepChange per call.
     */
    public int pendingChange = 0;
    public int stepChange = 0;
    /**
     * Counts the growBonus calls that actually added a bonus.
     */
    public int battleCount;
    /**
     * When set above zero, applyPendingChange decrements it once per call and restores
     * currentValues[3] from baseValues[3] when it reaches zero.
     */
    public int pendingCountdown;
    public int nextLevelExp = 0;

  	/**
  	 * The constructor is private, so only the static factories create instances, and each factory
  	 * decides which arrays exist.
  	 */
  	private Creature() { }

	/**
	 * Widens each short to int, copying only as many entries as the shorter array holds, so extra
	 * source or target entries are left untouched.
	 */
	public static final void copyToInts(short[] shortValues, int[] intsToCopyTo) {
		for (int i = 0, n = Math.min(shortValues.length, intsToCopyTo.length); i < n; i++) {
			intsToCopyTo[i] = shortValues[i]; }
	}

	/**
	 * Follows the same length rule as copyToInts: it copies min(src.length, dest.length) entries
	 * and leaves the rest of dest as it was.
	 */
	private static void copyInts(int[] src, int[] dest) {
		for (int i = 0, n = Math.min(src.length, dest.length); i < n; i++) {
			dest[i] = src[i]; }
	}

    /**
     * Base and current values both start as the given shorts, with currentValues fixed at nine
     * slots; effort values, moves and pp are not allocated here.
     */
    public static Creature fromShorts(final short[] values) {
		final Creature p = new Creature();
		p.baseValues = new int[values.length];
        p.currentValues = new int[9];
    	copyToInts(values, p.baseValues);
    	copyToInts(values, p.currentValues);
		return p; }

    public static Creature fromStats(final short[] baseValues) {
		final Creature player = new Creature();
    	player.baseValues = new int[baseValues.length];
      player.currentValues = new int[baseValues.length];
      player.effortValues = new int[5];
    	copyToInts(baseValues, player.baseValues);
      // Effort starts at zero, so the first five base values are overwritten from mapTable and the
      // given shorts survive only from index 5 onward.
      player.recomputeBase();
    	copyInts(player.baseValues, player.currentValues);
    	// This call runs twice with the base hp, so pendingChange starts at twice the base hp;
    	// applyPendingChange caps hit points at base hp and then clears the remainder.
    	player.addPendingChange(player.getBaseHp());
      player.currentValues[2] = player.getBaseAttack();
      player.addPendingChange(player.getBaseHp());
    	player.initMoves();
    	player.currentValues[6] = 2;
    	return player; }

    /**
     * Sets live hit points back to the base value without touching pendingChange or stepChange.
     */
    public final void restoreHp() {
    	this.currentValues[0] = this.getBaseHp(); }

  	/**
  	 * The pp slots start at zero, so getMoveLimit first asks the slot-2 table for indexFor(0).
  	 */
  	private void initMoves() {
		//initialize player moves array
		this.movePp = new int[3];
    this.moves = new LevelTable[3];
    this.moves[0] = LevelTable.getTable();
    this.moves[1] = LevelTable.getTable();
		(this.moves)[2] = LevelTable.getTable();
    level = 3; }

  /**
   * For each effort slot i, base value i becomes computeBaseStat(i, effort i +
   * FrameTable.getWidthForState(statOrder[i])), where statOrder maps slot 0 to state 4, slot 1 to
   * state 1, and so on. Base values beyond the effort length are left alone, and the method
   * requires effortValues, which only fromStats allocates.
   */
  public final void recomputeBase() {
		for (int i = 0; i < effortValues.length; i++) {
    	this.baseValues[i] = computeBaseStat(i, effortValues[i] +
			FrameTable.getWidthForState(statOrder[i])); } }

    /**
     * Builds nine stats as grid[0][i] * levelValue + grid[1][i]; for example slope 3, offset 10
     * and level 5 give 25. The grid needs two rows of at least nine columns.
     */
    public static Creature fromGrid(final int levelValue, final short[][] grid) {
		final Creature p = new Creature();
    	p.baseValues = new int[9];
    	p.currentValues = new int[9];

    	for (int i = 0; i < 9; ++i) {
      	// compute the base stat and set base value to it
      	p.baseValues[i] = computeStat(i, levelValue, grid); }

    	copyInts(p.baseValues, p.currentValues);
      // Both updates read experience (index 5) from the copied values, so they must run after
      // copyInts.
      p.updateLevelCap();
      p.updateCapacity();
    	return p; }

  	/**
  	 * Sets level progress to half the next threshold plus one; for experience 4 the threshold is
  	 * 16 + 73 = 89, so progress becomes 44 + 1 = 45.
  	 */
  	private void updateLevelCap() {
		int value;
		int threshold;
		value = this.getExperience();
		threshold = computeNextThreshold(value);
		value = threshold / 2 + 1;
		this.currentValues[7] = value; }

  	/**
  	 * The time value becomes experience times 15, so 4 gives 60; only currentValues changes, so
  	 * baseValues[8] keeps the grid value.
  	 */
  	private void updateCapacity() {
	    int experience;
	    experience = this.getExperience();
		this.currentValues[8] = experience * 15; }

    private static final int computeStat(final int valuePos, final int levelValue,
                                         final short[][] gridValues) {
		// simple linear function, y=m*x+b with m from the first row and b from the second
		return gridValues[0][valuePos] * levelValue + gridValues[1][valuePos];
	}

    /**
     * Static counterpart of one recomputeBase step: baseValue serves as the slot index into
     * statOrder and mapTable, and levelValue as the effort added to the frame-table width.
     */
    public static int computeStatValue(final int baseValue, final int levelValue) {
        return computeBaseStat(baseValue, levelValue +
								FrameTable.getWidthForState(Creature.statOrder[baseValue])); }

  	public final int getEffort(final int effortPos) {
    	return this.effortValues[effortPos]; }

  	/**
  	 * value selects the mapTable row (slope in column 0, offset in column 1) and stat is the x;
  	 * for example row {2, 5} with stat 10 gives 25.
  	 */
  	private static int computeBaseStat(final int value, final int stat) {
		// linear function, y=m*x+b
		return BattleCanvas.mapTable[value][0] * stat + BattleCanvas.mapTable[value][1]; }

    /**
     * Adds exp to level progress. Then, while progress reaches the threshold for the current
     * experience, it raises experience by one, mirrors it into baseValues[5] and subtracts that
     * threshold. Example: experience 2 and progress 70 plus a gain of 40 give 110 ≥ 77, so
     * experience becomes 3 and progress 33; 33 < 82 stops the loop and the method returns 1.
     */
    public final int gainExperience(int exp) {
        int levelsGained = 0;
        this.currentValues[7] += exp;

		while (this.currentValues[7] >= computeNextThreshold(this.getExperience())) {
	      	// subtract the threshold from the progress
	    	exp = computeNextThreshold(this.getExperience());
	    	++this.currentValues[5];
	    	// Mirroring into baseValues keeps the new experience when recalculateStats later
	    	// copies base to current.
	    	this.baseValues[5] = this.currentValues[5];
	    	this.currentValues[7] -= exp;
	    	++levelsGained; }

    	return levelsGained; }

    public final void incrementPp(final int ppSlot) {
    	// increments ppSlot
		this.movePp[ppSlot] += 1; }

    /**
     * Only the upper bound of getMaxValue is enforced; a negative addValue can take the bonus
     * below zero.
     */
    public final void addBonus(final int addValue) {
    	this.currentValues[1] += addValue;
		int maxValue = this.getMaxValue();

		// if the bonus value is above the max value, set it to the max value
    	if(this.currentValues[1] > maxValue) {
        	this.currentValues[1] = maxValue; } }

    /**
     * Accumulates the change and derives a per-call step. stepsNeeded is |pending| * 66 / base hp,
     * and the step is pending / stepsNeeded, or the whole pending amount when stepsNeeded is 0,
     * never 0 while something is pending. Example: base hp 200 and pending 30 give 9 steps of 3;
     * pending -50 with base hp 100 gives 33 steps and a step of -1. Base hp must be non-zero or
     * the division throws ArithmeticException.
     */
    public final void addPendingChange(final int pendingChange) {
    	this.pendingChange += pendingChange;
    	this.stepChange = this.pendingChange / 10;
    	int stepsNeeded = 0;
    	if((stepsNeeded = Math.abs(this.pendingChange) * 66 /
			this.getBaseHp()) > 0) {
	    	this.stepChange = this.pendingChange /
				stepsNeeded; }
	    	else {
	    		this.stepChange = this.pendingChange; }
	    	// Integer division can round the step to zero; forcing ±1 keeps applyPendingChange
	    	// making progress.
	    	if(this.stepChange == 0) {
	    		if(this.pendingChange > 0) {
		    		this.stepChange = 1; }
	       	else if(this.pendingChange < 0) {
					this.stepChange = -1; } } }

    /**
     * Keeps baseValues[8] equal to the new time so that recalculateStats does not undo the
     * addition.
     */
    public final void addTime(final int time) {
    	this.currentValues[8] += time;
    	this.baseValues[8] = this.currentValues[8]; }

    public final void addEffort(final int effortIndex, final int value) {
    	this.effortValues[effortIndex] += value; }

    public final int getHp() {
    	return this.currentValues[0]; }

  	private int getBaseAttack() {
    	return this.baseValues[2]; }

    public final int getPendingChange() { return this.pendingChange; }
    public final int getBaseHp() { return this.baseValues[0]; }

    public final int getAttack() {
    	return this.currentValues[2]; }

    public final int getTime() {
    	return this.currentValues[8]; }

    public final int getCondition() {
    	return this.currentValues[6]; }

    public final void setCondition(final int condition) {
    	this.currentValues[6] = condition; }

  	@Override public final int getBonus() {
		return this.currentValues[1]; }

    public final int getBaseBonus() {
    	return this.baseValues[1]; }

    public final int getLevelProgress() {
    	return this.currentValues[7]; }

  	/**
  	 * Fixed cap of 10000, used by addBonus, growBonus and recalculateStats.
  	 */
  	@Override public final int getMaxValue() { return 10000; }

    public final int getBaseExperience() {
    	return this.baseValues[3]; }

	public final int getStatusCode() { return this.statusCode; }
  	public final void setStatusCode(final int statuscode) { this.statusCode = statuscode; }
	/**
	 * Progress needed to move past a given experience value: its square plus 73, so 5 gives 98.
	 */
	public static int computeNextThreshold(final int level) {
    	return level * level + 73; }

    public final int getMoveLimit() {
      // with status code 0 the limit comes from the level table, else it is 4
    	if(this.statusCode == 0) {
        final int pp = this.movePp[2];
        return this.moves[2].indexFor(pp); }
    	else {
        return 4; }
    }

    /**
     * The move argument is ignored: slot 2 is returned when pp exists, and 5 when movePp was never
     * allocated, as in fromShorts and fromGrid instances.
     */
    public final int getMovePpOrDefault(final int move) {
        if (this.movePp != null) { return this.movePp[2]; }
        else { return 5; }
    }

    public final int getMovePp(final int moveslot) {
    	return this.movePp[moveslot]; }

    public final void setMovePp(final int moveslot, final int newPp) {
    	this.movePp[moveslot] = newPp; }

    /**
     * Derives nextLevelExp from baseValues[3] via BattleCanvas.integerSqrt plus 3 and drops any
     * queued hit-point change; stepChange is kept but has no effect while pendingChange is 0.
     */
    public final void applyLevelUp() {
    	this.nextLevelExp = computeNeededExp(this.getBaseExperience());
    	this.pendingChange = 0; }

    public final int getNextLevelExp() { return this.nextLevelExp; }

    public final void clearChanges() {
    	this.stepChange = 0;
    	this.pendingChange = 0; }

	/**
	 * Applies a step, or the whole remainder once it is no larger than the step, then clamps hit
	 * points to [0, base hp] and empties the queue on a clamp; pending 30 with step 3 reaches zero
	 * after ten calls. The countdown below runs on every call, whether or not a change was
	 * pending.
	 */
	public final void applyPendingChange() {
    	if(this.pendingChange != 0) {
      	if(Math.abs(this.pendingChange) <= Math.abs(this.stepChange)) {
        	this.currentValues[0] += this.pendingChange;
        	this.pendingChange = 0;
        	this.stepChange = 0; }
      	else {
        	this.currentValues[0] += this.stepChange;
        	this.pendingChange -= this.stepChange; }

        final int maxHp = this.getBaseHp();
        if(this.currentValues[0] > maxHp) {
        	this.currentValues[0] = maxHp;
        	this.pendingChange = 0;
        	this.stepChange = 0; }

        // if current hit points are less than zero
        else if(this.currentValues[0] < 0) {
        	this.currentValues[0] = 0;
        	this.pendingChange = 0;
        	this.stepChange = 0; } }

    	if(this.pendingCountdown > 0) {
      	this.pendingCountdown--;
      	if(this.pendingCountdown == 0) {
			// countdown over, reset value 3 to its base value
        	this.currentValues[3] = this.getBaseExperience(); } } }

    /**
     * Does nothing at or above the cap; otherwise the base bonus is added, clamped by addBonus,
     * and the call is counted in battleCount.
     */
    public final void growBonus() {
      if (this.currentValues[1] < this.getMaxValue()) {
				// add the baseBonus value to the currentBonus
      	this.addBonus(this.baseValues[1]);
      	this.battleCount++; } }

  	public final int getExperience() {
    	return this.currentValues[5]; }

    public final int getFifthBaseValue() {
    	return this.baseValues[4]; }

    /**
     * Inverse of copyTo: puts back hp, level progress, time and pp from saved values, and the pp
     * copy stops at the shorter array.
     */
    public final void restore(final int hp, final int levelProgress, final int time,
      final int[] values) {
      this.currentValues[0] = hp;
      this.currentValues[7] = levelProgress;
      this.currentValues[8] = time;
      copyInts(values, this.movePp); }

    /**
     * The pp copy is limited by the length of canvas.savedStats.
     */
    public final void copyTo(final BattleCanvas canvas) {
		canvas.savedHp = this.getHp();
		canvas.savedLevelProgress = this.getLevelProgress();
		canvas.savedTime = this.getTime();
		copyInts(this.movePp, canvas.savedStats); }

    public static final int computeNeededExp(final int baseXp) {
    	return BattleCanvas.integerSqrt(baseXp) + 3; }

    /**
     * Symmetric in its two arguments: the integer square roots of both plus 64.
     */
    public static final int computeExpForStep(final int level2, final int level1) {
        return BattleCanvas.integerSqrt(level2) + BattleCanvas.integerSqrt(level1) + 64; }

    /**
     * Rebuilds base values from effort and copies all of them to current values, which also resets
     * experience, level progress and time to their base copies. It then queues the base hp as a
     * hit-point change, resets attack, and leaves the bonus 10000 below its base value.
     */
    public final void recalculateStats() {
			this.recomputeBase();
        copyInts(this.baseValues, this.currentValues);
        this.addPendingChange(this.getBaseHp());
    	 	this.currentValues[2] = this.getBaseAttack();
        this.addBonus(-this.getMaxValue()); }

    /**
     * Puts level into every effort slot and rebuilds all stats through recalculateStats.
     * Experience is set last, because the copy inside recalculateStats would overwrite it
     * otherwise.
     */
    public final void resetToLevel(final int level) {
        for (int i = 0; i < effortValues.length; i++) {
            effortValues[i] = level; }
        copyInts(baseValues, currentValues);
        recalculateStats();
    	this.currentValues[5] = level; }

    public final void setExperience(int experienceToSet) {
    	currentValues[5] = experienceToSet; }
}
