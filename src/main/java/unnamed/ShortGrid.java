/*
 * Loads a two-dimensional table of shorts from a DataReader: a row count and a column count as
 * unsigned bytes, then the cells row by row.
 */
package unnamed;

public final class ShortGrid implements Loadable {

   public short[][] cells;


   /**
    * The id is ignored; a read failure is printed and null is returned.
    */
   public final Loadable read(DataReader reader, int id) {
      ShortGrid grid = null;

      try {
         (grid = new ShortGrid()).readCells(reader);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return grid;
   }

   public final void reset() {
      this.cells = null;
   }

   private void readCells(DataReader reader) {
      int rows = reader.readUnsignedByte();
      int columns = reader.readUnsignedByte();
      this.cells = new short[rows][columns];

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            this.cells[row][column] = reader.readShort();
         }
      }

   }
}
