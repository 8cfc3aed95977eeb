/*
 * Reads a resource object from a data stream and clears it again.
 */
package unnamed;

public abstract interface Loadable
{
	public abstract Loadable read(DataReader dataReader, int length);
	public abstract void reset();
}
