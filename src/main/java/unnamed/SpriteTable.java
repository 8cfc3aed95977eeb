/*
 * Reads two tables of variable-length rows from a stream after skipping one leading byte.
 */
package unnamed;

public final class SpriteTable
{
    public short[][] firstTable;
    public short[][] secondTable;

    public SpriteTable()
    {
    }

    public final void read(final DataReader stream, byte[] sizes1, byte[] sizes2)
    {
        stream.readUnsignedByte();
        firstTable = readTable(stream, sizes1);
        secondTable = readTable(stream, sizes2);
    }

    private static short[][] readTable(final DataReader stream, byte[] sizes)
    {
        int mType   = 0;
        int size        = 0;
        short[][] table = null;
        // A count byte comes first. Each row is a type byte followed by sizes[type] shorts, stored
        // after the type, so sizes[2] = 3 gives a four-short row with 2 in slot 0.
        table = new short[stream.readUnsignedByte()][];

        for (int i = 0; i < table.length; i++)
        {
            mType = stream.readUnsignedByte();
            size = sizes[mType] + 1;
            table[i] = new short[size];
            table[i][0] = (short) mType;
            for (int k = 1; k < size; k++)
            {
                table[i][k] = stream.readShort();
            }
        }
        return table;
    }
}
