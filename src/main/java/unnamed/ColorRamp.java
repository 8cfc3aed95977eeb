/*
 * Stores up to a fixed number of colours split into separate red, green and blue channel arrays,
 * and returns a packed RGB colour for a position along a range. add fills the slots in order, and
 * clear rewinds the count. sample blends the two stored colours whose evenly spaced breakpoints
 * surround the position.
 */
package unnamed;

public final class ColorRamp {

    public int[] red, green, blue;

    public int count;

    public ColorRamp(int size) {
        red = new int[size];
        green = new int[size];
        blue = new int[size];
        count = 0;
    }

    /**
     * Colours beyond the capacity given to the constructor are ignored, and the top byte of c is
     * dropped.
     */
    public final void add(int c) {
        if (count >= red.length) {
            return;
        }
        red[count] = (c & 0x00ff0000) >> 16;
        green[count] = (c & 0x0000ff00) >> 8;
        blue[count] = c & 0x000000ff;
        count++;
    }

    public final void clear() {
        count = 0;
        red[count] = 0;
        green[count] = 0;
        blue[count] = 0;
    }

    // Linearly interpolates between the stored colours at position p of range.
    public final int sample(int p, int range) {
        // The empty case, the single-colour case and p of 0 all answer with slot 0, while p equal
        // to range answers with the last filled slot.
        if (count == 0) {
            return (red[0] << 16) + (green[0] << 8) + blue[0];
        }
        if (p == 0) {
            return (red[0] << 16) + (green[0] << 8) + blue[0];
        }
        if (count == 1) {
            return (red[0] << 16) + (green[0] << 8) + blue[0];
        }
        if (p == range) {
            return (red[count - 1] << 16) + (green[count - 1] << 8) + blue[count - 1];
        }

        int step, last = 0, z = 0, y;
        // Breakpoint z sits at z*range/(count-1), and the loop stops at the first breakpoint above
        // p. For count 3, range 100 and p 30 it stops at z 1 with step 50; z then drops to 0, y is
        // 50 and step is 0, so the result lies 30/50 of the way from colour 0 to colour 1.
        for (step = 0; step <= p; step = z * range / (count - 1)) {
            z++;
        }
        z--;
        y = step;
        step = z * range / (count - 1);

        int r, g, b;
        r = red[z] + (red[z + 1] - red[z]) * (p - step) / (y - step);
        g = green[z] + (green[z + 1] - green[z]) * (p - step) / (y - step);
        b = blue[z] + (blue[z + 1] - blue[z]) * (p - step) / (y - step);

        return (r << 16) + (g << 8) + b;
    }
}
