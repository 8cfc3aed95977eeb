/*
 * Reads big-endian values from a bundled resource through a DataInputStream opened by
 * BattleCanvas.openResource. Each read catches its own exception and returns a default instead (0,
 * an empty string, or nothing), so callers cannot tell a failed read from a real zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class DataReader
{
	private DataInputStream stream;

	public DataReader(String filename)
	{
		try
		{
			// If opening fails the stream stays null; each later call then fails inside its try
			// block and falls back to its default.
			InputStream inputStream = BattleCanvas.openResource(GameCanvas.getMidlet().getClass(), filename);
			this.stream = new DataInputStream(inputStream);
		}
		catch (Exception exception)
		{
		}
	}

	public final void close()
	{
		try
		{
			stream.close();
		}
		catch (Exception exception)
		{
		}
		stream = null;
	}

	public final void skip(int bytes)
	{
		try
		{
			// skip() may stop short at the end of a buffer; skipBytes repeats until all are skipped.
			stream.skipBytes(bytes);
		}
		catch (Exception exception)
		{
		}
	}

	public final int readUnsignedByte()
	{
		try
		{
			// Unlike the other reads, this returns -1 rather than 0 at the end of the stream.
			return stream.read();
		}
		catch (Exception exception)
		{
		}
		return 0;
	}

	public final byte readByte()
	{
		try
		{
			return stream.readByte();
		}
		catch (Exception exception)
		{
		}
		return 0;
	}

	public final short readShort()
	{
		try
		{
			return stream.readShort();
		}
		catch (Exception exception)
		{
		}
		return 0;
	}

	public final int readInt()
	{
		try
		{
			return stream.readInt();
		}
		catch (Exception exception)
		{
		}
		return 0;
	}


	private void readFullyRange(byte[] buffer, int offset, int length)
	{
		try
		{
			stream.readFully(buffer, offset, length);
		}
		catch (Exception exception)
		{
		}
	}

	public final void readFully(byte[] buffer)
	{
		readFullyRange(buffer, 0, buffer.length);
	}

	public final String readUtf()
	{
		try
		{
			// Reads a two-byte length followed by that many bytes of modified UTF-8.
			return stream.readUTF();
		}
		catch (Exception exception)
		{
		}
		return "";
	}
}
