/*
 * Declares the operations on stats, hit points, bonus and move pp that Creature implements;
 * hit-point changes are queued with addPendingChange and carried out by repeated
 * applyPendingChange calls.
 */
package unnamed;

public interface Stats {
	public int getStatusCode();

  public int getHp();

	public void setStatusCode(int status);

  public void incrementPp(int moveIndex);

  public int getAttack();

	public int getBonus();
	public void addBonus(int number);
	
	public int getPendingChange();
	public void addPendingChange(int number);
	
	public int getTime();

  public int getBaseHp();

  public int getMovePpOrDefault(int moveIndex);

  // moves hit points one step toward the pending change
	public void applyPendingChange();
	public void clearChanges();

  public int getCondition();
  public int getLevelProgress();

  public int getNextLevelExp();
  public int getMaxValue();
  public void growBonus();
}
