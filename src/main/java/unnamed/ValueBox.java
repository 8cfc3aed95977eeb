/*
 * Holds one int behind an index-based get and set interface of size 1.
 */
package unnamed;

public final class ValueBox
{

	public int value;

	public final ValueBox create()
	{
		return new ValueBox();
	}

	public final int getSize()
	{
		return 1;
	}

	public final int get(int index)
	{
		int value = 0;
		// Only index 0 is mapped; any other index reads 0 and writes to it are ignored.
		switch (index) {

			case 0:
				value = this.value;
				break;
		}
		return value;
	}

	public final void set(int index, int value)
	{
		switch (index) {

			case 0:
				this.value = value;
				break;
		}
	}

	public final int getZero()
	{
		return 0;
	}
}
