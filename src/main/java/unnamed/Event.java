/*
 * Holds the state of one unit in a BattleCanvas: position, animation counters, and flags that the
 * canvas mostly reads and writes directly. set reinitialises the record for reuse through reset,
 * which also picks a random flag index. setTarget assigns lane, route, group and slot without
 * resetting the animation. The drawing methods convert pixel positions to cells with BattleCanvas
 * and draw from resource 474, while updateFire draws from resource 476 and can ask the level to
 * open a message panel when its checks pass.
 */
package unnamed;

public final class Event {
    public int posX;
    public int posY;
    public int cellX;
    public int cellY;
    /**
     * Zero means inactive, and every draw method then returns at once. isReady needs exactly 1.
     */
    public byte active;
    public int frameIndex;
    public int mode;
    public int wait;
    public int lag;
    public int routeIndex;
    public int turn;
    public int group;
    public boolean visible;
    public int slot;
    public int collided;
    public int hitY;
    public int spanY;
    public int lane;
    public int endX;
    public int endY;
    public int dx;
    public int dy;
    public int popping;
    public int alpha;
    public byte marker;
    /**
     * Set from level.randomBelow(2) in reset.
     */
    private int flagIndex;
    public boolean chained;
    public int holdTicks;
    public int owner;
    public int combo;
    public long stamp;
    public int shotCount;
    public boolean released;
    public int shiftX;
    public int shiftY;
    private BattleCanvas level;
    public int exitFlag;
    public int shotIndex;
    public int index;
    public int queueIndex;
    public int effect;
    public boolean frozen;
    public int tag;
    public int neighbor;
    public int heading;

    /**
     * The other fields start at zero or false, so active is 0 and nothing draws until set is
     * called.
     */
    public Event(final BattleCanvas level) {
        this.level = level;
        this.owner = -1;
        this.stamp = -1L;
        this.combo = 0;
    }

    public final void set(final byte active, final int posX, final int posY, final int cellX, final int frameIndex) {
        this.active = active;
        this.posX = posX;
        this.posY = posY;
        this.cellX = cellX;
        this.frameIndex = frameIndex;
        // reset reads level.context.resources, so resource 473 lookups go through the shared
        // library.
        this.reset();
        this.released = false;
        this.exitFlag = 0;
    }

    /**
     * Does not call reset, so animation and visibility fields keep their values. It clears owner,
     * stamp, combo, released and exitFlag just as set does.
     */
    public final void setTarget(final int lane, final int routeIndex, final int group, final int slot) {
        this.lane = lane;
        this.routeIndex = routeIndex;
        this.group = group;
        this.slot = slot;
        this.heading = -1;
        this.owner = -1;
        this.stamp = -1L;
        this.combo = 0;
        this.released = false;
        this.exitFlag = 0;
    }

    private void reset() {
        this.turn = -1;
        this.popping = 0;
        this.wait = 0;
        this.lag = 0;
        this.marker = 0;
        this.collided = 0;
        this.visible = true;
        this.holdTicks = 0;
        this.chained = false;
        this.mode = 0;
        this.effect = 0;
        // Used as the frame index in updateFire and advanced on each call there.
        this.alpha = 240;
        this.flagIndex = this.level.randomBelow(2);
        // The result is discarded. SpriteLibrary.getResourceValue returns 0 instead of throwing on
        // a bad lookup.
        this.level.context.resources.getResourceValue(473, this.flagIndex);
        this.owner = -1;
        this.stamp = -1L;
        this.combo = 0;
    }

    public final boolean isActive() {
        return this.active != 0;
    }

    /**
     * Returns a pending value once, then falls back to wait. Zero means nothing is pending.
     */
    public final int takePendingValue() {
        // For example, lag 5 and wait 2 give 5 on the first call and 2 on every call after it.
        int pendingIndex;
        if (this.lag == 0) {
            pendingIndex = this.wait;
        }
        else {
            pendingIndex = this.lag;
            this.lag = 0;
        }
        return pendingIndex;
    }

    public final boolean cancel() {
        // Always reports success.
        this.active = 0;
        return true;
    }

    public final void stop() {
        this.active = 0;
    }

    /**
     * True while the sprite is neither popping nor leaving at the route end.
     */
    public final boolean canPop() {
        return this.popping == 0 && this.exitFlag == 0;
    }

    /**
     * True for an unfrozen unit in a lane.
     */
    public final boolean isReady() {
        return this.active == 1 && !this.frozen;
    }

    /**
     * Advances the animation frame without drawing.
     */
    public final void tick() {
        ++this.shotIndex;
    }

    public final void draw(final Painter painter) {
        if (!this.isActive()) {
            return;
        }
        this.drawShot(painter);
    }

