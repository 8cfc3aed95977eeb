/*
 * Loads a table of ints from a data stream ahead of the tile map data and discards it on reset.
 */
package unnamed;

public final class HelpScreen extends TileMap {
    
    
    private int[][] table;
    
    
    public HelpScreen() {
    }
    
    public final Loadable read(DataReader reader, int dataId) {
        try {
            HelpScreen obj = new HelpScreen();
            obj.readRows(reader);
            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public final void readRows(DataReader reader) {
        int row;
        int col;
        // Layout: a row count byte and a column count byte, then rows*cols ints in row-major
        // order; the superclass reads the remaining data.
        final int rows = reader.readByte();
        final int cols = reader.readByte();
        
        table = new int[rows][cols];
        
        for (row = 0; row < rows; ++row) {
            col = 0;
            while (col < cols) {
                table[row][col] = reader.readInt();
                ++col;
            }
        }
        super.readRows(reader);
    }

    public final void reset() {
        super.reset();
        this.table = null;
    }
    
}
