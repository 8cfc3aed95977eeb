/*
 * Keeps a marker at the origin of one sprite in a MapScene and turns key presses into animations
 * on that map. State 0 means the marker follows the sprite chosen by index. A press stores one of
 * the sprite's frame values and sets pending. The next update looks up that value with getAnim,
 * starts the animation if it is visible, and switches to state 1, where each update advances it.
 * markMoved defers a refresh to the next update, while setIndex refreshes at once.
 */
package unnamed;

public final class Actor implements LayoutConstants {
    private GameScreen input;
    private SpriteLibrary resources;
    public int worldX;
    public int worldY;
    /**
     * In the switches only 0 and 1 do anything. The getters truncate this field, index and value
     * to byte.
     */
    private int state;
    private int index;
    private DialogBox2 sprite;
    private int value;
    private boolean moved;
    private boolean pending;
    private OptionCycler trigger;
    private MapScene map;

    public Actor(final MapScene map) {
        this.input = null;
        this.worldX = 0;
        this.worldY = 0;
        this.state = 0;
        this.index = 0;
        this.sprite = null;
        this.value = 0;
        this.moved = false;
        this.pending = false;
        this.trigger = null;
        this.map = null;
        this.map = map;
        // The singleton returned by GameState.getInstance() must be a GameScreen, or the cast
        // throws.
        this.input = (GameScreen)GameState.getInstance();
        this.resources = SpriteLibrary.getInstance();
    }

    public final byte getState() {
        return (byte)this.state;
    }

    public final byte getIndex() {
        return (byte)this.index;
    }

    public final byte getValue() {
        return (byte)this.value;
    }

    public final void setState(final int state, final int index, final int value, final int n) {
        this.state = state;
        this.index = index;
        this.value = value;
        switch (this.state) {
            case 0: {
                this.moved = false;
                // Unlike refresh, this has no null check, so index must name an existing sprite.
                this.sprite = this.map.getSprite(this.index);
                this.worldX = this.sprite.originX;
                this.worldY = this.sprite.originY;
                return;
            }
            case 1: {
                this.pending = false;
                // Case 1 leaves state at 1 even when no visible animation is found, and then
                // update has nothing to advance.
                if ((this.trigger = this.map.getAnim(this.value)) != null && this.trigger.visible) {
                    this.trigger.startAt(this, this.index, n);
                }
            }
            default: {}
        }
    }

    /**
     * The four checks are independent, so if several bits are pressed in one frame the last call
     * to loadValue wins. For example, pressing 65536 and 524288 together stores frame 3.
     */
    public final void handleInput() {
        switch (this.state) {
            case 0: {
                if (this.input.isPressed(65536)) {
                    this.loadValue(0);
                }
                if (this.input.isPressed(131072)) {
                    this.loadValue(1);
                }
                if (this.input.isPressed(262144)) {
                    this.loadValue(2);
                }
                if (this.input.isPressed(524288)) {
                    this.loadValue(3);
                }
            }
            default: {}
        }
    }

    public final void update() {
        // A deferred move outranks a pending trigger, so a trigger set in the same frame as
        // markMoved waits one more update.
        if (this.moved) {
            this.refresh();
        }
        else if (this.pending) {
            this.triggerPending();
        }
        // A refresh above has already reset state to 0, so a running animation is not advanced in
        // that frame.
        switch (this.state) {
            case 0: {
                return;
            }
            case 1: {
                if (this.trigger != null) {
                    this.trigger.advance();
                }
            }
            default: {}
        }
    }

    public final void draw(final Painter painter) {
        // Adding the map's draw offset turns world coordinates into screen coordinates. Resource
        // 458 is drawn at row 0, frame 0.
        this.resources.drawResource(painter, 458, 0, 0, this.worldX + this.map.getDrawX(), this.worldY + this.map.getDrawY());
    }

    public final void setIndex(final int index) {
        this.index = index;
        this.refresh();
    }

    public final void markMoved(final int index) {
        this.moved = true;
        this.index = index;
    }

    public final boolean isAt(final int x, final int y) {
        return this.worldX == x && this.worldY == y;
    }

    public final boolean isMoved(final int n) {
        return this.moved && this.index == n;
    }

    public final boolean isPending(final int n) {
        return this.pending && this.index == n;
    }

    public final boolean isActiveAt(final int n) {
        // True only when idle at sprite n and either of two input bits is pressed.
        return this.state == 0 && this.index == n && (this.input.isPressed(32768) || this.input.isPressed(8192));
    }

    public final boolean isAtIndex(final int n) {
        return this.state == 0 && this.index == n;
    }

    /**
     * This needs a non-null sprite, set by setState(0, ...) or refresh, and n must lie inside that
     * sprite's frame table.
     */
    private void loadValue(final int n) {
        this.pending = true;
        this.value = this.sprite.getFrame(n);
    }

    private void refresh() {
        this.moved = false;
        this.state = 0;
        this.sprite = this.map.getSprite(this.index);
        // If the map has no sprite at this index, the marker keeps its old position and sprite
        // becomes null.
        if (this.sprite != null) {
            this.worldX = this.sprite.originX;
            this.worldY = this.sprite.originY;
        }
    }

    private void triggerPending() {
        this.pending = false;
        // If no visible animation exists for value, pending is still cleared, so the press is
        // dropped and state is unchanged.
        if ((this.trigger = this.map.getAnim(this.value)) != null && this.trigger.visible) {
            this.trigger.start(this, this.index);
            this.state = 1;
        }
    }
}
