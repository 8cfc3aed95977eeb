/*
 * Holds a fixed table of twenty-four integer layout values, read by index.
 */
package unnamed;

public interface LayoutConstants {
    
    public static final int[] values = {33, 180, 80, 80, 12, 4, 5, 12, 7, 27, 200, 200, 200, 200, 268, 60, 200, 200, 15, 20, 200, 120, 110, 18};
}
