/*
 * Plays a short scripted animation of up to three entries, each showing one resource row for a
 * number of ticks while moving by its own dx and dy per tick. elapsed counts ticks. paint draws
 * the entry that covers elapsed, and advance increments elapsed and moves the position by that
 * entry's step. Once elapsed passes the total of all ticks, both methods do nothing.
 */
package unnamed;

public final class Segment {
    public int posX;
    public int posY;
    public int[] frameIds;
    public int[] frameX;
    public int[] frameDx;
    public int[] frameDy;
    public int[] frameTicks;
    public int frameCount;
    public int elapsed;

    public Segment() {
        // The arrays hold three entries, so addFrame can be called at most three times.
        this.frameIds = new int[3];
        this.frameX = new int[3];
        this.frameDx = new int[3];
        this.frameDy = new int[3];
        this.frameTicks = new int[3];
    }

    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public final void addFrame(final int id, final int group, final int dx, final int dy, final int ticks) {
        this.frameIds[this.frameCount] = id;
        this.frameX[this.frameCount] = group;
        this.frameDx[this.frameCount] = dx;
        this.frameDy[this.frameCount] = dy;
        this.frameTicks[this.frameCount] = ticks;
        ++this.frameCount;
    }

    public final void paint(final Painter painter) {
        // For example, ticks {4, 3} with elapsed 5 skip entry 0 (5 >= 4), leave n2 at 4 and pick
        // entry 1, frame 1.
        int n = 0;
        int n2 = 0;
        // Find the entry whose tick range contains the elapsed time
        for (int i = 0; i < this.frameCount && this.elapsed >= n2 + this.frameTicks[i]; n2 += this.frameTicks[i], ++n, ++i) {}
        if (n >= this.frameCount) {
            return;
        }
        // The frame within the chosen entry is the tick count since that entry began.
        GameState.getInstance().resources.drawResource(painter, this.frameIds[n], this.frameX[n], this.elapsed - n2, this.posX, this.posY);
    }

    public final void advance() {
        // elapsed is incremented before the lookup, so the step applied belongs to the new tick.
        ++this.elapsed;
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < this.frameCount && this.elapsed >= n2 + this.frameTicks[i]; n2 += this.frameTicks[i], ++n, ++i) {}
        if (n >= this.frameCount) {
            return;
        }
        this.posX += this.frameDx[n];
        this.posY += this.frameDy[n];
    }
}
