package unnamed;

/**
 * A battle effect with pixel positions that are converted to screen cells through BattleCanvas for
 * drawing. It is drawn only while active is nonzero.
 */
public final class Event {
    public int posX;
    public int posY;
    public int cellX;
    public int cellY;
    public byte active;
    public int frameIndex;
    public int mode;
    public int baseIndex;
    public int pendingIndex;
    public int targetX;
    public int lastHit;
    public int targetY;
    public boolean visible;
    public int spanX;
    public int hitX;
    public int hitY;
    public int spanY;
    public int startX;
    public int endX;
    public int endY;
    public int stepX;
    public int stepY;
    public int timer;
    public int alpha;
    public byte frameState;
    private int flagIndex;
    public boolean flashing;
    public int ticks;
    public int trailIndex;
    public int trailCount;
    public long lastTime;
    public int shotCount;
    public boolean hitRegistered;
    public int shiftX;
    public int shiftY;
    private BattleCanvas level;
    public int cooldown;
    public int shotIndex;

    public Event(final BattleCanvas level) {
        this.level = level;
        this.trailIndex = -1;
        this.lastTime = -1L;
        this.trailCount = 0;
    }

    /**
     * Also runs reset, so the timers, mode, trail and hit state start fresh.
     */
    public final void set(final byte active, final int posX, final int posY, final int cellX, final int frameIndex) {
        this.active = active;
        this.posX = posX;
        this.posY = posY;
        this.cellX = cellX;
        this.frameIndex = frameIndex;
        this.reset();
        this.hitRegistered = false;
        this.cooldown = 0;
    }

    /**
     * Clears the trail and hit state but keeps the current position and mode.
     */
    public final void setTarget(final int startX, final int targetX, final int targetY, final int spanX) {
        this.startX = startX;
        this.targetX = targetX;
        this.targetY = targetY;
        this.spanX = spanX;
        this.trailIndex = -1;
        this.lastTime = -1L;
        this.trailCount = 0;
        this.hitRegistered = false;
        this.cooldown = 0;
    }

    private void reset() {
        this.lastHit = -1;
        this.timer = 0;
        this.baseIndex = 0;
        this.pendingIndex = 0;
        this.frameState = 0;
        this.hitX = 0;
        this.visible = true;
        this.ticks = 0;
        this.flashing = false;
        this.mode = 0;
        // alpha starts at 240. In updateFire it serves as the frame index for resource 476 and
        // grows by one per call.
        this.alpha = 240;
        this.flagIndex = this.level.randomBelow(2);
        this.level.context.resources.getResourceValue(473, this.flagIndex);
        this.trailIndex = -1;
        this.lastTime = -1L;
        this.trailCount = 0;
    }

    public final boolean isActive() {
        return this.active != 0;
    }

    /**
     * Returns a pending value once, then falls back to baseIndex. Zero means nothing is pending.
     */
    public final int takePendingValue() {
        int pendingIndex;
        if (this.pendingIndex == 0) {
            pendingIndex = this.baseIndex;
        }
        else {
            pendingIndex = this.pendingIndex;
            this.pendingIndex = 0;
        }
        return pendingIndex;
    }

    /**
     * Always returns true.
     */
    public final boolean cancel() {
        this.active = 0;
        return true;
    }

    public final void stop() {
        this.active = 0;
    }

    public final void draw(final Painter painter) {
        if (!this.isActive()) {
            return;
        }
        this.drawShot(painter);
    }

    public final void drawAt(final Painter painter, final int n) {
        if (!this.isActive()) {
            return;
        }
        this.drawFlash(painter, n);
    }

    private void drawShot(final Painter painter) {
        switch (this.mode) {
            case 1: {
                this.level.context.resources.drawResource(painter, 474, 4, this.shotIndex, BattleCanvas.pixelsToCellX(this.posX), BattleCanvas.pixelsToCellY(this.posY));
                return;
            }
            default: {
                // The default mode advances the frame on each draw. Mode 1 keeps shotIndex fixed.
                this.level.context.resources.drawResource(painter, 474, this.frameIndex, this.shotIndex, BattleCanvas.pixelsToCellX(this.posX), BattleCanvas.pixelsToCellY(this.posY));
                ++this.shotIndex;
            }
        }
    }

    private void drawFlash(final Painter painter, final int n) {
        int cellX;
        final int n2 = cellX = BattleCanvas.pixelsToCellX(this.posX);
        final int pixelsToCellY = BattleCanvas.pixelsToCellY(this.posY);
        // The flash sits 12 cells to the left when n is 0 and 12 to the right otherwise.
        if (n == 0) {
            cellX = n2 - 12;
        }
        else {
            cellX = n2 + 12;
        }
        switch (this.mode) {
            case 1: {
                this.level.context.resources.drawResource(painter, 474, 13, 4, cellX, pixelsToCellY);
                return;
            }
            default: {
                this.level.context.resources.drawResource(painter, 474, 13, this.frameIndex, cellX, pixelsToCellY);
            }
        }
    }

    public final void updateFire(final Painter painter) {
        switch (this.mode) {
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
                final int pixelsToCellX = BattleCanvas.pixelsToCellX(this.posX);
                final int pixelsToCellY = BattleCanvas.pixelsToCellY(this.posY);
                // Modes 2 to 14 map to groups 0 to 12 of resource 476.
                this.level.context.resources.drawResource(painter, 476, this.mode - 2, this.alpha, pixelsToCellX, pixelsToCellY);
                ++this.alpha;
                // It only goes on while the flag for this mode is clear and the level state is 0.
                if (this.level.isFlagSet(this.mode) || this.level.state != 0) {
                    return;
                }
                // The allowed band is inset from both screen edges by half of unit 0's width plus
                // the shake offset.
                final int n = BattleCanvas.pixelsToCellX(this.level.units[0].width / 2) + this.level.shakeOffset;
                final int n2 = BattleCanvas.screenWidth - n;
                if (pixelsToCellX < n || pixelsToCellX > n2) {
                    return;
                }
                for (int length = this.level.layers.length, i = 0; i < length; ++i) {
                    UnitGroup unitGroup;
                    // Any layer in state 4 blocks the selection.
                    if ((unitGroup = this.level.layers[i]).state == 4) {
                        return;
                    }
                }
                final int pixelsToCell = BattleCanvas.pixelsToCell(this.cellX);
                // The target is moved up and left by twice the cell size derived from cellX.
                this.level.selectMenuItem(this.mode, pixelsToCellX - pixelsToCell * 2, pixelsToCellY - pixelsToCell * 2);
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
        this.level.context.resources.drawResource(painter, 474, 9, 0, pixelsToCellX, pixelsToCellY);
    }

    public final void drawCross(final Painter painter) {
        if (!this.isActive()) {
            return;
        }
        final int pixelsToCellX = BattleCanvas.pixelsToCellX(this.posX);
        final int pixelsToCellY = BattleCanvas.pixelsToCellY(this.posY);
        this.level.context.resources.drawResource(painter, 474, 5, this.shotCount, pixelsToCellX, pixelsToCellY);
        painter.setColor(0);
        // Draws a 10-pixel cross centred on the position.
        painter.drawLine(pixelsToCellX - 5, pixelsToCellY, pixelsToCellX + 5, pixelsToCellY);
        painter.drawLine(pixelsToCellX, pixelsToCellY - 5, pixelsToCellX, pixelsToCellY + 5);
        ++this.shotCount;
    }
}