    public final void drawAt(final Painter painter, final int side) {
        if (!this.isActive()) {
            return;
        }
        this.drawFlash(painter, side);
    }

    private void drawShot(final Painter painter) {
        switch (this.effect) {
            // Effect 1 draws row 4 at a fixed shotIndex, which tick can still advance.
            case 1: {
                this.level.context.resources.drawResource(painter, 474, 4, this.shotIndex, BattleCanvas.pixelsToCellX(this.posX), BattleCanvas.pixelsToCellY(this.posY));
                return;
            }
            default: {
                // The default effect advances the frame on each draw. Effect 1 keeps shotIndex fixed.
                this.level.context.resources.drawResource(painter, 474, this.frameIndex, this.shotIndex, BattleCanvas.pixelsToCellX(this.posX), BattleCanvas.pixelsToCellY(this.posY));
                ++this.shotIndex;
            }
        }
    }

    private void drawFlash(final Painter painter, final int side) {
        // The flash is drawn from row 13.
        int cellX = BattleCanvas.pixelsToCellX(this.posX);
        final int pixelsToCellY = BattleCanvas.pixelsToCellY(this.posY);
        // The flash sits 12 cells to the left when side is 0 and 12 to the right otherwise.
        if (side == 0) {
            cellX -= 12;
        }
        else {
            cellX += 12;
        }
        switch (this.effect) {
            case 1: {
                // Effect 1 always uses frame 4, and other effects use frameIndex.
                this.level.context.resources.drawResource(painter, 474, 13, 4, cellX, pixelsToCellY);
                return;
            }
            default: {
                this.level.context.resources.drawResource(painter, 474, 13, this.frameIndex, cellX, pixelsToCellY);
            }
        }
    }

    public final void updateFire(final Painter painter) {
        switch (this.effect) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                // The fire frame is drawn and alpha advanced on every call, even when the checks
                // below end the method early.
                final int pixelsToCellX = BattleCanvas.pixelsToCellX(this.posX);
                final int pixelsToCellY = BattleCanvas.pixelsToCellY(this.posY);
                // Effects 2 to 14 map to groups 0 to 12 of resource 476.
                this.level.context.resources.drawResource(painter, 476, this.effect - 2, this.alpha, pixelsToCellX, pixelsToCellY);
                ++this.alpha;
                // It only goes on while the flag for this effect is clear and the level state is 0.
                if (this.level.isFlagSet(this.effect) || this.level.state != 0) {
                    return;
                }
                // Only positions inside a horizontal window trigger the panel. For example, a
                // half-width of 20 cells and a shake offset of 2 on a 240-wide screen give 22 to
                // 218.
                final int minX = BattleCanvas.pixelsToCellX(this.level.units[0].width / 2) + this.level.shakeOffset;
                final int maxX = BattleCanvas.screenWidth - minX;
                if (pixelsToCellX < minX || pixelsToCellX > maxX) {
                    return;
                }
                // Any layer in state 4 blocks the panel.
                for (int length = this.level.layers.length, i = 0; i < length; ++i) {
                    if (this.level.layers[i].state == 4) {
                        return;
                    }
                }
                final int pixelsToCell = BattleCanvas.pixelsToCell(this.cellX);
                // The panel is offset up and to the left by twice cellX converted to cells.
                this.level.openMessagePanel(this.effect, pixelsToCellX - pixelsToCell * 2, pixelsToCellY - pixelsToCell * 2);
                break;
            }
            default: {}
        }
    }

    public final void drawBox(final Painter painter) {
        if (!this.isActive()) {
            return;
        }
        final int pixelsToCellX = BattleCanvas.pixelsToCellX(this.posX);
        final int pixelsToCellY = BattleCanvas.pixelsToCellY(this.posY);
        // Draws row 9, frame 0 at the unit's cell.
        this.level.context.resources.drawResource(painter, 474, 9, 0, pixelsToCellX, pixelsToCellY);
    }

    public final void drawCross(final Painter painter) {
        if (!this.isActive()) {
            return;
        }
        final int pixelsToCellX = BattleCanvas.pixelsToCellX(this.posX);
        final int pixelsToCellY = BattleCanvas.pixelsToCellY(this.posY);
        // The animated frame comes from shotCount, which advances on each draw. A black cross, 5
        // pixels each way, marks the exact point.
        this.level.context.resources.drawResource(painter, 474, 5, this.shotCount, pixelsToCellX, pixelsToCellY);
        painter.setColor(0);
        painter.drawLine(pixelsToCellX - 5, pixelsToCellY, pixelsToCellX + 5, pixelsToCellY);
        painter.drawLine(pixelsToCellX, pixelsToCellY - 5, pixelsToCellX, pixelsToCellY + 5);
        ++this.shotCount;
    }
}
