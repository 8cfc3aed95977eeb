/*
 * Lays out rows of moving segments for a timed animation, then steps and paints them until the
 * longest segment run has passed. layout must run first to fill the segments and set duration.
 * After that, update advances every segment and counts elapsed ticks, render paints them, and
 * isFinished reports when elapsed reaches duration. Row and column counts, positions and speeds
 * come from a Random seeded with the battle time stamp.
 */
package unnamed;

import java.util.Random;

public final class Streamer {

    public Segment[] segments;

    public int segmentCount;

    public int elapsed, duration;

    public Random random;

    public Streamer() {
        random = new Random(BattleCanvas.timeStamp());
    }

    public final void layout(int originX, int originY, int width, int height) {
        segmentCount = 0;
        elapsed = 0;
        duration = 0;
        // There are four or five rows, and the array is sized for the widest case of five columns
        // with two segments each.
        final int N_ROWS = 4 + Math.abs(random.nextInt()) % 2;
        final int ROW_HEIGHT = height / N_ROWS;
        final int START_Y = originY + ROW_HEIGHT / 2;

        segments = new Segment[5 * N_ROWS * 2];

        SpriteLibrary resources = GameState.getInstance().resources;

        int gapSize = resources.getResourceValue(527, 1);

        for (int i = 0; i < N_ROWS; i++) {
            // Each row has four or five columns. Segments start at originX and step left by the
            // column width, so k runs over twice the visible columns; for width 240 and 4 columns
            // the step is 60.
            int nCols = 5 - Math.abs(random.nextInt()) % 2;
            int columnOffset = width / nCols;

            for (int k = 0; k < nCols * 2; k++) {
                segments[segmentCount] = new Segment();
                final int X_POSITION = originX - columnOffset * k;
                segments[segmentCount].setPosition(X_POSITION,
                        START_Y + ROW_HEIGHT * i + nextRandom(ROW_HEIGHT));
                
                // nextRandom keeps the sign of nextInt, so it returns values from -(range-1) to
                // range-1, and speed is therefore 5, 6 or 7.
                int speed = 6 + nextRandom(2);
                // Segments 0 to 2 of every ten get a pause frame inserted partway along.
                boolean splice = segmentCount % 10 < 3;
                int segSpeed;
                if (splice) {
                    segSpeed = width / 4;
                    segSpeed = ((width/2 - X_POSITION) + nextRandom(segSpeed)) / speed;
                } else {
                    segSpeed = (width - X_POSITION) / speed + 10;
                }
                segments[segmentCount].addFrame(527, 0, speed, 0, segSpeed);
                
                if (splice) {
                    segments[segmentCount].addFrame(527, 1, 0, 0, gapSize);
                    segments[segmentCount].addFrame(527, 0, speed, 0,
                            (width - X_POSITION) / speed + 10 - segSpeed);
                }
                
                // A segment's total length is its distance to the right edge divided by speed,
                // plus 10, plus the pause on spliced ones. For x -180, width 240 and speed 6 that
                // is 420/6+10 = 80.
                segSpeed = (width - X_POSITION) / speed + 10;
                if (splice) {
                    segSpeed += gapSize;
                }
                // duration keeps the longest length, so isFinished waits for every segment.
                if (duration < segSpeed) {
                    duration = segSpeed;
                }

                segmentCount++;
            }

        }
    }

    public final void update() {
        for (int i = 0; i < segmentCount; i++) {
            segments[i].advance();
        }
        elapsed++;
    }

    public final void render(Painter g) {
        for (int i = 0; i < segmentCount; i++) {
            segments[i].paint(g);
        }
    }

    public final boolean isFinished() {
        if (elapsed >= duration) {
            return true;
        } else {
            return false;
        }
    }

    private int nextRandom(int range) {
        return random.nextInt() % range;
    }
}
