/*
 * Loads a mixed-radix table from a reader and looks up packed int values by a sequence of digits.
 * load must run before lookup. It reads the radices first, then the values, each built from two
 * shorts read by GraphicsUtil.readVarShort, high half first.
 */
package unnamed;

public final class WeightedTable {

    private short[] weights;

    private int[] values;

    public WeightedTable() {
    }

    public final void load(DataReader reader) {
        weights = new short[reader.readUnsignedByte()];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = reader.readShort();
        }

        values = new int[reader.readShort()];
        for (int i = 0; i < values.length; i++) {
            short vh, vl;
            vh = GraphicsUtil.readVarShort(reader);
            vl = GraphicsUtil.readVarShort(reader);
            values[i] = (vh << 16) | vl;
        }
    }

    public final int lookup(ValueBox sequence) {
        int index = 0;
        for (int i = 0; i < weights.length; i++) {
            // Builds the index digit by digit: radices {3,4} and digits {2,1} give 2, then 2*4+1 =
            // 9. The first radix only ever multiplies zero.
            index *= weights[i];
            index += sequence.get(i);
        }
        return values[index];
    }
}
