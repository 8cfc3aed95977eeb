/*
 * Holds a map position and a frame table for one place on a MapScene, and draws a bubble from
 * resource 458 row 3 with centred outlined text when visible. If animated is set, a looping
 * animation from row 5 is drawn above the bubble. Positions follow the scene's draw offset. Actor
 * reads originX, originY and getFrame.
 */
package unnamed;

public final class DialogBox2 implements LayoutConstants {
    private SpriteLibrary resources;
    private GameSession session = null;
    public short originX = 0;
    public short originY = 0;
    private short[] frameTable = null;
    public boolean visible = false;
    public boolean animated = false;
    private MapScene camera = null;
    private int frameIndex = 0;

    public DialogBox2(final MapScene camera, final short[] origin, final short[] frameTable) {
        this.resources = SpriteLibrary.getInstance();
        this.session = GameSession.getInstance();
        this.camera = camera;
        this.originX = origin[0];
        this.originY = origin[1];
        this.frameTable = frameTable;
    }

    public final int getFrame(final int index) {
        // The index must lie inside the frame table, which is not checked here.
        return this.frameTable[index];
    }

    public final void drawMessage(final Painter painter, final int frame, final String text) {
        if (!this.visible) {
            return;
        }
        // The bubble frame's height is used to centre the text and to place the animation above
        // the bubble.
        final int height = this.resources.getResourceValueAt(458, 3, frame, 3);
        final int n = this.resources.getResourceValueAt(458, 5, 0, 3);
        this.resources.drawResource(painter, 458, 3, frame, this.originX + this.camera.getDrawX(), this.originY + this.camera.getDrawY());
        GameCanvas.getInstance().resetFont(472);
        GameSession.drawOutlinedText(painter, text, this.originX + this.camera.getDrawX(), this.originY + this.camera.getDrawY() + height / 2, 4663300, 16774351, 17);
        if (this.animated) {
            // Advances once per call and wraps after passing the cell count of row 5. A count of 4
            // gives 0, 1, 2, 3, 4, 0.
            this.frameIndex++;
            if (this.frameIndex > this.resources.getResourceValue(458, 5)) {
                this.frameIndex = 0;
            }
            this.resources.drawResource(painter, 458, 5, this.frameIndex, this.originX + this.camera.getDrawX(), this.originY - height / 2 - n / 2 + this.camera.getDrawY());
        }
    }
}
