/*
 * Loads a count-prefixed list of UTF strings; read returns a new table and leaves the receiver
 * untouched.
 */
package unnamed;

public final class StringTable implements Loadable
{
	public String[] strings;

	public final Loadable read(DataReader reader, int id)
	{
		StringTable strTable = null;
		try
		{
			strTable = new StringTable();
			strTable.readStrings(reader);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return strTable;
	}

	public final void reset()
	{
		if (strings == null)
		{
			return;
		}
		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = null;
		}
		strings = null;
	}

	private void readStrings(DataReader reader)
	{
		// The count is a signed byte, so a value above 127 reads as negative and, like 0, leaves
		// strings null.
		byte count = reader.readByte();
		if (count > 0)
		{
			try
			{
				strings = new String[count];
				for (int i = 0; i < count; i++)
				{
					strings[i] = reader.readUtf();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
