/*
 * Shows a sequence of dialogue lines in a panel along the bottom of the screen, with an optional
 * speaker portrait and name above it. open loads the line and name tables and shows the first
 * line. update, called each frame, pages through the text on the tested keys and moves the choice
 * cursor, and draw renders the panel. showItem splits each line into text, optional choices and an
 * optional speaker index. When the last line is confirmed, the dialog is cleared and all state is
 * reset.
 */
package unnamed;

public final class CommandQueue implements LayoutConstants {
    
    private GameScreen game = null;
    private GameSession session = null;
    private SpriteLibrary sprites;

    private String[] labels = null;
    private String[] items = null;
    
    private DialogBox dialog = null;
    private int itemIndex = 0;
    
    private int spriteId = 0;
    private int selected = 0;

    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int textInsetX = 0;
    private int textInsetY = 0;
    
    private int slotIndex = -1;
    
    public CommandQueue() {
        this.game = (GameScreen)GameState.getInstance();
        this.sprites = SpriteLibrary.getInstance();
        this.session = GameSession.getInstance();
        this.dialog = new DialogBox();

        this.panelX = 0;
        // The default panel covers the bottom quarter: on a 320-pixel-high screen it starts at y
        // 240 and is 80 high.
        this.panelY = GameCanvas.getInstance().screenHeight * 3 / 4;
        this.panelWidth = GameCanvas.getInstance().screenWidth;
        this.panelHeight = GameCanvas.getInstance().screenHeight / 4;
        this.items = null;
    }
    
    /**
     * Sets the panel top and height and the text insets. The
     * panel always starts at the left edge and spans the screen width.
     */
    public final void setLayout(int panelY, int panelHeight, int textInsetX, int textInsetY) {
        this.panelX = 0;
        this.panelY = panelY;
        this.panelWidth = GameCanvas.getInstance().screenWidth;
        this.panelHeight = panelHeight;
        this.textInsetX = textInsetX;
        this.textInsetY = textInsetY;
    }
    
    /**
     * Lines come from lineTable and speaker names from nameTable. If slot is not -1, it is the
     * pending entry removed from session.popup when a line is confirmed.
     */
    public final void open(int spriteId, int flag, int nameTable, int lineTable, int slot) {
        this.spriteId = spriteId;
        this.slotIndex = slot;
        
        // The dialog box takes the panel layout current at open time, so setLayout calls after
        // open reach it only at the next open.
        dialog.setBounds(panelWidth, panelHeight, textInsetX, textInsetY);
        dialog.setPosition(panelX, panelY);
        dialog.setFont(0x1d7);
        itemIndex = 0;
        items = ((StringTable)sprites.getResource(lineTable)).strings;
        labels = ((StringTable)sprites.getResource(nameTable)).strings;
        showItem();
    }
    
    public final void reset() {
        itemIndex = 0;
        slotIndex = -1;
        spriteId = -1;
        selected = -1;
        items = null;
        labels = null;
    }
    
    public final boolean isFinished() {
        // True when no table is loaded or every line has been shown.
        if (items != null && itemIndex < items.length) {
            return false;
        }
        return true;
    }

    
    public final void update() {
        // Nothing happens until open has put text in the dialog; clear after the last line empties
        // it again.
        if (dialog.isEmpty()) {
            return;
        }
        
        if (game.isPressed(32768) || game.isPressed(8192)) {
            if (dialog.isLastPage()) {
                // Only a confirm with selection 0 on the last page removes the pending entry, and
                // only when a slot was given.
                if (dialog.getSelection() == 0) {
                    if (slotIndex != -1) {
                        session.popup.removePending(slotIndex);
                    }
                }
                ++itemIndex;
                if (itemIndex >= items.length) {
                    dialog.clear();
                    reset();
                } else {
                    showItem();
                }
            } else {
                dialog.scrollDown();
            }
        }
        if (game.isPressed(65536)) {
            dialog.moveUp();
        }
        if (game.isPressed(131072)) {
            dialog.moveDown();
        }
    }
    
    public final void draw(Painter gg) {
        
        if (dialog.isEmpty()) {
            return;
        }
        
        // The portrait and name appear only when a sprite was given and the line named a speaker:
        // speaker 0 on the left, any other on the right.
        if (spriteId != -1) {
            if (selected != -1) {
                GameCanvas.getInstance().resetFont(0x1d8);
                int height = GameCanvas.getInstance().getLineHeight();

                gg.setColor(0xAA0000);
                if (selected == 0) {
                    // The portrait sits half its width (value 2 of its frame 0) in from the panel
                    // edge, and the name is offset by value 3 of that frame, one line height plus
                    // 3 above the panel.
                    sprites.drawResource(gg, spriteId, selected, 0, panelX + sprites.getResourceValueAt(spriteId, selected, 0, 2) / 2, panelY);
                    GameSession.drawOutlinedText(gg, labels[selected], 
                            panelX + 3 + sprites.getResourceValueAt(spriteId, selected, 0, 3), 
                            panelY - height - 3, 0xFFFF00, 0xAA0000, 20);
                } else {
                    sprites.drawResource(gg, spriteId, selected, 0, panelX + 
                            panelWidth - sprites.getResourceValueAt(spriteId, selected, 0, 2) / 2, panelY);
                    GameSession.drawOutlinedText(gg, labels[selected], 
                            panelX + panelWidth - 3 - sprites.getResourceValueAt(spriteId, selected, 0, 3), 
                            panelY - height - 3, 0xFFFF00, 0xAA0000, 24);
                }
            }
        }
        
        // Fill and text are clipped to the panel; the full-screen clip is restored before the
        // frame sprite is drawn.
        gg.setClip(panelX, panelY, panelWidth, panelHeight);
        session.fillGradientRect(gg, panelX, panelY, panelWidth, panelHeight, 0xAA0000, 0xAA0000, 2);
        gg.setColor(0xFFFFFF);
        
        dialog.paint(gg);
        
        gg.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        session.drawSprite(gg, 0x1c1, panelX, panelY, panelWidth, panelHeight);
    }
    
    private void showItem() {
        String str = items[itemIndex];
        String[] choices = null;
        int choiceCount;
        
        // For lines with choices: if countAsterisks reports 2, asterisk fields 1 and 2 become the
        // choices and field 0 becomes the remaining text, which may still carry a speaker.
        if ((choiceCount = GameSession.countAsterisks(str)) > 0) {
            choices = new String[choiceCount];
            for (int i = 0; i < choiceCount; ++i) {
                choices[i] = GameSession.getAsteriskField(str, i + 1);
            }
            dialog.setOptions(choices, (byte)0);
            str = GameSession.getAsteriskField(str, 0);
        } else {
            dialog.setOptions(null, (byte)0);
        }
        
        // A line split by a hash gives the speaker index in field 0 and the text in field 1; that
        // index selects the name in labels and the portrait frame set.
        if (GameSession.countHashes(str) > 0) {
            dialog.setText(GameSession.getHashField(str, 1), LayoutConstants.values[6], true);
            selected = Integer.parseInt(GameSession.getHashField(str, 0));
        } else {
            dialog.setText(str, LayoutConstants.values[6], true);
            selected = -1;
        }
    }

}
